package com.ibm.securerandom.provider;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.security.CodeSigner;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Checks that the jar at a code location is signed by a given certificate.
 */
final class JarVerifier {
    private final URL jarURL;

    JarVerifier(final URL jarURL) {
        this.jarURL = jarURL;
    }

    // Throws unless the location is a jar all of whose entries outside META-INF are signed by the
    // given certificate or by one that it issued.
    void verify(final X509Certificate signer) throws Exception {
        final File file = new File(this.jarURL.toURI());
        if (!file.isFile()) {
            throw new SecurityException("Not a jar: " + this.jarURL);
        }
        try (JarFile jar = new JarFile(file, true)) {
            final byte[] buffer = new byte[8192];
            final Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                final JarEntry entry = entries.nextElement();
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
                    continue;
                }
                // An entry's signers are known, and its digests checked, only once it is read to
                // the end.
                try (InputStream in = jar.getInputStream(entry)) {
                    while (in.read(buffer) != -1) {
                    }
                }
                if (!isSignedBy(entry.getCodeSigners(), signer)) {
                    throw new SecurityException("Not signed by the provider's certificate: " + entry.getName());
                }
            }
        }
    }

    private static boolean isSignedBy(final CodeSigner[] codeSigners, final X509Certificate signer) {
        if (codeSigners == null) {
            return false;
        }
        for (final CodeSigner codeSigner : codeSigners) {
            // Only the first certificate of a path made the signature; the rest are its issuers.
            final Certificate cert = codeSigner.getSignerCertPath().getCertificates().get(0);
            if (cert.equals(signer)) {
                return true;
            }
            if (cert instanceof X509Certificate
                    && ((X509Certificate)cert).getIssuerX500Principal().equals(signer.getSubjectX500Principal())) {
                try {
                    cert.verify(signer.getPublicKey());
                    return true;
                }
                catch (Exception e) {
                    // Same issuer name, but not this certificate's key: try the next signer.
                }
            }
        }
        return false;
    }
}
