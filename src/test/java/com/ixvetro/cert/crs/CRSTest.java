/*
 * Exercises the CRS message types three ways. Each request and reply is encoded, checked with
 * openssl cms, and parsed back. The HTTP client is driven against a CA script run in its own JVM.
 * Raw HTTP requests are fed to the server-side parser over a loopback socket. The fields load
 * end-entity and CA certificates and keys from the CMP fixtures. signed() adds the certificate
 * list and transaction id that every message gets before encoding.
 */
package com.ixvetro.cert.crs;

import static org.junit.jupiter.api.Assertions.*;

import com.ixvetro.cert.*;
import com.ixvetro.cert.cmp.CMPMessageTest;
import com.ixvetro.crypto.*;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.utils.*;
import java.io.*;
import java.math.BigInteger;
import java.net.*;
import java.nio.file.*;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.util.*;
import java.util.regex.Pattern;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.*;

/**
 * CRS messages checked with openssl cms and the JDK, and over HTTP against stubs/CrsCaStub.java.
 * Keys and certificates are the CMP fixtures (openssl commands in CMPMessageTest).
 */
class CRSTest {

    /**
     * Element 0 is the exit code as a string, compared with "0". Element 1 is the text that is
     * matched, or shown when an assertion fails.
     */
    static String[] openssl(Path dir, String... args) throws Exception {
        return CMPMessageTest.openssl(dir, args);
    }

    static PrivateKey key(String name) throws Exception {
        return CryptoUtils.inputPrivateKey(new ByteArrayInputStream(CMPMessageTest.pem(name)));
    }

    final X509 ee = new X509(CMPMessageTest.pem("ee.crt")), ca = new X509(CMPMessageTest.pem("ca.crt"));
    final PrivateKey eeKey = key("k.pem"), caKey = key("ca.key");
    /**
     * SHA-1 with RSA: the end entity signs requests and the CA signs replies.
     */
    final SigningParameters eeSigning = new SigningParameters(eeKey, ee, AlgID.sha1, AlgID.rsaEncryption);
    final SigningParameters caSigning = new SigningParameters(caKey, ca, AlgID.sha1, AlgID.rsaEncryption);

    /**
     * The field initializers can throw checked exceptions, so the constructor has to declare
     * throws Exception.
     */
    CRSTest() throws Exception {
    }

    static void copy(Path dir, String... names) throws Exception {
        for (String n : names) {
            Files.write(dir.resolve(n), CMPMessageTest.res(n));
        }
    }

    /** The message with the end entity's certificate and a transaction id. */
    <M extends CRSMessage> M signed(M m) {
        // The certificate set holds only the end entity's certificate; receivers are given the
        // signer's certificate explicitly when verifying.
        m.setCertificates(new Vector(Collections.singleton(ee)));
        m.setTransactionId(new byte[] {1, 2, 3});
        return m;
    }

    /** Set through setRecipientCert, which must keep the content-encryption algorithm. */
    static EnvelopingParameters to(X509 cert) {
        // The algorithm is given at construction and the certificate is set afterwards, so a lost
        // algorithm would show up as a failed decrypt below.
        EnvelopingParameters ep = new EnvelopingParameters(null, AlgID.DES_EDE3_CBC);
        ep.setRecipientCert(cert);
        return ep;
    }

    /**
     * Builds one DER element. Lengths up to 127 use the short form, up to 255 use 0x81 plus one
     * byte, and larger ones use 0x82 plus two bytes. The tag must fit one byte and the length
     * 65535.
     */
    static byte[] tlv(int tag, byte[]... parts) throws IOException {
        ByteArrayOutputStream c = new ByteArrayOutputStream();
        for (byte[] p : parts) c.write(p);
        int n = c.size();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(tag);
        // For n = 300 this writes 0x82 and 0x01. The shared write below then emits 0x2C, because
        // write(int) keeps only the low 8 bits.
        if (n > 255) b.write(new byte[] {(byte) 0x82, (byte) (n >> 8)});
        else if (n > 127) b.write(0x81);
        b.write(n);
        c.writeTo(b);
        return b.toByteArray();
    }

