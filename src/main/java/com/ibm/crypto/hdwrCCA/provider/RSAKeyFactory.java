/*
 * Implements an RSA key factory service that turns key specifications into public and private
 * keys, turns keys back into specifications, and translates other RSA keys into this package's
 * classes. Software key material (CRT, plain private or PKCS #8) is first rebuilt as software keys
 * through a KeyFactory from a named provider. It is then handed to KeyPairUtils to produce an
 * RSAPrivateHWKey, while a KeyLabelKeySpec instead loads an existing pair by label.
 * engineTranslateKey reuses engineGetKeySpec and the two generate methods rather than building
 * keys itself. All messages come from the shared strings table, which the static initializer fills
 * once through decode, and every trace call is skipped while debug is null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.crypto.pkcs11impl.provider.PKCS11PrivateKey;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyFactorySpi;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * Declared final and has no instance fields; every instance shares only the static debug,
 * debugSource and strings fields.
 */
public final class RSAKeyFactory extends KeyFactorySpi {

    /**
     * Dispatches on the spec's runtime type. RSAPublicKeySpec and X509EncodedKeySpec build this
     * package's RSAPublicKey directly, KeyLabelKeySpec loads a stored pair and returns its public
     * half, and anything else is refused. Any InvalidKeyException raised inside the try is
     * reported as an InvalidKeySpecException, with its message appended to a fixed prefix, since
     * that is the only checked exception this method may throw.
     */
    @Override
    protected PublicKey engineGeneratePublic(KeySpec keySpec)
            throws InvalidKeySpecException {
        if (debug != null)
            debug.entry(Debug.TYPE_FINE, debugSource,
                    strings[94], keySpec);
        try {
            if (keySpec instanceof RSAPublicKeySpec) {
                RSAPublicKeySpec rsaPubSpec = (RSAPublicKeySpec) keySpec;
                // Unqualified RSAPublicKey is the same-package class, not the
                // java.security.interfaces type, which this file always writes out in full.
                RSAPublicKey key = new RSAPublicKey(rsaPubSpec.getModulus(),
                        rsaPubSpec.getPublicExponent());
                if (debug != null)
                    debug.exit(Debug.TYPE_FINE, debugSource,
                            strings[102], key);
                return key;

            } else if (keySpec instanceof KeyLabelKeySpec) {
                // A fresh KeyPairUtils is made for each call, so no state carries over between
                // lookups.
                KeyPairUtils keyPairUtils = new KeyPairUtils();
                // Attributes built from 0 and 4 describe the token record to look up; the label
                // path of engineGeneratePrivate builds the same pair.
                RSAKeyHWAttributes rsaKeyHWAttributes = new RSAKeyHWAttributes(
                        (byte) 0,
                        (byte) 4);

                String label = null;

                // Re-encode the label bytes before they are used as the
                // record label.
                byte[] labelBytes = ((KeyLabelKeySpec) keySpec)
                        .getLabelBytes();
                byte[] encodedLabelBytes = null;
                try {
                    // The label is decoded with one character set name and re-encoded with
                    // another, both from the strings table; if either name is unsupported the
                    // exception is ignored and encodedLabelBytes stays null.
                    label = new String(labelBytes, strings[95]);
                    encodedLabelBytes = label.getBytes(strings[99]);
                } catch (UnsupportedEncodingException ex) {
                }

                // Must run before loadKeyPair, which receives the same encodedLabelBytes; the
                // length argument is 0 on this path, while the import paths in
                // engineGeneratePrivate pass a modulus bit length.
                keyPairUtils.initialize(
                        0,
                        null,
                        rsaKeyHWAttributes, // RSAKeyHWAttributes token record
                        encodedLabelBytes); // record label

                if (debug != null)
                    try {
                        debug.text(Debug.TYPE_PUBLIC, debugSource,
                                strings[93], strings[96]
                                        + (new String(encodedLabelBytes,
                                                strings[91])));
                    } catch (UnsupportedEncodingException ex) {
                    }

                // Only the public half is returned here; the KeyLabelKeySpec branch of
                // engineGeneratePrivate returns the private half for the same label.
                KeyPair keyPair = keyPairUtils.loadKeyPair(encodedLabelBytes);
                if (debug != null)
                    debug.exit(Debug.TYPE_FINE, debugSource,
                            strings[88], keyPair.getPublic());
                return keyPair.getPublic();

            } else if (keySpec instanceof X509EncodedKeySpec) {
                // The spec's whole encoding is handed to the RSAPublicKey constructor; an
                // InvalidKeyException from it ends in the catch below.
                RSAPublicKey key = new RSAPublicKey(
                        ((X509EncodedKeySpec) keySpec).getEncoded());
                if (debug != null)
                    debug.exit(Debug.TYPE_FINE, debugSource,
                            strings[100], key);
                return key;

            } else {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, debugSource,
                            strings[97],
                            strings[103]);
                    debug.exit(Debug.TYPE_FINE, debugSource,
                            strings[90]);
                }
                // InvalidKeySpecException is not an InvalidKeyException, so this passes the catch
                // below unchanged and reaches the caller with only its fixed message.
                throw new InvalidKeySpecException(
                        strings[101]);
            }
        } catch (InvalidKeyException ex) {
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugSource,
                        strings[98], ex);
                debug.exit(Debug.TYPE_FINE, debugSource,
                        strings[89]);
            }
            throw new InvalidKeySpecException(
                    strings[92] + ex.getMessage());
        }
    }

    /**
     * Accepts five spec types. The two RSA private specs and PKCS8EncodedKeySpec are parsed by a
     * software key factory and then imported through generatePrivateHWKey with attributes 2 and 4.
     * RSAPrivateHWKeySpec wraps an existing token, and KeyLabelKeySpec loads a stored pair.
     * Algorithm or provider lookup errors from the first branch are rethrown by the outer handlers
     * with the cause's message appended.
     */
    @Override
    protected PrivateKey engineGeneratePrivate(KeySpec keySpec)
            throws InvalidKeySpecException {
        if (debug != null)
            debug.entry(Debug.TYPE_FINE, debugSource,
                    strings[20], keySpec);
        try {
            // Handle RSA private key specs in Java standard form
            if ((keySpec instanceof RSAPrivateCrtKeySpec)
                    || (keySpec instanceof RSAPrivateKeySpec)) {
                // RSAPrivateCrtKeySpec is tested first because it is a subclass of
                // RSAPrivateKeySpec; both inner branches must set modulus, publicKey and
                // privateKey for the shared import step after them.
                BigInteger modulus = null;
                PublicKey publicKey = null;
                PrivateKey privateKey = null;

                // If this is in RSAPrivateCrtKeySpec format, then do the
                // translation via a SW RSA key object.
                if (keySpec instanceof RSAPrivateCrtKeySpec) {
                    if (debug != null) {
                        debug.text(Debug.TYPE_PUBLIC, debugSource,
                                strings[35],
                                strings[4]);
                    }
                    modulus = ((RSAPrivateCrtKeySpec) keySpec).getModulus();
                    // Algorithm and provider names come from the strings table; an unknown name
                    // raises NoSuchAlgorithmException or NoSuchProviderException, which the outer
                    // handlers convert.
                    KeyFactory keyFactory = KeyFactory.getInstance(
                            strings[37],
                            strings[38]);

                    // Build the SW public key from the modulus and public
                    // exponent of the spec.
                    publicKey = keyFactory
                            .generatePublic(new RSAPublicKeySpec(
                                    ((RSAPrivateCrtKeySpec) keySpec)
                                            .getModulus(),
                                    ((RSAPrivateCrtKeySpec) keySpec)
                                            .getPublicExponent()));

                    // The full CRT spec goes to the software factory, so the import step receives
                    // a private key built from all the CRT values.
                    privateKey = keyFactory.generatePrivate(keySpec);
                }

                // If this is in RSAPrivateKeySpec format, then do the
                // translation via a SW RSA key object.
                else // RSAPrivateKeySpec
                {
                    if (debug != null)
                        debug.text(Debug.TYPE_PUBLIC, debugSource,
                                strings[15],
                                strings[0]);
                    modulus = ((RSAPrivateKeySpec) keySpec).getModulus();
                    // A plain private spec carries no public exponent, so the public key is built
                    // with F4, that is 65537, whatever exponent the key was made with.
                    BigInteger publicExponent =
                            RSAKeyGenParameterSpec.F4;
                    KeyFactory keyFactory = KeyFactory.getInstance(
                            strings[11],
                            strings[16]);

                    // Build the SW public key from the modulus and the
                    // default public exponent.
                    publicKey = keyFactory
                            .generatePublic(new RSAPublicKeySpec(
                                    ((RSAPrivateKeySpec) keySpec)
                                            .getModulus(),
                                    publicExponent));

                    privateKey = keyFactory.generatePrivate(keySpec);
                }

                // Convert the SW key to an RSAPrivateHWKey.
                KeyPairUtils keyPairUtils = new KeyPairUtils();

                byte[] modulusBytes = modulus.toByteArray();
                int bitLength;
                if (modulusBytes[0] > 127) {
                    bitLength = 8 * modulusBytes.length;
                } else {
                    bitLength = modulus.bitLength();
                }

                // The bit length is the key size argument; attributes 2 and 4 match the PKCS #8
                // branch, unlike the 0 and 4 used by the label lookups.
                keyPairUtils.initialize(
                        bitLength, // RSA key length in bits
                        null,
                        new RSAKeyHWAttributes(
                                (byte) 2,
                                (byte) 4),
                        null);

                // The result is cast to RSAPrivateHWKey, so any other returned type would fail
                // here with ClassCastException rather than at the caller.
                return (RSAPrivateHWKey) keyPairUtils
                        .generatePrivateHWKey(publicKey, privateKey);
            }

            // Handle RSAPrivateHWKeySpec.
            else if (keySpec instanceof RSAPrivateHWKeySpec) {
                if (debug != null)
                    debug.text(Debug.TYPE_PUBLIC, debugSource,
                            strings[31],
                            strings[29]);
                try {
                    // Token and attributes are passed as held in the spec; an InvalidKeyException
                    // from the constructor is rethrown with a fixed prefix and its message.
                    return new RSAPrivateHWKey(
                            ((RSAPrivateHWKeySpec) keySpec).getToken(),
                            ((RSAPrivateHWKeySpec) keySpec).getAttributes());
                } catch (InvalidKeyException ex) {
                    if (debug != null)
                        debug.exception(Debug.TYPE_PUBLIC, debugSource,
                                strings[36], ex);
                    throw new InvalidKeySpecException(
                            strings[3] + ex.getMessage());
                }
            }

            // Handle KeyLabelKeySpec
            else if (keySpec instanceof KeyLabelKeySpec) {
                if (debug != null)
                    debug.text(Debug.TYPE_PUBLIC, debugSource,
                            strings[17],
                            strings[5]);

                // Same label lookup as in engineGeneratePublic, with its own message entries, but
                // the private half of the loaded pair is returned.
                KeyPairUtils keyPairUtils = new KeyPairUtils();
                RSAKeyHWAttributes rsaKeyHWAttributes = new RSAKeyHWAttributes(
                        (byte) 0,
                        (byte) 4);
                String label = null;

                // Re-encode the label bytes before they are used as the
                // record label.
                byte[] labelBytes = ((KeyLabelKeySpec) keySpec)
                        .getLabelBytes();
                byte[] encodedLabelBytes = null;
                try {
                    // If either character set name is unsupported, encodedLabelBytes stays null
                    // and is passed on as is.
                    label = new String(labelBytes, strings[33]);
                    encodedLabelBytes = label.getBytes(strings[6]);
                } catch (UnsupportedEncodingException ex) {
                }

                keyPairUtils.initialize(
                        0,
                        null,
                        rsaKeyHWAttributes, // RSAKeyHWAttributes token record
                        encodedLabelBytes); // record label

                if (debug != null)
                    try {
                        debug.text(Debug.TYPE_PUBLIC, debugSource,
                                strings[22],
                                strings[9]
                                        + (new String(encodedLabelBytes,
                                                strings[14])));
                    } catch (UnsupportedEncodingException ex) {
                    }

                KeyPair keyPair = keyPairUtils.loadKeyPair(encodedLabelBytes);
                if (debug != null)
                    debug.exit(Debug.TYPE_FINE, debugSource,
                            strings[19], keyPair.getPrivate());
                return keyPair.getPrivate();
            }

            // Handle PKCS8EncodedKeySpec
            else if (keySpec instanceof PKCS8EncodedKeySpec) {
                // This inner try handles lookup failures itself, so they leave as
                // InvalidKeySpecException with a fixed message and without the cause's message,
                // unlike the outer handlers.
                try {
                    // Regenerate a SW RSA key pair.
                    KeyFactory keyFactory = KeyFactory.getInstance(
                            strings[21],
                            strings[32]);
                    // The software factory parses the PKCS #8 encoding; the modulus is then read
                    // through the RSAPrivateKey interface.
                    PrivateKey privateKey = keyFactory
                            .generatePrivate(keySpec);

                    BigInteger modulus = ((RSAPrivateKey) privateKey)
                            .getModulus();
                    // Example: a key that parses to an RSAPrivateCrtKey supplies its own public
                    // exponent, while one exposing only modulus and private exponent gets F4,
                    // 65537.
                    BigInteger publicExponent =
                            (privateKey instanceof RSAPrivateCrtKey)
                            ? ((RSAPrivateCrtKey) privateKey).getPublicExponent()
                            : RSAKeyGenParameterSpec.F4;
                    PublicKey publicKey = keyFactory
                            .generatePublic(new RSAPublicKeySpec(
                                    modulus, publicExponent));

                    KeyPairUtils keyPairUtils = new KeyPairUtils();
                    RSAKeyHWAttributes rsaKeyHWAttributes = new RSAKeyHWAttributes(
                            (byte) 2,
                            (byte) 4);

                    // The size passed is modulus.bitLength() as is; a 2048-bit modulus gives 2048.
                    keyPairUtils.initialize(
                            modulus.bitLength(),
                            null,
                            rsaKeyHWAttributes,
                            null);

                    return (RSAPrivateHWKey) keyPairUtils
                            .generatePrivateHWKey(publicKey, privateKey);
                } catch (NoSuchAlgorithmException ex) {
                    if (debug != null) {
                        debug.text(Debug.TYPE_PUBLIC, debugSource,
                                strings[28],
                                strings[18]);
                        debug.exit(Debug.TYPE_FINE, debugSource,
                                strings[1]);
                    }
                    throw new InvalidKeySpecException(
                            strings[26]);
                } catch (NoSuchProviderException ex) {
                    if (debug != null) {
                        debug.text(Debug.TYPE_PUBLIC, debugSource,
                                strings[30],
                                strings[10]);
                        debug.exit(Debug.TYPE_FINE, debugSource,
                                strings[7]);
                    }
                    throw new InvalidKeySpecException(
                            strings[13]);
                }
            }

            // KeySpec type is not supported
            else {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, debugSource,
                            strings[23],
                            strings[8]);
                    debug.exit(Debug.TYPE_FINE, debugSource,
                            strings[12]);
                }
                // Spec types outside the five handled above always end here.
                throw new InvalidKeySpecException(
                        strings[27]);
            }
        } catch (NoSuchAlgorithmException ex) {
            // Reached from the getInstance calls of the CRT and plain branches; the PKCS #8 branch
            // catches its own.
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugSource,
                        strings[24], ex);
            }
            throw new InvalidKeySpecException(
                    strings[2] + ex.getMessage());
        } catch (NoSuchProviderException ex) {
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugSource,
                        strings[34], ex);
            }
            throw new InvalidKeySpecException(
                    strings[25] + ex.getMessage());
        }
    }

    /**
     * Tests keySpec.isAssignableFrom(candidate), so a request for the candidate class or any
     * supertype, including KeySpec itself, is served, and candidates are tried in a fixed order
     * where the first match wins. For example, asking for KeySpec.class returns an
     * RSAPublicKeySpec for a public key and an RSAPrivateHWKeySpec for an RSAPrivateHWKey. Each
     * unmatched request throws InvalidKeySpecException.
     */
    @Override
    protected <T extends KeySpec> T engineGetKeySpec(Key key,
            Class<T> keySpec)
            throws java.security.spec.InvalidKeySpecException {
        // Every path that does not assign result throws, so null is never returned.
        T result = null;

        if (debug != null) {
            // Key and requested class are packed together for the single entry trace call.
            Object args[] = new Object[2];
            args[0] = key;
            args[1] = keySpec;
            debug.entry(Debug.TYPE_FINE, debugSource,
                    strings[64], args);
        }

        // Handle RSAPublicKey in both forms
        if (key instanceof java.security.interfaces.RSAPublicKey) {
            // Handle a transparent key object for both hardware and software
            if (keySpec.isAssignableFrom(RSAPublicKeySpec.class)) {
                // Works for any provider's RSA public key, since only the interface getters are
                // used.
                java.security.interfaces.RSAPublicKey pubKey = (java.security.interfaces.RSAPublicKey) key;
                RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(
                        pubKey.getModulus(),
                        pubKey.getPublicExponent());
                if (debug != null)
                    debug.exit(Debug.TYPE_FINE, debugSource,
                            strings[66], rsaPublicKeySpec);
                result = keySpec.cast(rsaPublicKeySpec);
            } else if (keySpec.isAssignableFrom(X509EncodedKeySpec.class)) {
                // Wraps whatever key.getEncoded() returns, without checking its format.
                X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(
                        key.getEncoded());
                if (debug != null)
                    debug.exit(Debug.TYPE_FINE, debugSource,
                            strings[65], x509EncodedKeySpec);
                result = keySpec.cast(x509EncodedKeySpec);
            } else {
                if (debug != null)
                    debug.text(Debug.TYPE_PUBLIC, debugSource,
                            strings[67],
                            strings[72]);
                throw new InvalidKeySpecException(
                        strings[69]);
            }
        }

        // Handle RSAPrivateHWKey
        else if (key instanceof RSAPrivateHWKey) {
            if (keySpec.isAssignableFrom(RSAPrivateHWKeySpec.class)) {
                RSAPrivateHWKey rsaPrivKey = (RSAPrivateHWKey) key;
                // The hardware spec carries the token with type and usage, not the numeric key
                // values.
                RSAPrivateHWKeySpec rsaPrivateHWKeySpec = new RSAPrivateHWKeySpec(
                        rsaPrivKey.getToken(), rsaPrivKey.getType(),
                        rsaPrivKey.getUsage());
                if (debug != null)
                    debug.exit(Debug.TYPE_FINE, debugSource,
                            strings[59], rsaPrivateHWKeySpec);
                result = keySpec.cast(rsaPrivateHWKeySpec);
            } else if (keySpec.isAssignableFrom(RSAPrivateCrtKeySpec.class)) {

                if (debug != null)
                    debug.text(Debug.TYPE_PUBLIC, debugSource,
                            strings[70],
                            strings[57]);
                // Export of the private values is left to toCrtKeySpec, which refuses keys whose
                // type or token does not allow it.
                result = keySpec.cast(toCrtKeySpec((RSAPrivateHWKey) key));
                if (debug != null)
                    debug.exit(Debug.TYPE_FINE, debugSource,
                            strings[63], result);
            } else {
                if (debug != null)
                    debug.text(Debug.TYPE_PUBLIC, debugSource,
                            strings[62],
                            strings[68]);
                throw new InvalidKeySpecException(
                        strings[58]);

            }
        } else {
            // Any other key class, including software RSA private keys, is refused;
            // engineTranslateKey can turn CRT ones into RSAPrivateHWKey first.
            if (debug != null)
                debug.text(Debug.TYPE_PUBLIC, debugSource,
                        strings[60],
                        strings[71]);
            throw new InvalidKeySpecException(
                    strings[61]);
        }
        return result;
    }

    /**
     * Keys already of this package's classes come back unchanged; others go through a spec round
     * trip. Public keys go through engineGetKeySpec then engineGeneratePublic, CRT private keys
     * through a new RSAPrivateCrtKeySpec and engineGeneratePrivate. Every InvalidKeySpecException,
     * from those calls or the final else, is wrapped in an InvalidKeyException that keeps it as
     * the cause.
     */
    @Override
    protected Key engineTranslateKey(Key key) throws InvalidKeyException {
        if (debug != null)
            debug.entry(Debug.TYPE_FINE, debugSource,
                    strings[74], key);
        try {
            if ((key instanceof java.security.interfaces.RSAPublicKey)) {
                // Unqualified RSAPublicKey is the same-package class, so only keys already of that
                // class skip conversion.
                if (key instanceof RSAPublicKey) {
                    if (debug != null) {
                        debug.exit(Debug.TYPE_FINE, debugSource,
                                strings[76], key);
                    }
                    return key;
                }
                // engineGetKeySpec takes its interface branch here, giving a modulus and exponent
                // spec that engineGeneratePublic turns into the package's own class.
                PublicKey publicKey = engineGeneratePublic(
                        engineGetKeySpec(key, RSAPublicKeySpec.class));
                if (debug != null) {
                    debug.exit(Debug.TYPE_FINE, debugSource,
                            strings[87], publicKey);
                }
                return publicKey;
            } else if (key instanceof RSAPrivateCrtKey) {

                // Hardware keys are tested first, so they return untouched before the PKCS #11
                // check and the CRT rebuild.
                if (key instanceof RSAPrivateHWKey) {
                    if (debug != null) {
                        debug.exit(Debug.TYPE_FINE, debugSource,
                                strings[75], key);
                    }
                    return key;
                }

                // if this is a sensitive PKCS #11 key, throw an exception
                if ((key instanceof PKCS11PrivateKey)) {
                    // Comparing through Boolean.TRUE.equals treats a null result like false, so
                    // only an explicit true blocks translation.
                    if (Boolean.TRUE
                            .equals(((PKCS11PrivateKey) key)
                                    .getSensitive())) {
                        // Thrown as InvalidKeyException, so it bypasses the catch below, which
                        // handles only InvalidKeySpecException.
                        InvalidKeyException ex = new InvalidKeyException(
                                strings[81]);
                        if (debug != null) {
                            debug.exception(Debug.TYPE_PUBLIC, debugSource,
                                    strings[78], ex);
                            debug.exit(Debug.TYPE_FINE, debugSource,
                                    strings[73]);
                        }
                        throw ex;
                    }
                }

                RSAPrivateCrtKey rsaKey = (RSAPrivateCrtKey) key;
                // All eight CRT values are copied into a spec, sending the key down the
                // RSAPrivateCrtKeySpec branch of engineGeneratePrivate, through a software factory
                // and a hardware import.
                PrivateKey privateKey = engineGeneratePrivate(
                        new RSAPrivateCrtKeySpec(rsaKey.getModulus(),
                                rsaKey.getPublicExponent(),
                                rsaKey.getPrivateExponent(),
                                rsaKey.getPrimeP(), rsaKey.getPrimeQ(),
                                rsaKey.getPrimeExponentP(),
                                rsaKey.getPrimeExponentQ(),
                                rsaKey.getCrtCoefficient()));
                if (debug != null) {
                    debug.exit(Debug.TYPE_FINE, debugSource,
                            strings[79], privateKey);
                }
                return privateKey;
            } else {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, debugSource,
                            strings[80],
                            strings[77]);
                }
                // Private keys without CRT values, such as a plain RSAPrivateKey, end here and are
                // converted by the catch below.
                throw new InvalidKeySpecException(
                        strings[82]);
            }
        } catch (InvalidKeySpecException ex) {
            // The original exception is kept as the cause, and its message is appended to the
            // fixed prefix.
            InvalidKeyException wrapperException = new InvalidKeyException(
                    strings[83] +
                            ex.getMessage(), ex);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugSource,
                        strings[85], ex);
                debug.exception(Debug.TYPE_PUBLIC, debugSource,
                        strings[84], wrapperException);
                debug.exit(Debug.TYPE_FINE, debugSource,
                        strings[86]);
            }
            throw wrapperException;
        }
    }

    /**
     * Rebuilds a CRT spec from a hardware key's external token. It checks in turn that the key
     * type is 2, that a token exists and that token byte 8 holds 8, then parses the token with
     * CrtToken. Each failed check throws its own InvalidKeySpecException, so the message tells
     * which step refused the key.
     */
    private RSAPrivateCrtKeySpec toCrtKeySpec(RSAPrivateHWKey privKey)
            throws InvalidKeySpecException {

        if (debug != null)
            debug.entry(Debug.TYPE_FINE, debugSource,
                    strings[39], privKey);
        if (privKey.getType() != 2) {
            InvalidKeySpecException ex = new InvalidKeySpecException(
                    strings[42]);
            if (debug != null) {
                debug.exception(8192L, debugSource,
                        strings[53],
                        ex);
                debug.exit(Debug.TYPE_FINE, debugSource,
                        strings[54]);
            }
            throw ex;
        }

        // A null token leaves nothing to parse, so the key is refused here.
        byte[] token = privKey.getExternalKeyToken();
        if (token == null) {
            InvalidKeySpecException ex = new InvalidKeySpecException(
                    strings[45]);
            if (debug != null) {
                debug.exception(8192L, debugSource,
                        strings[46],
                        ex);
                debug.exit(Debug.TYPE_FINE, debugSource,
                        strings[43]);
            }
            throw ex;
        }

        // Reading index 8 needs a token of at least nine bytes.
        if (token[8] != 8) {
            InvalidKeySpecException ex = new InvalidKeySpecException(
                    strings[47]);
            if (debug != null) {
                debug.exception(8192L, debugSource,
                        strings[55],
                        ex);
                debug.exit(Debug.TYPE_FINE, debugSource,
                        strings[41]);
            }
            throw ex;
        }

        // CrtToken receives null as its second argument; toKeySpec may throw IOException or return
        // null, and both cases are turned into InvalidKeySpecException below.
        CrtToken crtToken = new CrtToken(token, null);

        RSAPrivateCrtKeySpec keySpec = null;
        try {
            keySpec = crtToken.toKeySpec();
        } catch (IOException e) {
            // Unlike the other checks, this exception keeps the IOException as its cause.
            InvalidKeySpecException ex = new InvalidKeySpecException(
                    strings[52],
                    e);
            if (debug != null) {
                debug.exception(8192L, debugSource,
                        strings[56],
                        e);
                debug.exception(8192L, debugSource,
                        strings[40], ex);
                debug.exit(Debug.TYPE_FINE, debugSource,
                        strings[50]);
            }
            throw ex;
        }

        if (keySpec == null) {
            InvalidKeySpecException ex = new InvalidKeySpecException(
                    strings[48]);
            if (debug != null) {
                debug.exception(8192L, debugSource,
                        strings[51],
                        ex);
                debug.exit(Debug.TYPE_FINE, debugSource,
                        strings[49]);
            }
            throw ex;
        }

        if (debug != null)
            debug.exit(Debug.TYPE_FINE, debugSource,
                    strings[44], keySpec);
        return keySpec;
    }

    /**
     * Every trace call in the class first checks this for null, so tracing costs only that test
     * while it is null; it is set once in the static initializer.
     */
    private static Debug debug;
    private static String debugSource;
    /**
     * Holds every message and name the methods use, looked up by fixed index; it has 104 entries,
     * indices 0 to 103.
     */
    private static final String[] strings;

    static {
        // Stored form of each entry; the position in this array is the index the methods use.
        String[] masked = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", ""
        };
        // Each entry is decoded once here at class initialization, so the methods read ready
        // strings without further work.
        strings = new String[masked.length];
        for (int i = 0; i < masked.length; i++) {
            strings[i] = decode(masked[i]);
        }
        // Logger name and source are decoded the same way, after strings is filled.
        debug = Debug.getInstance(decode(""));
        debugSource = decode("");
    }

    // Strings are stored XOR-masked with a repeating five-value mask.
    private static String decode(String masked) {
        // toCharArray returns a new array, so the argument string is left unchanged.
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // The mask cycles with position: index 0 uses 106, 1 uses 52, 2 uses 65, 3 uses 67, 4
            // uses 91, and index 5 starts again at 106; for example index 7 gets 65.
            switch (i % 5) {
                case 0:
                    mask = 106;
                    break;
                case 1:
                    mask = 52;
                    break;
                case 2:
                    mask = 65;
                    break;
                case 3:
                    mask = 67;
                    break;
                default:
                    mask = 91;
                    break;
            }
            // XOR is its own inverse, so applying decode twice gives back the input text.
            chars[i] = (char) (chars[i] ^ mask);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }

}
