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
    private boolean needsInnerPad = true;
    private final static int blockSize = 16;
    private final static int keySize = 16;
    private static Debug debug;
    private static String className;
    private static final String[] messages;

    public HmacMD2()
    {
        if (this.debug != null) {
            this.debug.entry(Debug.TYPE_FINE, this.className,
                    this.messages[17]);
        }

        try {
            if (Security.getProvider(this.messages[23]) != null) {
                this.digest = MessageDigest.getInstance(this.messages[16], this.messages[20]);
            }
            else {
                this.digest = MessageDigest.getInstance(this.messages[19], this.messages[24]);
            }
        }
        catch (NoSuchAlgorithmException nsae) {
            if (this.debug != null) {
                this.debug.exception(Debug.TYPE_PUBLIC, this.className, this.messages[18], nsae);
            }
            throw new RuntimeException(nsae.getMessage());
        }
        catch (NoSuchProviderException nspe) {
            if (this.debug != null) {
                this.debug.exception(Debug.TYPE_PUBLIC, this.className, this.messages[21], nspe);
            }

            throw new RuntimeException(nspe.getMessage());
        }

        this.innerPad = new byte[16];
        this.outerPad = new byte[16];

        IBMJCECCA.h();

        if (this.debug != null) {
            this.debug.exit(Debug.TYPE_FINE, this.className,
                    this.messages[22]);
        }
    }

    @Override
    protected int engineGetMacLength()
    {
        if (this.debug != null) {
            this.debug.entry(Debug.TYPE_FINE, this.className,
                    this.messages[2]);

            this.debug.exit(Debug.TYPE_FINE, this.className,
                    this.messages[3],
                    this.digest.getDigestLength());
        }

        return this.digest.getDigestLength();
    }

    @Override
    protected void engineInit(Key key, AlgorithmParameterSpec params)
            throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        if (this.debug != null) {
            this.debug.entry(Debug.TYPE_FINE, this.className, this.messages[10], key, params);
        }

        if ((key == null) || (!(key instanceof SecretKey))) {
            if (this.debug != null) {
                this.debug.text(Debug.TYPE_PUBLIC, this.className,
                        this.messages[7], this.messages[8]);
            }
            throw new InvalidKeyException(this.messages[4]);
        }

        byte[] keyBytes = key.getEncoded();
        if ((keyBytes == null) || (keyBytes.length == 0)) {
            if (this.debug != null) {
                this.debug.text(Debug.TYPE_PUBLIC, this.className, this.messages[5], this.messages[9]);
            }

            throw new InvalidKeyException(this.messages[6]);
        }
        this.engineReset();

        int blockSize = 16;
        if (keyBytes.length > blockSize) {
            keyBytes = this.digest.digest(keyBytes);
        }

        byte[] block = null;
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

        for (int i = 0; i < blockSize; i++) {
            this.innerPad[i] = ((byte)(block[i] ^ 0x36));
            this.outerPad[i] = ((byte)(block[i] ^ 0x5C));
        }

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

        if (this.debug != null)
            this.debug.exit(Debug.TYPE_FINE, this.className,
                    this.messages[11]);
    }

    @Override
    protected void engineUpdate(byte input) {
        if (this.debug != null) {
            this.debug.entry(Debug.TYPE_FINE, this.className,
                    this.messages[15],
                    new Byte(input));
        }

        if (this.needsInnerPad) {
            this.digest.update(this.innerPad);
            this.needsInnerPad = false;
        }

        this.digest.update(input);

        if (this.debug != null)
            this.debug.exit(Debug.TYPE_FINE, this.className,
                    this.messages[14]);
    }

    @Override
    protected void engineUpdate(byte[] input, int offset, int len)
    {
        if (this.debug != null) {
            Object[] args = {input, new Integer(offset), new Integer(len)};

            this.debug.entry(Debug.TYPE_FINE, this.className, this.messages[12]);
        }

        if (this.needsInnerPad) {
            this.digest.update(this.innerPad);
            this.needsInnerPad = false;
        }

        this.digest.update(input, offset, len);

        if (this.debug != null)
            this.debug.exit(Debug.TYPE_FINE, this.className,
                    this.messages[13]);
    }

    @Override
    protected byte[] engineDoFinal()
    {
        if (this.debug != null) {
            this.debug.entry(Debug.TYPE_FINE, this.className,
                    this.messages[25]);
        }

        if (this.needsInnerPad) {
            this.digest.update(this.innerPad);
        }
        this.needsInnerPad = true;

        byte[] tmp = this.digest.digest();

        this.digest.update(this.outerPad);
        byte[] result = this.digest.digest(tmp);

        if (this.debug != null) {
            this.debug.exit(Debug.TYPE_FINE, this.className,
                    this.messages[26],
                    result);
        }

        return result;
    }

    @Override
    protected void engineReset() {
        if (this.debug != null) {
            this.debug.entry(Debug.TYPE_FINE, this.className,
                    this.messages[1]);
        }

        this.digest.reset();
        this.needsInnerPad = true;

        if (this.debug != null)
            this.debug.exit(Debug.TYPE_FINE, this.className,
                    this.messages[0]);
    }

    @Override
    public Object clone()
    {
        HmacMD2 result = null;

        if (this.debug != null) {
            this.debug.entry(Debug.TYPE_FINE, this.className, this.messages[27]);
        }
        try
        {
            result = (HmacMD2)super.clone();
            result.digest = ((MessageDigest)this.digest.clone());
            result.innerPad = ((byte[])(byte[])this.innerPad.clone());
            result.outerPad = ((byte[])(byte[])this.outerPad.clone());
            result.needsInnerPad = this.needsInnerPad;

            return result;
        } catch (CloneNotSupportedException e) {
            if (this.debug != null)
                this.debug.exit(Debug.TYPE_FINE, this.className,
                        this.messages[28],
                        result);
            return result;
        }
    }

    // Reverses the XOR obfuscation applied to the class's string constants.
    private static String decode(String encoded)
    {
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
        return new String(work).intern();
    }

    static
    {
        String[] strings = new String[29];
        for (int n = 0; n < strings.length; n++) {
            strings[n] = decode("");
        }
        messages = strings;

        debug = Debug.getInstance(decode(""));
        className = decode("");
    }
}
