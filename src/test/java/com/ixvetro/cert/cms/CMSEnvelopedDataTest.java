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
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Issue 8, EnvelopedData: RSA key transport and KEK recipients.
 * env_des3.der: openssl cms -encrypt -des3 -binary -in data.bin -outform DER rsa.pem
 * env_rc2_keyid.der: openssl cms -provider legacy -provider default -encrypt -rc2 -keyid -binary -in data.bin -outform DER rsa.pem
 */
class CMSEnvelopedDataTest {
    @TempDir File dir;
    byte[] data;
    X509 rsaCert;
    PrivateKey rsaKey;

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
        return ok(dir, "cms", "-provider", "legacy", "-provider", "default", "-decrypt", "-inform", "DER", "-in", "env.der",
            "-inkey", "rsa.key", "-recip", "rsa.pem", "-binary");
    }

    @Test
    void envelopedDataInMemoryIsDecryptedByOpenssl() throws Exception {
        CMSEnvelopedDataContentInfo env = new CMSEnvelopedDataContentInfo(new CMSDataContentInfo(data), AlgID.DES_EDE3_CBC);
        env.addRecipient(rsaCert, AlgID.rsaEncryption);
        assertArrayEquals(data, decrypt(der(env)));
        env = new CMSEnvelopedDataContentInfo(new CMSDataContentInfo(data), AlgID.RC2_CBC);
        env.addRecipient(rsaCert, AlgID.rsaEncryption, false);
        assertArrayEquals(data, decrypt(der(env)));
    }

    @Test
    void envelopedDataStreamIsDecryptedByOpenssl() throws Exception {
        for (boolean rc2 : new boolean[] {false, true}) {
            Vector specs = new Vector();
            specs.addElement(rc2 ? new CMSKeyTransRecipientInfoSpec(rsaCert, false) : new CMSKeyTransRecipientInfoSpec(rsaCert));
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            CMSEnvelopedDataOutputStream out = new CMSEnvelopedDataOutputStream(b, rc2 ? AlgID.RC2_CBC : AlgID.DES_EDE3_CBC, specs);
            out.write(data);
            out.close();
            assertArrayEquals(data, decrypt(b.toByteArray()));
        }
    }

    @Test
    void weDecryptOpensslEnvelopedData() throws Exception {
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
        env.addRecipient(CMS.id_alg_CMS3DESwrap, new SymmetricKey(hex(K3)), keyId, null, null);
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
        assertArrayEquals(data, ((CMSDataContentInfo) back.getEnclosed(new SymmetricKey(hex(K3)), keyId)).getData());
        assertThrows(Exception.class, () -> back.getEnclosed(new SymmetricKey(hex(K3.replace('1', '3'))), keyId));
    }

    @Test
    void kekRecipientWithRc2WrapRoundTripsAsStream() throws Exception {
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
        assertTrue(new String(ok(dir, "cms", "-cmsout", "-print", "-inform", "DER", "-in", "kek.der")).contains("d.kekri"));
    }

    @Test
    void recipientLookupByKeyIdentifier() throws Exception {
        // a subject-key-id recipient is found by the object that added it; adding it twice keeps one
        CMSEnvelopedDataContentInfo env = new CMSEnvelopedDataContentInfo(new CMSDataContentInfo(data), AlgID.DES_EDE3_CBC);
        env.addRecipient(rsaCert, AlgID.rsaEncryption, true);
        env.addRecipient(rsaCert, AlgID.rsaEncryption, true);
        assertArrayEquals(data, ((CMSDataContentInfo) env.getEnclosed(rsaKey, rsaCert)).getData());
        write(dir, "one.der", der(env));
        String printed = new String(ok(dir, "cms", "-cmsout", "-print", "-inform", "DER", "-in", "one.der"));
        assertEquals(1, printed.split("d.ktri", -1).length - 1, printed);

        CMSEnvelopedDataContentInfo back = new CMSEnvelopedDataContentInfo(in(der(env)));
        assertThrows(UnknownRecipientException.class, () -> back.getEnclosed(rsaKey, cert("dsa.pem")));
        assertArrayEquals(data, ((CMSDataContentInfo) back.getEnclosed(rsaKey, rsaCert)).getData());
    }
}
