package com.ixvetro.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.junit.jupiter.api.Test;

import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.crypto.DSAPrivateKey;
import com.ixvetro.crypto.DSAPublicKey;
import com.ixvetro.crypto.KeyPair;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.PublicKey;
import com.ixvetro.crypto.RSAPrivateKey;
import com.ixvetro.crypto.RSAPublicKey;

/**
 * Keys in SPKI and PKCS#8 DER, and signing with them, against openssl-made keys and java.security.
 * Fixtures: openssl genpkey -algorithm RSA -pkeyopt rsa_keygen_bits:1024 -outform DER -out rsa.pkcs1;
 * openssl genpkey -genparam -algorithm DSA -pkeyopt dsa_paramgen_bits:1024 -pkeyopt dsa_paramgen_q_bits:160 -out p.pem,
 * openssl genpkey -paramfile p.pem -outform DER -out dsa.trad;
 * then for X in rsa.pkcs1/dsa.trad: openssl pkcs8 -topk8 -nocrypt -inform DER -in X -outform DER -out {rsa,dsa}.p8
 * and openssl pkey -inform DER -in {rsa,dsa}.p8 -pubout -outform DER -out {rsa,dsa}.spki
 */
class CryptoUtilsTest {

    static byte[] res(String name) throws Exception {
        try (InputStream in = CryptoUtilsTest.class.getResourceAsStream(name)) {
            return in.readAllBytes();
        }
    }

    @Test
    void opensslKeysLoadAndWriteBackByteIdentical() throws Exception {
        for (String alg : new String[] { "rsa", "dsa" }) {
            byte[] p8 = res(alg + ".p8"), spki = res(alg + ".spki");
            PrivateKey priv = CryptoUtils.inputPrivateKey(new ByteArrayInputStream(p8));
            PublicKey pub = CryptoUtils.inputSPKI(spki);
            assertTrue(alg.equals("rsa") ? priv instanceof RSAPrivateKey : priv instanceof DSAPrivateKey);
            byte[] ourP8 = Utils.toBytes(CryptoUtils.privateKeyInfo(priv));
            byte[] ourSpki = Utils.toBytes(CryptoUtils.subjectPublicKeyInfo(pub));
            assertArrayEquals(p8, ourP8, alg);
            assertArrayEquals(spki, ourSpki, alg);
            KeyFactory kf = KeyFactory.getInstance(alg.toUpperCase());
            assertArrayEquals(ourP8, kf.generatePrivate(new PKCS8EncodedKeySpec(ourP8)).getEncoded(), alg);
            assertArrayEquals(ourSpki, kf.generatePublic(new X509EncodedKeySpec(ourSpki)).getEncoded(), alg);
        }
    }

    @Test
    void traditionalKeyLayouts() throws Exception {
        RSAPrivateKey rsa = (RSAPrivateKey) CryptoUtils.inputPrivateKey(new ByteArrayInputStream(res("rsa.pkcs1")));
        RSAPrivateKey p8 = (RSAPrivateKey) CryptoUtils.inputPrivateKey(new ByteArrayInputStream(res("rsa.p8")));
        assertEquals(p8.getModulus(), rsa.getModulus());
        assertEquals(p8.getExponent(), rsa.getExponent());
        KeyPair kp = CryptoUtils.inputKeyPair(new ByteArrayInputStream(res("dsa.trad")));
        DSAPublicKey pub = (DSAPublicKey) CryptoUtils.inputSPKI(res("dsa.spki"));
        assertEquals(pub.getY(), ((DSAPublicKey) kp.getPublic()).getY());
        assertEquals(pub.getParams().getG(), ((DSAPrivateKey) kp.getPrivate()).getParams().getG());
    }

    @Test
    void signWithLoadedKeysVerifiesInJdk() throws Exception {
        byte[] data = "signed data".getBytes();
        // RSA and DSA keys both sign with SHA-1 by default
        String[][] algs = { { "rsa", "RSA", "SHA1withRSA" }, { "dsa", "DSA", "SHA1withDSA" } };
        for (String[] a : algs) {
            PrivateKey priv = CryptoUtils.inputPrivateKey(new ByteArrayInputStream(res(a[0] + ".p8")));
            PublicKey pub = CryptoUtils.inputSPKI(res(a[0] + ".spki"));
            byte[] sig = CryptoUtils.sign(data, priv);
            java.security.Signature js = java.security.Signature.getInstance(a[2]);
            js.initVerify(KeyFactory.getInstance(a[1]).generatePublic(new X509EncodedKeySpec(res(a[0] + ".spki"))));
            js.update(data);
            assertTrue(js.verify(sig), a[2]);
            assertTrue(CryptoUtils.verifySignature(pub, data, sig), a[2]);

            ASN1Sequence signed = CryptoUtils.signASN1(new ASN1Integer(12345L), priv);
            assertTrue(CryptoUtils.verifySignedASN1(signed, pub), a[2]);
            ASN1Sequence forged = new ASN1Sequence();
            forged.addElement(new ASN1Integer(12346L));
            forged.addElement(signed.elementAt(1));
            forged.addElement(signed.elementAt(2));
            assertFalse(CryptoUtils.verifySignedASN1(forged, pub), a[2]);
        }
    }
}
