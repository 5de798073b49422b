package com.ibm.securerandom.provider;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandomSpi;

/**
 * The generator behind this provider's "SHA1PRNG": the platform's SHA1PRNG, asked for from the
 * "SUN" provider by name so that the lookup never lands back on this provider.
 */
public final class SHA1PRNGV2 extends SecureRandomSpi {

    private final java.security.SecureRandom random;

    public SHA1PRNGV2() throws NoSuchAlgorithmException, NoSuchProviderException {
        this.random = java.security.SecureRandom.getInstance("SHA1PRNG", "SUN");
    }

    @Override
    protected void engineSetSeed(final byte[] seed) {
        this.random.setSeed(seed);
    }

    @Override
    protected void engineNextBytes(final byte[] bytes) {
        this.random.nextBytes(bytes);
    }

    @Override
    protected byte[] engineGenerateSeed(final int numBytes) {
        return this.random.generateSeed(numBytes);
    }
}
