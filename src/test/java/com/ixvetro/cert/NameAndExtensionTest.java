package com.ixvetro.cert;

import static com.ixvetro.cert.CertTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.extension.AuthorityKeyIDExtension;
import com.ixvetro.cert.extension.BasicConstraintsExtension;
import com.ixvetro.cert.extension.CertificatePoliciesExtension;
import com.ixvetro.cert.extension.KeyUsageExtension;
import com.ixvetro.cert.extension.NetscapeCertTypeExtension;
import com.ixvetro.utils.Utils;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Vector;
import javax.security.auth.x500.X500Principal;
import org.junit.jupiter.api.Test;

class NameAndExtensionTest {

    private static X500Name name(X500Principal p) throws Exception {
        // Built from the principal's DER, so results can be compared with the JDK's.
        return new X500Name(new ByteArrayInputStream(p.getEncoded()));
    }

    /** RFC 4514 string form with escaping, as X500Principal.getName(); byte-exact re-encoding. */
    @Test
    void nameStringForm() throws Exception {
        X509Certificate caJ = jdkCert(res("ca.der"));
        X500Name ca = ca().getSubject();
        assertEquals("CN=Root CA,O=Acme,C=US", ca.toString());
        assertArrayEquals(caJ.getSubjectX500Principal().getEncoded(), Utils.toBytes(ca));

        // p is rebuilt from its encoding so that it holds only what the DER carries. The escapes
        // cover leading and trailing spaces, a multi-valued RDN, the special characters and a
        // leading #.
        X500Principal p = new X500Principal(new X500Principal(
            "CN=\\ lead x\\ +OU=m,L=a\\,b\\+c,OU=a\\;b\\<c\\>d\\\"e\\\\f,O=\\#hash,C=US").getEncoded());
        X500Name n = name(p);
        assertEquals(p.getName(), n.toString());
        assertArrayEquals(p.getEncoded(), Utils.toBytes(n));
        // An attribute type with no short name appears as a dotted OID with a #-hex value.
        X500Principal oid = new X500Principal("CN=x,1.2.3.4=#0c0178");
        assertEquals(oid.getName(), name(oid).toString());
    }

    /** Equal names: string tag, case and white space runs ignored; RDN order and values count. */
    @Test
    void nameEquality() throws Exception {
        X500Name ca = ca().getSubject(); // UTF8String CN and O, PrintableString C
        X500Name same = name(new X500Principal("CN= root  ca ,O=ACME,C=us")); // all PrintableString
        // String type, case and extra white space differ, yet the names are equal, with equal hash
        // codes.
        assertEquals(ca, same);
        assertEquals(ca.hashCode(), same.hashCode());
        assertNotEquals(ca, name(new X500Principal("CN=Root CB,O=Acme,C=US")));
        assertNotEquals(ca, name(new X500Principal("C=US,O=Acme,CN=Root CA")));
        assertNotEquals(ca, name(new X500Principal("CN=Root CA+OU=x,O=Acme,C=US")));
        // Inside a multi-valued RDN the order of values does not count.
        assertEquals(name(new X500Principal("CN=a+OU=b,C=US")), name(new X500Principal("OU=B+CN=A,C=US")));
    }

    /** GeneralName value equality and text (SAN of extensions.der); CRLDistPointName reads its names from its own stream. */
    @Test
    void generalNames() throws Exception {
        X509 ext = new X509(res("extensions.der"));
        // getValue is the extnValue, a SEQUENCE of GeneralName read one element at a time.
        ASN1ConstructedInputStream san = new ASN1SequenceInputStream(
            new ByteArrayInputStream(ext.getExtension(PKIX.id_ce_subjectAltName).getValue()));
        GeneralName dns = new GeneralName(san);
        GeneralName mail = new GeneralName(san);
        san.terminate();
        assertEquals("j3.example.com", dns.toString());
        assertEquals("j3@example.com", mail.toString());
        assertEquals(new GeneralName(GeneralName.Type.DNS_NAME, "j3.example.com"), dns);
        // The same text under a different type is a different name.
        assertNotEquals(new GeneralName(GeneralName.Type.RFC822_NAME, "j3.example.com"), dns);
        GeneralName dir = new GeneralName(ext.getIssuer());
        assertEquals(new GeneralName(name(jdkCert(res("extensions.der")).getIssuerX500Principal())), dir);
        assertEquals(ext.getIssuer().toString(), dir.toString());

        // extnValue of openssl -addext "crlDistributionPoints=URI:http://a/,URI:http://b/"
        ASN1ConstructedInputStream dps = new ASN1SequenceInputStream(new ByteArrayInputStream(
            hex("3022300FA00DA00B8609687474703A2F2F612F300FA00DA00B8609687474703A2F2F622F")));
        for (String uri : new String[] {"http://a/", "http://b/"}) {
            ASN1ConstructedInputStream dp = new ASN1SequenceInputStream(dps);
            CRLDistPointName dpn = new CRLDistPointName(dp);
            // Each DistributionPoint is terminated before the next is read from the parent.
            dp.terminate();
            assertEquals(List.of(uri), List.of(dpn.getFullName().get(0).toString()));
        }
        dps.terminate();
    }

