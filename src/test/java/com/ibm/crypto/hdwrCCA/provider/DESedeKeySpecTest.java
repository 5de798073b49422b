/*
 * Tests DESedeKeySpec's key extraction, length checks and parity check on one 31-byte array in
 * which every byte has odd parity, so that a 24-byte key can be read from offset 0 or from offset
 * 4.
 */
package com.ibm.crypto.hdwrCCA.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.InvalidKeyException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class DESedeKeySpecTest {

    // 4 leading bytes, then 24 bytes of odd parity, then 3 trailing bytes.
    private static byte[] paddedParityKey() {
        byte[] bytes = new byte[31];
        for (int i = 0; i < bytes.length; i++) {
            int b = (i * 37 + 11) & 0xfe;
            // The low bit was cleared on the line above and is set again only when the other bits
            // have an even count, which makes every count odd: for i = 0, 11 & 0xfe is 10, which
            // has two bits set, so the byte becomes 11.
            bytes[i] = (byte) (Integer.bitCount(b) % 2 == 0 ? b | 1 : b);
        }
        return bytes;
    }

    @Test
    void keepsTheTwentyFourBytesFromTheOffset() throws Exception {
        byte[] bytes = paddedParityKey();
        byte[] key = new DESedeKeySpec(bytes, 4).getKey();
        assertArrayEquals(Arrays.copyOfRange(bytes, 4, 28), key);
        assertArrayEquals(Arrays.copyOf(bytes, 24), new DESedeKeySpec(bytes).getKey());

        DESedeKeySpec spec = new DESedeKeySpec(bytes, 4);
        // Changing the array that getKey returns must leave the spec's key unchanged, so getKey is
        // expected to return a copy.
        spec.getKey()[0] ^= 1;
        assertArrayEquals(key, spec.getKey());
    }

    @Test
    void refusesMissingOrShortKeys() {
        assertThrows(InvalidKeyException.class, () -> new DESedeKeySpec(null));
        assertThrows(InvalidKeyException.class, () -> new DESedeKeySpec(new byte[0]));
        assertThrows(InvalidKeyException.class, () -> new DESedeKeySpec(new byte[23]));
        // From offset 8 only 23 of the 31 bytes remain, one byte short of a key.
        assertThrows(InvalidKeyException.class, () -> new DESedeKeySpec(new byte[31], 8));
    }

    @Test
    void parityIsCheckedInAllThreeKeys() throws Exception {
        byte[] bytes = paddedParityKey();
        assertTrue(DESedeKeySpec.isParityAdjusted(bytes, 4));
        // From offset 4, bytes 11, 19 and 27 are the last bytes of the three 8-byte keys, and
        // flipping a low bit gives that byte even parity.
        for (int last : new int[] { 11, 19, 27 }) {
            byte[] wrong = bytes.clone();
            wrong[last] ^= 1;
            assertFalse(DESedeKeySpec.isParityAdjusted(wrong, 4), "byte " + last);
        }
        assertThrows(InvalidKeyException.class, () -> DESedeKeySpec.isParityAdjusted(bytes, 8));
    }
}
