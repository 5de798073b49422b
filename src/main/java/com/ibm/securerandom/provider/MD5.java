package com.ibm.securerandom.provider;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * The digest behind this provider's "MD5": the platform's MD5.
 */
public final class MD5 extends PlatformDigest {

    public MD5() throws NoSuchAlgorithmException, NoSuchProviderException {
        super("MD5");
    }
}
