import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Security;
import java.util.HexFormat;

import com.ibm.crypto.hdwrCCA.provider.DESedeKeySpec;
import com.ibm.securerandom.provider.IBMSecureRandom;

/**
 * Adds the IBMSecureRandom provider, prints bytes from its two random services and the MD5 and
 * SHA digests of the text given, and builds a DESedeKeySpec from the key given in hex.
 *
 * Usage: java -cp target/classes examples/ProviderExample.java TEXT HEXKEY
 */
public class ProviderExample {
    public static void main(String[] args) throws Exception {
        Security.addProvider(new IBMSecureRandom());
        HexFormat hex = HexFormat.of();

        for (String algorithm : new String[] { "IBMSecureRandom", "SHA1PRNG" }) {
            byte[] bytes = new byte[16];
            SecureRandom.getInstance(algorithm, "IBMSecureRandom").nextBytes(bytes);
            System.out.println("SecureRandom " + algorithm + ": " + hex.formatHex(bytes));
        }
        for (String algorithm : new String[] { "MD5", "SHA" }) {
            MessageDigest digest = MessageDigest.getInstance(algorithm, "IBMSecureRandom");
            System.out.println("MessageDigest " + algorithm + ": "
                    + hex.formatHex(digest.digest(args[0].getBytes(StandardCharsets.UTF_8))));
        }
        DESedeKeySpec spec = new DESedeKeySpec(hex.parseHex(args[1]));
        System.out.println("DESedeKeySpec key: " + hex.formatHex(spec.getKey()));
    }
}
