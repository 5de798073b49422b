/*
 * Converts between elliptic-curve key specs and keys, producing public keys and hardware-token
 * private keys, and converts those keys back into specs. engineGeneratePublic and
 * engineGeneratePrivate each test the spec's type in a fixed order and build a key from the first
 * match. engineGetKeySpec picks its output from the key's type and the requested spec class.
 * engineTranslateKey returns this provider's own keys unchanged, rebuilds other public keys
 * directly, and sends other private keys through engineGeneratePrivate as an ECPrivateKeySpec. All
 * four methods share the static messages array and the debug handle, which the static initializer
 * sets once when the class loads; every trace call is skipped while debug is null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.crypto.pkcs11impl.provider.PKCS11PrivateKey;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

///
/// ECKeyFactory class: Supports generation of Public and Private keys
///                     for an Asymmetric algorithm provided by a
///                     Hardware CCA provider.
///
///  The Public part is represented by an X509 format on one side, the
///  private part is represented by a PKCS8 format. In addition the
///  "KeyLabelKeySpec" is used on import/generate to refer to an existing
///  key in the HSM environment.

public final class ECKeyFactory extends KeyFactorySpi {
    /**
     * Passed as the source argument of every debug call; the static initializer assigns it after
     * messages is filled.
     */
    private static String sourceName;
    /**
     * Stays null until the static initializer runs, and may stay null afterwards; each trace call
     * below is guarded by a null test, so a null value only turns tracing off.
     */
    private static Debug debug = null;

    //////////////////////////////////////////////////////////////////
    ///
    ///	engineGeneratePublic method: The method generates a Public
    ///                              key from the keyspec.  The
    ///                              implementation supports three
    ///                              KeySpec's: the X509 format, where
    ///                              the token contains the public
    ///                              part of the key, the
    ///                              ECPublicKeySpec, and the
    ///                              KeyLabelKeySpec, where the token
    ///                              contains a key label, which is
    ///                              used to fetch the Public Key.
    ///	@param i_keySpec
    ///		the keyspec to be used to generate the key 
    ///	@return
    ///		the public key
    ///	@exception InvalidKeySpecException:
    ///		the provided input is invalid 
    ///
    //////////////////////////////////////////////////////////////////

    @Override
    protected PublicKey engineGeneratePublic (KeySpec i_keySpec)
        throws InvalidKeySpecException
    {
        // Entry is traced before the spec is inspected, so a rejected spec still shows an entry
        // record followed by an exception and exit record.
        if (debug != null)
            debug.entry (Debug.TYPE_FINE, sourceName,
                         messages[52], i_keySpec);

        // The try covers all three branches, so InvalidParameterSpecException or
        // InvalidKeyException thrown by any of them is rewrapped into the InvalidKeySpecException
        // this method declares.
        try {
            // Check contents of provided Key Spec object to decide
            // what to do with it.
           
            // The provided KeySpec contains the key in standard
            // (x509) form.
            if (i_keySpec instanceof X509EncodedKeySpec) {
                byte[] encodedKey =
                    ((X509EncodedKeySpec) i_keySpec).getEncoded ();
                
                // The ECPublicKey constructor parses the encoded bytes itself; a parse failure
                // reaches the caller through the catch blocks below.
                ECPublicKey puk = new ECPublicKey (encodedKey);
                
                if (debug != null) { 
                    debug.text (Debug.TYPE_PUBLIC, sourceName,
                                messages[54], messages[48]);
                    debug.exit (Debug.TYPE_FINE, sourceName,
                                messages[36], puk);
                }
                return puk;
            }

            // Here the public point W and the curve parameters are taken from the spec as given
            // and handed straight to the ECPublicKey constructor.
            if (i_keySpec instanceof ECPublicKeySpec) {
                // Extract the public point and the parameters from the spec 
                ECPoint ecPoint = ((ECPublicKeySpec) i_keySpec).getW();
                ECParameterSpec params =
                    ((ECPublicKeySpec) i_keySpec).getParams();
                ECPublicKey puk = new ECPublicKey (ecPoint, params);

                if (debug != null) {
                    debug.text (Debug.TYPE_PUBLIC, sourceName,
                                messages[55], messages[34]);
                    debug.exit (Debug.TYPE_FINE, sourceName,
                                messages[58], puk);
                }
                return puk;
            }

            // Look up an existing public key by its label
            if (i_keySpec instanceof KeyLabelKeySpec) {
                // Get label as a string.
                String label = null;

                // The charset name comes from messages[41]; if the JVM does not know that name,
                // the UnsupportedEncodingException is converted below rather than leaking out.
                try   {
                    label = new String (((KeyLabelKeySpec)i_keySpec).getLabelBytes (),
                                        messages[41]);
                }
                catch (UnsupportedEncodingException e)   {
                    // The original exception is kept as the cause, so the charset problem stays
                    // visible in the stack trace.
                    InvalidKeySpecException ex =
                        new InvalidKeySpecException (
                             messages[35], e);
                    
                    if (debug != null) {
                        debug.exception (Debug.TYPE_PUBLIC, sourceName,
                                         messages[44], e);
                        debug.exception (Debug.TYPE_PUBLIC, sourceName,
                                         messages[32], ex);
                        debug.exit (Debug.TYPE_FINE, sourceName,
                                    messages[53]);
                    }
                    // An InvalidKeySpecException is not one of the types caught by the outer catch
                    // blocks, so it leaves the method directly.
                    throw ex;
                }
                
                if (debug != null) {
                    debug.text (Debug.TYPE_PUBLIC, sourceName,
                                messages[31], messages[45]);
                    debug.text (Debug.TYPE_PUBLIC, sourceName,
                                messages[57], messages[33] + label);
                }

                // ISO-8859-1 maps each char from U+0000 to U+00FF to one byte, so the byte count
                // equals the label length; any char above U+00FF is replaced by '?'.
                byte[] bytesLabel = label.getBytes(StandardCharsets.ISO_8859_1);
                // The key is looked up through ECTokenHelper using the label bytes; nothing else
                // in the spec is consulted.
                ECPublicKey puk = ECTokenHelper.readPublicKey(bytesLabel);

                if (debug != null) {
                    debug.exit (Debug.TYPE_FINE, sourceName,
                                messages[56], puk);
                }
                return puk;
            }
        }
        catch (InvalidParameterSpecException e)
        {
            // The new message is a fixed prefix followed by the cause's message, and the cause is
            // attached for the full trace.
            InvalidKeySpecException ex =
                new InvalidKeySpecException (messages[47] +
                                             e.getMessage (), e);
            if (debug != null) {
                debug.exception (Debug.TYPE_PUBLIC, sourceName,
                                 messages[46], e);
                debug.exception (Debug.TYPE_PUBLIC, sourceName,
                                 messages[49], ex);
                debug.exit (Debug.TYPE_FINE, sourceName,
                            messages[37]);
            }
            throw ex;
        }
        catch (InvalidKeyException e)
        {
            // Same wrapping as above, for InvalidKeyException.
            InvalidKeySpecException ex =
                new InvalidKeySpecException (
                     messages[40] + e.getMessage (), e);
            
            if (debug != null) {
                debug.exception (Debug.TYPE_PUBLIC, sourceName,
                                 messages[42], e);
                debug.exception (Debug.TYPE_PUBLIC, sourceName,
                                 messages[43], ex);
                debug.exit (Debug.TYPE_FINE, sourceName,
                            messages[38]);
            }
            throw ex;
        }

        // Reached when the spec is none of the three handled types; a null spec also ends here,
        // because instanceof is false for null.
        InvalidKeySpecException e = 
            new InvalidKeySpecException (messages[50]);

        if (debug != null) {
            debug.exception (Debug.TYPE_PUBLIC, sourceName,
                             messages[39], e);
            debug.exit (Debug.TYPE_FINE, sourceName,
                        messages[51]);
        }
        throw e;
    }

    //////////////////////////////////////////////////////////////////
    ///
    ///	engineGeneratePrivate method: The method generates the
    ///                               Private Key corresponding to
    ///                               input KeySpec options.
    ///	@param i_keySpec
    ///		the keyspec to be used to generate the key 
    ///	@return
    ///		the private key
    ///	@exception InvalidKeySpecException:
    ///		the provided input is invalid 
    ///
    /// 1) Pkcs8 encoded key is passed in and a Private Key is returned
    ///
    /// 2) ECPrivateKeySpec 
    ///
    /// 3) Key Label to existing key
    ///
    /// 4) ECPrivateHWKeySpec
    ///
    //////////////////////////////////////////////////////////////////

    @Override
    protected PrivateKey engineGeneratePrivate (KeySpec i_keySpec)
        throws InvalidKeySpecException {


        // Entry is traced before dispatch; the branches below are tested in the order PKCS8,
        // ECPrivateKeySpec, label, hardware spec.
        if (debug != null)
            debug.entry (Debug.TYPE_FINE, sourceName,
                         messages[16], i_keySpec);

        // The two catch blocks below turn checked key and parameter exceptions from any branch
        // into InvalidKeySpecException.
        try {
            // The encoded PKCS8 bytes go straight to the ECPrivateHWKey constructor, which is left
            // to interpret them.
            if (i_keySpec instanceof PKCS8EncodedKeySpec) {
                byte[] encodedKey =
                    ((PKCS8EncodedKeySpec) i_keySpec).getEncoded ();
                // The resulting key is returned without any token import step, unlike the
                // ECPrivateKeySpec branch.
                ECPrivateHWKey privKey = new ECPrivateHWKey (encodedKey);
                
                if (debug != null) {
                    debug.text (Debug.TYPE_PUBLIC, sourceName,
                                messages[1], messages[21]);
                    debug.exit (Debug.TYPE_FINE, sourceName,
                                messages[8], privKey);
                }
                return privKey;
            }
            
            // Turn the private value, which is an integer, into
            // a secure token and generate a new key based on it.
            // All other relevant values must already exist in the keySpec.
            if (i_keySpec instanceof ECPrivateKeySpec) {

                // Traced before the public point is computed, so a failure in the arithmetic or
                // the import can be placed after this record.
                if (debug != null) {
                    debug.text (Debug.TYPE_PUBLIC, sourceName,
                                messages[6], messages[15]);
                }

                // s is the private scalar; it and the curve parameters are the only inputs to this
                // branch.
                BigInteger s = ((ECPrivateKeySpec)i_keySpec).getS();                
                ECParameterSpec ecparams =
                        ((ECPrivateKeySpec)i_keySpec).getParams();
                // Calculate the point for the public key spec from the private key value
                ECPoint w = ECPointArithmetic.multiply(s, ecparams.getGenerator(), ecparams.getCurve());
                // W is s times the generator G (for example, s = 3 gives W = G + G + G), so the
                // public key spec always matches the private scalar without the caller supplying
                // W.
                ECPublicKeySpec pubKeySpec = new ECPublicKeySpec(w, ecparams);  
                // Type 2 is the value engineGetKeySpec later requires before it will export an
                // ECPrivateKeySpec from the key, so keys built here can be read back as a scalar.
                ECHWKeyAttributes eccAttrib =
                     new ECHWKeyAttributes ((byte) 2,
                                            ECHWKeyAttributes.DEFAULT_USAGE);

                // importing the external token yields the internal token
                byte[] externalToken = ECTokenHelper.createPrivateToken(pubKeySpec, (ECPrivateKeySpec)i_keySpec, eccAttrib);
                // A fresh KeyPairUtils is created per call; importExternalToken turns the external
                // token built above into the internal one.
                KeyPairUtils keyPairUtils = new KeyPairUtils();
                // The key keeps both tokens: engineGetKeySpec hands out the external one for
                // non-label keys.
                byte[] internalToken = keyPairUtils.importExternalToken(externalToken);
                // Return an ECPrivateHWKey object
                ECPrivateHWKey privKey =
                        new ECPrivateHWKey (externalToken, internalToken, ecparams, eccAttrib);

                // Only the exit is traced; the token bytes themselves are never passed to debug
                // here.
                if (debug != null) {
                    debug.exit (Debug.TYPE_FINE, sourceName,
                                messages[18], privKey);
                }
                return privKey;
            }

            // Look up an existing private key by its label
            if (i_keySpec instanceof KeyLabelKeySpec) {
                // Label keys are given type 0 attributes just below; type 0 is what
                // engineGetKeySpec checks before returning a label spec or the raw token.
                if (debug != null) {
                    debug.text (Debug.TYPE_PUBLIC, sourceName,
                                messages[24], messages[13]);
                }

                // Get label as a string.
                ECHWKeyAttributes eccAttrib =
                     new ECHWKeyAttributes ((byte) 0,
                                            ECHWKeyAttributes.DEFAULT_USAGE);
                // The charset name for this branch comes from messages[11], a separate entry from
                // the one the public-key path uses.
                String label = null;

                try {
                    label = new String (((KeyLabelKeySpec)i_keySpec).getLabelBytes (),
                                        messages[11]);
                } catch (UnsupportedEncodingException e)   {
                    // An unknown charset name is reported as InvalidKeySpecException with the
                    // original exception as cause.
                    InvalidKeySpecException ex =
                        new InvalidKeySpecException (
                              messages[7], e);
                    
                    if (debug != null) {
                        debug.exception (Debug.TYPE_PUBLIC, sourceName,
                                         messages[22], e);
                        debug.exception (Debug.TYPE_PUBLIC, sourceName,
                                         messages[12], ex);
                        debug.exit (Debug.TYPE_FINE, sourceName,
                                    messages[4]);
                    }
                    throw ex;
                }
                
                // The label is traced in full here when debug is active.
                if (debug != null) {
                    debug.text (Debug.TYPE_PUBLIC, sourceName,
                                messages[30], messages[23] + label);
                }

                // The label is re-encoded as ISO-8859-1, one byte per char, and those bytes become
                // the private key's token.
                byte[] bytesLabel = label.getBytes(StandardCharsets.ISO_8859_1);
                // look up the public key for the label to get the parameters
                ECPublicKey pub = ECTokenHelper.readPublicKey(bytesLabel);
                // the label itself serves as the token of the private key
                ECPrivateHWKey privKey = new ECPrivateHWKey(bytesLabel, pub.getParams(), eccAttrib);
                
                if (debug != null) {
                    debug.exit (Debug.TYPE_FINE, sourceName,
                                messages[0], privKey);
                }
                return privKey;
            } 

            // The hardware spec already carries a token, parameters and attributes, so this branch
            // only copies them into a key and makes no lookup or import call.
            if (i_keySpec instanceof ECPrivateHWKeySpec) {
                if (debug != null) {
                    debug.text (Debug.TYPE_PUBLIC, sourceName,
                                messages[28], messages[17]);
                }

                // The spec carries the token
                ECPrivateHWKeySpec hwKeySpec = (ECPrivateHWKeySpec)i_keySpec;
                // engineGetKeySpec builds this same spec type from an ECPrivateHWKey, so a key can
                // be exported and regenerated through this branch.
                ECPrivateHWKey privKey = new ECPrivateHWKey(hwKeySpec.getToken(),
                                                            hwKeySpec.getParams(),
                                                            hwKeySpec.getAttributes());
                if (debug != null) {
                    debug.exit (Debug.TYPE_FINE, sourceName,
                                messages[3], privKey);
                }
                return privKey;                
            }
        }
        catch (InvalidParameterSpecException e)
        {
            // Wraps a parameter problem from any branch, prefixing the cause's message.
            InvalidKeySpecException ex =
                new InvalidKeySpecException (
                      messages[14] + e.getMessage (), e);
            
            if (debug != null) {
                debug.exception (Debug.TYPE_PUBLIC, sourceName,
                                 messages[9], e);
                debug.exception (Debug.TYPE_PUBLIC, sourceName,
                                 messages[25], ex);
                debug.exit (Debug.TYPE_FINE, sourceName,
                            messages[2]);
           }
            throw ex;
        }
        catch (InvalidKeyException e)
        {
            // Wraps a key problem from any branch the same way.
            InvalidKeySpecException ex =
                new InvalidKeySpecException (
                     messages[19] + e.getMessage (), e);
            
            if (debug != null) {
                debug.exception (Debug.TYPE_PUBLIC, sourceName,
                                 messages[10], e);
                debug.exception (Debug.TYPE_PUBLIC, sourceName,
                                 messages[26], ex);
                debug.exit (Debug.TYPE_FINE, sourceName,
                            messages[20]);
            }
            throw ex;
        }

        // Reached for a null spec or any spec type not tested above.
        InvalidKeySpecException e = 
            new InvalidKeySpecException (messages[27]);

        if (debug != null) {
            debug.exception (Debug.TYPE_PUBLIC, sourceName,
                             messages[29], e);
            debug.exit (Debug.TYPE_FINE, sourceName,
                        messages[5]);
        }
        throw e;
    }

    //////////////////////////////////////////////////////////////////
    ///
    ///	engineGetKeySpec method: The method generates the KeySpec
    ///                          corresponding to input Key. If
    ///                          required type is not defined, throws
    ///                          an InvalidKeySpecException.
    ///	@param i_key
    ///		the key to return the spec for
    ///	@param i_keySpecClass
    ///		the type of spec to return
    ///	@return
    ///		the spec
    ///	@exception InvalidKeySpecException:
    ///		the provided input is invalid 
    ///
    //////////////////////////////////////////////////////////////////

    @Override
    protected <T extends KeySpec> T engineGetKeySpec (Key i_key,
                                                      Class<T> i_keySpecClass) throws InvalidKeySpecException
    {
        // Both the key and the requested class are traced on entry.
        if (debug != null)
            debug.entry (Debug.TYPE_FINE, sourceName,
                         messages[103], i_key, i_keySpecClass);

        // Declared as Object and converted at each return with Class.cast, which checks the type
        // at run time.
        Object   result;

        // This test accepts any ECPublicKey implementation, not only this provider's class, since
        // only getW, getParams and getEncoded are used.
        if (i_key instanceof java.security.interfaces.ECPublicKey) {
            // Try to cast keySpecClass back into a recognizable type...
            if (i_keySpecClass.isAssignableFrom (ECPublicKeySpec.class)) {

                result = new ECPublicKeySpec (
                            ((java.security.interfaces.ECPublicKey)i_key).getW(),
                            ((java.security.interfaces.ECPublicKey)i_key).getParams());
                
                if (debug != null) { 
                    debug.text (Debug.TYPE_PUBLIC, sourceName,
                                messages[93], messages[88]);
                    debug.exit (Debug.TYPE_FINE, sourceName,
                                messages[104], result);
                }
                return i_keySpecClass.cast (result);

            } else if (i_keySpecClass.isAssignableFrom (X509EncodedKeySpec.class))  {

                // The spec wraps whatever encoding the key itself reports.
                result = new X509EncodedKeySpec (i_key.getEncoded ());
                
                if (debug != null) { 
                    debug.text (Debug.TYPE_PUBLIC, sourceName,
                                messages[108], messages[99]);
                    debug.exit (Debug.TYPE_FINE, sourceName,
                                messages[100], result);
                }
                return i_keySpecClass.cast (result);
            }

            // A public key was given but the requested class is neither spec type above.
            InvalidKeySpecException e = 
                new InvalidKeySpecException (messages[114]);
            
            if (debug != null) {
                debug.exception (Debug.TYPE_PUBLIC, sourceName,
                                 messages[92], e);
                debug.exit (Debug.TYPE_FINE, sourceName,
                            messages[95]);
            }
            throw e;

        }

        // Only this provider's hardware private key is handled; any other private key falls
        // through to the final exception.
        if (i_key instanceof ECPrivateHWKey) {
            // Try to cast keySpecClass back into a recognizable type...
            if(i_keySpecClass.isAssignableFrom(ECPrivateHWKeySpec.class))
            {
                ECPrivateHWKey hwKey = (ECPrivateHWKey)i_key;

                // Skeleton keys carry their token, others the external token
                if (hwKey.getType() == 0) {
                    result = new ECPrivateHWKeySpec(hwKey.getToken(),
                                                    hwKey.getParams(),
                                                    hwKey.getType(),
                                                    hwKey.getUsage());
                } else {
                    result = new ECPrivateHWKeySpec(hwKey.getExternalKeyToken(),
                                                    hwKey.getParams(),
                                                    hwKey.getType(),
                                                    hwKey.getUsage());
                }
                
                // Both branches above meet here; the spec holds type and usage as separate values.
                if (debug != null) {
                    debug.text (Debug.TYPE_PUBLIC, sourceName,
                                messages[90], messages[87]);
                    debug.exit (Debug.TYPE_FINE, sourceName,
                                messages[85], result);
                }
                return i_keySpecClass.cast(result);
            }
            else if(i_keySpecClass.isAssignableFrom(KeyLabelKeySpec.class))
            {

                // Traced before the type test, so a rejected non-label key still shows this
                // record.
                if (debug != null) {
                    debug.text (Debug.TYPE_PUBLIC, sourceName,
                                messages[109], messages[84]);
                }
                
                // Only type 0 keys, the type set in the label branch of engineGeneratePrivate, can
                // be turned back into a label.
                if (((ECPrivateHWKey)i_key).getType() == 0)
                {
                    byte [] token  = (byte[])(((ECPrivateHWKey)i_key).getToken());
                    
                    // ISO-8859-1 maps every byte 0 to 255 to one char, so this decode and the
                    // getBytes(ISO_8859_1) in the generate methods reproduce the same bytes.
                    String label = new String(token, StandardCharsets.ISO_8859_1);
                    result = new KeyLabelKeySpec(label);

                    if (debug != null) {
                        debug.exit (Debug.TYPE_FINE, sourceName,
                                    messages[86], result);
                    }
                    return i_keySpecClass.cast(result);
                }
                else
                {
                    // A non-label key asked for as a label spec is refused instead of inventing a
                    // label.
                    InvalidKeySpecException e = 
                        new InvalidKeySpecException (messages[105]);
                    
                    if (debug != null) {
                        debug.exception (Debug.TYPE_PUBLIC, sourceName,
                                         messages[94], e);
                        debug.exit (Debug.TYPE_FINE, sourceName,
                                    messages[82]);
                    }
                    throw e;
                }
            }
            else if(i_keySpecClass.isAssignableFrom(ECPrivateKeySpec.class))
            {
                // Traced before the type test, like the label case.
                if (debug != null) {
                    debug.text (Debug.TYPE_PUBLIC, sourceName,
                                messages[96], messages[97]);
                }
                
                // Only type 2 keys, the type engineGeneratePrivate gives keys built from an
                // ECPrivateKeySpec, are exported as a scalar spec; label keys are refused below.
                if (((ECPrivateHWKey)i_key).getType() == 2)
                {
                    try {
                        ECPrivateHWKey ecpk = (ECPrivateHWKey)i_key;
                        // ECPrivateKeySpecReader derives the spec from the hardware key; its
                        // InvalidKeyException is rewrapped to match this method's signature.
                        result = ECPrivateKeySpecReader.fromHWKey(ecpk);
                    }
                    catch (InvalidKeyException e) {
                        // The cause's message is appended to a fixed prefix and the cause is kept.
                        InvalidKeySpecException ex =
                            new InvalidKeySpecException (
                                messages[89] + e.getMessage (), e);

                        if (debug != null) {
                            debug.exception (Debug.TYPE_PUBLIC, sourceName,
                                             messages[98], e);
                            debug.exception (Debug.TYPE_PUBLIC, sourceName,
                                             messages[101], ex);
                            debug.exit (Debug.TYPE_FINE, sourceName,
                                        messages[112]);
                        }
                        throw ex;
                    }
                
                    if (debug != null) { 
                        debug.exit (Debug.TYPE_FINE, sourceName,
                                    messages[115], result);
                    }
                    return i_keySpecClass.cast(result);
                }
                else
                {
                    // Keys of any type other than 2 cannot yield a scalar spec here.
                    InvalidKeySpecException e = 
                        new InvalidKeySpecException (messages[110]);
                    
                    if (debug != null) {
                        debug.exception (Debug.TYPE_PUBLIC, sourceName,
                                         messages[107], e);
                        debug.exit (Debug.TYPE_FINE, sourceName,
                                    messages[83]);
                    }
                    throw e;
                }
            }
            else
            {
                // Hardware private key, but the requested class matches none of the three
                // supported specs.
                InvalidKeySpecException e = 
                    new InvalidKeySpecException (messages[116]);
                
                if (debug != null) {
                    debug.exception (Debug.TYPE_PUBLIC, sourceName,
                                     messages[102], e);
                    debug.exit (Debug.TYPE_FINE, sourceName,
                                messages[113]);
                }
                throw e;
            }
        }

        {
            // Reached when the key is neither kind handled above, including a null key.
            InvalidKeySpecException e = 
                new InvalidKeySpecException(messages[91]);
            
            if (debug != null) {
                debug.exception (Debug.TYPE_PUBLIC, sourceName,
                                 messages[106], e);
                debug.exit (Debug.TYPE_FINE, sourceName,
                            messages[111]);
            }
            throw e;
        }
    }

    //////////////////////////////////////////////////////////////////
    ///
    ///	engineTranslateKey: Translate a key from any encryption
    ///     provider into a key from a hardware encryption provider.
    ///	@param key
    ///		the key to be translated into an HSM
    ///         encrypted key
    ///	@return
    ///		the newly generated key translated
    ///         into an HSM encrypted.
    ///	@exception InvalidKeyException
    ///		the provided input is invalid 
    ///
    //////////////////////////////////////////////////////////////////

    @Override
    protected Key engineTranslateKey (Key key)
        throws InvalidKeyException {

        // Translation never changes a key of this provider's own classes; those are returned
        // unchanged.
        if (debug != null)
            debug.entry (Debug.TYPE_FINE, sourceName,
                         messages[71], key);

        // The outer test is the standard interface, fully qualified, while the inner one is this
        // package's ECPublicKey class; the two names refer to different types.
        if (key instanceof java.security.interfaces.ECPublicKey) {

            // Already this provider's class, so it is returned without copying.
            if (key instanceof ECPublicKey) {
                if (debug != null) {
                    debug.text (Debug.TYPE_PUBLIC, sourceName,
                                messages[68], messages[77]);
                    debug.exit (Debug.TYPE_FINE, sourceName,
                                messages[64], key);
                }
                return (key);
            }

            ECPublicKey convKey = null;

            try {
                // A foreign public key is rebuilt from its point and parameters only; its encoding
                // is not used.
                convKey = new ECPublicKey (((java.security.interfaces.ECPublicKey)key).getW(), 
                                           ((java.security.interfaces.ECPublicKey)key).getParams());
            }
            catch (InvalidParameterSpecException e) {
                // The checked parameter exception becomes InvalidKeyException, the only checked
                // type this method declares.
                InvalidKeyException ex =
                    new InvalidKeyException (
                          messages[72]+e.getMessage(), e);
                
                if (debug != null) {
                    debug.exception (Debug.TYPE_PUBLIC, sourceName,
                                     messages[76], e);
                    debug.exception (Debug.TYPE_PUBLIC, sourceName,
                                     messages[59], ex);
                    debug.exit (Debug.TYPE_FINE, sourceName,
                                messages[73]);
                }
                throw ex;
            }

            if (debug != null)
                debug.exit (Debug.TYPE_FINE, sourceName,
                            messages[79], convKey);
            return (convKey);     
        }

        // Here ECPrivateKey is the standard java.security interface imported at the top.
        if (key instanceof ECPrivateKey) {

            // Already a hardware key of this provider, so it passes through unchanged.
            if (key instanceof ECPrivateHWKey) {
                if (debug != null) {
                    debug.text (Debug.TYPE_PUBLIC, sourceName,
                                messages[67], messages[74]);
                    debug.exit (Debug.TYPE_FINE, sourceName,
                                messages[69], key);
                }
                return (key);
            }

            // A PKCS11 key reporting sensitive is refused before getS is read; Boolean.TRUE.equals
            // treats a null result as not sensitive, so such keys continue to conversion.
            if (key instanceof PKCS11PrivateKey && 
                Boolean.TRUE.equals(((PKCS11PrivateKey)key).getSensitive()))
            {
               
                // The refusal is an InvalidKeyException with a fixed message and no cause.
                InvalidKeyException e = 
                    new InvalidKeyException (messages[65]);
                
                if (debug != null) {
                    debug.exception (Debug.TYPE_PUBLIC, sourceName,
                                     messages[81], e);
                    debug.exit (Debug.TYPE_FINE, sourceName,
                                messages[75]);
                }
                throw e;
            }
            // Convert the original private key to a key spec
            // and generate a hardware key from it
            ECPrivateKeySpec pkSpec = 
                new ECPrivateKeySpec(((ECPrivateKey)key).getS(), 
                                     ((ECPrivateKey)key).getParams());
            // Only the scalar and parameters are carried over, so the result is built exactly as
            // in the ECPrivateKeySpec branch of engineGeneratePrivate: W = s·G, type 2 attributes,
            // token import.
            PrivateKey convKey = null;

            try {
                // Any failure of that branch arrives as InvalidKeySpecException and is turned into
                // InvalidKeyException with the cause kept.
                convKey = this.engineGeneratePrivate(pkSpec);
            }
            catch (InvalidKeySpecException e) {
                InvalidKeyException ex =
                    new InvalidKeyException (
                        messages[62] + e.getMessage (), e);

                if (debug != null) {
                    debug.exception (Debug.TYPE_PUBLIC, sourceName,
                                     messages[60], e);
                    debug.exception (Debug.TYPE_PUBLIC, sourceName,
                                     messages[80], ex);
                    debug.exit (Debug.TYPE_FINE, sourceName,
                                messages[78]);
                }
                throw ex;
            }

            // The converted hardware key is traced on exit.
            if (debug != null)
                debug.exit (Debug.TYPE_FINE, sourceName,
                            messages[70], convKey);
            return (convKey);     
        }

        // Not an EC key: throw Exception 
        InvalidKeyException e = 
            new InvalidKeyException (messages[66]);

        // Reached for keys that are neither EC public nor EC private keys, and for null.
        if (debug != null) {
            debug.exception (Debug.TYPE_PUBLIC, sourceName,
                             messages[61], e);
            debug.exit (Debug.TYPE_FINE, sourceName,
                        messages[63]);
        }
        throw e;
   }

   /**
    * Holds 117 entries used by fixed index as exception texts and trace labels across all four
    * methods; it is filled once in the static initializer and never written again.
    */
   private final static String [] messages;

   ///
   /// Initialize 'messages' array, the debug instance and the source name.
   ///

   static {
       // The table must have at least as many entries as messages.length, here exactly 117 (eleven
       // rows of ten plus seven), or the loop below fails during class initialization.
       String[] encoded = {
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
           "", "", "", "", "", "", "", "", "", "",
           "", "", "", "", "", "", ""
       };
       // The array size fixes the highest valid index at 116, the largest index used in the
       // methods above.
       messages = new String [117];
       // Each entry is passed through decode in index order, so messages[k] comes from encoded[k].
       for (int ps = 0; ps < messages.length; ps++) {
           messages[ps] = decode(encoded[ps]);
       }

       // debug is set after messages is filled; since these methods run only after class
       // initialization finishes, no method ever sees an unfilled messages array.
       debug = Debug.getInstance(decode(""));
       sourceName = decode("");
   }

   // Strings are stored XOR-masked with a repeating five-value key.
   private static String decode (String s) {
       // Works on a char copy of the input, so the argument string itself is not changed.
       char[] c = s.toCharArray();
       for (int i = 0, j; i < c.length; i++) {
           // The mask for each char depends only on its position modulo 5: position 7 gives 7 % 5
           // = 2 and uses 0x72, position 10 gives 0 and uses 0x40. Because XOR undoes itself,
           // applying this method twice returns the input.
           if((j = i % 5) == 0)
               c[i] ^= 0x40;
           else if (j == 1)
               c[i] ^= 0x17;
           else if (j == 2)
               c[i] ^= 0x72;
           else if (j == 3)
               c[i] ^= 0x0f;
           else
               c[i] ^= 0x27;
       }
       // The result has the same length as the input, and intern returns one shared instance for
       // equal strings.
       return new String (c).intern();
   }
 
}
