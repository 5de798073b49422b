/*
 * Creates key pairs with the JDK's keytool in a temporary directory and signs copies of a
 * one-entry jar with jdk.security.jarsigner. It then checks which copies JarVerifier accepts
 * against the certificate under alias ca. Copies signed by that certificate's key, or by a
 * certificate it issued, pass. A copy signed by a different key under the same subject name throws
 * SecurityException, and so does the unsigned jar.
 */
package com.ibm.securerandom.provider;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipFile;

import jdk.security.jarsigner.JarSigner;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JarVerifierTest {
    @TempDir
    Path dir;

    private void keytool(String... args) throws Exception {
        // Seven slots come before the caller's arguments: the keytool path, then the six keystore
        // options copied in at index 1.
        String[] command = new String[args.length + 7];
        command[0] = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        System.arraycopy(new String[] { "-keystore", "ks.p12", "-storepass", "changeit", "-storetype", "PKCS12" }, 0, command, 1, 6);
        System.arraycopy(args, 0, command, 7, args.length);
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        // Draining the merged output stops the process from stalling on a full pipe before waitFor
        // returns.
        process.getInputStream().transferTo(OutputStream.nullOutputStream());
        // A failed keytool step fails the test, with that step's arguments as the message.
        assertEquals(0, process.waitFor(), String.join(" ", args));
    }

    private Path signedCopy(Path jar, KeyStore keys, String alias) throws Exception {
        // The alias names both the key used from the keystore and the file name of the signed jar.
        Path signed = dir.resolve(alias + ".jar");
        KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) keys.getEntry(alias,
                new KeyStore.PasswordProtection("changeit".toCharArray()));
        try (ZipFile in = new ZipFile(jar.toFile()); OutputStream out = Files.newOutputStream(signed)) {
            new JarSigner.Builder(entry).build().sign(in, out);
        }
        return signed;
    }

    @Test
    void acceptsOnlyJarsSignedByTheCertificateOrOneItIssued() throws Exception {
        keytool("-genkeypair", "-alias", "ca", "-keyalg", "EC", "-dname", "CN=Signing CA", "-ext", "bc:c");
        keytool("-genkeypair", "-alias", "issued", "-keyalg", "EC", "-dname", "CN=Signer");
        // The CA signs the request for the issued key, and importing the reply replaces that key's
        // self-signed certificate, so its chain leads up to ca.
        keytool("-certreq", "-alias", "issued", "-file", "issued.csr");
        keytool("-gencert", "-alias", "ca", "-infile", "issued.csr", "-outfile", "issued.cer");
        keytool("-importcert", "-alias", "issued", "-file", "issued.cer", "-noprompt");
        // Another key under the same name as the certificate's subject.
        keytool("-genkeypair", "-alias", "other", "-keyalg", "EC", "-dname", "CN=Signing CA");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(dir.resolve("ks.p12").toFile())) {
            keys.load(in, "changeit".toCharArray());
        }
        // Only ca's certificate is passed to verify, so the issued signer can pass only through
        // the issuer-name and signature check.
        X509Certificate certificate = (X509Certificate) keys.getCertificate("ca");

        Path jar = dir.resolve("unsigned.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new JarEntry("com/example/A.class"));
            out.write(new byte[] { 1, 2, 3 });
        }
        for (String alias : new String[] { "ca", "issued" }) {
            Path signed = signedCopy(jar, keys, alias);
            assertDoesNotThrow(() -> new JarVerifier(signed.toUri().toURL()).verify(certificate), alias);
        }
        Path other = signedCopy(jar, keys, "other");
        assertThrows(SecurityException.class, () -> new JarVerifier(other.toUri().toURL()).verify(certificate));
        assertThrows(SecurityException.class, () -> new JarVerifier(jar.toUri().toURL()).verify(certificate));
    }
}
