/*
 * Exercises the HTTP transport of OCSP in both directions against openssl. As a client, the
 * library posts a three-certificate request to a spawned openssl ocsp responder, once over a
 * connection the caller opened and once from a URL, and checks that both responses verify and
 * report the index's statuses in order. As a server, a background FutureTask accepts one socket,
 * parses the request with HttpOCSPRequest, signs an answer and writes a raw HTTP/1.0 reply while
 * openssl acts as the client. The test thread then joins that task with a timeout, so server-side
 * exceptions surface as test failures.
 */
package com.ixvetro.cert.ocsp;

import static com.ixvetro.cert.ocsp.OCSPFixtures.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ixvetro.cert.X509;
import com.ixvetro.cert.ocsp.SingleBasicResponse.CertStatus;
import com.ixvetro.crypto.AlgID;
import com.ixvetro.utils.Utils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** OCSP over HTTP, as a client of openssl's responder and as a server for openssl's client. */
class HttpOCSPRequestTest {

    @Test
    void clientGetsStatusesFromOpensslResponder() throws Exception {
        // The port is found and then released, so the responder process can bind it.
        int port = freePort();
        Process p = new ProcessBuilder("openssl", "ocsp", "-index", "index.txt", "-port", "" + port, "-rsigner", "ocsp.pem",
                                       "-rkey", "ocsp.key", "-CA", "ca.pem", "-rmd", "sha1", "-resp_key_id")
            .directory(dir()).redirectErrorStream(true).start();
        try {
            BufferedReader log = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            // Reads the responder's merged output until it reports readiness; a null line means
            // the output closed before that, which the next assertion turns into a failure.
            do
                line = log.readLine();
            while (line != null && !line.contains("waiting for OCSP client connections"));
            assertNotNull(line, "openssl ocsp responder did not start");
            X509 ca = cert("ca.pem");
            // Three single requests in leaf order; the responses are checked in the same order
            // below.
            OCSPRequest req = new OCSPRequest(cert("leaf1.pem"), ca);
            req.addRequest(cert("leaf2.pem"), ca);
            req.addRequest(cert("leaf3.pem"), ca);
            byte[] nonce = {0x11, 0x22, 0x33, 0x44};
            req.addReqExtension(new NonceExtension(nonce));
            URL url = new URL("http://127.0.0.1:" + port + "/");

            // installed before any getContent call: URLConnection caches the handler it finds per type
            ContentHandlers.install();
            // The same request goes out two ways: the static call posts over a caller-opened
            // connection, and the instance call opens its own from the URL. The loop below holds
            // both to identical expectations.
            OCSPResponse viaConnection = HttpOCSPRequest.getResponse(req, (HttpURLConnection) url.openConnection());
            OCSPResponse viaFactory = new HttpOCSPRequest(req, url).getResponse();

            // Per index.txt, leaf1 is valid and leaf2 revoked, and leaf3 has no line, so the
            // responder answers unknown for it.
            CertStatus[] want = {CertStatus.GOOD, CertStatus.REVOKED, CertStatus.UNKNOWN};
            for (OCSPResponse resp : new OCSPResponse[] {viaConnection, viaFactory}) {
                assertSame(OCSPResponse.RespStatus.SUCCESSFUL, resp.getRespStatus());
                BasicOCSPResponse basic = (BasicOCSPResponse) resp.getResponseInfo();
                assertTrue(basic.verifySignature(cert("ocsp.pem").getPublicKey()));
                // -resp_key_id: the responder is named by the SHA-1 of its key, as the JDK computes it
                assertArrayEquals(OCSPResponseTest.spkiKeyHash(), basic.getResponderKeyHash());
                // The responder echoes the request's nonce in its response extensions.
                assertArrayEquals(nonce, ((NonceExtension) basic.getRespExtension(OCSP.id_pkix_ocsp_nonce)).getNonce());
                Enumeration e = basic.responses();
                for (int i = 0; i < 3; i++) {
                    SingleBasicResponse r = (SingleBasicResponse) e.nextElement();
                    // compareTo matches a CertID against a certificate and its issuer, so position
                    // i must be leaf i+1.
                    assertTrue(r.getCertID().compareTo(cert("leaf" + (i + 1) + ".pem"), ca));
                    assertSame(want[i], r.getCertStatus());
                }
            }
        } finally {
            // Stops the responder and waits for it even when an assertion failed, so no process
            // outlives the test.
            p.destroy();
            p.waitFor();
        }
    }

