/*
 * Registers a security provider that maps two SecureRandom and two MessageDigest algorithm names
 * to implementation classes, which are built by name with their public no-argument constructor
 * when the framework asks for an instance. Static checks cache their outcome in shared boolean
 * flags: one accepts runtimes whose version string sorts at or after "1.4", and the other verifies
 * the jar holding a given class against a certificate embedded in the code. Once a flag is set,
 * later calls return at once without repeating the work.
 */
package com.ibm.securerandom.provider;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.security.AccessController;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.security.Provider;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

public final class IBMSecureRandom extends Provider {
    static final long serialVersionUID = 4986959170821455691L;
    private static String info = "IBMSecureRandom Provider implements the following: \nSecure random                      : IBMSecureRandom\n\tSHA1PRN\nMessage digest                     : MD5\n\tSHA";
    static final boolean debug2 = false;
    /**
     * Each flag is only ever set to true, so a passed check holds for the life of the class.
     */
    private static boolean verifiedJce = false;
    private static boolean verifiedSelfIntegrity = false;
    private static String className = "IBMSecureRandom";
    
    public IBMSecureRandom() {
        // Version is 0.0, and the info text becomes the provider's description.
        super(IBMSecureRandom.className, 0.0, IBMSecureRandom.info);
        // Registration runs privileged so that putService is checked against this code's own
        // permissions rather than its callers'.
        AccessController.doPrivileged(new PrivilegedAction<Void>() {
            public Void run() {
                IBMSecureRandom.this.putService(new IBMSRandService(IBMSecureRandom.this, "SecureRandom", "IBMSecureRandom", "com.ibm.securerandom.provider.SecureRandom", null));
                IBMSecureRandom.this.putService(new IBMSRandService(IBMSecureRandom.this, "SecureRandom", "SHA1PRNG", "com.ibm.securerandom.provider.SHA1PRNGV2", null));
                IBMSecureRandom.this.putService(new IBMSRandService(IBMSecureRandom.this, "MessageDigest", "MD5", "com.ibm.securerandom.provider.MD5", null));
                // These aliases let lookups of "SHA-1" or "SHA1" resolve to the same service as
                // "SHA".
                final String[] alias = { "SHA-1", "SHA1" };
                IBMSecureRandom.this.putService(new IBMSRandService(IBMSecureRandom.this, "MessageDigest", "SHA", "com.ibm.securerandom.provider.SHA", alias));
                return null;
            }
        });
    }
    
    @Override
    public Enumeration<?> propertyNames() {
        return this.keys();
    }
    
    /**
     * Uses lexicographic string comparison: "1.8.0" passes because '8' sorts after '4', and "11"
     * passes because '1' sorts after '.'. Lower versions leave the flag unset, so the check
     * repeats on each call.
     */
    static final void verifyJceJar() {
        if (IBMSecureRandom.verifiedJce) {
            return;
        }
        if (System.getProperty("java.version").compareTo("1.4") >= 0) {
            IBMSecureRandom.verifiedJce = true;
            return;
        }
    }
    
    /**
     * Reads the flag without locking and enters the synchronized verification only on a miss.
     */
    static final boolean verifySelfIntegrity(final Class<?> codeClass) {
        if (IBMSecureRandom.verifiedSelfIntegrity) {
            return true;
        }
        return doSelfVerification(codeClass);
    }
    
