package com.ixvetro.cert.cmp;

import static org.junit.jupiter.api.Assertions.*;

import com.ixvetro.ASN1.*;
import com.ixvetro.cert.*;
import com.ixvetro.cert.cmp.attribute.*;
import com.ixvetro.crypto.*;
import com.ixvetro.utils.*;
import com.ixvetro.cert.CRL;
import com.ixvetro.crypto.PrivateKey;
import java.io.*;
import java.math.*;
import java.nio.file.*;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.*;
import javax.crypto.Cipher;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.*;

/**
 * CMP messages checked against OpenSSL 3.0 ("openssl cmp" mock server, asn1parse) and the JDK.
 * Fixtures (src/test/resources/com/ixvetro/cert/cmp), made once with:
 * openssl req -x509 -newkey rsa:1024 -nodes -keyout ca.key -subj /CN=CA -sha1 -days 7300 -out ca.crt
 * openssl genrsa -out k.pem 1024
 * openssl req -new -key k.pem -subj /CN=x | openssl x509 -req -CA ca.crt -CAkey ca.key -set_serial 7 -sha1 -days 7300 -out ee.crt
 * openssl ca -gencrl -config ca.cnf -keyfile ca.key -cert ca.crt -out crl.pem (ca.cnf: default_md=sha1), then openssl crl -outform DER -out crl.der
 * With C="-use_mock_srv -srv_ref KID -srv_secret pass:PW -rsp_cert ee.crt -ref KID -secret pass:PW -recipient /CN=CA
 *   -newkey k.pem -subject /CN=x -digest sha1 -unprotected_errors -certout out.crt":
 * openssl cmp -cmd ir $C -rsp_capubs ca.crt -reqout ir.der -rspout ip.der,pkiconf.der
 * openssl cmp -cmd cr $C -rspout cp.der
 * openssl cmp -cmd kur $C -oldcert ee.crt -reqout kur.der -rspout kup.der
 * openssl cmp -cmd rr $C -oldcert ee.crt -rspout rp.der
 * openssl cmp -cmd genm $C -infotype signKeyPairTypes -rspout genp.der
 * openssl cmp -cmd ir $C -send_error -rspout error.der
 * openssl cmp -cmd ir $C -popo 0 -reqout ir_popo0.der
 * openssl cmp -cmd ir $C -popo 2 -reqout ir_popo2.der -rspout ip_rej.der
 */
public class CMPMessageTest {

    public static byte[] res(String name) throws Exception {
        try (InputStream in = CMPMessageTest.class.getResourceAsStream(name)) {
            return in.readAllBytes();
        }
    }

    public static byte[] pem(String name) throws Exception {
        return Base64.getMimeDecoder().decode(new String(res(name), "US-ASCII").replaceAll("-----[A-Z ]+-----", ""));
    }

