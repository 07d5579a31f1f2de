package com.ixvetro.cert.cms;

import static com.ixvetro.cert.cms.CMSTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ixvetro.ASN1.*;
import com.ixvetro.cert.*;
import com.ixvetro.crypto.*;

import java.io.*;
import java.util.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SignedData. ext.cnf: basicConstraints=CA:FALSE, subjectKeyIdentifier=hash, authorityKeyIdentifier=keyid.
 * ca.pem: openssl req -x509 -new -sha1 -newkey rsa:1024 -nodes -keyout ca.key -subj /CN=CMS-Test-CA -days 7300 -addext keyUsage=keyCertSign,cRLSign -out ca.pem
 * rsa.key: openssl genpkey -algorithm RSA -pkeyopt rsa_keygen_bits:1024 -out rsa.key
 * dsa.key: openssl genpkey -paramfile dsap.pem -out dsa.key (dsap.pem: openssl genpkey -genparam -algorithm DSA -pkeyopt dsa_paramgen_bits:1024)
 * rsa.pem: openssl req -new -key rsa.key -subj /CN=RSA-Signer | openssl x509 -req -sha1 -CA ca.pem -CAkey ca.key -set_serial 2 -days 7300 -extfile ext.cnf -out rsa.pem (ext.cnf plus extendedKeyUsage=critical,timeStamping)
 * dsa.pem: the same with dsa.key, /CN=DSA-Signer, -set_serial 3, ext.cnf as is
 * sd_rsa_attr.der: openssl cms -sign -nodetach -md sha1 -binary -in data.bin -signer rsa.pem -inkey rsa.key -outform DER
 * sd_rsa_keyid.der: openssl cms -sign -nodetach -nocerts -md md5 -keyid -binary -in data.bin -signer rsa.pem -inkey rsa.key -outform DER
 * sd_dsa_noattr_det.der: openssl cms -sign -md sha1 -noattr -nocerts -binary -in data.bin -signer dsa.pem -inkey dsa.key -outform DER
 */
class CMSSignedDataTest {
    @TempDir File dir;
    byte[] data;
    X509 rsaCert, dsaCert, caCert;
    PrivateKey rsaKey, dsaKey;
    Vector certs = new Vector();

    @BeforeEach
    void load() throws Exception {
        data = resource("data.bin");
        rsaCert = cert("rsa.pem");
        dsaCert = cert("dsa.pem");
        caCert = cert("ca.pem");
        rsaKey = key("rsa.key");
        dsaKey = key("dsa.key");
        certs.addElement(rsaCert);
        certs.addElement(dsaCert);
        write(dir, "ca.pem", resource("ca.pem"));
        write(dir, "data.bin", data);
    }

    /** Added out of DER order: openssl re-encodes signed attributes sorted before it checks them. */
    private static AttributeSet signedAttrs() {
        AttributeSet a = new AttributeSet();
        a.addAttribute(CMSStreamTest.ATTR, new ASN1OctetString(new byte[40]));
        a.addAttribute(new ASN1ObjectID(new int[] {1, 2, 840, 113549, 1, 9, 5}), new ASN1Date(new Date(), false));
        return a;
    }

    /** openssl cms -verify, attached or (with the content file) detached. */
    private byte[] verify(byte[] der, boolean detached) throws Exception {
        write(dir, "sd.der", der);
        if (detached)
            return ok(dir, "cms", "-verify", "-inform", "DER", "-in", "sd.der", "-CAfile", "ca.pem", "-purpose", "any",
                "-content", "data.bin", "-binary");
        return ok(dir, "cms", "-verify", "-inform", "DER", "-in", "sd.der", "-CAfile", "ca.pem", "-purpose", "any", "-binary");
    }

    @Test
    void signedDataInMemoryIsVerifiedByOpenssl() throws Exception {
        CMSSignedDataContentInfo sd = new CMSSignedDataContentInfo(new CMSDataContentInfo(data));
        sd.addSignature(signedAttrs(), rsaKey, rsaCert, AlgID.sha_1, AlgID.rsaEncryption, null);
        sd.addSignature(null, dsaKey, dsaCert, AlgID.sha_1, AlgID.dsa, null);
        sd.addCertificates(certs);
        assertArrayEquals(data, verify(der(sd), false));
        sd.writeExternalSignature(true);
        verify(der(sd), true);
    }

    @Test
    void signedDataStreamIsVerifiedByOpenssl() throws Exception {
        Vector specs = new Vector();
        specs.addElement(new CMSSignerInfoSpec(signedAttrs(), rsaKey, rsaCert, AlgID.md5, AlgID.rsaEncryption, null, true));
        specs.addElement(new CMSSignerInfoSpec(null, dsaKey, dsaCert, AlgID.sha_1, AlgID.dsa, null));
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        CMSSignedDataOutputStream out = new CMSSignedDataOutputStream(b, specs, certs, null, CMS.id_data, true);
        out.write(data, 0, 7);
        out.write(data, 7, data.length - 7);
        out.close();
        assertArrayEquals(data, verify(b.toByteArray(), false));

        b.reset(); // the 4-argument form writes a detached signature
        out = new CMSSignedDataOutputStream(b, specs, certs, null);
        out.write(data);
        out.close();
        verify(b.toByteArray(), true);
    }

