package com.ixvetro.cert.tsp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixvetro.cert.X509;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.utils.CryptoUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loads the time-stamp fixtures (src/test/resources/com/ixvetro/cert/tsp) and the stand-in's TSA (stubs/tsa):
 * stubs/tsa/ca.pem: openssl req -x509 -newkey rsa:1024 -sha1 -subj "/C=US/O=Example/CN=Test CA" (CA extensions)
 * stubs/tsa/tsa.pem: openssl ca -md sha1 with keyUsage critical,digitalSignature and extendedKeyUsage critical,timeStamping
 * stubs/tsa/tsa.key: openssl pkey (PKCS#8) of the TSA key
 * q.tsq: printf 'time-stamp me' | openssl ts -query -sha1 -cert -tspolicy 1.2.3.4.5.6
 * r.tsr: openssl ts -reply -config stubs/tsa/tsa.cnf -queryfile q.tsq
 * rej.tsr: openssl ts -reply -config stubs/tsa/tsa.cnf for an openssl ts -query -md5 (rejected: badAlg)
 */
final class TSPFixtures {
    static final byte[] MESSAGE = "time-stamp me".getBytes(StandardCharsets.US_ASCII);

    static final File TSA = new File(System.getProperty("user.dir"), "stubs/tsa");

    static File dir() throws Exception {
        return new File(TSPFixtures.class.getResource("q.tsq").toURI()).getParentFile();
    }

    static byte[] bytes(String name) throws Exception {
        return Files.readAllBytes(new File(dir(), name).toPath());
    }

    static X509 cert(String name) throws Exception {
        try (FileInputStream in = new FileInputStream(new File(TSA, name))) {
            return new X509(CertificateFactory.getInstance("X.509").generateCertificate(in).getEncoded());
        }
    }

    static PrivateKey key(String name) throws Exception {
        String pem = new String(Files.readAllBytes(new File(TSA, name).toPath()), StandardCharsets.US_ASCII).replaceAll("-----[A-Z ]+-----|\\s", "");
        return CryptoUtils.inputPrivateKey(new ByteArrayInputStream(Base64.getDecoder().decode(pem)));
    }

    /** Runs a command in dir, returns its output (stdout and stderr) and checks the exit code. */
    static String run(File dir, int exit, String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(exit, p.waitFor(), out);
        return out;
    }

    /** The value of a "Name: value" line of openssl's text output. */
    static String field(String text, String name) {
        Matcher m = Pattern.compile("(?m)^" + Pattern.quote(name) + ": (.*)$").matcher(text);
        if (!m.find())
            throw new AssertionError(name + " not in " + text);
        return m.group(1).trim();
    }
}
