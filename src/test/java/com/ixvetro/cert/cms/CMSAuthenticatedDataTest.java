/*
 * Checks CMS AuthenticatedData with an HMAC-SHA1 MAC, built both as an in-memory content info and
 * through the output and input streams. Each test writes a message and finds the encrypted MAC key
 * or the mac field by searching the DER for known byte patterns. openssl then recovers the key in
 * the temp dir, the MAC is recomputed with javax.crypto, and the toolkit's reader must accept the
 * message and reject a tampered copy. load() runs before each test and fills data, the RSA
 * certificate and key that the tests share.
 */
package com.ixvetro.cert.cms;

import static com.ixvetro.cert.cms.CMSTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ixvetro.ASN1.*;
import com.ixvetro.cert.*;
import com.ixvetro.crypto.*;

import java.io.*;
import java.util.*;
import java.security.MessageDigest;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** AuthenticatedData with HMAC-SHA1, an RSA or a 3DES-wrap KEK recipient, with and without authenticated attributes. */
class CMSAuthenticatedDataTest {
    static final byte[] MAC_KEY = hex("000102030405060708090A0B0C0D0E0F10111213");
    /** A 3DES MAC key (so that a 3DES-wrap KEK recipient can carry it) without odd parity, and its parity-adjusted form. */
    static final String DES_MAC_KEY = "000102030405060708090A0B0C0D0E0F1011121314151617";
    /**
     * Each byte of DES_MAC_KEY has its low bit set or cleared so that it holds an odd number of
     * one bits; for example 00 becomes 01, 03 becomes 02 and 05 becomes 04.
     */
    static final byte[] DES_MAC_KEY_ODD = hex("010102020404070708080B0B0D0D0E0E1010131315151616");
    static final String KEK = "89ABCDEF01234567FEDCBA98765432100123456789ABCDEF";

    @TempDir File dir;
    byte[] data;
    X509 rsaCert;
    PrivateKey rsaKey;

    @BeforeEach
    void load() throws Exception {
        data = resource("data.bin");
        rsaCert = cert("rsa.pem");
        rsaKey = key("rsa.key");
        // The openssl calls made with dir name rsa.key by a relative path, so the key file must be
        // copied there.
        write(dir, "rsa.key", resource("rsa.key"));
    }

    private static SymmetricKey macKey() {
        // The clone gives each SymmetricKey its own array, so nothing done to the key's bytes
        // reaches MAC_KEY.
        return new SymmetricKey(MAC_KEY.clone(), CMS.hmac_SHA_1);
    }

    /**
     * Gives a reference HMAC-SHA1 computed by the JDK, with no toolkit code involved.
     */
    private static byte[] hmac(byte[] key, byte[] in) throws Exception {
        Mac m = Mac.getInstance("HmacSHA1");
        m.init(new SecretKeySpec(key, "HmacSHA1"));
        return m.doFinal(in);
    }

    @Test
    void authenticatedDataInMemoryMacMatchesTheRecoveredKey() throws Exception {
        CMSAuthenticatedDataContentInfo ad = new CMSAuthenticatedDataContentInfo(new CMSDataContentInfo(data), macKey(), CMS.hmac_SHA_1);
        ad.addRecipient(rsaCert, AlgID.rsaEncryption);
        byte[] der = der(ad);

        // encryptedKey follows rsaEncryption: 04 81 80 <128 bytes>; openssl recovers the MAC key from it
        int at = indexOf(der, hex("06092A864886F70D01010105000481")) + 16;
        // The search pattern is 15 bytes: the rsaEncryption OID (06 09 and 9 bytes), NULL (05 00)
        // and 04 81. Adding 16 also skips the length byte 0x80, so the 128 bytes copied are
        // exactly the key encrypted under the 1024-bit RSA key.
        write(dir, "ek.bin", Arrays.copyOfRange(der, at, at + 128));
        byte[] k = ok(dir, "pkeyutl", "-decrypt", "-inkey", "rsa.key", "-in", "ek.bin");
        assertArrayEquals(MAC_KEY, k);
        CMSAuthenticatedDataContentInfo back = (CMSAuthenticatedDataContentInfo) CMSContentInfo.inputInstance(in(der));
        // With no authenticated attributes, the MAC is the HMAC of the raw content bytes under the
        // recovered key.
        assertArrayEquals(hmac(k, data), back.getMAC());
        back.verifyMAC(rsaKey, rsaCert);

        CMSAuthenticatedDataContentInfo bad = new CMSAuthenticatedDataContentInfo(in(tamper(der)));
        assertThrows(AuthenticationException.class, () -> bad.verifyMAC(rsaKey, rsaCert));

        // content set in place of the first is what the written MAC covers
        byte[] other = "other content".getBytes();
        ad.setEnclosed(new CMSDataContentInfo(other));
        assertArrayEquals(hmac(k, other), new CMSAuthenticatedDataContentInfo(in(der(ad))).getMAC());
    }