    @Test
    void weVerifyOpensslSignedData() throws Exception {
        CMSSignedDataContentInfo sd = new CMSSignedDataContentInfo(in("sd_rsa_attr.der"));
        assertArrayEquals(data, ((CMSDataContentInfo) sd.getEnclosed()).getData());
        sd.verifySignature(rsaCert);
        Vector trusted = new Vector();
        trusted.addElement(caCert);
        sd.verify(new CertificateTrustPolicy(trusted));

        // MD5, signer named by subject key identifier
        ((CMSSignedDataContentInfo) CMSContentInfo.inputInstance(in("sd_rsa_keyid.der")))
            .verifySignature(rsaCert);
        // DSA without attributes, detached: the content is given separately
        new CMSSignedDataContentInfo(in("sd_dsa_noattr_det.der"))
            .verifySignature(dsaCert, new CMSDataContentInfo(data));

        CMSSignedDataInputStream in = new CMSSignedDataInputStream(in("sd_rsa_attr.der"));
        assertEquals(CMS.id_data, in.getEnclosedContentType());
        assertArrayEquals(data, in.readAllBytes());
        in.verifySignature(rsaCert);
        assertEquals(1, in.getCertificates().size());
        assertEquals(AlgID.sha_1, in.getDigestAlgIDs().nextElement());
        // the certificates asked for before anything is read are those openssl put in
        CMSSignedDataInputStream unread = new CMSSignedDataInputStream(in("sd_rsa_attr.der"));
        assertArrayEquals(rsaCert.getEncoded(), ((X509) unread.getCertificates().elementAt(0)).getEncoded());
    }

    @Test
    void changedContentUnknownOrUntrustedSignerFail() throws Exception {
        byte[] bad = tamper(resource("sd_rsa_attr.der"));
        assertThrows(AuthenticationException.class,
            () -> new CMSSignedDataContentInfo(in(bad)).verifySignature(rsaCert));
        CMSSignedDataInputStream in = new CMSSignedDataInputStream(in(bad));
        in.readAllBytes();
        assertThrows(AuthenticationException.class, () -> in.verifySignature(rsaCert));

        CMSSignedDataContentInfo sd = new CMSSignedDataContentInfo(in("sd_rsa_attr.der"));
        assertThrows(UnknownSignerException.class, () -> sd.verifySignature(dsaCert));
        Vector trusted = new Vector();
        trusted.addElement(dsaCert); // the signer's chain does not reach it
        assertThrows(AuthenticationException.class, () -> sd.verify(new CertificateTrustPolicy(trusted)));
        assertThrows(AuthenticationException.class, () -> sd.verify(new CertificateTrustPolicy(new Vector())));
    }

    @Test
    void signerNamedBy64BitKeyIdIsFound() throws Exception {
        CMSSignerInfoSpec spec = new CMSSignerInfoSpec(null, rsaKey, rsaCert, AlgID.sha_1, AlgID.rsaEncryption, null, true);
        spec.useSPKI64(true);
        Vector specs = new Vector();
        specs.addElement(spec);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        CMSSignedDataOutputStream out = new CMSSignedDataOutputStream(b, specs, null, null, CMS.id_data, true);
        out.write(data);
        out.close();
        CMSSignedDataInputStream in = new CMSSignedDataInputStream(in(b.toByteArray()));
        in.readAllBytes();
        assertEquals(8, in.getSignerInfo(rsaCert).getSPKI().length);
        in.verifySignature(rsaCert);
    }

    @Test
    void digestedDataInsideSignedDataThroughConnectors() throws Exception {
        Vector specs = new Vector();
        specs.addElement(new CMSSignerInfoSpec(signedAttrs(), rsaKey, rsaCert, AlgID.sha_1, AlgID.rsaEncryption, null));
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        CMSSignedDataOutputConnector sd = new CMSSignedDataOutputConnector(b, certs, null, specs, CMS.id_digestedData, false);
        CMSDigestedDataOutputStream dd = new CMSDigestedDataOutputStream(sd, AlgID.md5, CMS.id_data, false);
        dd.write(data);
        dd.close();

        // openssl verifies the signature over the inner DigestedData, which verifies once put in a ContentInfo
        byte[] inner = verify(b.toByteArray(), false);
        ByteArrayOutputStream ci = new ByteArrayOutputStream();
        ci.write(hex("308006092A864886F70D010705A080"));
        ci.write(inner);
        ci.write(hex("00000000"));
        write(dir, "dd.der", ci.toByteArray());
        assertArrayEquals(data, ok(dir, "cms", "-digest_verify", "-inform", "DER", "-in", "dd.der", "-binary"));

        CMSSignedDataInputConnector sin = new CMSSignedDataInputConnector(in(b.toByteArray()));
        assertEquals(CMS.id_digestedData, sin.getEnclosedContentType());
        CMSDigestedDataInputStream din = new CMSDigestedDataInputStream(sin);
        assertArrayEquals(data, din.readAllBytes());
        din.verify();
        CMSSignedDataInputStream outer = (CMSSignedDataInputStream) sin.getInputStream();
        outer.terminate();
        outer.verifySignature(rsaCert);
    }
}