    @Test
    void serverHalfAnswersOpensslClient() throws Exception {
        // Port 0 lets the OS choose a port; a backlog of 1 on loopback is enough for the single
        // openssl connection.
        try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            FutureTask<OCSPRequest> server = new FutureTask<>(() -> {
                try (Socket s = ss.accept()) {
                    OCSPRequest req = new HttpOCSPRequest(s.getInputStream()).getRequest();
                    X509 responder = cert("ocsp.pem");
                    BasicOCSPResponse basic = new BasicOCSPResponse(responder.getSubject());
                    // thisUpdate is set one minute back so it is not later than the client's
                    // clock, which openssl would flag with a WARNING that the final assertion
                    // rejects.
                    Date now = new Date(System.currentTimeMillis() - 60000);
                    for (Enumeration e = req.requests(); e.hasMoreElements(); ) {
                        CertID id = ((SingleRequest) e.nextElement()).getCertID();
                        // Serial 0x1003 belongs to leaf2 (openssl prints it as 1003), so leaf2 is
                        // answered revoked and leaf1 good, which is what openssl must print.
                        boolean revoked = id.getSerialNo().intValue() == 0x1003;
                        SingleBasicResponse r = new SingleBasicResponse(id, revoked ? CertStatus.REVOKED : CertStatus.GOOD, now);
                        // A revoked status cannot be encoded without a revocation time.
                        if (revoked)
                            r.setRevocationTime(now);
                        basic.addResponse(r);
                    }
                    // Copies the client's nonce into the response; openssl sends one by default,
                    // and the no-WARNING check depends on it coming back.
                    basic.addRespExtension(req.getReqExtension(OCSP.id_pkix_ocsp_nonce));
                    basic.addSigVerifyCert(responder);
                    basic.sign(key("ocsp.key"), AlgID.sha_1WithRSAEncryption);
                    byte[] body = Utils.toBytes(new OCSPResponse(OCSPResponse.RespStatus.SUCCESSFUL, basic));
                    OutputStream out = s.getOutputStream();
                    // Content-Length lets the client read exactly the DER body, and the
                    // Content-Type is what the client uses to pick the OCSP handler.
                    out.write(("HTTP/1.0 200 OK\r\nContent-Type: application/ocsp-response\r\nContent-Length: " + body.length
                               + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    out.write(body);
                    out.flush();
                    return req;
                }
            });
            new Thread(server).start();
            String text = run(dir(), 0, "openssl", "ocsp", "-issuer", "ca.pem", "-cert", "leaf1.pem", "-cert", "leaf2.pem",
                              "-url", "http://127.0.0.1:" + ss.getLocalPort() + "/", "-VAfile", "ocsp.pem", "-timeout", "20");
            // get waits for the server thread, rethrows anything it threw and returns the parsed
            // request; two -cert options give two single requests.
            assertEquals(2, Collections.list(server.get(20, TimeUnit.SECONDS).requests()).size());
            assertTrue(text.contains("Response verify OK") && text.contains("leaf1.pem: good")
                       && text.contains("leaf2.pem: revoked"), text);
            assertFalse(text.contains("WARNING"), text);
        }
    }

    @Test
    void serverHalfChecksMethodContentTypeAndBody() throws Exception {
        byte[] der = bytes("req.der");
        // Each of these HTTP requests is rejected before any OCSP decoding: a GET instead of a
        // POST, a wrong Content-Type, and no Content-Type header at all.
        assertThrows(InvalidHttpRequestException.class, () -> parse("GET /x HTTP/1.1\r\nHost: a\r\n\r\n", new byte[0]));
        assertThrows(InvalidHttpRequestException.class, () -> parse("POST / HTTP/1.1\r\nContent-Type: text/plain\r\n\r\n", der));
        assertThrows(InvalidHttpRequestException.class, () -> parse("POST / HTTP/1.1\r\nContent-Length: 1044\r\n\r\n", der));
        // The HTTP is valid, but the body is a DER SEQUENCE holding only INTEGER 0 and not an
        // OCSPRequest, so the failure moves to the OCSP layer.
        assertThrows(MalformedRequestException.class,
                     () -> parse("POST / HTTP/1.1\r\nContent-Type: application/ocsp-request\r\n\r\n", new byte[] {0x30, 3, 2, 1, 0}));
        // header name and value are matched ignoring case
        HttpOCSPRequest ok = parse("POST /ocsp HTTP/1.1\r\ncontent-TYPE: Application/OCSP-Request\r\n\r\n", der);
        // The parsed request re-encodes to the exact bytes of req.der.
        assertArrayEquals(der, Utils.toBytes(ok.getRequest()));
    }

    @Test
    void clientGivesNullForOtherContentType() throws Exception {
        try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            FutureTask<Void> server = new FutureTask<>(() -> {
                try (Socket s = ss.accept()) {
                    // the request must parse before the error page goes out
                    new HttpOCSPRequest(s.getInputStream());
                    s.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\n\r\nno\n"
                                              .getBytes(StandardCharsets.US_ASCII));
                }
                return null;
            });
            new Thread(server).start();
            URL url = new URL("http://127.0.0.1:" + ss.getLocalPort() + "/");
            OCSPRequest req = new OCSPRequest(cert("leaf1.pem"), cert("ca.pem"));
            // A 200 reply with a non-OCSP content type yields null rather than an exception.
            assertNull(HttpOCSPRequest.getResponse(req, (HttpURLConnection) url.openConnection()));
            // Joins the server so that its own failures fail this test.
            server.get(20, TimeUnit.SECONDS);
        }
    }

    /**
     * Builds an in-memory HTTP request from an ASCII head and a raw body. The constructor parses
     * it at once, so malformed input throws here without a call to getRequest.
     */
    static HttpOCSPRequest parse(String head, byte[] body) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(head.getBytes(StandardCharsets.US_ASCII));
        b.write(body);
        return new HttpOCSPRequest(new ByteArrayInputStream(b.toByteArray()));
    }
}
