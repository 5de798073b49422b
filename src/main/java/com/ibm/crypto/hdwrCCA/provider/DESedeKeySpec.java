/*
 * Holds a private copy of key bytes plus a type string for a triple-DES key, checking the input
 * when constructed and handing out copies through getKey. The three shorter constructors delegate
 * to the four-argument one, filling in offset 0 or a default type read from the lookup table. The
 * static initializer fills that table at class load, before any constructor can use it. A static
 * helper checks DES parity on three consecutive 8-byte blocks.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;
import javax.crypto.spec.DESKeySpec;

public class DESedeKeySpec implements KeySpec {

    private byte[] key;
    private String type;
    /**
     * Length in bytes of three 8-byte DES keys, used both as the copy size and as the minimum
     * remaining length.
     */
    public static final int DES_EDE_KEY_LEN = 24;
    private static final String[] lookupStrings = new String[] {
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
    };

    static {
        // Decode the XOR-obfuscated strings in place
        String[] lookupStrings = DESedeKeySpec.lookupStrings;
        // Each entry is rewritten once at class load by XORing each character with a mask that
        // repeats every five positions, so position 6 uses the same mask as position 1.
        for (int i = 0; i < lookupStrings.length; i++) {
            char[] chars = lookupStrings[i].toCharArray();
            int pos = 0;
            while (pos < chars.length) {
                int mask;
                switch (pos % 5) {
                case 0:
                    mask = 127;
                    break;

                case 1:
                    mask = 116;
                    break;

                case 2:
                    mask = 39;
                    break;

                case 3:
                    mask = 53;
                    break;

                default:
                    mask = 31;
                    break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
                pos++;
            }
            lookupStrings[i] = (new String(chars)).intern();
        }
    }

    public DESedeKeySpec(byte[] keyBytes) throws InvalidKeyException {
        this(keyBytes, 0, lookupStrings[0]);
    }

    public DESedeKeySpec(byte[] keyBytes, String type) throws InvalidKeyException {
        this(keyBytes, 0, type);
    }

    public DESedeKeySpec(byte[] keyBytes, int offset) throws InvalidKeyException {
        this(keyBytes, offset, lookupStrings[10]);
    }

    public DESedeKeySpec(byte[] keyBytes, int offset, String type) throws InvalidKeyException {
        if (keyBytes == null) {
            throw new InvalidKeyException(lookupStrings[2]);
        }
        if (keyBytes.length == 0) {
            throw new InvalidKeyException(lookupStrings[3]);
        }
        // Only three type values pass this check, and it runs before any copying, so a rejected
        // type leaves no key stored.
        if (!lookupStrings[9].equals(type) && !lookupStrings[6].equals(type) && !lookupStrings[7].equals(type)) {
            throw new InvalidKeyException(lookupStrings[5]);
        }
        this.type = type;
        // For this type exactly 24 bytes from offset are copied, even if more remain, while any
        // other accepted type copies everything from offset to the end.
        if (lookupStrings[8].equals(type)) {
            if (keyBytes.length - offset < DES_EDE_KEY_LEN) {
                throw new InvalidKeyException(lookupStrings[4]);
            }
            key = new byte [DES_EDE_KEY_LEN];
            System.arraycopy(keyBytes, offset, key, 0, DES_EDE_KEY_LEN);
        }
        else {
            key = new byte [keyBytes.length - offset];
            System.arraycopy(keyBytes, offset, key, 0, keyBytes.length - offset);
        }
    }
    public byte[] getKey() {
        // Returns a clone so callers cannot change the stored key.
        return this.key.clone();
    }

    public String getType() {
        return type;
    }

    public static boolean isParityAdjusted(byte[] keyBytes, int offset) throws InvalidKeyException {
        // Fewer than 24 bytes after offset throws instead of returning false.
        if (keyBytes.length - offset < DES_EDE_KEY_LEN) {
            throw new InvalidKeyException(lookupStrings[1]);
        } if (
         DESKeySpec.isParityAdjusted(keyBytes, offset) &&
            DESKeySpec.isParityAdjusted(keyBytes, offset + 8) &&
            DESKeySpec.isParityAdjusted(keyBytes, offset + 16) ) {
            // True only when the blocks at offset, offset+8 and offset+16 all pass the DESKeySpec
            // parity check, and evaluation stops at the first block that fails.
            return true;
        }
        return false;
    }

}
