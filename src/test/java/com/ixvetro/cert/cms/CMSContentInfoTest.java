/*
 * Each test builds a CMS content type with the library, in memory or through streams, writes its
 * DER into the temp directory and has openssl check it against data.bin. It then parses files made
 * by openssl back through the library. DigestedData and EncryptedData are built as single objects.
 * EnvelopedData around SignedData is built and read by chaining a connector with an inner stream.
 * A timestamp token's TSTInfo and its ESSCertID attribute are compared byte for byte with
 * encodings rebuilt by hand, using the local tlv helper.
 */
package com.ixvetro.cert.cms;

import static com.ixvetro.cert.cms.CMSTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ixvetro.ASN1.*;
import com.ixvetro.cert.*;
import com.ixvetro.crypto.*;
import com.ixvetro.utils.*;

import java.io.*;
import java.util.*;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * DigestedData and EncryptedData in memory, the generic parser, nested layers, TSTInfo and ESSCertID.
 * tst.der: openssl ts -reply -config tsa.cnf -queryfile q.tsq -token_out (q.tsq: openssl ts -query -data data.bin -sha1 -no_nonce;
 * tsa.cnf: signer_cert = rsa.pem, signer_digest = sha1, ess_cert_id_alg = sha1)
 */
class CMSContentInfoTest {
    /**
     * JUnit gives each test a fresh directory, so the files each test writes for openssl never
     * meet those of another test.
     */
    @TempDir File dir;

    @Test
    void digestedDataInMemoryMatchesOpenssl() throws Exception {
        byte[] data = resource("data.bin");
        write(dir, "data.bin", data);
        CMSDigestedDataContentInfo dd = new CMSDigestedDataContentInfo(new CMSDataContentInfo(data), AlgID.sha_1);
        write(dir, "dd.der", der(dd));
        assertArrayEquals(data, ok(dir, "cms", "-digest_verify", "-inform", "DER", "-in", "dd.der", "-binary"));
        // With writeDetached(true) the encoding leaves the content out, so openssl can check the
        // digest only when given data.bin through -content; that is why the file was written
        // first.
        dd.writeDetached(true);
        write(dir, "dd.der", der(dd));
        ok(dir, "cms", "-digest_verify", "-inform", "DER", "-in", "dd.der", "-content", "data.bin", "-binary");

        // openssl's indefinite-length BER, through the generic parser
        CMSDigestedDataContentInfo got = (CMSDigestedDataContentInfo) CMSContentInfo.inputInstance(
            in("dd_md5_stream.der"));
        // The BER file must pass verify, hold the MD5 of data.bin as its digest and give the
        // content back unchanged.
        got.verify();
        assertArrayEquals(MessageDigest.getInstance("MD5").digest(data), got.getDigest());
        assertArrayEquals(data, ((CMSDataContentInfo) got.getEnclosed()).getData());
        byte[] bad = tamper(resource("dd_sha1.der"));
        assertThrows(AuthenticationException.class, () -> new CMSDigestedDataContentInfo(in(bad)).verify());
    }

    @Test
    void encryptedDataInMemoryMatchesOpenssl() throws Exception {
        byte[] data = resource("data.bin");
        CMSEncryptedDataContentInfo ed = new CMSEncryptedDataContentInfo(new CMSDataContentInfo(data), new SymmetricKey(hex(K3)),
            AlgID.DES_EDE3_CBC);
        write(dir, "ed.der", der(ed));
        assertArrayEquals(data, ok(dir, "cms", "-EncryptedData_decrypt", "-inform", "DER", "-in", "ed.der", "-secretkey", K3, "-binary"));

        AttributeSet attrs = new AttributeSet();
        attrs.addAttribute(CMSStreamTest.ATTR, new ASN1OctetString(new byte[] {5}));
        // The second case uses RC2 and adds an unprotected attribute; openssl needs its legacy
        // provider for RC2 and the default one for everything else.
        ed = new CMSEncryptedDataContentInfo(new CMSDataContentInfo(data), new SymmetricKey(hex(KR)), AlgID.RC2_CBC, attrs);
        write(dir, "ed.der", der(ed));
        assertArrayEquals(data, ok(dir, "cms", "-provider", "legacy", "-provider", "default", "-EncryptedData_decrypt",
            "-inform", "DER", "-in", "ed.der", "-secretkey", KR, "-binary"));

        CMSContentInfo ci = CMSContentInfo.inputInstance(in("ed_rc2.der"));
        CMSContentInfo got = ((CMSEncryptedDataContentInfo) ci).getEnclosed(new SymmetricKey(hex(KR)));
        assertArrayEquals(data, ((CMSDataContentInfo) got).getData());
    }