    // Each request and reply, signed and enveloped: openssl cms verifies the signature,
    // prints the CRS attributes and decrypts the body; the library parses, opens and verifies it.
    @Test
    void everyMessageIsSignedEnvelopedAndReadByOpenssl(@TempDir Path dir) throws Exception {
        CertificateRequest csr = new CertificateRequest(ee.getSubject(), new KeyPair(ee.getPublicKey(), eeKey));
        SPKAC spkac = new SPKAC(ee.getPublicKey(), "challenge");
        spkac.sign(eeKey);
        CRSMessage[] msgs = {
            new CRSPKCSReqMessage(csr, "common_name=x", eeSigning, to(ca)),
            new CRSPKCSReqMessage(spkac, eeSigning, to(ca)),
            new CRSGetCertInitialMessage(ca.getSubject(), ee.getSubject(), eeSigning, to(ca)),
            new CRSGetCertMessage(ca.getSubject(), BigInteger.valueOf(7), eeSigning, to(ca)),
            new CRSGetCRLMessage(ca.getSubject(), new Date(), eeSigning, to(ca)),
            new CRSRevReqMessage(ca.getSubject(), BigInteger.valueOf(7), CRLReason.KEY_COMPROMISE, "pw", "why", eeSigning, to(ca)),
            new CRSCertRepMessage(new Vector(Collections.singleton(ee)), null, "ok", caSigning, to(ee)),
            new CRSRevRepMessage(caSigning, to(ee)),
        };
        // The expected message-type value for each entry of msgs, in the same order; both PKCSReq
        // forms share one value.
        int[] types = {19, 19, 20, 21, 22, 25, 3, 26};
        byte[] envelopedDataOid = {6, 9, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 1, 7, 3};
        copy(dir, "ca.crt", "ca.key", "ee.crt", "k.pem");
        for (int i = 0; i < msgs.length; i++) {
            // Entries from index 6 are replies, which are signed by the CA and enveloped to the
            // end entity, so the keys swap.
            boolean reply = i >= 6;
            CRSMessage m = signed(msgs[i]);
            if (reply) {
                // Replies also need a status and a recipient nonce before they are encoded.
                m.setPkiStatus(0);
                m.setRecipientNonce(new byte[] {9, 9});
            }
            byte[] der = Utils.toBytes(m);
            Files.write(dir.resolve("m.der"), der);
            // -noverify skips chain building but still checks the signature. -out saves the signed
            // content, which is the enveloped body.
            String[] v = openssl(dir, "cms", "-verify", "-noverify", "-inform", "DER", "-in", "m.der",
                    "-certfile", "ca.crt", "-out", "env.der");
            assertEquals("0", v[0], i + v[1]);
            String p = openssl(dir, "cms", "-cmsout", "-print", "-inform", "DER", "-in", "m.der")[1];
            // The trailing \s stops a shorter expected value from matching the start of a longer
            // printed one, as 2 would match 20.
            assertTrue(Pattern.compile("113733\\.1\\.9\\.2\\)\\s+set:\\s+INTEGER:" + types[i] + "\\s").matcher(p).find(), p);
            assertTrue(p.contains("2.16.840.1.113733.1.9.7"), p);
            // the eContent is a bare EnvelopedData: wrap it as ContentInfo for openssl cms -decrypt
            Files.write(dir.resolve("ci.der"), tlv(0x30, envelopedDataOid, tlv(0xa0, Files.readAllBytes(dir.resolve("env.der")))));
            String[] d = openssl(dir, "cms", "-decrypt", "-inform", "DER", "-in", "ci.der",
                    "-recip", reply ? "ee.crt" : "ca.crt", "-inkey", reply ? "k.pem" : "ca.key", "-out", "body.der");
            assertEquals("0", d[0], d[1]);
            // The last entry is RevRep, whose decrypted body is empty; every other body must parse
            // as DER.
            if (i == 7) {
                assertEquals(0, Files.size(dir.resolve("body.der"))); // RevRep's body is empty
            } else {
                assertEquals("0", openssl(dir, "asn1parse", "-inform", "DER", "-in", "body.der")[0], "" + i);
            }

            CRSMessage back = CRSMessage.inputInstance(new ByteArrayInputStream(der));
            // Parsing the same bytes must produce the same subclass, which shows that type
            // dispatch follows the message-type attribute.
            assertSame(msgs[i].getClass(), back.getClass());
            assertTrue(back.isEncrypted());
            // The signature is checked on the still-enveloped message; only after that is the body
            // opened with the recipient's key and certificate.
            back.verifySignature(reply ? ca : ee);
            back.removeEnclosed(reply ? eeKey : caKey, reply ? ee : ca);
            assertEquals(types[i], back.getMessageType().intValue());
            assertArrayEquals(new byte[] {1, 2, 3}, back.getTransactionId());
            // Only the first PKCSReq and the RevReq have their decoded body fields spot-checked.
            if (i == 0) {
                assertEquals("common_name=x", ((CRSPKCSReqMessage) back).getRegInfo());
                assertArrayEquals(Utils.toBytes(csr), Utils.toBytes(((CRSPKCSReqMessage) back).getPKCS10()));
            } else if (i == 5) {
                assertEquals(BigInteger.valueOf(7), ((CRSRevReqMessage) back).getSerialNumber());
                assertEquals("pw", ((CRSRevReqMessage) back).getPassphrase());
            }
        }
    }

