package com.ixvetro.cert;

import static com.ixvetro.cert.CertTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.cert.extension.ExtKeyUsageExtension;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.PublicKey;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SignatureException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.Set;
import java.util.Vector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class X509Test {

    @TempDir
    File dir;

    /** Self-signed RSA v3 certificate with extensions set through X509Attributes. */
    @Test
    void createSelfSignedRsa() throws Exception {
        X509 ca = ca();
        X500Name name = ca.getSubject();
        X509 c = new X509(name, ca.getPublicKey(), name, caKey(), BigInteger.valueOf(4711), 365);
        byte[] kid = CryptoUtils.generateKeyID(ca.getPublicKey());
        X509Attributes a = new X509Attributes();
        a.setCA(true);
        a.setKeyUsage(X509Attributes.KEY_CERT_SIGN | X509Attributes.CRL_SIGN);
        a.setSubjectKeyIdentifier(kid);
        a.setAuthorityKeyIdentifier(kid);
        a.setNetscapeCertType(X509Attributes.NETSCAPE_SSL_CLIENT | X509Attributes.NETSCAPE_EMAIL | X509Attributes.NETSCAPE_SSL_CA);
        c.setAttributes(a);
        byte[] der = c.getEncoded();

        X509Certificate j = jdkCert(der);
        j.verify(j.getPublicKey());
        assertEquals(3, j.getVersion());
        assertEquals("CN=Root CA,O=Acme,C=US", j.getSubjectX500Principal().getName());
        assertEquals(j.getSubjectX500Principal().getName(), c.getSubject().toString());
        assertEquals(BigInteger.valueOf(4711), j.getSerialNumber());
        assertEquals(c.getNotBeforeDate().getTime() / 1000, j.getNotBefore().getTime() / 1000);
        assertEquals(c.getNotAfterDate().getTime() / 1000, j.getNotAfter().getTime() / 1000);
        assertEquals(Integer.MAX_VALUE, j.getBasicConstraints());
        boolean[] ku = j.getKeyUsage();
        assertTrue(ku[5] && ku[6] && !ku[0]);
        assertEquals(Set.of("2.5.29.19", "2.5.29.15"), j.getCriticalExtensionOIDs());
        assertArrayEquals(Utils.toBytes(new com.ixvetro.ASN1.ASN1OctetString(kid)), extnValue(j.getExtensionValue("2.5.29.14")));
        assertEquals("30168014" + Utils.toHexString(kid), Utils.toHexString(extnValue(j.getExtensionValue("2.5.29.35"))));
        assertEquals("030202a4", Utils.toHexString(extnValue(j.getExtensionValue("2.16.840.1.113730.1.1"))));

        write(new File(dir, "c.pem"), pem("CERTIFICATE", der));
        assertTrue(openssl(dir, "verify", "-CAfile", "c.pem", "c.pem").contains("c.pem: OK"));
        String text = openssl(dir, "x509", "-in", "c.pem", "-noout", "-text");
        assertTrue(text.contains("CA:TRUE") && text.contains("Certificate Sign, CRL Sign") && text.contains("SSL Client, S/MIME, SSL CA"), text);
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        assertArrayEquals(md5.digest(der), c.getFingerprint());
    }

    /** A self-signed certificate with a DSA key; the extension is added directly. */
    @Test
    void createSelfSignedDsa() throws Exception {
        PrivateKey priv = CryptoUtils.inputPrivateKey(new ByteArrayInputStream(res("dsa.key8.der")));
        PublicKey pub = CryptoUtils.inputSPKI(res("dsa.pub.der"));
        X500Name name = ca().getSubject();
        X509 c = new X509(name, pub, name, priv, BigInteger.TEN, 30);
        c.addExtension(new com.ixvetro.cert.extension.BasicConstraintsExtension(true, true));
        byte[] der = c.getEncoded();

        X509Certificate j = jdkCert(der);
        j.verify(j.getPublicKey());
        assertEquals("1.2.840.10040.4.3", j.getSigAlgOID());
        assertArrayEquals(res("dsa.pub.der"), j.getPublicKey().getEncoded());
        assertEquals(Integer.MAX_VALUE, j.getBasicConstraints());
        write(new File(dir, "d.pem"), pem("CERTIFICATE", der));
        assertTrue(openssl(dir, "verify", "-CAfile", "d.pem", "d.pem").contains("d.pem: OK"));
    }

    /** Issue from a CA certificate and key, for a PKCS#10 request and for an SPKAC. */
    @Test
    void issueForRequestAndSpkac() throws Exception {
        X509 ca = ca();
        X509Certificate caJ = jdkCert(res("ca.der"));
        CertificateRequest req = new CertificateRequest(res("req.der"));
        X509 leaf = new X509(req, ca, caKey(), BigInteger.valueOf(0x2000), 30);
        X509Certificate j = jdkCert(leaf.getEncoded());
        j.verify(caJ.getPublicKey());
        assertEquals(caJ.getSubjectX500Principal(), j.getIssuerX500Principal());
        assertEquals("CN=Alice,O=Acme,C=US", j.getSubjectX500Principal().getName());

        String spkac = new String(res("spkac.txt")).trim().substring("SPKAC=".length());
        SPKAC s = new SPKAC(new ByteArrayInputStream(Base64.getDecoder().decode(spkac)));
        X509 leaf2 = new X509(req.getSubject(), s, ca, caKey(), BigInteger.valueOf(0x2001), 30);
        X509Certificate j2 = jdkCert(leaf2.getEncoded());
        j2.verify(caJ.getPublicKey());
        assertArrayEquals(j.getPublicKey().getEncoded(), j2.getPublicKey().getEncoded());

        write(new File(dir, "ca.pem"), pem("CERTIFICATE", res("ca.der")));
        write(new File(dir, "l1.pem"), pem("CERTIFICATE", leaf.getEncoded()));
        write(new File(dir, "l2.pem"), pem("CERTIFICATE", leaf2.getEncoded()));
        String out = openssl(dir, "verify", "-CAfile", "ca.pem", "l1.pem", "l2.pem");
        assertTrue(out.contains("l1.pem: OK") && out.contains("l2.pem: OK"), out);
    }

    /**
     * Parse an OpenSSL certificate. extensions.der: openssl req -x509 -new -sha1 -key ca.key
     * -subj "/C=US/ST=Some-State/L=Springfield/O=Acme, Inc./OU=R\+D/CN=J3 Test/emailAddress=j3@example.com"
     * -days 7300 -set_serial 0x0123456789abcdef -addext "keyUsage=critical,digitalSignature,keyEncipherment"
     * -addext "basicConstraints=critical,CA:TRUE,pathlen:0" -addext "extendedKeyUsage=critical,timeStamping"
     * -addext "certificatePolicies=1.2.3.4" -addext "authorityKeyIdentifier=keyid,issuer:always"
     * -addext "nsCertType=client,email,sslCA" -addext "subjectAltName=DNS:j3.example.com,email:j3@example.com" -outform DER
     */
    @Test
    void parseOpensslCertificate() throws Exception {
        byte[] der = res("extensions.der");
        X509 c = new X509(der);
        X509Certificate j = jdkCert(der);
        assertArrayEquals(der, c.getEncoded());
        // openssl x509 -noout -subject -nameopt RFC2253, with emailAddress under its name here, Email
        assertEquals("Email=j3@example.com,CN=J3 Test,OU=R\\+D,O=Acme\\, Inc.,L=Springfield,ST=Some-State,C=US", c.getSubject().toString());
        assertEquals(c.getSubject(), c.getIssuer());
        assertEquals(new BigInteger("0123456789abcdef", 16), c.getSerialNo());
        assertEquals(j.getNotBefore(), c.getNotBeforeDate());
        assertEquals(j.getNotAfter(), c.getNotAfterDate());
        assertEquals(j.getSigAlgOID(), c.getSigAlgOID().toStringCompact());
        assertArrayEquals(j.getPublicKey().getEncoded(), Utils.toBytes(CryptoUtils.subjectPublicKeyInfo(c.getPublicKey())));
        assertArrayEquals(MessageDigest.getInstance("MD5").digest(der), c.getFingerprint());

        Vector exts = c.getExtensions();
        assertEquals(j.getCriticalExtensionOIDs().size() + j.getNonCriticalExtensionOIDs().size(), exts.size());
        for (Enumeration e = exts.elements(); e.hasMoreElements(); ) {
            X509Extension x = (X509Extension) e.nextElement();
            String oid = x.getType().toStringCompact();
            assertArrayEquals(extnValue(j.getExtensionValue(oid)), x.getValue(), oid);
            assertEquals(j.getCriticalExtensionOIDs().contains(oid), x.getCritical(), oid);
        }
        assertFalse(c.hasUnrecognizedCriticalExtension());

        X509Attributes a = c.getAttributes();
        assertTrue(a.getCA() && a.isCACritical());
        assertEquals(X509Attributes.DIGITAL_SIGNATURE | X509Attributes.KEY_ENCIPHERMENT, a.getKeyUsage());
        assertEquals(new Vector(java.util.List.of(new ASN1ObjectID("1.2.3.4"))), a.getCertificatePolicies());
        assertArrayEquals(extnValue(extnValue(j.getExtensionValue("2.5.29.14"))), a.getSubjectKeyIdentifier());
        assertTrue(a.isAuthorityKeyIdentifierIsnDefined());
        assertEquals(c.getIssuer(), a.getAuthorityKeyIdentifierIssuer());
        assertEquals(c.getSerialNo(), a.getAuthorityKeyIdentifierSerialNo());
        assertEquals(X509Attributes.NETSCAPE_SSL_CLIENT | X509Attributes.NETSCAPE_EMAIL | X509Attributes.NETSCAPE_SSL_CA, a.getNetscapeCertType());
        ExtKeyUsageExtension eku = (ExtKeyUsageExtension) c.getExtension(PKIX.id_ce_extKeyUsage);
        assertTrue(eku.getCritical() && eku.hasKeyPurpose(PKIX.id_kp_timeStamping));
        assertEquals(j.getExtendedKeyUsage(), java.util.List.of(PKIX.id_kp_timeStamping.toStringCompact()));
        assertEquals(X509Extension.class, c.getExtension(PKIX.id_ce_subjectAltName).getClass());
    }

    /** Verify with issuer certificate, dates and CRL. */
    @Test
    void verifyWithIssuerDateAndCrl() throws Exception {
        X509 ca = ca();
        PrivateKey caKey = caKey();
        X509Certificate caJ = jdkCert(res("ca.der"));
        CRL crl = new CRL(ca, new ByteArrayInputStream(res("crl.der")));
        CertificateRequest req = new CertificateRequest(res("req.der"));

        byte[] goodDer = new X509(req, ca, caKey, BigInteger.valueOf(0x3000), 30).getEncoded();
        X509 good = new X509(goodDer);
        good.setIssuerCertificate(ca);
        good.setIssuerCRL(crl);
        assertTrue(good.verify());
        jdkCert(goodDer).verify(caJ.getPublicKey());

        byte[] badDer = goodDer.clone();
        badDer[badDer.length - 1] ^= 1;
        X509 bad = new X509(badDer);
        bad.setIssuerCertificate(ca);
        assertFalse(bad.verify());
        assertThrows(SignatureException.class, () -> jdkCert(badDer).verify(caJ.getPublicKey()));

        X509 wrongIssuer = new X509(goodDer);
        wrongIssuer.setIssuerCertificate(new X509(res("leaf.der"))); // v1: may sign, but another subject
        assertFalse(wrongIssuer.verify());

        X509 expired = new X509(req.getSubject(), req.getPublicKey(), ca.getSubject(), caKey, BigInteger.valueOf(0x3001),
                                new Date(978307200000L), new Date(1009843200000L)); // 2001-01-01 .. 2002-01-01
        expired.setIssuerCertificate(ca);
        assertTrue(expired.verifyCertSignature());
        assertFalse(expired.verify());
        assertThrows(CertificateExpiredException.class, () -> jdkCert(expired.getEncoded()).checkValidity());

        X509 revoked = new X509(res("leaf.der"));
        revoked.setIssuerCertificate(ca);
        assertTrue(revoked.verifyCertSignature());
        revoked.setIssuerCRL(crl);
        assertFalse(revoked.verify());
        assertTrue(jdkCrl(res("crl.der")).isRevoked(jdkCert(res("leaf.der"))));
    }

    /**
     * An issuer whose key usage lacks keyCertSign, critical (extensions.der) or not, or with CA:FALSE, fails as in
     * openssl verify.
     */
    @Test
    void issuerMustBeAllowedToSign() throws Exception {
        CertificateRequest req = new CertificateRequest(res("req.der"));
        X500Name notCaName = new X500Name(new ByteArrayInputStream(new javax.security.auth.x500.X500Principal("CN=Not CA").getEncoded()));
        X509 notCa = new X509(notCaName, ca().getPublicKey(), notCaName, caKey(), BigInteger.TWO, 30);
        notCa.addExtension(new com.ixvetro.cert.extension.BasicConstraintsExtension(false, true));
        X509 signOnly = new X509(notCaName, ca().getPublicKey(), notCaName, caKey(), BigInteger.TEN, 30);
        X509Attributes a = new X509Attributes();
        a.setCA(true, true);
        a.setKeyUsage(X509Attributes.DIGITAL_SIGNATURE, false);
        signOnly.setAttributes(a);
        for (X509 issuer : new X509[] {new X509(res("extensions.der")), new X509(notCa.getEncoded()), new X509(signOnly.getEncoded())}) {
            X509 c = new X509(new X509(req.getSubject(), req.getPublicKey(), issuer.getSubject(), caKey(), BigInteger.ONE, 30).getEncoded());
            c.setIssuerCertificate(issuer); // extensions.der and notCa have the CA's key
            assertTrue(c.verifyCertSignature());
            assertFalse(c.verify());
            write(new File(dir, "i.pem"), pem("CERTIFICATE", issuer.getEncoded()));
            write(new File(dir, "c.pem"), pem("CERTIFICATE", c.getEncoded()));
            assertTrue(openssl(dir, "verify", "-CAfile", "i.pem", "c.pem").contains("c.pem: verification failed"));
        }
    }

    /** setAttributes after getAttributes replaces an extension (no old copy kept); a v1 certificate has empty attributes. */
    @Test
    void attributesReplaceExtensions() throws Exception {
        assertFalse(new X509(res("leaf.der")).getAttributes().isKeyUsageDefined());

        X509 c = new X509(res("extensions.der"));
        X509Attributes a = c.getAttributes();
        a.setKeyUsage(X509Attributes.KEY_AGREEMENT, false);
        c.setAttributes(a);
        c.setIssuerPrivateKey(caKey());
        X509Certificate j = jdkCert(c.getEncoded());
        j.verify(j.getPublicKey());
        boolean[] ku = j.getKeyUsage();
        assertTrue(ku[4] && !ku[0] && !ku[2]);
        assertFalse(j.getCriticalExtensionOIDs().contains("2.5.29.15"));
        assertEquals(8, c.getExtensions().size());
    }

    /** A critical extension that is not recognised makes verify() fail; a non-critical one does not. */
    @Test
    void unknownCriticalExtension() throws Exception {
        X509 ca = ca();
        CertificateRequest req = new CertificateRequest(res("req.der"));
        for (boolean critical : new boolean[] {true, false}) {
            X509 c = new X509(req, ca, caKey(), BigInteger.ONE, 30);
            c.addExtension(new X509Extension(new ASN1ObjectID("1.2.3.99"), critical, new byte[] {5, 0}));
            X509 parsed = new X509(c.getEncoded());
            parsed.setIssuerCertificate(ca);
            assertTrue(parsed.verifyCertSignature());
            assertEquals(critical, parsed.hasUnrecognizedCriticalExtension());
            assertEquals(!critical, parsed.verify());
        }
    }

    /** The AKI taken from an intermediate names that certificate by its issuer and serial: openssl builds the chain. */
    @Test
    void authorityKeyIdentifierFromIntermediate() throws Exception {
        X509 root = ca();
        X500Name interName = new X500Name(new ByteArrayInputStream(new javax.security.auth.x500.X500Principal("CN=Inter").getEncoded()));
        X509 inter = new X509(interName, CryptoUtils.inputSPKI(res("dsa.pub.der")), root.getSubject(), caKey(), BigInteger.valueOf(0xCA), 30);
        inter.addExtension(new com.ixvetro.cert.extension.BasicConstraintsExtension(true, true));
        inter = new X509(inter.getEncoded());
        X509 leaf = new X509(new CertificateRequest(res("req.der")), inter,
                CryptoUtils.inputPrivateKey(new ByteArrayInputStream(res("dsa.key8.der"))), BigInteger.valueOf(0x3000), 30);
        X509Attributes a = new X509Attributes();
        a.setAuthorityKeyIdentifier(inter);
        leaf.setAttributes(a);
        write(new File(dir, "root.pem"), pem("CERTIFICATE", res("ca.der")));
        write(new File(dir, "inter.pem"), pem("CERTIFICATE", inter.getEncoded()));
        write(new File(dir, "leaf.pem"), pem("CERTIFICATE", leaf.getEncoded()));
        String out = openssl(dir, "verify", "-CAfile", "root.pem", "-untrusted", "inter.pem", "leaf.pem");
        assertTrue(out.contains("leaf.pem: OK"), out);
    }
}