    @Test
    void signedDataInsideEnvelopedDataThroughConnectors() throws Exception {
        byte[] data = resource("data.bin");
        X509 rsaCert = cert("rsa.pem");
        PrivateKey rsaKey = key("rsa.key");
        Vector recips = new Vector();
        recips.addElement(new CMSKeyTransRecipientInfoSpec(rsaCert));
        Vector signers = new Vector();
        signers.addElement(new CMSSignerInfoSpec(new AttributeSet(), rsaKey, rsaCert, AlgID.sha_1, AlgID.rsaEncryption, null));
        Vector certs = new Vector();
        certs.addElement(rsaCert);

        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Layers nest by stream: the SignedData stream writes its encoding into the enveloped
        // connector, which encrypts it into b; only sd is closed before b is used.
        CMSEnvelopedDataOutputConnector env = new CMSEnvelopedDataOutputConnector(b, CMS.id_signedData, AlgID.DES_EDE3_CBC, recips);
        CMSSignedDataOutputStream sd = new CMSSignedDataOutputStream(env, signers, certs, null, CMS.id_data);
        sd.write(data);
        sd.close();

        // openssl decrypts the outer layer; the inner SignedData verifies once put in a ContentInfo
        write(dir, "env.der", b.toByteArray());
        write(dir, "rsa.key", resource("rsa.key"));
        write(dir, "ca.pem", resource("ca.pem"));
        byte[] inner = ok(dir, "cms", "-decrypt", "-inform", "DER", "-in", "env.der", "-inkey", "rsa.key", "-binary");
        ByteArrayOutputStream ci = new ByteArrayOutputStream();
        // The decrypted bytes are the bare SignedData, so the hex header before them and the zero
        // bytes after them wrap it as the ContentInfo that openssl cms -verify reads.
        ci.write(hex("308006092A864886F70D010702A080"));
        ci.write(inner);
        ci.write(hex("00000000"));
        write(dir, "sd.der", ci.toByteArray());
        assertArrayEquals(data, ok(dir, "cms", "-verify", "-inform", "DER", "-in", "sd.der", "-CAfile", "ca.pem", "-binary",
            "-purpose", "any"));

        // Reading runs the other way: the connector decrypts with the RSA key, and the SignedData
        // stream reads from it; the signature is checked only after readAllBytes has consumed the
        // content.
        CMSEnvelopedDataInputConnector ein = new CMSEnvelopedDataInputConnector(in(b.toByteArray()), rsaKey, rsaCert);
        assertEquals(CMS.id_signedData, ein.getEnclosedContentType());
        CMSSignedDataInputStream sin = new CMSSignedDataInputStream(ein);
        assertArrayEquals(data, sin.readAllBytes());
        sin.verifySignature(rsaCert);
        ((CMSInputStream) ein.getInputStream()).terminate();
    }

