package com.ixvetro.cert;

import static com.ixvetro.cert.CertTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Base64;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SPKACTest {

    @TempDir
    File dir;

    /** Parse and verify an SPKAC made by openssl spkac (spkac.txt, see CertTestSupport). */
    @Test
    void parseAndVerify() throws Exception {
        byte[] der = Base64.getDecoder().decode(new String(res("spkac.txt")).trim().substring("SPKAC=".length()));
        SPKAC s = new SPKAC(new ByteArrayInputStream(der));
        assertEquals("hello", s.getChallenge());
        assertTrue(s.verify());
        assertArrayEquals(jdkCert(res("leaf.der")).getPublicKey().getEncoded(), Utils.toBytes(CryptoUtils.subjectPublicKeyInfo(s.getPublicKey())));
        assertArrayEquals(der, Utils.toBytes(s));

        der[der.length - 1] ^= 1;
        assertFalse(new SPKAC(new ByteArrayInputStream(der)).verify());
    }

    /** Create one that openssl spkac -verify accepts. */
    @Test
    void createAndSign() throws Exception {
        SPKAC s = new SPKAC(ca().getPublicKey(), "my challenge");
        s.sign(caKey());
        write(new File(dir, "s.txt"), "SPKAC=" + Base64.getEncoder().encodeToString(Utils.toBytes(s)) + "\n");
        String out = openssl(dir, "spkac", "-in", "s.txt", "-verify");
        assertTrue(out.contains("Signature OK") && out.contains("Challenge String: my challenge"), out);
    }
}
