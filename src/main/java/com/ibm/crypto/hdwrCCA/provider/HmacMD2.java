/*
 * Computes a keyed MAC in the HMAC pattern as a JCE MacSpi, hashing the message behind an inner
 * key pad and then hashing that result behind an outer key pad. engineInit turns the key into the
 * two 16-byte pads, the update methods stream data into one shared MessageDigest, and
 * engineDoFinal finishes both hashes. The needsInnerPad flag makes the inner pad go into the
 * digest lazily, once per message, before the first data byte. engineInit must run before any
 * update or final call, because the pads are all zero until then.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.MacSpi;
import javax.crypto.SecretKey;

public final class HmacMD2 extends MacSpi implements Cloneable {
    private MessageDigest digest;
    private byte[] innerPad;
    private byte[] outerPad;
    /**
     * True whenever the digest holds no data for the current message, so the inner pad still has
     * to be fed before any input.
     */
    private boolean needsInnerPad = true;
    /**
     * Both pads and the padded key block have this length, and longer keys are hashed down before
     * padding.
     */
    private final static int blockSize = 16;
    private final static int keySize = 16;
    private static Debug debug;
    private static String className;
    private static final String[] messages;

    public HmacMD2()
    {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, className,
                    messages[17]);
        }

        // The digest is requested from one of two named providers, depending on whether a
        // particular provider is installed; a missing algorithm or provider surfaces as an
        // unchecked RuntimeException rather than a checked one.
        try {
            if (Security.getProvider(messages[23]) != null) {
                this.digest = MessageDigest.getInstance(messages[16], messages[20]);
            }
            else {
                this.digest = MessageDigest.getInstance(messages[19], messages[24]);
            }
        }
        catch (NoSuchAlgorithmException nsae) {
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, messages[18], nsae);
            }
            throw new RuntimeException(nsae.getMessage());
        }
        catch (NoSuchProviderException nspe) {
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, messages[21], nspe);
            }

            throw new RuntimeException(nspe.getMessage());
        }

        this.innerPad = new byte[blockSize];
        this.outerPad = new byte[blockSize];

        IBMJCECCA.checkProvider();

        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, className,
                    messages[22]);
        }
    }

    @Override
    protected int engineGetMacLength()
    {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, className,
                    messages[2]);

            debug.exit(Debug.TYPE_FINE, className,
                    messages[3],
                    this.digest.getDigestLength());
        }

        return this.digest.getDigestLength();
    }

    @Override
    protected void engineInit(Key key, AlgorithmParameterSpec params)
            throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, className, messages[10], key, params);
        }

        // Non-secret keys are rejected because only SecretKey is expected to carry raw key bytes
        // through getEncoded.
        if ((key == null) || (!(key instanceof SecretKey))) {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, className,
                        messages[7], messages[8]);
            }
            throw new InvalidKeyException(messages[4]);
        }

        byte[] keyBytes = key.getEncoded();
        if ((keyBytes == null) || (keyBytes.length == 0)) {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, className, messages[5], messages[9]);
            }

            throw new InvalidKeyException(messages[6]);
        }
        // Resetting clears any data and the pad flag left by a previous key, so the new pads start
        // a fresh message.
        this.engineReset();

        // A key longer than 16 bytes is replaced by its digest, so, for example, a 20-byte key
        // becomes a digest-length value before padding.
        if (keyBytes.length > blockSize) {
            keyBytes = this.digest.digest(keyBytes);
        }

        byte[] block = null;
        // A short key is right-padded with zeros, so a 10-byte key becomes bytes 0 to 9 of the key
        // followed by six zero bytes.
        if (keyBytes.length == blockSize) {
            block = keyBytes;
        } else {
            block = new byte[blockSize];
            System.arraycopy(keyBytes, 0, block, 0, keyBytes.length);

            int i = keyBytes.length;
            while (i < blockSize) {
                block[i] = 0;
                i++;
            }
        }

        // A zero key byte yields 0x36 in the inner pad and 0x5C in the outer pad; every other byte
        // is those constants XORed with the key byte.
        for (int i = 0; i < blockSize; i++) {
            this.innerPad[i] = ((byte)(block[i] ^ 0x36));
            this.outerPad[i] = ((byte)(block[i] ^ 0x5C));
        }

        // Key material is wiped once the pads exist; when the key was exactly 16 bytes, block is
        // the same array and was just wiped, so the second loop is skipped.
        for (int i = 0; i < keyBytes.length; i++) {
            keyBytes[i] = 0;
        }

        if (block != keyBytes) {
            for (int i = 0; i < block.length; i++) {
                block[i] = 0;
            }
        }

        block = null;
        keyBytes = null;

        if (debug != null)
            debug.exit(Debug.TYPE_FINE, className,
                    messages[11]);
    }

    @Override
    protected void engineUpdate(byte input) {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, className,
                    messages[15],
                    new Byte(input));
        }

        // Feeding the inner pad here rather than in engineInit lets reset and init avoid touching
        // the digest with key-dependent data.
        if (this.needsInnerPad) {
            this.digest.update(this.innerPad);
            this.needsInnerPad = false;
        }

        this.digest.update(input);

        if (debug != null)
            debug.exit(Debug.TYPE_FINE, className,
                    messages[14]);
    }

    @Override
    protected void engineUpdate(byte[] input, int offset, int len)
    {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, className, messages[12]);
        }

        if (this.needsInnerPad) {
            this.digest.update(this.innerPad);
            this.needsInnerPad = false;
        }

        this.digest.update(input, offset, len);

        if (debug != null)
            debug.exit(Debug.TYPE_FINE, className,
                    messages[13]);
    }

    @Override
    protected byte[] engineDoFinal()
    {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, className,
                    messages[25]);
        }

        // An empty message still needs the inner pad, so the MAC of no input is the outer hash of
        // the hash of the inner pad alone.
        if (this.needsInnerPad) {
            this.digest.update(this.innerPad);
        }
        // Setting the flag before hashing readies the object for a new message, since digest()
        // below also resets the digest.
        this.needsInnerPad = true;

        byte[] tmp = this.digest.digest();

        this.digest.update(this.outerPad);
        // The outer pad plus the inner hash gives H(outerPad || H(innerPad || message)), and this
        // digest() call leaves the digest reset again.
        byte[] result = this.digest.digest(tmp);

        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, className,
                    messages[26],
                    result);
        }

        return result;
    }

    @Override
    protected void engineReset() {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, className,
                    messages[1]);
        }

        this.digest.reset();
        this.needsInnerPad = true;

        if (debug != null)
            debug.exit(Debug.TYPE_FINE, className,
                    messages[0]);
    }

    @Override
    public Object clone()
    {
        HmacMD2 result = null;

        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, className, messages[27]);
        }
        try
        {
            result = (HmacMD2)super.clone();
            // The digest and both pads are copied separately so the clone and the original can
            // continue different messages without sharing state.
            result.digest = ((MessageDigest)this.digest.clone());
            result.innerPad = this.innerPad.clone();
            result.outerPad = this.outerPad.clone();
            result.needsInnerPad = this.needsInnerPad;

            return result;
        } catch (CloneNotSupportedException e) {
            if (debug != null)
                debug.exit(Debug.TYPE_FINE, className,
                        messages[28],
                        result);
            return result;
        }
    }

    // Reverses the XOR obfuscation applied to the class's string constants.
    private static String decode(String encoded)
    {
        // Each character is XORed with one of five masks chosen by its index modulo 5; for
        // example, index 7 gives 7 % 5 = 2, which selects 41.
        char[] work = encoded.toCharArray();
        int i = 0;
        while (i < work.length) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 27;
                    break;
                case 1:
                    mask = 117;
                    break;
                case 2:
                    mask = 41;
                    break;
                case 3:
                    mask = 103;
                    break;
                default:
                    mask = 121;
                    break;
            }
            work[i] = (char)(work[i] ^ mask);
            i++;
        }
        // Interning returns the canonical pooled instance of the decoded text.
        return new String(work).intern();
    }

    static
    {
        // Methods read these 29 entries by fixed index, from 0 to 28, so the array's size and
        // order must match those uses.
        String[] strings = new String[29];
        for (int n = 0; n < strings.length; n++) {
            strings[n] = decode("");
        }
        messages = strings;

        debug = Debug.getInstance(decode(""));
        className = decode("");
    }
}