    @Test
    void timeStampTokenAndSigningCertificate() throws Exception {
        X509 tsaCert = cert("rsa.pem");
        CMSSignedDataContentInfo tok = (CMSSignedDataContentInfo) CMSContentInfo.inputInstance(in("tst.der"));
        TSTInfo tst = (TSTInfo) tok.getEnclosed();
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(resource("data.bin")), tst.getMessageImprintHashMsg());
        // openssl set ordering TRUE in this token, while a TSTInfo made with no arguments reports
        // itself detached.
        assertTrue(tst.getOrdering());
        assertFalse(tst.isDetached());
        assertTrue(new TSTInfo().isDetached());
        // ordering is DEFAULT FALSE, so DER leaves it out: openssl's TSTInfo less its closing BOOLEAN TRUE
        byte[] given = tst.getTSTInfoData();
        // A copy is built from the parsed fields with ordering false and the other optional fields
        // null, so its encoding must equal openssl's without the ordering field.
        TSTInfo unordered = new TSTInfo(tst.getPolicyID(), tst.getMessageImprintHashAlgID(),
            new ASN1OctetString(tst.getMessageImprintHashMsg()), new ASN1Integer(tst.getSerialNumber()),
            tst.getGeneralizedTime(), new ASN1Integer(tst.getAccuracySeconds()), null, null, false, null, null, null);
        // Dropping the trailing 3-byte BOOLEAN shortens the content by 3, so the SEQUENCE length
        // byte at index 1 drops by 3 too; this holds only while that length fits the one-byte
        // short form.
        byte[] expected = Arrays.copyOf(given, given.length - 3);
        expected[1] -= 3;
        assertArrayEquals(expected, unordered.getTSTInfoData());
        tok.verifySignature(tsaCert);

        // SigningCertificate { certs { ESSCertID { certHash } } } as openssl writes it
        AttributeSet signed = ((CMSSignerInfo) tok.signers().nextElement()).getSignedAttributes();
        // The first value of this attribute is re-encoded and read as an ESSCertID, whose
        // compareTo must match the TSA certificate and not the DSA one.
        ASN1Object value = (ASN1Object) signed.getAttribute(new ASN1ObjectID(new int[] {1, 2, 840, 113549, 1, 9, 16, 2, 12}))
            .getValues().elementAt(0);
        ESSCertID id = new ESSCertID(in(Utils.toBytes(value)));
        assertTrue(id.compareTo(tsaCert));
        assertFalse(id.compareTo(cert("dsa.pem")));

        // a bare ESSCertID with issuerSerial, built from the JDK's view of the certificate
        X509Certificate jdk = (X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(in(pem("rsa.pem")));
        byte[] hash = MessageDigest.getInstance("SHA-1").digest(jdk.getEncoded());
        // The issuer goes into a SEQUENCE as a [4] directoryName holding the JDK's encoded issuer
        // name; each pass adds a serial to make issuerSerial.
        byte[] names = tlv(0x30, tlv(0xA4, jdk.getIssuerX500Principal().getEncoded()));
        // rsa.pem was issued with serial 2, so only the pass with the certificate's own serial may
        // match; serial 10 keeps the hash and issuer but must make compareTo return false.
        for (BigInteger serial : new BigInteger[] {jdk.getSerialNumber(), BigInteger.TEN}) {
            ByteArrayOutputStream issuerSerial = new ByteArrayOutputStream();
            issuerSerial.writeBytes(names);
            issuerSerial.writeBytes(tlv(0x02, serial.toByteArray()));
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            body.writeBytes(tlv(0x04, hash));
            body.writeBytes(tlv(0x30, issuerSerial.toByteArray()));
            ESSCertID bare = new ESSCertID(in(tlv(0x30, body.toByteArray())));
            assertEquals(serial.equals(jdk.getSerialNumber()), bare.compareTo(tsaCert));
        }
    }

    @Test
    void genericParserRejectsUnknownContentType() {
        byte[] ci = hex("30050603" + "2A0304"); // ContentInfo of type 1.2.3.4
        assertThrows(InvalidInputException.class, () -> CMSContentInfo.inputInstance(in(ci)));
    }

    /**
     * Builds a DER TLV with a definite length: below 128 the length is one byte, so a 20-byte hash
     * gives 04 14 and the hash; from 128 to 255 it is 0x81 plus one byte, so 200 bytes give 81 C8.
     */
    private static byte[] tlv(int tag, byte[] v) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(tag);
        if (v.length >= 128) b.write(0x81);
        b.write(v.length);
        b.writeBytes(v);
        return b.toByteArray();
    }
}
