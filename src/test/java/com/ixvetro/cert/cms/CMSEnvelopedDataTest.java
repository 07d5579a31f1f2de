/*
 * These tests encrypt data.bin as EnvelopedData, both as an object in memory and as a stream, for
 * RSA key-transport and KEK recipients. RSA results are decrypted with openssl through the decrypt
 * helper, and openssl's own files are decrypted by the library. For KEK recipients the wrapped key
 * and the content are found by byte patterns in the DER. They are then unwrapped and decrypted
 * with openssl enc or the JDK's ciphers, which shows that the wrap and content encryption follow
 * the spec independently of the library's reader.
 */
package com.ixvetro.cert.cms;

import static com.ixvetro.cert.cms.CMSTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ixvetro.ASN1.*;
import com.ixvetro.cert.*;
import com.ixvetro.crypto.*;

import java.io.*;
import java.util.*;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * EnvelopedData: RSA key transport and KEK recipients.
 * env_des3.der: openssl cms -encrypt -des3 -binary -in data.bin -outform DER rsa.pem
 * env_rc2_keyid.der: openssl cms -provider legacy -provider default -encrypt -rc2 -keyid -binary -in data.bin -outform DER rsa.pem
 */
class CMSEnvelopedDataTest {
    @TempDir File dir;
    byte[] data;
    X509 rsaCert;
    PrivateKey rsaKey;

    /**
     * Runs before each test; besides loading the inputs, it copies rsa.key and rsa.pem into the
     * temp directory, because decrypt passes them to openssl by file name.
     */
    @BeforeEach
    void load() throws Exception {
        data = resource("data.bin");
        rsaCert = cert("rsa.pem");
        rsaKey = key("rsa.key");
        write(dir, "rsa.key", resource("rsa.key"));
        write(dir, "rsa.pem", resource("rsa.pem"));
    }

    /** openssl cms -decrypt, matching the recipient by rsa.pem. */
    private byte[] decrypt(byte[] der) throws Exception {
        write(dir, "env.der", der);
        // -recip makes openssl pick the recipient that matches rsa.pem, and both providers are
        // loaded so that RC2 content decrypts as well.
        return ok(dir, "cms", "-provider", "legacy", "-provider", "default", "-decrypt", "-inform", "DER", "-in", "env.der",
            "-inkey", "rsa.key", "-recip", "rsa.pem", "-binary");
    }

    @Test
    void envelopedDataInMemoryIsDecryptedByOpenssl() throws Exception {
        // The default addRecipient is tried with triple-DES content, and the form taking false
        // with RC2 content; openssl must return data.bin from each.
        CMSEnvelopedDataContentInfo env = new CMSEnvelopedDataContentInfo(new CMSDataContentInfo(data), AlgID.DES_EDE3_CBC);
        env.addRecipient(rsaCert, AlgID.rsaEncryption);
        assertArrayEquals(data, decrypt(der(env)));
        env = new CMSEnvelopedDataContentInfo(new CMSDataContentInfo(data), AlgID.RC2_CBC);
        env.addRecipient(rsaCert, AlgID.rsaEncryption, false);
        assertArrayEquals(data, decrypt(der(env)));
    }

    @Test
    void envelopedDataStreamIsDecryptedByOpenssl() throws Exception {
        // RC2: the recipient is named by the subjectKeyIdentifier that openssl wrote into the certificate
        byte[] ext = ((java.security.cert.X509Certificate) java.security.cert.CertificateFactory.getInstance("X.509")
            .generateCertificate(in(pem("rsa.pem")))).getExtensionValue("2.5.29.14"); // 04 16 04 14 <ski>
        // The extension value is an OCTET STRING around the OCTET STRING key identifier, so
        // skipping the 4 header bytes leaves the 20-byte identifier at offsets 4 to 23.
        byte[] ski = Arrays.copyOfRange(ext, 4, 24);
        // The false pass writes a 3DES stream for a certificate recipient; the true pass writes an
        // RC2 stream for a recipient named by that identifier.
        for (boolean rc2 : new boolean[] {false, true}) {
            Vector specs = new Vector();
            specs.addElement(rc2 ? new CMSKeyTransRecipientInfoSpec(rsaCert, ski, AlgID.rsaEncryption, rsaCert.getPublicKey())
                : new CMSKeyTransRecipientInfoSpec(rsaCert));
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            CMSEnvelopedDataOutputStream out = new CMSEnvelopedDataOutputStream(b, rc2 ? AlgID.RC2_CBC : AlgID.DES_EDE3_CBC, specs);
            out.write(data);
            out.close();
            assertArrayEquals(data, decrypt(b.toByteArray()));
        }
    }