    @Test
    void authenticatedDataStreamIsVerified() throws Exception {
        Vector specs = new Vector();
        specs.addElement(new CMSKeyTransRecipientInfoSpec(rsaCert));
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        CMSAuthenticatedDataOutputStream out = new CMSAuthenticatedDataOutputStream(b, specs, CMS.hmac_SHA_1, CMS.id_data, macKey(), true);
        out.write(data);
        out.close();

        CMSAuthenticatedDataInputStream in = new CMSAuthenticatedDataInputStream(in(b.toByteArray()), rsaKey, rsaCert);
        assertArrayEquals(data, in.readAllBytes());
        // verifyMAC comes after the content has been read to its end, because in AuthenticatedData
        // the mac field follows the content.
        in.verifyMAC();
        assertArrayEquals(hmac(MAC_KEY, data), in.getMAC());

        CMSAuthenticatedDataInputStream bad = new CMSAuthenticatedDataInputStream(in(tamper(b.toByteArray())),
            rsaKey, rsaCert);
        bad.readAllBytes();
        assertThrows(AuthenticationException.class, bad::verifyMAC);
    }

    /**
     * The [2] authAttrs found right after the content and the EOCs that close it, re-tagged as the SET whose DER is
     * digested, and the 20-byte mac that follows.
     */
    private static byte[][] attrsAndMac(byte[] der, byte[] data, int eocs) {
        // The content ends where the data bytes end; each end-of-contents marker adds 2 bytes, so
        // eocs is 6 when three indefinite lengths close there.
        int at = indexOf(der, data) + data.length + eocs;
        assertEquals(0xA2, der[at] & 0xff);
        // Only the short length form and the one-byte long form 0x81 are parsed; for example A2 81
        // 9C gives len 0x9C with a 3-byte header.
        int len = der[at + 1] & 0xff, hl = 2;
        if (len == 0x81) { len = der[at + 2] & 0xff; hl = 3; }
        byte[] set = Arrays.copyOfRange(der, at, at + hl + len);
        // The MAC input is the attributes encoded as a SET (tag 0x31), not with the [2] tag they
        // carry in the message.
        set[0] = 0x31;
        int m = at + hl + len;
        // The mac is an OCTET STRING of 0x14 = 20 bytes, the size of an HMAC-SHA1 output.
        assertEquals(0x0414, ((der[m] & 0xff) << 8) | der[m + 1]);
        return new byte[][] {set, Arrays.copyOfRange(der, m + 2, m + 22)};
    }

    /** mac = HMAC-SHA1(key, SHA-1(DER(authAttrs))) (the toolkit's rule, left as written), and messageDigest = SHA-1(content). */
    private void checkAttrsMac(byte[] der, byte[] macKey, int eocs) throws Exception {
        byte[][] am = attrsAndMac(der, data, eocs);
        indexOf(am[0], MessageDigest.getInstance("SHA-1").digest(data));
        indexOf(am[0], new byte[] {4, 1, 42}); // the caller's own attribute
        // The expected mac is HMAC-SHA1 over the SHA-1 digest of the SET, not over the SET itself.
        assertArrayEquals(hmac(macKey, MessageDigest.getInstance("SHA-1").digest(am[0])), am[1]);
    }

    private static AttributeSet authAttrs() {
        AttributeSet a = new AttributeSet();
        // The one-byte value 42 is DER-encoded as 04 01 2A, the bytes checkAttrsMac looks for.
        a.addAttribute(CMSStreamTest.ATTR, new ASN1OctetString(new byte[] {42}));
        return a;
    }

