// CrsCaStub: a stand-in certification authority speaking VeriSign CRS over HTTP, for tests; no CA here
// speaks CRS. It is built on the library's own server half: it listens on 127.0.0.1:<port>, reads each POST
// with new HttpCRSRequest(InputStream), verifies the request's signature with the signer certificate the
// message carries, opens the envelope with the CA key, and answers with a CRSCertRepMessage or
// CRSRevRepMessage signed by the CA (Content-Type application/pkcs7-mime; enveloped to the requester when
// the request was enveloped). PKCSReq (PKCS#10 or SPKAC) gets a certificate issued with the library's X509
// constructors (sha1WithRSA, 365 days, serials from 1); GetCertInitial, GetCert, GetCRL and RevReq are
// answered from what it issued and revoked. Everything is kept in memory.
// Start (after mvn compile): java -cp target/classes stubs/CrsCaStub.java <port> <ca cert> <ca key>
// (certificate PEM or DER, key PKCS#8 PEM or DER). It prints "listening on <port>" once ready; stop it by
// killing the process.

import com.ixvetro.cert.CRL;
import com.ixvetro.cert.X509;
import com.ixvetro.cert.crs.*;
import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class CrsCaStub {

    static final Integer SUCCESS = 0, FAILURE = 2;
    static final Integer BADMESSAGECHECK = 1, BADREQUEST = 2, BADCERTID = 4;

    static X509 caCert;
    static PrivateKey caKey;
    static final Hashtable issued = new Hashtable();   // serial -> X509
    static final Hashtable revoked = new Hashtable();  // serial -> Date
    static int nextSerial = 1;

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: java -cp target/classes stubs/CrsCaStub.java <port> <ca cert> <ca key>");
            System.exit(2);
        }
        caCert = new X509(der(args[1]));
        caKey = CryptoUtils.inputPrivateKey(new ByteArrayInputStream(der(args[2])));
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("listening on " + server.getLocalPort());
        System.out.flush();
        while (true) {
            try (Socket s = server.accept()) {
                byte[] reply;
                String status = "200 OK";
                try {
                    reply = Utils.toBytes(answer(new HttpCRSRequest(s.getInputStream()).getRequest()));
                } catch (Exception e) {
                    System.err.println("request refused: " + e);
                    status = "400 Bad Request";
                    reply = new byte[0];
                }
                OutputStream out = s.getOutputStream();
                out.write(("HTTP/1.0 " + status + "\r\nContent-Type: application/pkcs7-mime\r\nContent-Length: "
                        + reply.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(reply);
                out.flush();
            }
        }
    }

    /** PEM or DER file contents, as DER. */
    static byte[] der(String file) throws Exception {
        byte[] b = Files.readAllBytes(Paths.get(file));
        String s = new String(b, StandardCharsets.US_ASCII);
        if (!s.startsWith("-----")) {
            return b;
        }
        return Base64.getMimeDecoder().decode(s.replaceAll("-----[A-Z ]+-----", ""));
    }

    static CRSMessage answer(CRSMessage req) throws Exception {
        Vector signerCerts = req.getCertificates();
        X509 requester = (signerCerts != null && signerCerts.size() > 0) ? (X509) signerCerts.elementAt(0) : null;
        SigningParameters sp = new SigningParameters(caKey, caCert, AlgID.sha1, AlgID.rsaEncryption);
        EnvelopingParameters ep = (req.containsEnvelope() && requester != null)
                ? new EnvelopingParameters(requester, AlgID.DES_EDE3_CBC) : null;

        Vector certs = new Vector();
        Vector crls = null;
        Integer fail = null;
        boolean revocation = req instanceof CRSRevReqMessage;
        try {
            // the signature must be checked first: removeEnclosed drops it
            req.verifySignature(requester);
        } catch (Exception e) {
            fail = BADMESSAGECHECK;
        }
        if (fail == null && req.isEncrypted()) {
            req.removeEnclosed(caKey, caCert);
        }
        if (fail == null) {
            synchronized (issued) {
                if (req instanceof CRSPKCSReqMessage && ((CRSPKCSReqMessage) req).getPKCS10() == null
                        && !((CRSPKCSReqMessage) req).getSPKAC().verify()) {
                    // a PKCS#10 signature is checked when it is parsed; an SPKAC's is checked here
                    fail = BADMESSAGECHECK;
                } else if (req instanceof CRSPKCSReqMessage) {
                    CRSPKCSReqMessage p = (CRSPKCSReqMessage) req;
                    BigInteger serial = BigInteger.valueOf(nextSerial++);
                    X509 cert = (p.getPKCS10() != null)
                            ? new X509(p.getPKCS10(), caCert, caKey, serial, 365)
                            : new X509(requester.getSubject(), p.getSPKAC(), caCert, caKey, serial, 365);
                    cert.setSigAlgID(AlgID.sha_1WithRSAEncryption);
                    cert.sign();
                    issued.put(serial, cert);
                    certs.addElement(cert);
                } else if (req instanceof CRSGetCertInitialMessage) {
                    X509 found = null;
                    for (java.util.Enumeration e = issued.elements(); e.hasMoreElements();) {
                        X509 c = (X509) e.nextElement();
                        if (c.getSubject().equals(((CRSGetCertInitialMessage) req).getSubject())) {
                            found = c;
                        }
                    }
                    if (found != null) certs.addElement(found); else fail = BADCERTID;
                } else if (req instanceof CRSGetCertMessage) {
                    X509 c = (X509) issued.get(((CRSGetCertMessage) req).getSerialNumber());
                    if (c != null) certs.addElement(c); else fail = BADCERTID;
                } else if (req instanceof CRSGetCRLMessage) {
                    CRL crl = new CRL(caCert.getSubject(), caKey, 7);
                    crl.setSigAlgID(AlgID.sha_1WithRSAEncryption);
                    for (java.util.Enumeration e = revoked.keys(); e.hasMoreElements();) {
                        BigInteger serial = (BigInteger) e.nextElement();
                        crl.addCertificate(serial, (Date) revoked.get(serial));
                    }
                    crl.sign();
                    crls = new Vector();
                    crls.addElement(crl);
                    certs = null;
                } else if (revocation) {
                    BigInteger serial = ((CRSRevReqMessage) req).getSerialNumber();
                    if (issued.containsKey(serial)) revoked.put(serial, new Date()); else fail = BADCERTID;
                } else {
                    fail = BADREQUEST;
                }
            }
        }

        CRSMessage rep = revocation ? new CRSRevRepMessage(sp, ep)
                : fail != null ? new CRSCertRepMessage(sp, ep)
                : new CRSCertRepMessage(certs, crls, sp, ep);
        rep.setPkiStatus(fail == null ? SUCCESS : FAILURE);
        if (fail != null) {
            rep.setFailInfo(fail);
        }
        rep.setTransactionId(req.getTransactionId());
        rep.setRecipientNonce(req.getSenderNonce());
        return rep;
    }
}
