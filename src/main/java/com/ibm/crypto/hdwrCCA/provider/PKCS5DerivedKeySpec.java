/*
 * Checks and holds the inputs for a password-based key derivation: password, salt, iteration
 * count, key length and an encryption function name. The constructor checks each argument in turn
 * and stores its own copy once that argument passes, throwing IllegalArgumentException at the
 * first failure. A static string table, built once, supplies trace labels, exception messages and
 * the function names that the checks compare against. When the shared Debug instance is non-null,
 * each public method records entry and exit. The stored password is blanked when the object is
 * finalized.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.spec.KeySpec;
import java.util.Arrays;

public class PKCS5DerivedKeySpec
implements KeySpec {
    private char[] password = null;
    private byte[] salt = null;
    private int iterationCount = 0;
    private int keyLength = 0;
    private String encryptionFunction = null;
    private static Debug debug;
    private static String className;
    /**
     * The class reads this table only by fixed index, for trace labels, exception text and the
     * function names used in the salt and key-length checks.
     */
    private static final String[] strings;

    static {
        // The table has 55 slots, each filled through decode, and the indices used below run from
        // 0 to 54.
        String[] stringArray = new String[55];
        for (int i = 0; i < stringArray.length; ++i) {
            stringArray[i] = decode("");
        }
        strings = stringArray;
        debug = Debug.getInstance(decode(""));
        className = decode("");
    }

    // Reverses the XOR encoding applied to the string table.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            // The XOR value depends on the character position modulo 5, so the key repeats every
            // five characters; for position 7, 7 % 5 = 2 selects the third value.
            int n5 = i % 5;
            int n6 = n5 == 0 ? 75 : (n5 == 1 ? 22 : (n5 == 2 ? 96 : (n5 == 3 ? 67 : 102)));
            chars[i] = (char)(chars[i] ^ n6);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }

    public PKCS5DerivedKeySpec(char[] password, byte[] salt, int iterationCount, int keyLength, String encryptionFunction) {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[26], new Object[]{password, salt, new Integer(iterationCount), new Integer(keyLength), encryptionFunction});
        }
        if (password == null || password.length == 0) {
            // With tracing on, the failure is logged before the same exception is thrown, so
            // callers see identical behaviour either way.
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, className, strings[27], strings[4]);
                throw new IllegalArgumentException(strings[10]);
            }
            throw new IllegalArgumentException(strings[10]);
        }
        // The array is cloned so that later changes to the caller's array cannot alter this spec;
        // if a later check fails, construction aborts anyway.
        this.password = password.clone();
        if (encryptionFunction == null || encryptionFunction.length() == 0) {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, className, strings[39], strings[40]);
                throw new IllegalArgumentException(strings[17]);
            }
            throw new IllegalArgumentException(strings[17]);
        }
        this.encryptionFunction = new String(encryptionFunction);
        if (salt == null) {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, className, strings[12], strings[19]);
                throw new IllegalArgumentException(strings[7]);
            }
            throw new IllegalArgumentException(strings[7]);
        }
        // Three function names from the table need a salt of exactly 8 bytes, and any other
        // function accepts 8 bytes or more; a 16-byte salt therefore fails only for those three.
        if (encryptionFunction.equals(strings[11]) || encryptionFunction.equals(strings[29]) || encryptionFunction.equals(strings[42])) {
            if (salt.length != 8) {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, className, strings[20], strings[38]);
                    throw new IllegalArgumentException(strings[23]);
                }
                throw new IllegalArgumentException(strings[23]);
            }
        } else if (salt.length < 8) {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, className, strings[33], strings[18]);
                throw new IllegalArgumentException(strings[30]);
            }
            throw new IllegalArgumentException(strings[30]);
        }
        this.salt = salt.clone();
        // An iteration count of zero or below is rejected, so a stored count is always at least 1.
        if (iterationCount < 1) {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, className, strings[31], strings[41]);
                throw new IllegalArgumentException(strings[16]);
            }
            throw new IllegalArgumentException(strings[16]);
        }
        this.iterationCount = iterationCount;
        // Key-length limits are tiered: two functions cap at 16, one at 20 and every function at
        // 29. For example, keyLength 18 with strings[25] passes all three checks, while 18 with
        // strings[28] is rejected here.
        if (keyLength > 16 && (encryptionFunction.equals(strings[28]) || encryptionFunction.equals(strings[8]))) {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, className, strings[32], strings[5] + keyLength + strings[13] + encryptionFunction + "");
                throw new IllegalArgumentException(strings[43] + keyLength + strings[21] + encryptionFunction + "");
            }
            throw new IllegalArgumentException(strings[43] + keyLength + strings[21] + encryptionFunction + "");
        }
        if (keyLength > 20 && encryptionFunction.equals(strings[25])) {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, className, strings[35], strings[24] + keyLength + strings[37] + encryptionFunction + "");
                throw new IllegalArgumentException(strings[14] + keyLength + strings[22] + encryptionFunction + "");
            }
            throw new IllegalArgumentException(strings[14] + keyLength + strings[22] + encryptionFunction + "");
        }
        if (keyLength > 29) {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, className, strings[34], strings[36] + keyLength + strings[15] + encryptionFunction + "");
                throw new IllegalArgumentException(strings[6] + keyLength + strings[44] + encryptionFunction + "");
            }
            throw new IllegalArgumentException(strings[6] + keyLength + strings[44] + encryptionFunction + "");
        }
        // The key length is stored only after all three upper-limit checks pass.
        this.keyLength = keyLength;
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, strings[9]);
        }
    }

    /**
     * A fresh copy is returned so that callers cannot change the stored password; the traced exit
     * value is a separate clone.
     */
    public final char[] getPassword() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[0]);
            debug.exit(Debug.TYPE_PUBLIC, className, strings[1], this.password.clone());
        }
        return this.password.clone();
    }

    /**
     * The salt is cloned for the same reason as the password, both in the trace and in the
     * returned value.
     */
    public final byte[] getSalt() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[53]);
            debug.exit(Debug.TYPE_PUBLIC, className, strings[54], this.salt.clone());
        }
        return this.salt.clone();
    }

    public final int getIterationCount() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[45]);
            debug.exit(Debug.TYPE_PUBLIC, className, strings[46], this.iterationCount);
        }
        return this.iterationCount;
    }

    public final int getKeyLength() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[47]);
            debug.exit(Debug.TYPE_PUBLIC, className, strings[48], this.keyLength);
        }
        return this.keyLength;
    }

    /**
     * Always returns null; the class stores no algorithm name of its own, only the encryption
     * function.
     */
    public final String getAlgorithm() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[50]);
            debug.exit(Debug.TYPE_PUBLIC, className, strings[49], null);
        }
        return null;
    }

    public final String getEncryptionFunction() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[51]);
            debug.exit(Debug.TYPE_PUBLIC, className, strings[52], new String(this.encryptionFunction));
        }
        // A new String is returned rather than the stored reference.
        return new String(this.encryptionFunction);
    }

    @Override
    protected void finalize() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[2]);
            debug.exit(Debug.TYPE_PUBLIC, className, strings[3]);
        }
        // The null check covers an object whose constructor threw before the password was stored,
        // because such an object can still be finalized.
        if (this.password != null) {
            // Every character is overwritten with a space before the reference is dropped.
            Arrays.fill(this.password, ' ');
            this.password = null;
        }
    }
}