    @Test
    void authenticatedDataWithAttributesAndKekRecipientInMemory() throws Exception {
        byte[] keyId = {5, 6, 7};
        SymmetricKey kek = new SymmetricKey(hex(KEK));
        CMSAuthenticatedDataContentInfo ad = new CMSAuthenticatedDataContentInfo(new CMSDataContentInfo(data),
            new SymmetricKey(hex(DES_MAC_KEY), CMS.des_ede3_cbc), null, CMS.hmac_SHA_1, AlgID.sha_1, authAttrs(), null);
        ad.addRecipient(new CMSKEKRecipientInfoSpec(CMS.id_alg_CMS3DESwrap, kek, keyId));
        byte[] der = der(ad);

        // openssl parses it (digestAlgorithm present) and unwraps the MAC key, whose parity was made odd
        write(dir, "ad.der", der);
        String printed = new String(ok(dir, "cms", "-cmsout", "-print", "-inform", "DER", "-in", "ad.der"));
        assertTrue(printed.contains("d.kekri") && printed.contains("digestAlgorithm"), printed);
        // The pattern is the 3DES-wrap OID (06 0B and 11 bytes) followed by NULL (05 00), 15 bytes
        // in all. The offset then lands on the OCTET STRING header 04 28 of the 40-byte wrapped
        // key.
        int at = indexOf(der, hex("060B2A864886F70D01091003060500")) + 15;
        assertEquals(0x0428, ((der[at] & 0xff) << 8) | der[at + 1]);
        write(dir, "ek.bin", Arrays.copyOfRange(der, at + 2, at + 42));
        byte[] k = ok(dir, "enc", "-d", "-des3-wrap", "-K", KEK, "-in", "ek.bin");
        // The key openssl unwraps is the parity-adjusted one, not the bytes the message was built
        // with.
        assertArrayEquals(DES_MAC_KEY_ODD, k);
        // No EOCs are skipped here because the in-memory form is written with definite lengths.
        checkAttrsMac(der, k, 0);

        CMSAuthenticatedDataContentInfo back = (CMSAuthenticatedDataContentInfo) CMSContentInfo.inputInstance(in(der));
        back.verifyMAC(kek, keyId);
        CMSAuthenticatedDataContentInfo bad = new CMSAuthenticatedDataContentInfo(in(tamper(der)));
        assertThrows(AuthenticationException.class, () -> bad.verifyMAC(kek, keyId));
    }

    @Test
    void authenticatedDataStreamWithAttributesAndKekRecipient() throws Exception {
        SymmetricKey kek = new SymmetricKey(hex(KEK));
        Vector specs = new Vector();
        specs.addElement(new CMSKEKRecipientInfoSpec(CMS.id_alg_CMS3DESwrap, kek, new byte[] {8}));
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        CMSAuthenticatedDataOutputStream out = new CMSAuthenticatedDataOutputStream(b, null, specs, CMS.hmac_SHA_1, AlgID.sha_1,
            CMS.id_data, authAttrs(), null, new SymmetricKey(hex(DES_MAC_KEY), CMS.des_ede3_cbc), true);
        out.write(data);
        out.close();
        checkAttrsMac(b.toByteArray(), DES_MAC_KEY_ODD, 6); // content closed by 3 EOCs

        // This constructor is given only the KEK, so the MAC key is recovered from the KEK
        // recipient.
        CMSAuthenticatedDataInputStream in = new CMSAuthenticatedDataInputStream(in(b.toByteArray()), kek);
        assertArrayEquals(data, in.readAllBytes());
        in.verifyMAC();
        assertNotNull(in.getAuthenticatedAttributes().getAttribute(CMSStreamTest.ATTR));

        // only HMAC-SHA1 is supported as macAlgorithm
        out = new CMSAuthenticatedDataOutputStream(new ByteArrayOutputStream(), specs, AlgID.sha_1, CMS.id_data,
            new SymmetricKey(hex(DES_MAC_KEY), CMS.des_ede3_cbc), true);
        out.write(data);
        // The unsupported macAlgorithm is reported only at close(), after the constructor and
        // write() have both succeeded.
        IOException e = assertThrows(IOException.class, out::close);
        assertEquals("unsupported HMAC Algorithm", e.getMessage());
    }
}