    /** Extension values built here equal OpenSSL's (extensions.der, ca.der, and openssl asn1parse for the rest). */
    @Test
    void extensionEncodings() throws Exception {
        X509Certificate ext = jdkCert(res("extensions.der"));
        KeyUsageExtension ku = new KeyUsageExtension(true);
        ku.setUsageFlag(0);
        ku.setUsageFlag(2);
        assertArrayEquals(extnValue(ext.getExtensionValue("2.5.29.15")), ku.getValue());
        // Bits 0 and 2 give a0 and bit 8 gives 80. Nine bits used leave 7 unused, hence 03 03 07
        // a0 80.
        ku.setUsageFlag(8); // keyUsage=digitalSignature,keyEncipherment,decipherOnly
        assertEquals("030307a080", Utils.toHexString(ku.getValue()));
        // With no flags only the unused-bits octet remains.
        assertEquals("030100", Utils.toHexString(new KeyUsageExtension(false).getValue()));

        NetscapeCertTypeExtension ns = new NetscapeCertTypeExtension(false);
        ns.setUsageFlag(0);
        ns.setUsageFlag(2);
        ns.setUsageFlag(5);
        assertArrayEquals(extnValue(ext.getExtensionValue("2.16.840.1.113730.1.1")), ns.getValue());

        Vector policies = new Vector(List.of(new ASN1ObjectID("1.2.3.4")));
        assertArrayEquals(extnValue(ext.getExtensionValue("2.5.29.32")), new CertificatePoliciesExtension(policies, false).getValue());

        assertArrayEquals(extnValue(jdkCert(res("ca.der")).getExtensionValue("2.5.29.19")), new BasicConstraintsExtension(true, true).getValue());
        // With the first argument false the SEQUENCE is empty: 30 00.
        assertEquals("3000", Utils.toHexString(new BasicConstraintsExtension(false, true).getValue()));

        X509 c = new X509(res("extensions.der"));
        AuthorityKeyIDExtension akid = new AuthorityKeyIDExtension(new GeneralName(c.getIssuer()), c.getSerialNo(), false);
        assertArrayEquals(extnValue(ext.getExtensionValue("2.5.29.35")), akid.getValue());
        AuthorityKeyIDExtension parsed = new AuthorityKeyIDExtension(new ByteArrayInputStream(Utils.toBytes(akid)));
        // Built from issuer and serial only, so there is no key identifier.
        assertNull(parsed.getAuthorityKeyID());
        assertEquals(c.getSerialNo(), parsed.getAuthorityCertSerialNo());
        assertEquals(c.getIssuer(), parsed.authorityCertIssuer().nextElement());
    }

    /** Critical extensions count as recognised if typed, mapped in OIDManager, or the SET cert type. */
    @Test
    void unrecognizedCriticalExtensions() throws Exception {
        byte[] v = {5, 0};
        assertTrue(set(new X509Extension(new ASN1ObjectID("1.2.3.99"), true, v)).hasUnrecognizedCriticalExtension());
        assertFalse(set(new X509Extension(new ASN1ObjectID("1.2.3.99"), false, v)).hasUnrecognizedCriticalExtension());
        assertFalse(set(new KeyUsageExtension(true)).hasUnrecognizedCriticalExtension());
        assertFalse(set(new X509Extension(PKIX.id_ce_keyUsage, true, hex("030100"))).hasUnrecognizedCriticalExtension());
        assertFalse(set(new X509Extension(X509Extension.id_set_ce_type, true, hex("030100"))).hasUnrecognizedCriticalExtension());
        // a critical subjectAltName has no class of its own
        assertTrue(set(new X509Extension(PKIX.id_ce_subjectAltName, true, v)).hasUnrecognizedCriticalExtension());
    }

    private static X509ExtensionSet set(X509Extension e) throws Exception {
        X509ExtensionSet s = new X509ExtensionSet();
        s.addExtension(e);
        // The set is round-tripped through its encoding, so the decoder chooses the classes that
        // are checked.
        return new X509ExtensionSet(new ByteArrayInputStream(Utils.toBytes(s)));
    }

    /** AttributeSet and Attribute values come out in DER order whatever the order added. */
    @Test
    void attributesInDerOrder() throws Exception {
        ASN1ObjectID contentType = new ASN1ObjectID("1.2.840.113549.1.9.3");
        ASN1ObjectID messageDigest = new ASN1ObjectID("1.2.840.113549.1.9.4");
        AttributeSet set = new AttributeSet();
        assertNull(set.addAttribute(contentType, new ASN1ObjectID("1.2.840.113549.1.7.1")));
        Attribute md = new Attribute(messageDigest, new ASN1OctetString(hex("01020304")));
        md.getValues().addElement(new ASN1OctetString(hex("00")));
        assertNull(set.addAttribute(md));
        // openssl asn1parse -genconf: SET{ SEQ{messageDigest, SET{OCTET 01020304, OCTET 00}}, SEQ{contentType, SET{OID data}} }
        String expected = "3132301606092a864886f70d0109043109040100040401020304301806092a864886f70d010903310b06092a864886f70d010701";
        assertEquals(expected, Utils.toHexString(Utils.toBytes(set)));
        // The added Attribute object itself is placed in the set.
        assertSame(md, set.toASN1Set().elements().elementAt(0));

        AttributeSet parsed = new AttributeSet(new ByteArrayInputStream(hex(expected)));
        assertEquals(new ASN1ObjectID("1.2.840.113549.1.7.1"), parsed.getAttributeValues(contentType).elementAt(0));
        // Adding a type already present returns non-null and adds no second entry.
        assertNotNull(parsed.addAttribute(messageDigest, new ASN1OctetString(hex("ff"))));
        assertEquals(2, parsed.size());
        // An absent type gives null, not an empty vector.
        assertNull(parsed.getAttributeValues(new ASN1ObjectID("1.2.3")));
    }
}
