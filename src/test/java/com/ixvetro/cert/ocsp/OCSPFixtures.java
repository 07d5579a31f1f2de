package com.ixvetro.cert.ocsp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixvetro.cert.X509;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.utils.CryptoUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/**
 * Loads the OCSP fixtures (src/test/resources/com/ixvetro/cert/ocsp), a SHA-1 mini-PKI:
 * ca.pem: openssl req -x509 -newkey rsa:1024 -sha1 -subj "/C=US/O=Example/CN=Test CA" (CA extensions)
 * ocsp.pem, leaf1.pem, leaf2.pem, leaf3.pem: openssl ca -md sha1 (ocsp.pem with extendedKeyUsage OCSPSigning)
 * ocsp.key: openssl pkey (PKCS#8) of the responder key
 * index.txt: openssl ca's index after openssl ca -revoke leaf2.pem -crl_reason keyCompromise, leaf3 line removed
 * req.der: openssl ocsp -issuer ca.pem -cert leaf1.pem -cert leaf2.pem -cert leaf3.pem -signer ocsp.pem -signkey ocsp.key
 *   -nonce -reqout, its tbsRequest re-signed with openssl dgst -sha1 -sign ocsp.key (sigAlg OID set to sha1WithRSA)
 * resp.der: openssl ocsp -index index.txt -rsigner ocsp.pem -rkey ocsp.key -CA ca.pem -rmd sha1 -ndays 7 -reqin req.der -respout
 */
final class OCSPFixtures {
    /**
     * The fixtures must sit on the file system: new File(URI) accepts only a file: URI, so this
     * fails if the resources are served from a jar.
     */
    static File dir() throws Exception {
        return new File(OCSPFixtures.class.getResource("ca.pem").toURI()).getParentFile();
    }

    static byte[] bytes(String name) throws Exception {
        return Files.readAllBytes(new File(dir(), name).toPath());
    }

    static X509Certificate jcert(String name) throws Exception {
        try (FileInputStream in = new FileInputStream(new File(dir(), name))) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    static X509 cert(String name) throws Exception {
        return new X509(jcert(name).getEncoded());
    }

    static PrivateKey key(String name) throws Exception {
        // Drops the PEM armour lines and all whitespace, because the basic Base64 decoder rejects
        // line breaks. Only a single-block PKCS#8 file decodes this way.
        String pem = new String(bytes(name), StandardCharsets.US_ASCII).replaceAll("-----[A-Z ]+-----|\\s", "");
        return CryptoUtils.inputPrivateKey(new ByteArrayInputStream(Base64.getDecoder().decode(pem)));
    }

    /** Runs a command in dir, returns its output (stdout and stderr) and checks the exit code. */
    static String run(File dir, int exit, String... cmd) throws Exception {
        // Merging stderr into stdout lets one read drain both pipes, so the child cannot block on
        // a full stderr buffer.
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true);
        Process p = pb.start();
        // The output is read to EOF before waitFor; waiting first could deadlock once the pipe
        // buffer fills.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The captured output is the assertion message, so a failed exit code shows openssl's own
        // diagnostics.
        assertEquals(exit, p.waitFor(), out);
        return out;
    }

    static int freePort() throws Exception {
        // The port is free only when checked; it is released on close, before the caller binds it.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** The elements (whole TLVs) of a DER SEQUENCE or context-tagged constructed element. */
    static List<byte[]> elements(byte[] tlv) {
        List<byte[]> out = new ArrayList<>();
        int[] h = header(tlv, 0);
        // Walks the outer element's content; each child ends at its content offset plus its
        // content length.
        for (int i = h[0]; i < h[0] + h[1]; ) {
            int[] e = header(tlv, i);
            out.add(Arrays.copyOfRange(tlv, i, e[0] + e[1]));
            i = e[0] + e[1];
        }
        return out;
    }

    /** {content offset, content length} of the TLV at i. */
    static int[] header(byte[] b, int i) {
        // Assumes a one-byte tag and a definite length. Short form: 30 0A gives {i+2, 10}. Long
        // form: 30 82 01 00 gives {i+4, 256}.
        int len = b[i + 1] & 0xff, off = i + 2;
        if (len > 0x80) {
            int n = len & 0x7f;
            len = 0;
            for (int k = 0; k < n; k++)
                len = (len << 8) | (b[off++] & 0xff);
        }
        return new int[] {off, len};
    }
}
