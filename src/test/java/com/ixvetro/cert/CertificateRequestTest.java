package com.ixvetro.cert;

import static com.ixvetro.cert.CertTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ixvetro.cert.extension.BasicConstraintsExtension;
import com.ixvetro.cert.extension.KeyUsageExtension;
import com.ixvetro.crypto.KeyPair;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CertificateRequestTest {

    @TempDir
    File dir;

    /** Create and sign a PKCS#10 request with an extension request; openssl req -verify accepts it. */
    @Test
    void createAndSign() throws Exception {
        X509 ca = ca();
        // The CA's own name and key pair, so openssl checks the self-signature against the CA key.
        CertificateRequest r = new CertificateRequest(ca.getSubject(), new KeyPair(ca.getPublicKey(), caKey()));
        KeyUsageExtension ku = new KeyUsageExtension(true);
        // Flag 0 is what openssl prints as Digital Signature.
        ku.setUsageFlag(0);
        // A first add of each extension type returns null.
        assertNull(r.addExtension(ku));
        assertNull(r.addExtension(new BasicConstraintsExtension(false, false)));
        r.sign();
        Files.write(new File(dir, "r.der").toPath(), Utils.toBytes(r));

        String out = openssl(dir, "req", "-inform", "DER", "-in", "r.der", "-noout", "-verify", "-text");
        assertTrue(out.contains("self-signature verify OK"), out);
        assertTrue(out.contains("Requested Extensions") && out.contains("Digital Signature") && out.contains("CA:FALSE"), out);
        assertTrue(out.contains("Subject: C = US, O = Acme, CN = Root CA"), out);
    }

    /** Parse an OpenSSL request (req.der, see CertTestSupport) and verify it; a changed one is refused. */
    @Test
    void parseAndVerify() throws Exception {
        byte[] der = res("req.der");
        CertificateRequest r = new CertificateRequest(der);
        assertTrue(r.verifySignature());
        assertEquals("CN=Alice,O=Acme,C=US", r.getSubject().toString());
        // leaf.der was issued by openssl ca for this request
        assertArrayEquals(jdkCert(res("leaf.der")).getPublicKey().getEncoded(), Utils.toBytes(CryptoUtils.subjectPublicKeyInfo(r.getPublicKey())));
        KeyUsageExtension ku = (KeyUsageExtension) r.getExtensions().getExtension(PKIX.id_ce_keyUsage);
        assertTrue(ku.getCritical() && ku.hasUsageFlag(0) && !ku.hasUsageFlag(1));

        // ISO-8859-1 maps every byte to one char and back, so only those five bytes change. The
        // same length keeps every DER length valid, leaving the signature as the only thing
        // broken.
        String s = new String(der, "ISO-8859-1");
        byte[] bad = s.replace("Alice", "Alicf").getBytes("ISO-8859-1");
        // The constructor itself refuses the altered request.
        assertThrows(IOException.class, () -> new CertificateRequest(bad));
    }
}
