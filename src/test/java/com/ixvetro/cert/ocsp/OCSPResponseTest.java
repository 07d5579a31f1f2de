/*
 * Checks basic OCSP responses in both directions against openssl. The library builds a signed
 * response with good, revoked and unknown entries, naming the responder once by subject and once
 * by key hash. openssl must verify each one and print the expected statuses, reason, time, nonce
 * and responder ID. openssl's resp.der must parse, verify, yield the index's revocation details
 * and seven-day validity, and re-encode byte for byte. Error responses, tampered or foreign
 * signatures and a revoked entry without its time are checked as well; spkiKeyHash is shared with
 * HttpOCSPRequestTest.
 */
package com.ixvetro.cert.ocsp;

import static com.ixvetro.cert.ocsp.OCSPFixtures.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ixvetro.cert.CRLReason;
import com.ixvetro.cert.X509;
import com.ixvetro.cert.ocsp.SingleBasicResponse.CertStatus;
import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.AuthenticationException;
import com.ixvetro.utils.InvalidFormatException;
import com.ixvetro.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Basic OCSP responses built by the library and checked by openssl, and openssl's response read by the library. */
class OCSPResponseTest {

    @Test
    void builtResponsesVerifyWithOpenssl(@TempDir File tmp) throws Exception {
        X509 ca = cert("ca.pem"), responder = cert("ocsp.pem");
        // Truncated to whole seconds, the precision a GeneralizedTime holds here, and backdated a
        // minute so openssl does not see a future thisUpdate.
        Date thisUpdate = new Date(System.currentTimeMillis() / 1000 * 1000 - 60000);
        // Parsed as UTC, so openssl must print exactly 10:20:30 GMT.
        Date revoked = utc("yyyyMMddHHmmss", "20260115102030");
        // false names the responder by its subject (byName), and true names it by the hash of its
        // public key (byKey).
        for (boolean byKey : new boolean[] {false, true}) {
            BasicOCSPResponse basic = byKey ? new BasicOCSPResponse(responder.getPublicKey())
                                            : new BasicOCSPResponse(responder.getSubject());
            SingleBasicResponse good = new SingleBasicResponse(new CertID(cert("leaf1.pem"), ca), CertStatus.GOOD, thisUpdate);
            // nextUpdate is one day (86400000 ms) after thisUpdate.
            good.setNextUpdate(new Date(thisUpdate.getTime() + 86400000L));
            SingleBasicResponse rev = new SingleBasicResponse(new CertID(cert("leaf2.pem"), ca), CertStatus.REVOKED, thisUpdate);
            rev.setRevocationTime(revoked);
            rev.setRevocationReason(CRLReason.KEY_COMPROMISE);
            basic.addResponse(good);
            basic.addResponse(rev);
            basic.addResponse(new SingleBasicResponse(new CertID(cert("leaf3.pem"), ca), CertStatus.UNKNOWN, thisUpdate));
            basic.addRespExtension(new NonceExtension(new byte[] {9, 8, 7, 6}));
            basic.addSigVerifyCert(responder);
            basic.sign(key("ocsp.key"), AlgID.sha_1WithRSAEncryption);
            File f = new File(tmp, "resp" + byKey + ".der");
            Files.write(f.toPath(), Utils.toBytes(new OCSPResponse(OCSPResponse.RespStatus.SUCCESSFUL, basic)));

            // -VAfile trusts ocsp.pem as the responder. -no_nonce is needed because there is no
            // request nonce to compare, while the response nonce still shows in the text output.
            String text = run(dir(), 0, "openssl", "ocsp", "-respin", f.getPath(), "-VAfile", "ocsp.pem", "-issuer", "ca.pem",
                              "-cert", "leaf1.pem", "-cert", "leaf2.pem", "-cert", "leaf3.pem", "-no_nonce", "-resp_text");
            assertTrue(text.contains("Response verify OK"), text);
            assertTrue(text.contains("leaf1.pem: good") && text.contains("leaf2.pem: revoked")
                       && text.contains("leaf3.pem: unknown"), text);
            assertTrue(text.contains("Reason: keyCompromise") && text.contains("Revocation Time: Jan 15 10:20:30 2026 GMT"), text);
            assertTrue(text.contains("09080706"), text);
            // byKey IDs print as the uppercase hex of the key hash, and byName IDs print as the
            // subject.
            String id = byKey ? Utils.toHexString(spkiKeyHash()).toUpperCase() : "C = US, O = Example, CN = OCSP Responder";
            assertTrue(text.contains("Responder Id: " + id), text);
        }
    }

