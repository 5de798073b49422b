/*
 * Registers one IBMSecureRandom provider for the whole class and looks up its services by the
 * provider's name. It checks that both of its generators repeat their output only when given the
 * same seed. It checks that every digest name gives the expected hex for "abc". It also checks
 * that the class as built here fails verifySelfIntegrity, and that a serialized generator resumes
 * from the same point in its output.
 */
package com.ibm.securerandom.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.util.Arrays;
import java.util.HexFormat;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class IBMSecureRandomTest {
    private static Provider provider;

    @BeforeAll
    static void addProvider() {
        provider = new IBMSecureRandom();
        Security.addProvider(provider);
    }

    private static byte[] bytesAfterSeed(String algorithm, String seed) throws Exception {
        // In this package the bare name SecureRandom means the provider's own class, so the JDK
        // class is written out in full; the assertSame check fails if another provider served the
        // request.
        java.security.SecureRandom random = java.security.SecureRandom.getInstance(algorithm, provider.getName());
        assertSame(provider, random.getProvider());
        random.setSeed(seed.getBytes(StandardCharsets.UTF_8));
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return bytes;
    }

    @Test
    void providerGeneratorRepeatsOnlyForTheSameSeed() throws Exception {
        byte[] first = bytesAfterSeed("IBMSecureRandom", "seed one");
        assertArrayEquals(first, bytesAfterSeed("IBMSecureRandom", "seed one"));
        assertFalse(Arrays.equals(first, bytesAfterSeed("IBMSecureRandom", "seed two")));
    }

    @Test
    void sha1prngRepeatsForTheSameSeed() throws Exception {
        byte[] first = bytesAfterSeed("SHA1PRNG", "seed one");
        assertArrayEquals(first, bytesAfterSeed("SHA1PRNG", "seed one"));
        assertFalse(Arrays.equals(first, bytesAfterSeed("SHA1PRNG", "seed two")));
    }

    @Test
    void digestsOfAbcAreTheStandardOnes() throws Exception {
        String md5 = "900150983cd24fb0d6963f7d28e17f72";
        String sha1 = "a9993e364706816aba3e25717850c26c9cd0d89d";
        String[][] cases = { { "MD5", md5 }, { "SHA", sha1 }, { "SHA-1", sha1 }, { "SHA1", sha1 } };
        for (String[] c : cases) {
            MessageDigest digest = MessageDigest.getInstance(c[0], provider.getName());
            assertSame(provider, digest.getProvider(), c[0]);
            // Feeding one byte and then an array uses both update paths before the digest is
            // taken.
            digest.update((byte) 'a');
            digest.update("bc".getBytes(StandardCharsets.US_ASCII));
            assertEquals(c[1], HexFormat.of().formatHex(digest.digest()), c[0]);
        }
    }

    @Test
    void unsignedBuildFailsSelfIntegrity() {
        // The test expects false for the class as it is built and run here.
        assertFalse(IBMSecureRandom.verifySelfIntegrity(IBMSecureRandom.class));
    }

    @Test
    void generatorReadBackContinuesWhereTheOriginalIs() throws Exception {
        SecureRandom original = new SecureRandom("seed".getBytes(StandardCharsets.UTF_8));
        // Drawing 7 bytes first means the copy must keep the generator's position in its output,
        // not only its seed.
        original.engineNextBytes(new byte[7]);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(buffer)) {
            out.writeObject(original);
        }
        SecureRandom copy;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(buffer.toByteArray()))) {
            copy = (SecureRandom) in.readObject();
        }
        byte[] expected = new byte[50];
        byte[] actual = new byte[50];
        // Both generators draw their next 50 bytes from the same point, so the two arrays must be
        // equal.
        original.engineNextBytes(expected);
        copy.engineNextBytes(actual);
        assertArrayEquals(expected, actual);
    }
}
