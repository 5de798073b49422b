package com.ibm.securerandom.provider;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * The digest behind this provider's "SHA" (and its aliases "SHA-1" and "SHA1"): the platform's
 * SHA-1.
 */
public final class SHA extends PlatformDigest {

    public SHA() throws NoSuchAlgorithmException, NoSuchProviderException {
        super("SHA-1");
    }
}