    @Test
    void weDecryptOpensslEnvelopedData() throws Exception {
        // openssl's 3DES file is read in memory through the generic parser; its RC2 file is read
        // as a stream, which reports the type and algorithm before any content is read.
        CMSContentInfo ci = CMSContentInfo.inputInstance(in("env_des3.der"));
        assertArrayEquals(data, ((CMSDataContentInfo) ((CMSEnvelopedDataContentInfo) ci).getEnclosed(rsaKey, rsaCert)).getData());

        CMSEnvelopedDataInputStream in = new CMSEnvelopedDataInputStream(in("env_rc2_keyid.der"),
            rsaKey, rsaCert);
        assertEquals(CMS.id_data, in.getEnclosedContentType());
        assertEquals(AlgID.RC2_CBC.getOID(), in.getContentEncryptionAlgID().getOID());
        assertArrayEquals(data, in.readAllBytes());
        assertNull(in.getUnprotectedAttribs());
    }

    @Test
    void kekRecipientWith3DesWrapUnwrapsWithOpenssl() throws Exception {
        byte[] keyId = {1, 2, 3, 4};
        CMSEnvelopedDataContentInfo env = new CMSEnvelopedDataContentInfo(new CMSDataContentInfo(data), AlgID.DES_EDE3_CBC);
        // no date, an other-key-attribute: the reader must not take the SEQUENCE for the OPTIONAL date
        ASN1Sequence other = new ASN1Sequence();
        other.addElement(new ASN1ObjectID(new int[] {1, 2, 3}));
        // getEnclosed below must be given the same key, key id, date and other-attribute values to
        // find this recipient.
        env.addRecipient(CMS.id_alg_CMS3DESwrap, new SymmetricKey(hex(K3)), keyId, null, other);
        byte[] der = der(env);

        // encryptedKey follows the wrap algorithm (id-alg-CMS3DESwrap, NULL): 04 28 <40 bytes>
        int at = indexOf(der, hex("060B2A864886F70D01091003060500")) + 15;
        assertEquals(0x0428, ((der[at] & 0xff) << 8) | der[at + 1]);
        write(dir, "ek.bin", Arrays.copyOfRange(der, at + 2, at + 42));
        byte[] cek = ok(dir, "enc", "-d", "-des3-wrap", "-K", K3, "-in", "ek.bin");
        // the content decrypts with it: 06 08 <des-ede3-cbc> 04 08 <iv> 80 <len> <ciphertext>
        int iv = indexOf(der, hex("06082A864886F70D03070408")) + 12;
        Cipher c = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(cek, "DESede"), new IvParameterSpec(der, iv, 8));
        assertEquals(0x80, der[iv + 8] & 0xff);
        assertArrayEquals(data, c.doFinal(der, iv + 10, der[iv + 9]));