    /** Runs openssl in dir; returns the exit code and the output. */
    public static String[] openssl(Path dir, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(args));
        cmd.add(0, "openssl");
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
        return new String[] {"" + p.waitFor(), out};
    }

    static PrivateKey key() throws Exception {
        return CryptoUtils.inputPrivateKey(new ByteArrayInputStream(pem("k.pem")));
    }

    static X509 ee() throws Exception {
        return new X509(pem("ee.crt"));
    }

    static X509 ca() throws Exception {
        return new X509(pem("ca.crt"));
    }

    static byte[] jdkCert(String name) throws Exception {
        return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(res(name))).getEncoded();
    }

    static PKIMessage parse(byte[] der) throws Exception {
        return new PKIMessage(new ByteArrayInputStream(der));
    }

    static PKIMessage parseRoundTrip(String name) throws Exception {
        PKIMessage m = parse(res(name));
        assertArrayEquals(res(name), Utils.toBytes(m), name);
        return m;
    }

    /** The message with the first UTF8String "x" (the sender's CN, in the header) changed to "y". */
    static byte[] changed(byte[] der) throws Exception {
        byte[] b = der.clone();
        b[new String(b, "ISO-8859-1").indexOf("\f\u0001x") + 2] = 'y';
        return b;
    }

    /** openssl cmp as mock server, reading the requests from the files reqin (mode S of the spec). */
    static String[] mockServer(Path dir, String cmd, String reqin, String secret, String... extra) throws Exception {
        for (String n : new String[] {"k.pem", "ee.crt", "ca.crt"}) {
            Files.write(dir.resolve(n), res(n));
        }
        List<String> a = new ArrayList<>(Arrays.asList("cmp", "-cmd", cmd, "-reqin", reqin,
                "-use_mock_srv", "-srv_ref", "KID", "-srv_secret", "pass:" + secret, "-rsp_cert", "ee.crt",
                "-ref", "KID", "-secret", "pass:PW", "-recipient", "/CN=CA", "-newkey", "k.pem",
                "-subject", "/CN=x", "-certout", "out.crt", "-unprotected_errors"));
        a.addAll(Arrays.asList(extra));
        return openssl(dir, a.toArray(new String[0]));
    }

    static CertReqMsg signedCertReqMsg(CertRequest req) throws Exception {
        return new CertReqMsg(req, new SignaturePOP(AlgID.sha_1WithRSAEncryption), key());
    }

    static CertRequest eeCertRequest() throws Exception {
        CertTemplate t = new CertTemplate();
        t.setSubject(ee().getSubject());
        t.setPublicKey(ee().getPublicKey());
        return new CertRequest(t, BigInteger.ZERO);
    }

    static PKIMessage message(PKIMessageBody body) throws Exception {
        return new PKIMessage(new GeneralName(ee().getSubject()), new GeneralName(ca().getSubject()), body);
    }

    static PKIMessage pbmProtected(PKIMessage msg) throws Exception {
        msg.getHeader().setTransactionID("one transaction.".getBytes()); // ir and certConf share it
        msg.getHeader().setMessageTime(new Date()); // openssl wants GeneralizedTime here
        msg.getHeader().setSenderKID("KID".getBytes());
        msg.getHeader().setMessageProtection("PW".getBytes());
        msg.computeProtection();
        return msg;
    }

    // The ir, cr, kur and p10cr with a signature POP and PBM protection pass openssl's mock
    // server; so do the rr and the certConf (its certHash of ee.crt) of the test below.
    @Test
    void requestsWithSignaturePopAndPbmAreAcceptedByOpenssl(@TempDir Path dir) throws Exception {
        for (String cmd : new String[] {"ir", "cr", "kur", "p10cr", "rr"}) {
            CertRequest req = eeCertRequest();
            PKIMessageBody body;
            String[] extra = {};
            if (cmd.equals("p10cr")) {
                CertificateRequest csr = new CertificateRequest(ee().getSubject(), new KeyPair(ee().getPublicKey(), key()));
                Files.write(dir.resolve("csr.der"), Utils.toBytes(csr));
                body = new PKCS10CertReq(csr);
                extra = new String[] {"-csr", "csr.der"};
            } else if (cmd.equals("kur")) {
                req.addRegControl(new OldCertIDRegControl(new GeneralName(ee().getIssuer()), ee().getSerialNo()));
                body = new KeyUpdateRequest(signedCertReqMsg(req));
                extra = new String[] {"-oldcert", "ee.crt"};
            } else if (cmd.equals("rr")) {
                CertTemplate t = new CertTemplate();
                t.setIssuer(ee().getIssuer());
                t.setSerialNo(ee().getSerialNo());
                body = new RevocationRequest(new RevDetails(t));
                extra = new String[] {"-oldcert", "ee.crt"};
            } else {
                body = cmd.equals("ir") ? new InitializationRequest(signedCertReqMsg(req)) : new CertificationRequest(signedCertReqMsg(req));
            }
            PKIMessage msg = pbmProtected(message(body));
            Files.write(dir.resolve(cmd + ".der"), Utils.toBytes(msg));
            String reqin = cmd + ".der";
            if (cmd.equals("ir")) {
                PKIMessage conf = pbmProtected(message(new CertConfirm(ee(), BigInteger.ZERO)));
                Files.write(dir.resolve("certConf.der"), Utils.toBytes(conf));
                reqin += ",certConf.der";
            }
            String[] r = mockServer(dir, cmd, reqin, "PW", extra);
            assertEquals("0", r[0], cmd + ": " + r[1]);
        }
        String[] bad = mockServer(dir, "ir", "ir.der", "wrong");
        assertNotEquals("0", bad[0]);
        assertTrue(bad[1].contains("wrong pbm value"), bad[1]);
    }

    // RSA/SHA-1 signature protection: openssl (trusting the CA) and the JDK accept it;
    // verifyProtection fails once a byte of the protected part changes.
    @Test
    void signatureProtectionVerifiesAndDetectsChange(@TempDir Path dir) throws Exception {
        PKIMessage msg = message(new InitializationRequest(signedCertReqMsg(eeCertRequest())));
        msg.getHeader().setMessageProtection(AlgID.sha_1WithRSAEncryption, key());
        msg.addCertificate(ee());
        msg.computeProtection();
        byte[] der = Utils.toBytes(msg);
        Files.write(dir.resolve("ir.der"), der);
        String[] r = mockServer(dir, "ir", "ir.der", "PW", "-srv_trusted", "ca.crt");
        assertEquals("0", r[0], r[1]);

        PKIMessage back = parse(der);
        Signature jdk = Signature.getInstance("SHA1withRSA");
        jdk.initVerify(CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(res("ee.crt"))));
        jdk.update(back.getProtectedPart());
        assertTrue(jdk.verify(back.getProtectionBytes()));
        assertTrue(back.verifyProtection(ee().getPublicKey()));
        assertFalse(parse(changed(der)).verifyProtection(ee().getPublicKey()));
    }

    // PBM check against an openssl-made request (owf sha1, hmac-sha1).
    @Test
    void pbmOfOpensslRequestVerifiesOnlyWithRightPasswordAndBytes() throws Exception {
        assertTrue(parse(res("ir.der")).verifyProtection("PW".getBytes()));
        assertFalse(parse(res("ir.der")).verifyProtection("PX".getBytes()));
        assertFalse(parse(changed(res("ir.der"))).verifyProtection("PW".getBytes()));
    }

    static CertResponse response(String name) throws Exception {
        return (CertResponse) ((PKICertRepMessage) parseRoundTrip(name).getBody()).getCertResponses().elementAt(0);
    }

    // The responses of openssl's CMP server parse, with status, certificates, CA
    // certificates and error details.
    @Test
    void parsesOpensslResponses() throws Exception {
        PKIMessage ir = parse(res("ir.der"));
        PKIMessage ip = parseRoundTrip("ip.der");
        assertArrayEquals(ir.getHeader().getTransactionID(), ip.getHeader().getTransactionID());
        assertArrayEquals(ir.getHeader().getSenderNonce(), ip.getHeader().getRecipNonce());
        assertArrayEquals(jdkCert("ca.crt"), Utils.toBytes((X509) ((InitializationResponse) ip.getBody()).getCertificates().elementAt(0)));
        for (String name : new String[] {"ip.der", "cp.der", "kup.der"}) {
            CertResponse resp = response(name);
            assertSame(PKIStatusInfo.Status.GRANTED, resp.getStatusInfo().getStatus());
            assertArrayEquals(jdkCert("ee.crt"), Utils.toBytes(resp.getCertifiedKeyPair().getCertificate()));
        }
        assertInstanceOf(KeyUpdateResponse.class, parse(res("kup.der")).getBody());

        RevocationResponse rp = (RevocationResponse) parseRoundTrip("rp.der").getBody();
        assertSame(PKIStatusInfo.Status.GRANTED, ((PKIStatusInfo) rp.getStatus().elementAt(0)).getStatus());
        GeneralResponse genp = (GeneralResponse) parseRoundTrip("genp.der").getBody();
        assertInstanceOf(SignKeyPairTypesInfo.class, genp.getInfo().elementAt(0));
        assertInstanceOf(Confirmation.class, parseRoundTrip("pkiconf.der").getBody());

        ErrorMessage err = (ErrorMessage) parseRoundTrip("error.der").getBody();
        PKIStatusInfo es = err.getStatusInfo();
        assertSame(PKIStatusInfo.Status.REJECTION, es.getStatus());
        assertArrayEquals(new Object[] {PKIStatusInfo.Failure.BAD_REQUEST}, es.getFailures());
        assertEquals("error processing message", es.getStatusStrings().elementAt(0));
        assertNotNull(err.getErrorCode());
        assertTrue(err.getErrorDetails().contains("error processing message"), "" + err.getErrorDetails());

        PKIStatusInfo rs = response("ip_rej.der").getStatusInfo();
        assertSame(PKIStatusInfo.Status.REJECTION, rs.getStatus());
        assertArrayEquals(new Object[] {PKIStatusInfo.Failure.BAD_POP}, rs.getFailures());
        assertEquals("unsupported popo method", rs.getStatusStrings().elementAt(0));
    }

    // Every other body, carried in one nested message: openssl asn1parse reads it, it
    // round-trips byte for byte and each body comes back typed.
    @Test
    void everyOtherBodyRoundTripsAndOpensslReadsIt(@TempDir Path dir) throws Exception {
        X509 ee = ee();
        X509 ca = ca();
        CRL crl = new CRL(new ByteArrayInputStream(res("crl.der")));
        PKICertID certId = new PKICertID(new GeneralName(ca.getSubject()), BigInteger.valueOf(7));
        PKIStatusInfo granted = new PKIStatusInfo(PKIStatusInfo.Status.GRANTED);
        Date when = new Date(1700000000000L);
        BigInteger rand = new BigInteger("1234567890123");

        RevocationResponse rp = new RevocationResponse(granted, certId);
        rp.addCRL(crl);
        KeyRecoveryResponse krp = new KeyRecoveryResponse(granted, ee);
        krp.addCACert(ca);
        krp.addCertifiedKeyPair(new CertifiedKeyPair(ee));
        CRLAnnouncement crlann = new CRLAnnouncement(crl);
        crlann.addCRL(crl);
        GeneralMessage genm = new GeneralMessage(new ImplicitConfirmInfo());
        genm.addInfo(CMP.id_it_SignKeyPairTypes, null);
        GeneralResponse genp = new GeneralResponse(new ConfirmWaitTimeInfo(when));
        genp.addInfo(new SignKeyPairTypesInfo(AlgID.sha_1WithRSAEncryption));
        Challenge challenge = new Challenge(AlgID.sha1, rand, new GeneralName(ca.getSubject()), ee.getPublicKey());
        CertResponse ccpResponse = new CertResponse(BigInteger.ZERO, granted, new CertifiedKeyPair(ee));
        ccpResponse.setResponseInfo(new UTF8PairsRegInfo("a", "b"));
        PKIStatusInfo.Failure[] failures = {PKIStatusInfo.Failure.BAD_ALG, PKIStatusInfo.Failure.SYSTEM_FAILURE};

        PKIMessageBody[] bodies = {
            new RevocationRequest(new RevDetails(eeCertRequest().getCertTemplate())), rp,
            new KeyRecoveryRequest(signedCertReqMsg(eeCertRequest())), krp,
            new CrossCertRequest(signedCertReqMsg(eeCertRequest())),
            new CrossCertResponse(ccpResponse),
            new CAKeyUpdateAnn(ca, ca, ca), new CertAnnouncement(ee),
            new RevAnnouncement(new PKIStatusInfo(PKIStatusInfo.Status.REVOCATION_WARNING), certId, when, when),
            crlann, new CertConfirm(ee, BigInteger.ZERO), new Confirmation(), genm, genp,
            new ErrorMessage(new PKIStatusInfo(PKIStatusInfo.Status.REJECTION, "no", failures), BigInteger.TEN, "detail"),
            new POPChallenge(challenge), new POPResponse(rand),
        };
        NestedMessage nested = new NestedMessage();
        for (PKIMessageBody b : bodies) {
            nested.addPKIMessage(message(b));
        }
        PKIMessage outer = message(nested);
        outer.getHeader().addGeneralInfo(new ImplicitConfirmInfo());
        byte[] der = Utils.toBytes(outer);
        Files.write(dir.resolve("nested.der"), der);
        String[] r = openssl(dir, "asn1parse", "-inform", "DER", "-i", "-in", "nested.der");
        assertEquals("0", r[0], r[1]);

        PKIMessage back = parse(der);
        assertArrayEquals(der, Utils.toBytes(back));
        assertInstanceOf(ImplicitConfirmInfo.class, back.getHeader().getGeneralInfo().elementAt(0));
        Vector inner = ((NestedMessage) back.getBody()).getNestedMessage();
        PKIMessageBody[] got = new PKIMessageBody[inner.size()];
        for (int i = 0; i < got.length; i++) {
            got[i] = ((PKIMessage) inner.elementAt(i)).getBody();
            assertSame(bodies[i].getClass(), got[i].getClass());
            assertArrayEquals(Utils.toBytes(bodies[i]), Utils.toBytes(got[i]));
        }
        assertEquals(bodies.length, got.length);
        assertEquals(when, ((RevAnnouncement) got[8]).getWillBeRevokedAt());
        assertArrayEquals(failures, ((ErrorMessage) got[14]).getStatusInfo().getFailures());
        assertEquals(when, ((ConfirmWaitTimeInfo) ((GeneralResponse) got[13]).getInfo().elementAt(0)).getTime());
        assertEquals(rand, ((POPResponse) got[16]).getResponses().elementAt(0));
        assertEquals("b", ((CertResponse) ((CrossCertResponse) got[5]).getCertResponses().elementAt(0)).getResponseInfo().getValue("a"));

        // popdecc: the JDK decrypts the challenge to Rand ::= SEQUENCE { INTEGER, GeneralName }
        Challenge c = (Challenge) ((POPChallenge) got[15]).getChallenges().elementAt(0);
        ASN1Sequence cs = new ASN1Sequence(new ByteArrayInputStream(Utils.toBytes(c)));
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pem("k.pem"))));
        byte[] plain = rsa.doFinal(((ASN1OctetString) cs.elementAt(cs.size() - 1)).getValue());
        assertArrayEquals(new byte[] {0x30, plain[1], 2}, Arrays.copyOf(plain, 3));
        assertEquals(rand, new BigInteger(Arrays.copyOfRange(plain, 4, 4 + plain[3])));
        assertEquals(rand, c.getRandomInt(key()));
    }

    // Registration controls and infos parse back as their typed classes; openssl names
    // their OIDs id-regCtrl-* / id-regInfo-*.
    @Test
    void registrationControlsAndInfosParseTyped(@TempDir Path dir) throws Exception {
        GeneralName caName = new GeneralName(ca().getSubject());
        CertRequest req = eeCertRequest();
        req.addRegControl(new RegTokenRegControl("token"));
        req.addRegControl(new AuthenticatorRegControl("auth"));
        req.addRegControl(new PKIPubInfoRegControl(PKIPubInfoRegControl.Action.PLEASE_PUBLISH, PKIPubInfoRegControl.Method.LDAP, caName));
        req.addRegControl(new ArchiveRemGenPrivKeyArchOpt(true));
        req.addRegControl(new OldCertIDRegControl(caName, BigInteger.valueOf(7)));
        req.addRegControl(new ProtocolEncrKeyRegControl(ee().getPublicKey()));
        CertReqMsg msg = signedCertReqMsg(req);
        msg.addRegInfo(new UTF8PairsRegInfo("name", "value"));
        msg.addRegInfo(new CertRequestRegInfo(eeCertRequest()));
        byte[] der = Utils.toBytes(msg);
        Files.write(dir.resolve("crm.der"), der);
        String out = openssl(dir, "asn1parse", "-inform", "DER", "-in", "crm.der")[1];
        for (String name : new String[] {"regToken", "authenticator", "pkiPublicationInfo", "pkiArchiveOptions",
                "oldCertID", "protocolEncrKey"}) {
            assertTrue(out.contains("id-regCtrl-" + name), name);
        }
        assertTrue(out.contains("id-regInfo-utf8Pairs") && out.contains("id-regInfo-certReq"));

        assertEquals("auth", new AuthenticatorRegControl("auth").getAuthenticator()); // value built on demand
        CertReqMsg back = new CertReqMsg(new ByteArrayInputStream(der));
        assertArrayEquals(der, Utils.toBytes(back));
        AttributeTypeAndValueList ctrls = back.getCertRequest().getRegControls();
        assertEquals("token", ((RegTokenRegControl) ctrls.elementAt(0)).getToken());
        assertEquals("auth", ((AuthenticatorRegControl) ctrls.elementAt(1)).getAuthenticator());
        assertSame(PKIPubInfoRegControl.Action.PLEASE_PUBLISH, ((PKIPubInfoRegControl) ctrls.elementAt(2)).getAction());
        assertTrue(((ArchiveRemGenPrivKeyArchOpt) ctrls.elementAt(3)).getArchive());
        assertEquals(BigInteger.valueOf(7), ((OldCertIDRegControl) ctrls.elementAt(4)).getSerialNo());
        assertInstanceOf(ProtocolEncrKeyRegControl.class, ctrls.elementAt(5));
        UTF8PairsRegInfo pairs = (UTF8PairsRegInfo) back.getRegInfo().elementAt(0);
        pairs.addPair(new java.util.GregorianCalendar(2026, 0, 2, 15, 30).getTime(), null); // 24-hour clock
        assertEquals("20260102153000", pairs.getValue("validity"));
        assertEquals("value", ((UTF8PairsRegInfo) back.getRegInfo().elementAt(0)).getValue("name"));
        assertInstanceOf(CertRequestRegInfo.class, back.getRegInfo().elementAt(1));

        // openssl's kur carries the old certificate's id (serial 7) as a control
        CertReqMsg kur = (CertReqMsg) ((KeyUpdateRequest) parse(res("kur.der")).getBody()).getCertReqMessages().getCertReqMsgs().elementAt(0);
        assertEquals(BigInteger.valueOf(7), ((OldCertIDRegControl) kur.getCertRequest().getRegControls().elementAt(0)).getSerialNo());
    }

    // POP types: openssl's raVerified, signature and keyEncipherment requests parse as such; the
    // library writes raVerified as 80 00 and keyEncipherment/encrCert as A2 03 81 01 00, and
    // reads each kind back through CertReqMsg (ProofOfPossession.inputInstance).
    @Test
    void proofOfPossessionTypes() throws Exception {
        String[][] cases = {{"ir_popo0.der", "raVerified"}, {"ir.der", "signature"}, {"ir_popo2.der", "keyEncipherment"}};
        for (String[] c : cases) {
            InitializationRequest ir = (InitializationRequest) parseRoundTrip(c[0]).getBody();
            assertEquals(c[1], ((CertReqMsg) ir.getCertReqMessages().getCertReqMsgs().elementAt(0)).getPOP().getType().toString());
        }
        assertArrayEquals(new byte[] {(byte) 0x80, 0}, Utils.toBytes(new RAVerifiedPOP()));
        KeyEnciphermentPOP ke = new KeyEnciphermentPOP(SubsequentMsg.ENCR_CERT);
        assertArrayEquals(new byte[] {(byte) 0xa2, 3, (byte) 0x81, 1, 0}, Utils.toBytes(ke));
        for (ProofOfPossession pop : new ProofOfPossession[] {new RAVerifiedPOP(), ke,
                new KeyAgreementPOP(new byte[] {1, 2, 3}), new KeyAgreementPOP(SubsequentMsg.CHALLENGE_RESP)}) {
            byte[] der = Utils.toBytes(new CertReqMsg(eeCertRequest(), pop));
            ProofOfPossession back = new CertReqMsg(new ByteArrayInputStream(der)).getPOP();
            assertSame(pop.getClass(), back.getClass());
            assertArrayEquals(Utils.toBytes(pop), Utils.toBytes(back));
        }
    }

    @Test
    void unknownBodyTagIsRejected() {
        byte[] body = {(byte) 0xb9, 0x02, 0x30, 0x00}; // [25] is no PKIBody alternative
        assertThrows(ASN1FormatException.class, () -> PKIMessageBody.inputInstance(new ByteArrayInputStream(body)));
    }

    // A second input() replaces the status list instead of appending to it.
    @Test
    void revocationResponseInputReplacesStatusList() throws Exception {
        byte[] der = Utils.toBytes(new RevocationResponse(new PKIStatusInfo(PKIStatusInfo.Status.GRANTED)));
        RevocationResponse rp = new RevocationResponse(new PKIStatusInfo(PKIStatusInfo.Status.WAITING));
        rp.input(new ByteArrayInputStream(Arrays.copyOfRange(der, 2, der.length)));
        assertEquals(1, rp.getStatus().size());
    }
}
