package com.ixvetro.cert.cmp;

import static org.junit.jupiter.api.Assertions.*;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.cert.CRL;
import com.ixvetro.cert.CertificateRequest;
import com.ixvetro.cert.GeneralName;
import com.ixvetro.cert.X509;
import com.ixvetro.cert.cmp.attribute.*;
import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.KeyPair;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import javax.crypto.Cipher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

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
class CMPMessageTest {

    static byte[] res(String name) throws Exception {
        try (InputStream in = CMPMessageTest.class.getResourceAsStream(name)) {
            return in.readAllBytes();
        }
    }

    static byte[] pem(String name) throws Exception {
        String s = new String(res(name), StandardCharsets.US_ASCII);
        return Base64.getMimeDecoder().decode(s.replaceAll("-----[A-Z ]+-----", ""));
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

    static X509Certificate jdkCert(String name) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(res(name)));
    }

    /**
     * Element i of an AttributeTypeAndValueList. Its elementAt(int) (cmp-crs spec section 5) is
     * called reflectively, so this file compiles while the cert area lacks it.
     */
    static Object at(com.ixvetro.cert.AttributeTypeAndValueList list, int i) throws Exception {
        return list.getClass().getMethod("elementAt", int.class).invoke(list, i);
    }

    static PKIMessage parse(byte[] der) throws Exception {
        return new PKIMessage(new ByteArrayInputStream(der));
    }

    /** Runs openssl in dir; returns exit code followed by its output. */
    static String[] openssl(Path dir, String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add("openssl");
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new String[] {String.valueOf(p.waitFor()), out};
    }

    static void copyFixtures(Path dir, String... names) throws Exception {
        for (String n : names) {
            Files.write(dir.resolve(n), res(n));
        }
    }

    /** openssl cmp as mock server, reading the request from file (mode S of the spec). */
    static String[] mockServer(Path dir, String cmd, String secret, String... extra) throws Exception {
        List<String> a = new ArrayList<>(Arrays.asList("cmp", "-cmd", cmd, "-reqin", cmd + ".der",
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

    // Job 1: ir, cr, kur and p10cr with a signature POP and PBM protection pass openssl's mock server.
    @Test
    void requestsWithSignaturePopAndPbmAreAcceptedByOpenssl(@TempDir Path dir) throws Exception {
        copyFixtures(dir, "k.pem", "ee.crt");
        for (String cmd : new String[] {"ir", "cr", "kur", "p10cr"}) {
            PKIMessageBody body;
            if (cmd.equals("p10cr")) {
                CertificateRequest csr = new CertificateRequest(ee().getSubject(), new KeyPair(ee().getPublicKey(), key()));
                Files.write(dir.resolve("csr.der"), Utils.toBytes(csr));
                body = new PKCS10CertReq(csr);
            } else {
                CertRequest req = eeCertRequest();
                if (cmd.equals("kur")) {
                    req.addRegControl(new OldCertIDRegControl(new GeneralName(ee().getIssuer()), ee().getSerialNo()));
                }
                CertReqMsg m = signedCertReqMsg(req);
                body = cmd.equals("ir") ? new InitializationRequest(m)
                        : cmd.equals("cr") ? (PKIMessageBody) new CertificationRequest(m) : new KeyUpdateRequest(m);
            }
            PKIMessage msg = message(body);
            // messageTime must be GeneralizedTime, or openssl rejects the header
            msg.getHeader().setMessageTime(new Date());
            msg.getHeader().setSenderKID("KID".getBytes());
            msg.getHeader().setMessageProtection("PW".getBytes());
            msg.computeProtection();
            Files.write(dir.resolve(cmd + ".der"), Utils.toBytes(msg));
            String[] r = cmd.equals("kur") ? mockServer(dir, cmd, "PW", "-oldcert", "ee.crt")
                    : cmd.equals("p10cr") ? mockServer(dir, cmd, "PW", "-csr", "csr.der") : mockServer(dir, cmd, "PW");
            assertEquals("0", r[0], cmd + ": " + r[1]);
        }
        String[] bad = mockServer(dir, "ir", "wrong");
        assertNotEquals("0", bad[0]);
        assertTrue(bad[1].contains("wrong pbm value"), bad[1]);
    }

    // Job 2: RSA/SHA-1 signature protection; openssl trusts it via the CA, the JDK verifies it,
    // and verifyProtection fails once a byte of the protected part changes.
    @Test
    void signatureProtectionVerifiesAndDetectsChange(@TempDir Path dir) throws Exception {
        PKIMessage msg = message(new InitializationRequest(signedCertReqMsg(eeCertRequest())));
        msg.getHeader().setMessageProtection(AlgID.sha_1WithRSAEncryption, key());
        msg.addCertificate(ee());
        msg.computeProtection();
        byte[] der = Utils.toBytes(msg);

        copyFixtures(dir, "k.pem", "ee.crt", "ca.crt");
        Files.write(dir.resolve("ir.der"), der);
        String[] r = mockServer(dir, "ir", "PW", "-srv_trusted", "ca.crt");
        assertEquals("0", r[0], r[1]);

        PKIMessage back = parse(der);
        Signature jdk = Signature.getInstance("SHA1withRSA");
        jdk.initVerify(jdkCert("ee.crt").getPublicKey());
        jdk.update(back.getProtectedPart());
        assertTrue(jdk.verify(back.getProtectionBytes()));
        assertTrue(back.verifyProtection(ee().getPublicKey()));

        // the sender's CN "x" (UTF8String) is the first such value, inside the header
        byte[] changed = der.clone();
        int i = indexOf(changed, new byte[] {0x0c, 0x01, 'x'});
        changed[i + 2] = 'y';
        assertFalse(parse(changed).verifyProtection(ee().getPublicKey()));
    }

    // PBM check against an openssl-made request (owf sha1, hmac-sha1).
    @Test
    void pbmOfOpensslRequestVerifiesOnlyWithRightPasswordAndBytes() throws Exception {
        byte[] der = res("ir.der");
        assertTrue(parse(der).verifyProtection("PW".getBytes()));
        assertFalse(parse(der).verifyProtection("PX".getBytes()));
        byte[] changed = der.clone();
        changed[indexOf(changed, new byte[] {0x0c, 0x01, 'x'}) + 2] = 'y';
        assertFalse(parse(changed).verifyProtection("PW".getBytes()));
    }

    static int indexOf(byte[] a, byte[] b) {
        outer:
        for (int i = 0; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) {
                if (a[i + j] != b[j]) continue outer;
            }
            return i;
        }
        throw new AssertionError("not found");
    }

    static PKIMessage parseRoundTrip(String name) throws Exception {
        byte[] der = res(name);
        PKIMessage m = parse(der);
        assertArrayEquals(der, Utils.toBytes(m), name);
        return m;
    }

    // Job 3: the responses of openssl's CMP server parse, with status, certificates, CA
    // certificates and error details.
    @Test
    void parsesOpensslResponses() throws Exception {
        byte[] eeDer = jdkCert("ee.crt").getEncoded();
        PKIMessage ir = parse(res("ir.der"));
        PKIMessage ip = parseRoundTrip("ip.der");
        assertArrayEquals(ir.getHeader().getTransactionID(), ip.getHeader().getTransactionID());
        assertArrayEquals(ir.getHeader().getSenderNonce(), ip.getHeader().getRecipNonce());
        InitializationResponse ipBody = (InitializationResponse) ip.getBody();
        CertResponse resp = (CertResponse) ipBody.getCertResponses().elementAt(0);
        assertSame(PKIStatusInfo.Status.GRANTED, resp.getStatusInfo().getStatus());
        assertArrayEquals(eeDer, Utils.toBytes(resp.getCertifiedKeyPair().getCertificate()));
        assertArrayEquals(jdkCert("ca.crt").getEncoded(), Utils.toBytes((X509) ipBody.getCertificates().elementAt(0)));

        String[][] certResponses = {{"cp.der", "cp"}, {"kup.der", "kup"}};
        for (String[] c : certResponses) {
            PKICertRepMessage body = (PKICertRepMessage) parseRoundTrip(c[0]).getBody();
            assertEquals(c[1], body.getType().toString());
            CertResponse cr = (CertResponse) body.getCertResponses().elementAt(0);
            assertArrayEquals(eeDer, Utils.toBytes(cr.getCertifiedKeyPair().getCertificate()));
        }

        RevocationResponse rp = (RevocationResponse) parseRoundTrip("rp.der").getBody();
        assertSame(PKIStatusInfo.Status.GRANTED, ((PKIStatusInfo) rp.getStatus().elementAt(0)).getStatus());

        GeneralResponse genp = (GeneralResponse) parseRoundTrip("genp.der").getBody();
        assertEquals(1, genp.getInfo().size());
        assertInstanceOf(SignKeyPairTypesInfo.class, at(genp.getInfo(), 0));

        assertInstanceOf(Confirmation.class, parseRoundTrip("pkiconf.der").getBody());

        ErrorMessage err = (ErrorMessage) parseRoundTrip("error.der").getBody();
        PKIStatusInfo es = err.getStatusInfo();
        assertSame(PKIStatusInfo.Status.REJECTION, es.getStatus());
        assertSame(PKIStatusInfo.Failure.BAD_REQUEST, es.getFailures()[0]);
        assertEquals("error processing message", es.getStatusStrings().elementAt(0));
        assertNotNull(err.getErrorCode());
        assertTrue(err.getErrorDetails().contains("error processing message"), "" + err.getErrorDetails());

        CertResponse rej = (CertResponse) ((PKICertRepMessage) parseRoundTrip("ip_rej.der").getBody())
                .getCertResponses().elementAt(0);
        PKIStatusInfo rs = rej.getStatusInfo();
        assertSame(PKIStatusInfo.Status.REJECTION, rs.getStatus());
        assertEquals(1, rs.getFailures().length);
        assertSame(PKIStatusInfo.Failure.BAD_POP, rs.getFailures()[0]);
        assertEquals("unsupported popo method", rs.getStatusStrings().elementAt(0));
    }

    // Job 4: every other body, carried in one nested message: openssl asn1parse reads it, it
    // round-trips byte for byte and each body comes back typed.
    @Test
    void everyOtherBodyRoundTripsAndOpensslReadsIt(@TempDir Path dir) throws Exception {
        X509 ee = ee();
        X509 ca = ca();
        CRL crl = new CRL(new ByteArrayInputStream(res("crl.der")));
        GeneralName caName = new GeneralName(ca.getSubject());
        PKICertID certId = new PKICertID(caName, BigInteger.valueOf(7));
        PKIStatusInfo granted = new PKIStatusInfo(PKIStatusInfo.Status.GRANTED);
        Date when = new Date(1700000000000L);
        BigInteger rand = new BigInteger("1234567890123");

        RevocationRequest rr = new RevocationRequest(new RevDetails(eeCertRequest().getCertTemplate()));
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
        Challenge challenge = new Challenge(AlgID.sha1, rand, caName, ee.getPublicKey());

        PKIMessageBody[] bodies = {
            rr, rp,
            new KeyRecoveryRequest(signedCertReqMsg(eeCertRequest())), krp,
            new CrossCertRequest(signedCertReqMsg(eeCertRequest())),
            new CrossCertResponse(new CertResponse(BigInteger.ZERO, granted, new CertifiedKeyPair(ee))),
            new CAKeyUpdateAnn(ca, ca, ca), new CertAnnouncement(ee),
            new RevAnnouncement(new PKIStatusInfo(PKIStatusInfo.Status.REVOCATION_WARNING), certId, when, when),
            crlann,
            new CertConfirm(ee, BigInteger.ZERO), new Confirmation(),
            genm, genp,
            new ErrorMessage(new PKIStatusInfo(PKIStatusInfo.Status.REJECTION, "no",
                    new PKIStatusInfo.Failure[] {PKIStatusInfo.Failure.BAD_ALG, PKIStatusInfo.Failure.SYSTEM_FAILURE}),
                    BigInteger.valueOf(42), "detail"),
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
        assertFalse(r[1].contains("Error"), r[1]);

        PKIMessage back = parse(der);
        assertArrayEquals(der, Utils.toBytes(back));
        assertInstanceOf(ImplicitConfirmInfo.class, at(back.getHeader().getGeneralInfo(), 0));
        Vector inner = ((NestedMessage) back.getBody()).getNestedMessage();
        assertEquals(bodies.length, inner.size());
        for (int i = 0; i < bodies.length; i++) {
            PKIMessageBody b = ((PKIMessage) inner.elementAt(i)).getBody();
            assertSame(bodies[i].getClass(), b.getClass());
            assertArrayEquals(Utils.toBytes(bodies[i]), Utils.toBytes(b));
        }
        RevAnnouncement rann = (RevAnnouncement) ((PKIMessage) inner.elementAt(8)).getBody();
        assertEquals(when, rann.getWillBeRevokedAt());
        ErrorMessage err = (ErrorMessage) ((PKIMessage) inner.elementAt(14)).getBody();
        assertEquals(2, err.getStatusInfo().getFailures().length);
        assertSame(PKIStatusInfo.Failure.SYSTEM_FAILURE, err.getStatusInfo().getFailures()[1]);
        GeneralResponse genpBack = (GeneralResponse) ((PKIMessage) inner.elementAt(13)).getBody();
        assertEquals(when, ((ConfirmWaitTimeInfo) at(genpBack.getInfo(), 0)).getTime());

        // popdecc: the JDK decrypts the challenge to Rand ::= SEQUENCE { INTEGER, GeneralName }
        POPChallenge popdecc = (POPChallenge) ((PKIMessage) inner.elementAt(15)).getBody();
        Challenge c = (Challenge) popdecc.getChallenges().elementAt(0);
        ASN1Sequence cs = new ASN1Sequence(new ByteArrayInputStream(Utils.toBytes(c)));
        byte[] enc = ((ASN1OctetString) cs.elementAt(cs.size() - 1)).getValue();
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pem("k.pem"))));
        byte[] plain = rsa.doFinal(enc);
        assertEquals(0x30, plain[0]);
        assertEquals(0x02, plain[2]);
        assertEquals(rand, new BigInteger(Arrays.copyOfRange(plain, 4, 4 + plain[3])));
        assertEquals(rand, c.getRandomInt(key()));
        POPResponse popdecr = (POPResponse) ((PKIMessage) inner.elementAt(16)).getBody();
        assertEquals(rand, popdecr.getResponses().elementAt(0));
    }

    // Job 5: registration controls and infos parse back as their typed classes; the OIDs are
    // the ones openssl names id-regCtrl-* / id-regInfo-*.
    @Test
    void registrationControlsAndInfosParseTyped(@TempDir Path dir) throws Exception {
        CertRequest req = eeCertRequest();
        req.addRegControl(new RegTokenRegControl("token"));
        req.addRegControl(new AuthenticatorRegControl("auth"));
        req.addRegControl(new PKIPubInfoRegControl(PKIPubInfoRegControl.Action.PLEASE_PUBLISH,
                PKIPubInfoRegControl.Method.LDAP, new GeneralName(ca().getSubject())));
        req.addRegControl(new ArchiveRemGenPrivKeyArchOpt(true));
        req.addRegControl(new OldCertIDRegControl(new GeneralName(ca().getSubject()), BigInteger.valueOf(7)));
        req.addRegControl(new ProtocolEncrKeyRegControl(ee().getPublicKey()));
        CertReqMsg msg = signedCertReqMsg(req);
        msg.addRegInfo(new UTF8PairsRegInfo("name", "value"));
        msg.addRegInfo(new CertRequestRegInfo(eeCertRequest()));
        byte[] der = Utils.toBytes(msg);

        Files.write(dir.resolve("crm.der"), der);
        String[] r = openssl(dir, "asn1parse", "-inform", "DER", "-in", "crm.der");
        for (String name : new String[] {"id-regCtrl-regToken", "id-regCtrl-authenticator",
                "id-regCtrl-pkiPublicationInfo", "id-regCtrl-pkiArchiveOptions", "id-regCtrl-oldCertID",
                "id-regCtrl-protocolEncrKey", "id-regInfo-utf8Pairs", "id-regInfo-certReq"}) {
            assertTrue(r[1].contains(name), name);
        }

        CertReqMsg back = new CertReqMsg(new ByteArrayInputStream(der));
        assertArrayEquals(der, Utils.toBytes(back));
        com.ixvetro.cert.AttributeTypeAndValueList ctrls = back.getCertRequest().getRegControls();
        assertEquals("token", ((RegTokenRegControl) at(ctrls, 0)).getToken());
        assertEquals("auth", ((AuthenticatorRegControl) at(ctrls, 1)).getAuthenticator());
        assertSame(PKIPubInfoRegControl.Action.PLEASE_PUBLISH, ((PKIPubInfoRegControl) at(ctrls, 2)).getAction());
        assertTrue(((ArchiveRemGenPrivKeyArchOpt) at(ctrls, 3)).getArchive());
        assertEquals(BigInteger.valueOf(7), ((OldCertIDRegControl) at(ctrls, 4)).getSerialNo());
        assertInstanceOf(ProtocolEncrKeyRegControl.class, at(ctrls, 5));
        assertEquals("value", ((UTF8PairsRegInfo) at(back.getRegInfo(), 0)).getValue("name"));
        assertInstanceOf(CertRequestRegInfo.class, at(back.getRegInfo(), 1));

        // openssl's kur carries the old certificate's id (serial 7) as a control
        PKIMessage kur = parse(res("kur.der"));
        CertReqMsg kurMsg = (CertReqMsg) ((KeyUpdateRequest) kur.getBody()).getCertReqMessages().getCertReqMsgs().elementAt(0);
        OldCertIDRegControl old = (OldCertIDRegControl) at(kurMsg.getCertRequest().getRegControls(), 0);
        assertEquals(BigInteger.valueOf(7), old.getSerialNo());
    }

    // POP types: openssl's raVerified and keyEncipherment requests parse as their classes; the
    // library writes raVerified as 80 00 and keyEncipherment/encrCert as A2 03 81 01 00.
    @Test
    void proofOfPossessionTypes() throws Exception {
        String[][] cases = {{"ir_popo0.der", "raVerified"}, {"ir.der", "signature"}, {"ir_popo2.der", "keyEncipherment"}};
        for (String[] c : cases) {
            InitializationRequest ir = (InitializationRequest) parseRoundTrip(c[0]).getBody();
            CertReqMsg m = (CertReqMsg) ir.getCertReqMessages().getCertReqMsgs().elementAt(0);
            assertEquals(c[1], m.getPOP().getType().toString());
        }
        assertArrayEquals(new byte[] {(byte) 0x80, 0}, Utils.toBytes(new RAVerifiedPOP()));
        KeyEnciphermentPOP ke = new KeyEnciphermentPOP(SubsequentMsg.ENCR_CERT);
        assertArrayEquals(new byte[] {(byte) 0xa2, 3, (byte) 0x81, 1, 0}, Utils.toBytes(ke));

        // the same bytes read back through CertReqMsg (ProofOfPossession.inputInstance)
        for (ProofOfPossession pop : new ProofOfPossession[] {
                new RAVerifiedPOP(), ke, new KeyAgreementPOP(new byte[] {1, 2, 3}),
                new KeyAgreementPOP(SubsequentMsg.CHALLENGE_RESP)}) {
            byte[] der = Utils.toBytes(new CertReqMsg(eeCertRequest(), pop));
            ProofOfPossession back = new CertReqMsg(new ByteArrayInputStream(der)).getPOP();
            assertSame(pop.getClass(), back.getClass());
            assertSame(pop.getType(), back.getType());
            assertArrayEquals(Utils.toBytes(pop), Utils.toBytes(back));
        }
        assertSame(SubsequentMsg.CHALLENGE_RESP, ((KeyAgreementPOP) new CertReqMsg(new ByteArrayInputStream(
                Utils.toBytes(new CertReqMsg(eeCertRequest(), new KeyAgreementPOP(SubsequentMsg.CHALLENGE_RESP)))))
                .getPOP()).getSubsequentMsgType());
    }

    @Test
    void unknownBodyTagIsRejected() {
        // [25] is no PKIBody alternative
        byte[] body = {(byte) 0xb9, 0x02, 0x30, 0x00};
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
