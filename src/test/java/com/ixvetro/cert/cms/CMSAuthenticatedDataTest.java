package com.ixvetro.cert.cms;

import static com.ixvetro.cert.cms.CMSTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ixvetro.cert.*;
import com.ixvetro.crypto.*;

import java.io.*;
import java.util.*;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Issue 8, AuthenticatedData with HMAC-SHA1 and an RSA recipient. */
class CMSAuthenticatedDataTest {
    static final byte[] MAC_KEY = hex("000102030405060708090A0B0C0D0E0F10111213");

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
    }

    private static SymmetricKey macKey() {
        return new SymmetricKey(MAC_KEY.clone(), CMS.hmac_SHA_1);
    }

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
        write(dir, "ek.bin", Arrays.copyOfRange(der, at, at + 128));
        byte[] k = ok(dir, "pkeyutl", "-decrypt", "-inkey", "rsa.key", "-in", "ek.bin");
        assertArrayEquals(MAC_KEY, k);
        CMSAuthenticatedDataContentInfo back = (CMSAuthenticatedDataContentInfo) CMSContentInfo.inputInstance(in(der));
        assertArrayEquals(hmac(k, data), back.getMAC());
        back.verifyMAC(rsaKey, rsaCert);

        CMSAuthenticatedDataContentInfo bad = new CMSAuthenticatedDataContentInfo(in(tamper(der)));
        assertThrows(AuthenticationException.class, () -> bad.verifyMAC(rsaKey, rsaCert));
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
        in.verifyMAC();
        assertArrayEquals(hmac(MAC_KEY, data), in.getMAC());

        CMSAuthenticatedDataInputStream bad = new CMSAuthenticatedDataInputStream(in(tamper(b.toByteArray())),
            rsaKey, rsaCert);
        bad.readAllBytes();
        assertThrows(AuthenticationException.class, bad::verifyMAC);
    }
}