    @Test
    void opensslResponseParsesAndVerifies() throws Exception {
        byte[] der = bytes("resp.der");
        OCSPResponse resp = new OCSPResponse(new ByteArrayInputStream(der));
        assertSame(OCSPResponse.RespStatus.SUCCESSFUL, resp.getRespStatus());
        BasicOCSPResponse basic = (BasicOCSPResponse) resp.getResponseInfo();
        X509 signer = (X509) basic.getSigVerifyCerts().elementAt(0);
        assertEquals(cert("ocsp.pem"), signer);
        assertTrue(basic.verifySignature(signer.getPublicKey()));
        assertEquals(signer.getSubject(), basic.getResponder());
        // openssl's responder used byName here, so there is no key hash.
        assertNull(basic.getResponderKeyHash());

        X509 ca = cert("ca.pem");
        // revocation time and reason as openssl ca recorded them in the index
        String[] index = new String(bytes("index.txt")).split("\n")[2].split("\t");
        assertEquals("261212132648Z,keyCompromise", index[2]);
        CertStatus[] want = {CertStatus.GOOD, CertStatus.REVOKED, CertStatus.UNKNOWN};
        Enumeration e = basic.responses();
        for (int i = 0; i < 3; i++) {
            SingleBasicResponse r = (SingleBasicResponse) e.nextElement();
            assertTrue(r.getCertID().compareTo(cert("leaf" + (i + 1) + ".pem"), ca));
            assertSame(want[i], r.getCertStatus());
            // From -ndays 7: nextUpdate minus thisUpdate is 7 × 86400000 = 604800000 ms.
            assertEquals(7 * 86400000L, r.getNextUpdate().getTime() - r.getThisUpdate().getTime());
        }
        SingleBasicResponse rev = (SingleBasicResponse) Collections.list(basic.responses()).get(1);
        // The two-digit-year UTCTime pattern is parsed in UTC so that it matches the index field.
        assertEquals(utc("yyMMddHHmmss'Z'", "261212132648Z"), rev.getRevocationTime());
        assertEquals(CRLReason.KEY_COMPROMISE.getValue(), rev.getRevocationReason().getValue());

        String text = run(dir(), 0, "openssl", "ocsp", "-respin", "resp.der", "-resp_text", "-noverify");
        NonceExtension nonce = (NonceExtension) basic.getRespExtension(OCSP.id_pkix_ocsp_nonce);
        assertTrue(text.contains(Utils.toHexString(nonce.getNonce()).toUpperCase()), text);
        // Parsing and then re-encoding gives back the original bytes.
        assertArrayEquals(der, Utils.toBytes(resp));
    }

    @Test
    void errorStatusAndSignatureRules(@TempDir File tmp) throws Exception {
        // an error response carries no responseBytes, and openssl reads its status
        File f = new File(tmp, "err.der");
        // Only a status is given, so responseBytes is left out.
        Files.write(f.toPath(), Utils.toBytes(new OCSPResponse(OCSPResponse.RespStatus.MALFORMED_REQUEST)));
        // openssl exits with 1 on an error status but still prints that status.
        assertTrue(run(dir(), 1, "openssl", "ocsp", "-respin", f.getPath(), "-resp_text")
                   .contains("Responder Error: malformedrequest (1)"));
        OCSPResponse back = new OCSPResponse(new ByteArrayInputStream(Files.readAllBytes(f.toPath())));
        assertSame(OCSPResponse.RespStatus.MALFORMED_REQUEST, back.getRespStatus());
        assertNull(back.getResponseInfo());

        // a tampered or foreign signature does not verify
        byte[] der = bytes("resp.der");
        BasicOCSPResponse basic = (BasicOCSPResponse) new OCSPResponse(new ByteArrayInputStream(der)).getResponseInfo();
        // An effectively final copy is needed for the lambda, because basic is reassigned below.
        BasicOCSPResponse parsed = basic;
        assertThrows(AuthenticationException.class, () -> parsed.verifySignature(cert("ca.pem").getPublicKey()));
        // Flips bit 4 of leaf2's serial, so the value 0x1003 becomes 0x1007 inside the signed
        // response data.
        der[OCSPRequestTest.indexOf(der, new byte[] {0x02, 0x02, 0x10, 0x03}) + 3] ^= 4;
        basic = (BasicOCSPResponse) new OCSPResponse(new ByteArrayInputStream(der)).getResponseInfo();
        assertFalse(basic.verifySignature(cert("ocsp.pem").getPublicKey()));

        // a revoked status cannot be encoded without its revocation time
        SingleBasicResponse rev = new SingleBasicResponse(new CertID(cert("leaf2.pem"), cert("ca.pem")), CertStatus.REVOKED, new Date());
        // The missing revocation time is caught at encoding, not at construction.
        assertThrows(InvalidFormatException.class, () -> Utils.toBytes(rev));
    }

    /** SHA-1 of the responder's subjectPublicKey BIT STRING contents, computed with the JDK (RFC 6960 byKey). */
    static byte[] spkiKeyHash() throws Exception {
        // The second element of the SubjectPublicKeyInfo is the subjectPublicKey BIT STRING.
        byte[] bits = elements(jcert("ocsp.pem").getPublicKey().getEncoded()).get(1);
        // Hashes the content past the header and the unused-bits octet, which matches the key hash
        // that openssl prints and the library stores.
        return MessageDigest.getInstance("SHA-1").digest(Arrays.copyOfRange(bits, header(bits, 0)[0] + 1, bits.length));
    }

    static Date utc(String pattern, String s) throws Exception {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        // Without this line, the pattern would be read in the JVM's default time zone.
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.parse(s);
    }
}