    // Client over HTTP against the stand-in CA: PKCSReq, GetCert, RevReq, GetCRL.
    @Test
    void clientAgainstStandInCA(@TempDir Path dir) throws Exception {
        copy(dir, "ca.crt", "ca.key");
        int port;
        // Binding port 0 finds a free port, and the socket is closed so the child process can bind
        // it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // Runs the CA script in source-file mode with the port, CA certificate and key. stderr is
        // merged so that everything arrives on the stream read below.
        Process stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "stubs/CrsCaStub.java", "" + port,
                dir.resolve("ca.crt").toString(), dir.resolve("ca.key").toString()).redirectErrorStream(true).start();
        // before any getContent() of application/pkcs7-mime, which would cache the default handler
        com.ixvetro.cert.ocsp.ContentHandlers.install();
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(stub.getInputStream()));
            String line;
            // Blocks until the child prints a line starting with "listening". A null line means
            // the process ended first.
            while ((line = r.readLine()) != null && !line.startsWith("listening")) {
            }
            assertNotNull(line, "stand-in did not start");
            URL url = new URL("http://127.0.0.1:" + port + "/cad");

            CertificateRequest csr = new CertificateRequest(ee.getSubject(), new KeyPair(ee.getPublicKey(), eeKey));
            CRSPKCSReqMessage req = signed(new CRSPKCSReqMessage(csr, eeSigning, to(ca)));
            CRSMessage rep = HttpCRSRequest.getResponse(req, (HttpURLConnection) url.openConnection());
            rep.verifySignature(ca);
            // The reply echoes the request's sender nonce as its recipient nonce.
            assertArrayEquals(req.getSenderNonce(), rep.getRecipientNonce());
            rep.removeEnclosed(eeKey, ee);
            assertEquals(0, rep.getPkiStatus().intValue());
            // The issued certificate must then pass openssl verify against the CA certificate.
            X509 cert = (X509) ((CRSCertRepMessage) rep).getEncapsulatedCerts().elementAt(0);
            Files.write(dir.resolve("got.der"), Utils.toBytes(cert));
            String[] v = openssl(dir, "verify", "-CAfile", "ca.crt", "got.der");
            assertEquals("0", v[0], v[1]);

            // These later requests pass null for the enveloping parameters and use the constructor
            // that takes a URL.
            CRSMessage got = new HttpCRSRequest(signed(new CRSGetCertMessage(ca.getSubject(), cert.getSerialNo(), eeSigning, null)), url).getResponse();
            // Fetching by serial must return exactly the bytes that were issued.
            assertArrayEquals(Utils.toBytes(cert), Utils.toBytes((X509) ((CRSCertRepMessage) got).getEncapsulatedCerts().elementAt(0)));
            CRSMessage revRep = new HttpCRSRequest(signed(new CRSRevReqMessage(ca.getSubject(), cert.getSerialNo(),
                    CRLReason.KEY_COMPROMISE, eeSigning, null)), url).getResponse();
            assertInstanceOf(CRSRevRepMessage.class, revRep);
            assertEquals(0, revRep.getPkiStatus().intValue());
            // The CRL comes back inside a CertRep message.
            CRSCertRepMessage crlRep = (CRSCertRepMessage) new HttpCRSRequest(
                    signed(new CRSGetCRLMessage(ca.getSubject(), new Date(), eeSigning, null)), url).getResponse();
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509CRL crl = (X509CRL) cf.generateCRL(new ByteArrayInputStream(Utils.toBytes((CRL) crlRep.getEncapsulatedCRLs().elementAt(0))));
            crl.verify(cf.generateCertificate(new ByteArrayInputStream(Utils.toBytes(ca))).getPublicKey());
            // The JDK checks the CRL's signature with the CA key, and the revoked serial must be
            // listed, so the earlier RevReq took effect.
            assertNotNull(crl.getRevokedCertificate(cert.getSerialNo()));

            // an unknown serial is answered with FAILURE / BADCERTID
            CRSMessage bad = HttpCRSRequest.getResponse(signed(new CRSGetCertMessage(ca.getSubject(),
                    BigInteger.valueOf(999), eeSigning, null)), (HttpURLConnection) url.openConnection());
            assertEquals(2, bad.getPkiStatus().intValue());
            assertEquals(4, bad.getFailInfo().intValue());

            // an SPKAC signed with another key is answered with FAILURE / BADMESSAGECHECK
            SPKAC forged = new SPKAC(ee.getPublicKey(), "c");
            // The SPKAC carries the end entity's public key but is signed with the CA key, so its
            // self-signature does not verify.
            forged.sign(caKey);
            CRSMessage refused = HttpCRSRequest.getResponse(signed(new CRSPKCSReqMessage(forged, eeSigning, null)),
                    (HttpURLConnection) url.openConnection());
            assertEquals(2, refused.getPkiStatus().intValue());
            assertEquals(1, refused.getFailInfo().intValue());
        } finally {
            // Destroying the child in finally keeps it from outliving a failed test.
            stub.destroy();
        }
    }

    /** Sends a request line, headers and body over a loopback socket to HttpCRSRequest(InputStream). */
    static CRSMessage serve(String requestLine, String contentType, byte[] body) throws Exception {
        // The client connects before accept is called, which works because the connection waits in
        // the backlog of 1. The three resources close in reverse order.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
             Socket client = new Socket("127.0.0.1", server.getLocalPort());
             Socket s = server.accept()) {
            OutputStream out = client.getOutputStream();
            // Content-Length is set from the body, which tells the parser where the request ends.
            out.write((requestLine + "\r\nHost: 127.0.0.1\r\nUser-Agent: curl/8.5.0\r\nAccept: */*\r\nContent-Type: "
                    + contentType + "\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes("US-ASCII"));
            out.write(body);
            out.flush();
            // The request is parsed from the server end of the socket.
            return new HttpCRSRequest(s.getInputStream()).getRequest();
        }
    }

    // Server side reads a POST as
    // curl -H 'Content-Type: application/octet-string' --data-binary @req.der http://127.0.0.1:PORT/cad
    // sends it; a wrong method or content type is refused.
    @Test
    void serverSideParsesPostAndRefusesOthers() throws Exception {
        byte[] body = Utils.toBytes(signed(new CRSGetCertMessage(ca.getSubject(), BigInteger.TEN, eeSigning, null)));
        CRSMessage req = serve("POST /cad HTTP/1.1", "application/octet-string", body);
        req.verifySignature(ee);
        assertEquals(BigInteger.TEN, ((CRSGetCertMessage) req).getSerialNumber());
        // A GET and a form content type are both refused with IOException.
        assertThrows(IOException.class, () -> serve("GET /cad HTTP/1.1", "application/octet-string", body));
        assertThrows(IOException.class, () -> serve("POST /cad HTTP/1.1", "application/x-www-form-urlencoded", body));
    }

    // VeriSign regInfo strings round-trip URL-encoded and plain. Setters store values
    // URL-encoded, so toString(false) is "k=v" with encoded values and toString(true) encodes again.
    @Test
    void veriSignRegInfoRoundTrips() throws Exception {
        VeriSignRegInfo info = new VeriSignRegInfo();
        info.setCommonName("Jane Doe");
        info.setMailEmail("jane@example.com");
        info.setJobTitle("Engineer");
        // URLEncoder turns a space into '+'; encoding again turns that '+' into "%2B".
        String once = URLEncoder.encode("Jane Doe", "UTF-8");
        String[] forms = {info.toString(false), info.toString(true)};
        assertTrue(Arrays.asList(forms[0].split("&")).contains("common_name=" + once), forms[0]);
        assertTrue(Arrays.asList(forms[1].split("&")).contains("common_name=" + URLEncoder.encode(once, "UTF-8")), forms[1]);
        for (int i = 0; i < 2; i++) {
            // The flag tells the parser whether the string was produced with an extra layer of
            // encoding.
            VeriSignRegInfo back = new VeriSignRegInfo(forms[i], i == 1);
            assertEquals("Jane Doe", back.getCommonName());
            assertEquals("jane@example.com", back.getMailEmail());
            // The test never sets this field, yet both parsed forms must report "yes".
            assertEquals("yes", back.getEmbedEmail());
            assertEquals("Engineer", back.getJobTitle());
        }
    }
}
