/*
 * Exercises HttpTSPRequest in both roles of a time-stamp exchange over HTTP. As a client, it
 * launches stubs/TsaStub.java in a child JVM on a free local port and sends one request two ways:
 * through an existing HttpURLConnection and through a URL. It checks each reply's status, imprint,
 * nonce and signature, and has openssl ts -verify check one reply. As a server, it parses a
 * request from an accepted socket inside a background FutureTask and answers with a token it signs
 * itself, which openssl then verifies. A third test feeds raw request bytes to the parsing
 * constructor to check its method and content-type rules.
 */
package com.ixvetro.cert.tsp;

import static com.ixvetro.cert.tsp.TSPFixtures.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.cert.Attribute;
import com.ixvetro.cert.AttributeSet;
import com.ixvetro.cert.X509;
import com.ixvetro.cert.cmp.PKIStatusInfo;
import com.ixvetro.cert.cms.TSTInfo;
import com.ixvetro.cert.ocsp.ContentHandlers;
import com.ixvetro.crypto.AlgID;
import com.ixvetro.utils.Utils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Date;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Time stamps over HTTP, as a client of the stand-in TSA (stubs/TsaStub.java) and as a TSA. */
class HttpTSPRequestTest {

    @Test
    void clientGetsVerifiableTokensFromStandIn(@TempDir File tmp) throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port, and the socket closes at once so the
        // child process can bind that same number.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // Runs the TSA program as a single-file source program with the running JDK's java
        // launcher, passing it the port and its openssl config. Merging stderr into stdout lets
        // one reader see the whole log.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/TsaStub.java", "" + port,
                                       "stubs/tsa/tsa.cnf").redirectErrorStream(true).start();
        try {
            BufferedReader log = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            // Blocks until the child prints its readiness line. A null line means the child's
            // output ended first, which the assertion below reports.
            do
                line = log.readLine();
            while (line != null && !line.startsWith("listening on"));
            assertNotNull(line, "stand-in did not start");
            TSPTimeStampReq req = new TSPTimeStampReq(new MessageImprint(AlgID.sha_1, MESSAGE, true));
            // These bytes are read back below as a big-endian BigInteger, so the reply's nonce
            // must equal 0x01234567, that is 19088743.
            req.setNonce(new byte[] {0x01, 0x23, 0x45, 0x67});
            req.setCertReq(true);
            req.setReqPolicy(new TSAPolicyID(new ASN1ObjectID("1.2.3.4.5.7")));
            URL url = new URL("http://127.0.0.1:" + port + "/");
            // installed before any getContent call: URLConnection caches the handler it finds per type
            ContentHandlers.install();
            // Both entry points get the same request object, so the loop below can hold each reply
            // to identical expectations.
            TSPTimeStampResp viaConnection = HttpTSPRequest.getResponse(req, (HttpURLConnection) url.openConnection());
            TSPTimeStampResp viaFactory = new HttpTSPRequest(req, url).getResponse();

            // The certificate comes from the TSA directory, so the signature check passes only if
            // the child signed with the matching key.
            X509 tsa = cert("tsa.pem");
            for (TSPTimeStampResp resp : new TSPTimeStampResp[] {viaConnection, viaFactory}) {
                // The status is checked before any token field is read.
                TSPUtils.validateStatus(resp);
                assertSame(PKIStatusInfo.Status.GRANTED, resp.getStatus().getStatus());
                assertEquals(req.getMessageImprint(), resp.getMessageImprint());
                assertEquals(new BigInteger(req.getNonce()), resp.getTSTInfo().getNonce());
                TSPUtils.verifyTimeStampTokenSignature(resp.getTimeStampToken(), tsa);
            }
            // openssl checks the reply against our request
            File q = new File(tmp, "q.tsq"), r = new File(tmp, "r.tsr");
            // Only the connection-path reply goes to openssl; both replies have already passed the
            // same library checks.
            Files.write(q.toPath(), Utils.toBytes(req));
            Files.write(r.toPath(), Utils.toBytes(viaConnection));
            // run works in the TSA directory, so the bare names ca.pem and tsa.pem resolve there,
            // while the query and reply are given as temp-directory paths. A non-zero exit fails
            // inside run.
            assertTrue(run(TSA, 0, "openssl", "ts", "-verify", "-in", r.getPath(), "-queryfile",
                           q.getPath(), "-CAfile", "ca.pem", "-untrusted", "tsa.pem").contains("Verification: OK"));
        } finally {
            // destroy followed by waitFor ensures the child has ended before the test returns,
            // even when an assertion above failed.
            p.destroy();
            p.waitFor();
        }
    }

    @Test
    void serverHalfAnswersWithTokenOpensslAccepts(@TempDir File tmp) throws Exception {
        byte[] query = bytes("q.tsq");
        X509 tsa = cert("tsa.pem");
        byte[] reply;
        // A backlog of 1 on loopback is enough for the one connection the test makes, and the
        // listener closes when this block ends.
        try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Running the server as a FutureTask means an exception thrown while parsing or
            // signing comes back out of server.get below and fails the test.
            FutureTask<Void> server = new FutureTask<>(() -> {
                try (Socket s = ss.accept()) {
                    TSPTimeStampReq req = new HttpTSPRequest(s.getInputStream()).getRequest();
                    MessageImprint mi = req.getMessageImprint();
                    // The token echoes the request's policy, hash algorithm, hashed message and
                    // nonce, with serial 7 and the current time. openssl's -queryfile check
                    // compares the echoed fields with q.tsq.
                    TSTInfo tst = new TSTInfo(req.getReqPolicy().getID(), mi.getHashAlgorithm(),
                                              new ASN1OctetString(mi.getHashedMessage()), new ASN1Integer(7), new Date(),
                                              null, null, null, false, new ASN1Integer(new BigInteger(req.getNonce())),
                                              null, null);
                    // SigningCertificate ::= SEQUENCE { SEQUENCE OF ESSCertID { certHash } }
                    ASN1Sequence essCertID = new ASN1Sequence();
                    // The ESSCertID carries only the SHA-1 hash of the TSA certificate's DER
                    // encoding, which ties the signature to that certificate.
                    essCertID.addElement(new ASN1OctetString(MessageDigest.getInstance("SHA-1").digest(tsa.getEncoded())));
                    ASN1Sequence certs = new ASN1Sequence();
                    certs.addElement(essCertID);
                    ASN1Sequence signingCertificate = new ASN1Sequence();
                    signingCertificate.addElement(certs);
                    AttributeSet signed = new AttributeSet();
                    signed.addAttribute(new Attribute(TSP.id_aa_signingCertificate, signingCertificate));
                    // Signs with the TSA key using SHA-1 with RSA and the signed attributes above,
                    // and passes the request's certReq flag on to the response.
                    TSPTimeStampResp resp = new TSPTimeStampResp(key("tsa.key"), tsa, AlgID.sha_1, AlgID.rsaEncryption, signed,
                                                                 null, false, new PKIStatusInfo(PKIStatusInfo.Status.GRANTED),
                                                                 tst, req.getCertReq());
                    byte[] body = Utils.toBytes(resp);
                    OutputStream out = s.getOutputStream();
                    // An HTTP/1.0 head with an exact Content-Length lets the client read the body
                    // to its end.
                    out.write(("HTTP/1.0 200 OK\r\nContent-Type: application/timestamp-reply\r\nContent-Length: " + body.length
                               + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    out.write(body);
                    out.flush();
                }
                return null;
            });
            new Thread(server).start();
            // the client posts like curl -H 'Content-Type: application/timestamp-query' --data-binary @q.tsq
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + ss.getLocalPort() + "/tsa").openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/timestamp-query");
            // Because doOutput is set, writing the body turns the request into a POST, and
            // getResponseCode then sends it and waits for the answer.
            c.getOutputStream().write(query);
            assertEquals(200, c.getResponseCode());
            assertEquals("application/timestamp-reply", c.getContentType());
            reply = c.getInputStream().readAllBytes();
            // The reply has been read in full by now, so the 20-second limit only guards against a
            // task that hangs.
            server.get(20, TimeUnit.SECONDS);
        }
        File r = new File(tmp, "r.tsr");
        Files.write(r.toPath(), reply);
        String out = run(TSA, 0, "openssl", "ts", "-verify", "-in", r.getPath(), "-queryfile", new File(dir(), "q.tsq").getPath(),
                         "-CAfile", "ca.pem", "-untrusted", "tsa.pem");
        assertTrue(out.contains("Verification: OK"), out);
    }

    /**
     * Each of the three bad heads must make the constructor throw: a GET, a POST with another
     * content type, and a POST with no content type. The accepted case shows that the header name
     * and value match regardless of case, and that the body is read without a Content-Length.
     */
    @Test
    void serverHalfChecksMethodAndContentType() throws Exception {
        byte[] q = bytes("q.tsq");
        assertThrows(TSPHttpException.class, () -> parse("GET / HTTP/1.1\r\nHost: a\r\n\r\n", new byte[0]));
        assertThrows(TSPHttpException.class, () -> parse("POST / HTTP/1.1\r\nContent-Type: application/ocsp-request\r\n\r\n", q));
        assertThrows(TSPHttpException.class, () -> parse("POST / HTTP/1.1\r\nContent-Length: 60\r\n\r\n", q));
        HttpTSPRequest ok = parse("POST /tsa HTTP/1.1\r\nCONTENT-TYPE: Application/TimeStamp-Query\r\n\r\n", q);
        assertArrayEquals(q, Utils.toBytes(ok.getRequest()));
    }

    /**
     * Joins a raw head and body into one in-memory stream, as a socket would deliver them.
     */
    static HttpTSPRequest parse(String head, byte[] body) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(head.getBytes(StandardCharsets.US_ASCII));
        b.write(body);
        return new HttpTSPRequest(new ByteArrayInputStream(b.toByteArray()));
    }
}
