package com.ibm.securerandom.provider;

import java.security.MessageDigest;
import java.security.MessageDigestSpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * A message digest that hands its work to the platform's digest of the same algorithm, asked for
 * from the "SUN" provider by name so that the lookup never lands back on this provider.
 */
abstract class PlatformDigest extends MessageDigestSpi {
    private final MessageDigest digest;

    PlatformDigest(final String algorithm) throws NoSuchAlgorithmException, NoSuchProviderException {
        this.digest = MessageDigest.getInstance(algorithm, "SUN");
    }

    @Override
    protected int engineGetDigestLength() {
        return this.digest.getDigestLength();
    }

    @Override
    protected void engineUpdate(final byte input) {
        this.digest.update(input);
    }

    @Override
    protected void engineUpdate(final byte[] input, final int offset, final int len) {
        this.digest.update(input, offset, len);
    }

    @Override
    protected byte[] engineDigest() {
        return this.digest.digest();
    }

    @Override
    protected void engineReset() {
        this.digest.reset();
    }
}
