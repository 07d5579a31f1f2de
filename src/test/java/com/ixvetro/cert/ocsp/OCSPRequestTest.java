/*
 * Checks OCSP requests in both directions against openssl. A request the library builds is encoded
 * once unsigned, then again after a requestor, a signer certificate and a SHA-1/RSA signature are
 * added. openssl must read both encodings, the JDK must verify the signature over the raw
 * tbsRequest, and openssl's responder must recognise the CertIDs. In the other direction, the
 * openssl-made req.der must parse, verify and re-encode byte for byte, and a flipped serial bit or
 * a wrong key must fail verification.
 */
package com.ixvetro.cert.ocsp;

import static com.ixvetro.cert.ocsp.OCSPFixtures.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ixvetro.cert.GeneralName;
import com.ixvetro.cert.X509;
import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.AuthenticationException;
import com.ixvetro.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.Signature;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** OCSP requests built by the library and read by openssl, and openssl's request read by the library. */
class OCSPRequestTest {

    @Test
    void builtRequestsAreReadByOpensslAndMatchItsResponder(@TempDir File tmp) throws Exception {
        X509 ca = cert("ca.pem"), responder = cert("ocsp.pem");
        byte[] nonce = {1, 2, 3, 4, 5, 6, 7, 8};
        OCSPRequest req = new OCSPRequest(cert("leaf1.pem"), ca);
        req.addRequest(cert("leaf2.pem"), ca);
        req.addReqExtension(new NonceExtension(nonce));
        File unsigned = new File(tmp, "unsigned.der");
        // This is encoded before the signing calls, so the file holds a request without
        // optionalSignature.
        Files.write(unsigned.toPath(), Utils.toBytes(req));

        req.setRequestor(new GeneralName(responder.getSubject()));
        req.addSigVerifyCert(responder);
        req.sign(key("ocsp.key"), AlgID.sha_1WithRSAEncryption);
        byte[] signed = Utils.toBytes(req);
        File signedFile = new File(tmp, "signed.der");
        Files.write(signedFile.toPath(), signed);

        // Both encodings must list the serials of leaf1 and leaf2 (1002 and 1003) and the nonce
        // bytes in hex.
        for (File f : new File[] {unsigned, signedFile}) {
            String text = run(dir(), 0, "openssl", "ocsp", "-reqin", f.getPath(), "-req_text");
            assertTrue(text.contains("Serial Number: 1002") && text.contains("Serial Number: 1003"), text);
            assertTrue(text.contains("0102030405060708"), text);
        }
        String text = run(dir(), 0, "openssl", "ocsp", "-reqin", signedFile.getPath(), "-req_text");
        assertTrue(text.contains("Requestor Name: DirName:C = US, O = Example, CN = OCSP Responder"), text);
        assertTrue(text.contains("Signature Algorithm: sha1WithRSAEncryption"), text);

        // the signature over tbsRequest checks out with the JDK
        List<byte[]> top = elements(signed);
        // top holds tbsRequest and the [0] optionalSignature. The first element inside [0] is the
        // Signature SEQUENCE, and its second element is the signature BIT STRING.
        List<byte[]> sig = elements(elements(top.get(1)).get(0));
        byte[] bits = sig.get(1);
        Signature v = Signature.getInstance("SHA1withRSA");
        v.initVerify(jcert("ocsp.pem").getPublicKey());
        // The signature covers the whole DER tbsRequest TLV, tag and length included.
        v.update(top.get(0));
        // Skips the BIT STRING header and its unused-bits octet. For a 1024-bit key the value is
        // 03 81 81 00 followed by 128 bytes, so the copy starts at 3 + 1 = 4.
        assertTrue(v.verify(Arrays.copyOfRange(bits, header(bits, 0)[0] + 1, bits.length)));

        // openssl's responder finds both certificates by our CertIDs (good / revoked, not unknown)
        File resp = new File(tmp, "resp.der");
        // The unsigned request is the one handed to openssl's responder.
        run(dir(), 0, "openssl", "ocsp", "-index", "index.txt", "-rsigner", "ocsp.pem", "-rkey", "ocsp.key",
            "-CA", "ca.pem", "-rmd", "sha1", "-reqin", unsigned.getPath(), "-respout", resp.getPath());
        text = run(dir(), 0, "openssl", "ocsp", "-respin", resp.getPath(), "-resp_text", "-noverify");
        assertTrue(text.contains("Cert Status: good") && text.contains("Cert Status: revoked"), text);
        // No unknown status means the responder matched both CertIDs to index entries.
        assertFalse(text.contains("Cert Status: unknown"), text);
    }

    @Test
    void opensslRequestParsesAndVerifies() throws Exception {
        byte[] der = bytes("req.der");
        OCSPRequest req = new OCSPRequest(new ByteArrayInputStream(der));
        X509 ca = cert("ca.pem");
        Enumeration e = req.requests();
        for (String leaf : new String[] {"leaf1.pem", "leaf2.pem", "leaf3.pem"})
            assertTrue(((SingleRequest) e.nextElement()).getCertID().compareTo(cert(leaf), ca), leaf);
        // There are exactly three single requests, in the order of the -cert options.
        assertFalse(e.hasMoreElements());

        String text = run(dir(), 0, "openssl", "ocsp", "-reqin", "req.der", "-req_text");
        NonceExtension nonce = (NonceExtension) req.getReqExtension(OCSP.id_pkix_ocsp_nonce);
        assertTrue(text.contains(Utils.toHexString(nonce.getNonce()).toUpperCase()), text);

        // The first attached certificate is the responder's, and its subject is also the requestor
        // name.
        X509 signer = (X509) req.getSigVerifyCerts().elementAt(0);
        assertEquals(cert("ocsp.pem"), signer);
        assertEquals(signer.getSubject(), req.getRequestor().getValue());
        assertTrue(req.verifySignature(signer.getPublicKey()));
        // Re-encoding reproduces the original bytes exactly.
        assertArrayEquals(der, Utils.toBytes(req));
    }

    @Test
    void signatureCheckFailsOnTamperingOrAnotherKey() throws Exception {
        byte[] der = bytes("req.der");
        X509 signer = cert("ocsp.pem");
        // A key that did not sign raises AuthenticationException, whereas altered content below
        // makes verification return false.
        assertThrows(AuthenticationException.class,
                     () -> new OCSPRequest(new ByteArrayInputStream(der)).verifySignature(cert("ca.pem").getPublicKey()));
        // flip a bit of the serial number of the first CertID (inside the signed tbsRequest)
        byte[] serial = {0x02, 0x02, 0x10, 0x02};
        int at = indexOf(der, serial);
        // The pattern is INTEGER tag 0x02, length 2, value 0x1002; XOR 1 on its last byte gives
        // 0x1003, which changes the signed tbsRequest.
        der[at + 3] ^= 1;
        assertFalse(new OCSPRequest(new ByteArrayInputStream(der)).verifySignature(signer.getPublicKey()));
    }

    /**
     * Returns the first offset where pat occurs, and fails the test if it never does.
     */
    static int indexOf(byte[] b, byte[] pat) {
        for (int i = 0; i + pat.length <= b.length; i++)
            if (Arrays.equals(Arrays.copyOfRange(b, i, i + pat.length), pat))
                return i;
        throw new AssertionError("pattern not found");
    }
}