        CMSEnvelopedDataContentInfo back = new CMSEnvelopedDataContentInfo(in(der));
        assertArrayEquals(data, ((CMSDataContentInfo) back.getEnclosed(new SymmetricKey(hex(K3)), keyId, null, other)).getData());
        // Changing the KEK's hex gives a different key, and unwrapping with it must throw.
        assertThrows(Exception.class, () -> back.getEnclosed(new SymmetricKey(hex(K3.replace('1', '3'))), keyId, null, other));
    }

    @Test
    void kekRecipientWithRc2WrapAsStreamUnwrapsByHand() throws Exception {
        SymmetricKey kek = new SymmetricKey(hex(KR));
        Vector specs = new Vector();
        specs.addElement(new CMSKEKRecipientInfoSpec(CMS.id_alg_CMSRC2wrap, kek, new byte[] {9}));
        AttributeSet attrs = new AttributeSet();
        attrs.addAttribute(CMSStreamTest.ATTR, new ASN1OctetString(new byte[] {1}));
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        CMSEnvelopedDataOutputStream out = new CMSEnvelopedDataOutputStream(b, CMS.id_data, AlgID.RC2_CBC, specs, true, null, attrs);
        out.write(data);
        out.close();
        CMSEnvelopedDataInputStream in = new CMSEnvelopedDataInputStream(in(b.toByteArray()), kek);
        assertArrayEquals(data, in.readAllBytes());
        assertNotNull(in.getUnprotectedAttribs().getAttribute(CMSStreamTest.ATTR));
        write(dir, "kek.der", b.toByteArray()); // openssl parses it (it cannot unwrap RC2)
        // openssl only prints the structure here; a d.kekri line shows that it found the KEK
        // recipient.
        assertTrue(new String(ok(dir, "cms", "-cmsout", "-print", "-inform", "DER", "-in", "kek.der")).contains("d.kekri"));

        // RFC 3217 3.2 unwrap by hand with the JDK's RC2 (RC2wrapParameter 58: 128 effective key bits)
        byte[] der = b.toByteArray();
        // The 18-byte pattern ends with the parameter 58 and the 04 28 header, so at points at the
        // 40-byte wrapped key.
        int at = indexOf(der, hex("060B2A864886F70D010910030702013A0428")) + 18;
        SecretKeySpec k = new SecretKeySpec(hex(KR), "RC2");
        Cipher rc2 = Cipher.getInstance("RC2/CBC/NoPadding");
        rc2.init(Cipher.DECRYPT_MODE, k, new RC2ParameterSpec(128, hex("4ADDA22C79E82105")));
        // Unwrapping takes two passes: decrypt all 40 bytes with the constant IV and reverse them,
        // then decrypt the last 32 using the first 8 as IV. This gives 24 bytes of length-prefixed
        // key and padding, plus an 8-byte check value.
        byte[] temp3 = rc2.doFinal(der, at, 40), temp2 = new byte[40];
        for (int i = 0; i < 40; i++) temp2[i] = temp3[39 - i];
        rc2.init(Cipher.DECRYPT_MODE, k, new RC2ParameterSpec(128, temp2, 0));
        byte[] lcekpadicv = rc2.doFinal(temp2, 8, 32);
        // The check value must equal the first 8 bytes of the SHA-1 of those 24 bytes; byte 0
        // gives the key length, and the key follows it.
        byte[] icv = java.security.MessageDigest.getInstance("SHA-1").digest(Arrays.copyOf(lcekpadicv, 24));
        assertArrayEquals(Arrays.copyOf(icv, 8), Arrays.copyOfRange(lcekpadicv, 24, 32));
        byte[] cek = Arrays.copyOfRange(lcekpadicv, 1, 1 + lcekpadicv[0]);
        // the content decrypts with it: rc2-cbc { 58, iv }, then A0 80 and primitive segments 04 len ct
        int p = indexOf(der, hex("06082A864886F70D0302300D02013A0408")) + 17;
        byte[] iv = Arrays.copyOfRange(der, p, p + 8);
        ByteArrayOutputStream ct = new ByteArrayOutputStream();
        for (p += 10; der[p] == 4; p += 2 + der[p + 1]) ct.write(der, p + 2, der[p + 1]);
        Cipher c = Cipher.getInstance("RC2/CBC/PKCS5Padding");
        // The effective key bits are the content key's length in bits, 8 per byte.
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(cek, "RC2"), new RC2ParameterSpec(8 * cek.length, iv));
        assertArrayEquals(data, c.doFinal(ct.toByteArray()));
    }

    @Test
    void recipientLookupByKeyIdentifier() throws Exception {
        // a subject-key-id recipient is found by the object that added it; adding it twice keeps one
        CMSEnvelopedDataContentInfo env = new CMSEnvelopedDataContentInfo(new CMSDataContentInfo(data), AlgID.DES_EDE3_CBC);
        // The same certificate is added twice with true, and exactly one ktri recipient must
        // remain; splitting with limit -1 gives one more piece than there are matches, so the
        // count below must be 1.
        env.addRecipient(rsaCert, AlgID.rsaEncryption, true);
        env.addRecipient(rsaCert, AlgID.rsaEncryption, true);
        assertArrayEquals(data, ((CMSDataContentInfo) env.getEnclosed(rsaKey, rsaCert)).getData());
        write(dir, "one.der", der(env));
        String printed = new String(ok(dir, "cms", "-cmsout", "-print", "-inform", "DER", "-in", "one.der"));
        assertEquals(1, printed.split("d.ktri", -1).length - 1, printed);

        CMSEnvelopedDataContentInfo back = new CMSEnvelopedDataContentInfo(in(der(env)));
        // After a round trip, the DSA certificate matches no recipient and must throw
        // UnknownRecipientException, while rsaCert still decrypts.
        assertThrows(UnknownRecipientException.class, () -> back.getEnclosed(rsaKey, cert("dsa.pem")));
        assertArrayEquals(data, ((CMSDataContentInfo) back.getEnclosed(rsaKey, rsaCert)).getData());
    }
}
