package com.ixvetro.cert;

import static com.ixvetro.cert.CertTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ixvetro.cert.extension.CRLNumberExtension;
import com.ixvetro.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.security.cert.X509CRL;
import java.util.Date;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CRLTest {

    @TempDir
    File dir;

    /** Create and sign a CRL with revoked serials and a CRL number. */
    @Test
    void createAndSign() throws Exception {
        X509 ca = ca();
        CRL crl = new CRL(ca.getSubject(), caKey(), 30);
        // Whole seconds, because the encoded time holds no milliseconds and the revocation date is
        // compared exactly; one day in the past.
        Date when = new Date(System.currentTimeMillis() / 1000 * 1000 - 86400000L);
        crl.addCertificate(new BigInteger("1000", 16), when); // serial of leaf.der
        crl.addCertificate(BigInteger.valueOf(77));
        X509Attributes a = new X509Attributes();
        a.setCRLNumber(BigInteger.valueOf(7));
        a.setAuthorityKeyIdentifier(ca.getAttributes().getSubjectKeyIdentifier());
        crl.setAttributes(a);
        byte[] der = crl.getEncoded();

        X509CRL j = jdkCrl(der);
        j.verify(jdkCert(res("ca.der")).getPublicKey());
        // The JDK reports 2 for a v2 CRL, which the CRL number and key identifier extensions
        // require.
        assertEquals(2, j.getVersion());
        assertTrue(j.isRevoked(jdkCert(res("leaf.der"))));
        assertEquals(when, j.getRevokedCertificate(new BigInteger("1000", 16)).getRevocationDate());
        assertNotNull(j.getRevokedCertificate(BigInteger.valueOf(77)));
        // 02 01 07 is INTEGER 7, the CRL number set above.
        assertEquals("020107", Utils.toHexString(extnValue(j.getExtensionValue("2.5.29.20"))));

        write(new File(dir, "ca.pem"), pem("CERTIFICATE", res("ca.der")));
        write(new File(dir, "leaf.pem"), pem("CERTIFICATE", res("leaf.der")));
        write(new File(dir, "crl.pem"), pem("X509 CRL", der));
        // openssl must be on the PATH. It checks the signature independently of the JDK.
        assertTrue(openssl(dir, "crl", "-in", "crl.pem", "-CAfile", "ca.pem", "-noout").contains("verify OK"));
        String out = openssl(dir, "verify", "-crl_check", "-CAfile", "ca.pem", "-CRLfile", "crl.pem", "leaf.pem");
        assertTrue(out.contains("certificate revoked"), out);
    }

    /** Parse an OpenSSL CRL (crl.der, see CertTestSupport) and query it. */
    @Test
    void parseOpensslCrl() throws Exception {
        byte[] der = res("crl.der");
        CRL crl = new CRL(ca(), new ByteArrayInputStream(der));
        X509CRL j = jdkCrl(der);
        // Byte-exact re-encoding matters because the signature covers these bytes.
        assertArrayEquals(der, crl.getEncoded());
        assertTrue(crl.verify());
        BigInteger serial = new BigInteger("1000", 16);
        assertTrue(crl.isRevoked(serial));
        assertFalse(crl.isRevoked(BigInteger.ONE));
        assertEquals(j.getRevokedCertificate(serial).getRevocationDate(), crl.revocationDate(serial));
        assertEquals(j.getNextUpdate(), crl.getNextDate());
        assertEquals(j.getThisUpdate(), crl.getDate());
        assertEquals(BigInteger.valueOf(5), ((CRLNumberExtension) crl.getExtension(PKIX.id_ce_cRLNumber)).getCRLNumber());
        X509Extension reason = crl.getRevokedCertificate(serial).getExtensionSet().getExtension(PKIX.id_ce_cRLReason);
        assertEquals(java.security.cert.CRLReason.KEY_COMPROMISE, j.getRevokedCertificate(serial).getRevocationReason());
        assertEquals("0a0101", Utils.toHexString(reason.getValue()));

        // Flipping the last bit changes the signature only, so parsing still succeeds but
        // verification fails.
        der[der.length - 1] ^= 1;
        assertFalse(new CRL(ca(), new ByteArrayInputStream(der)).verifySignature());
    }
}