    // Verifies the jar holding the given class against the embedded code-signing certificate.
    private static final synchronized boolean doSelfVerification(final Class<?> codeClass) {
        // Checked again under the lock, so a thread that waited behind a successful verification
        // returns without verifying again.
        if (IBMSecureRandom.verifiedSelfIntegrity) {
            return true;
        }
        final X509Certificate cscert;
        // Any failure to parse the certificate, including an unsupported encoding, yields false
        // rather than an exception.
        try {
            final CertificateFactory fac = CertificateFactory.getInstance("X.509");
            final String cspcert = "-----BEGIN CERTIFICATE-----\nMIIDVzCCAxWgAwIBAgIEQCFoGzALBgcqhkjOOAQDBQAwYDELMAkGA1UEBhMCVVMxGDAWBgNVBAoTD0lCTSBDb3Jwb3JhdGlvbjEZMBcGA1UECxMQSUJNIENvZGUgU2lnbmluZzEcMBoGA1UEAxMTSkNFIENvZGUgU2lnbmluZyBDQTAeFw0xMjEwMTExNDQ4NTJaFw0xODEwMTAxNDQ4NTJaMGgxCzAJBgNVBAYTAlVTMRgwFgYDVQQKEw9JQk0gQ29ycG9yYXRpb24xGTAXBgNVBAsTEElCTSBDb2RlIFNpZ25pbmcxJDAiBgNVBAMTG0lCTSBDb2RlIFNpZ25pbmcgLSBQcm92aWRlcjCCAbgwggEsBgcqhkjOOAQBMIIBHwKBgQD9f1OBHXUSKVLfSpwu7OTn9hG3UjzvRADDHj+AtlEmaUVdQCJR+1k9jVj6v8X1ujD2y5tVbNeBO4AdNG/yZmC3a5lQpaSfn+gEexAiwk+7qdf+t8Yb+DtX58aophUPBPuD9tPFHsMCNVQTWhaRMvZ1864rYdcq7/IiAxmd0UgBxwIVAJdgUI8VIwvMspK5gqLrhAvwWBz1AoGBAPfhoIXWmz3ey7yrXDa4V7l5lK+7+jrqgvlXTAs9B4JnUVlXjrrUWU/mcQcQgYC0SRZxI+hMKBYTt88JMozIpuE8FnqLVHyNKOCjrh4rs6Z1kW6jfwv6ITVi8ftiegEkO8yk8b6oUZCJqIPf4VrlnwaSi2ZegHtVJWQBTDv+z0kqA4GFAAKBgQCNJlh24PDu1Qy/3LQSKu9NAgQPTgETn4Uf2BXvAE6XvIRviEegg4WXtAZ3cF2maflCYFS6IyRewu9VD3aZwy6qZoKbeu1du/lEYdGEOftH3C7m6+CwwKWSMB3UEGyF1HS71NiDcEmVmKbsAaTQa8p1oHQa5mnnhbcXOWR4bqtOrKNTMFEwDwYDVR0TAQH/BAUwAwEB/zAdBgNVHQ4EFgQUxNfMP3n5xnMAp4AiwoyVTZ9AdEowHwYDVR0jBBgwFoAUxNfMP3n5xnMAp4AiwoyVTZ9AdEowCwYHKoZIzjgEAwUAAy8AMCwCFDYX7PqxuIaWqrGPaDWma2H3rFcPAhRmRKCpRG4W7VcdsEtAPZKTgF4Dvw==\n-----END CERTIFICATE-----";
            final ByteArrayInputStream bis = new ByteArrayInputStream(cspcert.getBytes("UTF8"));
            cscert = (X509Certificate)fac.generateCertificate(bis);
        }
        catch (Exception e) {
            return false;
        }
        // getProtectionDomain can require a permission the caller lacks, so the lookup runs
        // privileged. It yields the jar or directory the class was loaded from, and a null
        // location fails verification.
        final URL url = AccessController.doPrivileged(new PrivilegedAction<URL>() {
            public URL run() {
                return codeClass.getProtectionDomain().getCodeSource().getLocation();
            }
        });
        if (url == null) {
            return false;
        }
        // Any exception from the verifier counts as failure; only a normal return sets the flag.
        final JarVerifier verifier = new JarVerifier(url);
        try {
            verifier.verify(cscert);
        }
        catch (Exception e) {
            return false;
        }
        IBMSecureRandom.verifiedSelfIntegrity = true;
        return true;
    }
    
    /**
     * The service keeps the provider and algorithm only so that toString can report them.
     */
    private static class IBMSRandService extends Provider.Service
    {
        private final Provider provider;
        private final String algorithm;
        
        IBMSRandService(final Provider provider, final String type, final String algorithm, final String className, final String[] aliases) {
            super(provider, type, algorithm, className, toList(aliases), null);
            this.provider = provider;
            this.algorithm = algorithm;
        }
        
        private static List<String> toList(final String[] aliases) {
            // A null array passes null to the Service constructor, which then registers no
            // aliases.
            return (aliases == null) ? null : Arrays.asList(aliases);
        }
        
        @Override
        public Object newInstance(final Object constructorParameter) throws NoSuchAlgorithmException {
            try {
                final Class serviceClass = Class.forName(this.getClassName());
                serviceClass.getConstructors();
                Class.forName("java.security.Provider");
                final Constructor serviceConstructor = serviceClass.getConstructor();
                return serviceConstructor.newInstance();
            }
            catch (Exception ex) {
                throw new NoSuchAlgorithmException(ex);
            }
        }
        
        @Override
        public boolean supportsParameter(final Object parameter) {
            return false;
        }
        
        @Override
        public String toString() {
            return super.toString() + "\n" + "provider = " + this.provider + "\n" + "algorithm = " + this.algorithm;
        }
    }
}
