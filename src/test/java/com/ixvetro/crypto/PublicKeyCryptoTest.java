package com.ixvetro.crypto;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Random;

import javax.crypto.KeyAgreement;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

import org.junit.jupiter.api.Test;

import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Sequence;

/** RSA, DSA and Diffie-Hellman against java.security / javax.crypto. */
class PublicKeyCryptoTest {

    /**
     * A SHA-1 source with a fixed seed, so keys, k values and signatures are the same on every run
     * and a failure can be repeated.
     */
    static RandomBitsSource rbs(int seed) {
        RandomBitsSource r = new SHA1RandomBitsSource(false);
        r.seed(new byte[] { (byte) seed, 1, 2, 3 });
        return r;
    }

    /**
     * A bad signature may show either as false or as an AuthenticationException, and both count as
     * a failed check here.
     */
    static boolean verifies(Signature s) {
        try {
            return s.verify();
        } catch (AuthenticationException e) {
            return false;
        }
    }

    @Test
    void rsaKeyGenerationEncryptionAndSignatures() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024, rbs(1));
        KeyPair kp = g.generateKeyPair();
        RSAPublicKey pub = (RSAPublicKey) kp.getPublic();
        RSAPrivateKey priv = (RSAPrivateKey) kp.getPrivate();
        BigInteger n = pub.getModulus(), e = pub.getExponent();
        assertEquals(1024, n.bitLength());
        assertTrue(priv.getPrimeP().isProbablePrime(100) && priv.getPrimeQ().isProbablePrime(100));
        KeyFactory kf = KeyFactory.getInstance("RSA");
        // The JDK key is built from our CRT parts, so both sides use the very same key.
        java.security.PrivateKey jPriv = kf.generatePrivate(new RSAPrivateCrtKeySpec(n, e,
                priv.getExponent(), priv.getPrimeP(), priv.getPrimeQ(), priv.getPrimeExponentP(),
                priv.getPrimeExponentQ(), priv.getCrtCoefficient()));
        java.security.PublicKey jPub = kf.generatePublic(new RSAPublicKeySpec(n, e));

        // PKCS#1 v1.5 encryption both ways
        byte[] secret = new byte[117];
        // 117 bytes is the most PKCS#1 v1.5 encryption carries under a 1024-bit modulus: 128 bytes
        // less 11 of padding.
        new Random(6).nextBytes(secret);
        javax.crypto.Cipher jc = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding");
        jc.init(javax.crypto.Cipher.DECRYPT_MODE, jPriv);
        // Ours encrypts under the public key and the JDK decrypts, then the other way round.
        assertArrayEquals(secret, jc.doFinal(Cipher.getInstance(pub).encrypt(secret)));
        jc.init(javax.crypto.Cipher.ENCRYPT_MODE, jPub);
        assertArrayEquals(secret, Cipher.getInstance(AlgID.rsaEncryption, priv).decrypt(jc.doFinal(secret)));

        // signatures: byte-equal to the JDK with the CRT key and with the bare (n, d) key
        byte[] doc = "a document to sign".getBytes();
        AlgorithmIdentifier[] ids = { AlgID.md2WithRSAEncryption, AlgID.md5WithRSAEncryption,
                                      AlgID.sha_1WithRSAEncryption };
        String[] names = { "MD2withRSA", "MD5withRSA", "SHA1withRSA" };
        // The bare key has only n and d, so it signs without CRT. PKCS#1 v1.5 signatures are
        // deterministic, so both keys must match the JDK byte for byte.
        RSAPrivateKey bare = new RSAPrivateKey(n, priv.getExponent());
        for (int i = 0; i < ids.length; i++) {
            java.security.Signature js = java.security.Signature.getInstance(names[i]);
            js.initSign(jPriv);
            js.update(doc);
            byte[] expected = js.sign();
            for (RSAPrivateKey k : new RSAPrivateKey[] { priv, bare }) {
                Signature s = Signature.getInstance(ids[i]);
                s.setPrivateKey(k);
                s.setDocument(doc);
                assertArrayEquals(expected, s.sign(), names[i]);
            }
            Signature v = Signature.getInstance(ids[i]);
            v.setPublicKey(pub);
            v.setDocument(doc);
            v.setSigBytes(expected);
            assertTrue(v.verify(), names[i]);
            v.setDocument("a document to sigN".getBytes());
            assertFalse(verifies(v), names[i]);
            byte[] changed = expected.clone();
            // Byte 40 lies inside the 128-byte signature, and one flipped bit must fail.
            changed[40] ^= 1;
            v.setDocument(doc);
            v.setSigBytes(changed);
            assertFalse(verifies(v), names[i]);
        }
    }

    @Test
    void dsaKeyGenerationAndSignatures() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("DSA");
        g.initialize(1024, rbs(2));
        KeyPair kp = g.generateKeyPair();
        DSAPublicKey pub = (DSAPublicKey) kp.getPublic();
        DSAPrivateKey priv = (DSAPrivateKey) kp.getPrivate();
        DSAParams pa = pub.getParams();
        // y = g^x mod p ties the public half to the private one.
        assertEquals(pub.getY(), pa.getG().modPow(priv.getX(), pa.getP()));
        KeyFactory kf = KeyFactory.getInstance("DSA");
        java.security.PrivateKey jPriv = kf.generatePrivate(
                new DSAPrivateKeySpec(priv.getX(), pa.getP(), pa.getQ(), pa.getG()));
        java.security.PublicKey jPub = kf.generatePublic(
                new DSAPublicKeySpec(pub.getY(), pa.getP(), pa.getQ(), pa.getG()));
        byte[] doc = "a document to sign".getBytes();

        // ours signs (DER SEQUENCE {r, s}), the JDK verifies
        Signature s = Signature.getInstance(priv);
        // DSA needs a random k for each signature. A seeded source makes the signature repeatable.
        s.setRandomBitsSource(rbs(3));
        s.setDocument(doc);
        byte[] sig = s.sign();
        java.security.Signature js = java.security.Signature.getInstance("SHA1withDSA");
        js.initVerify(jPub);
        js.update(doc);
        assertTrue(js.verify(sig));

        // the JDK signs, ours verifies; a changed byte fails
        js.initSign(jPriv);
        js.update(doc);
        byte[] jsig = js.sign();
        Signature v = Signature.getInstance(pub);
        v.setDocument(doc);
        v.setSigBytes(jsig);
        assertTrue(v.verify());
        // The last DER byte is the last byte of s, so one flipped bit must fail.
        jsig[jsig.length - 1] ^= 1;
        v.setSigBytes(jsig);
        assertFalse(verifies(v));
    }

    @Test
    void dsaParameterGeneration() throws Exception {
        DSAParams pa = DSAKeyPairGenerator.generateParameters(512, rbs(4));
        BigInteger p = pa.getP(), q = pa.getQ(), g = pa.getG();
        assertEquals(512, p.bitLength());
        assertEquals(160, q.bitLength());
        assertTrue(p.isProbablePrime(100) && q.isProbablePrime(100));
        // (p - 1) mod q + 1 equal to 1 means q divides p - 1.
        assertEquals(BigInteger.ONE, p.subtract(BigInteger.ONE).mod(q).add(BigInteger.ONE));
        assertTrue(g.compareTo(BigInteger.ONE) > 0);
        // With g > 1, g^q mod p = 1 means g generates the subgroup of order q.
        assertEquals(BigInteger.ONE, g.modPow(q, p));
        // the same seed gives the same parameters
        DSAParams again = DSAKeyPairGenerator.generateParameters(512, pa.getSeed(), rbs(5));
        assertEquals(p, again.getP());
        assertEquals(pa.getCounter(), again.getCounter());
    }

    /** RFC 2409 second Oakley group (1024-bit MODP), generator 2. */
    static final BigInteger OAKLEY2 = new BigInteger(
        "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DD"
        + "EF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED"
        + "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381FFFFFFFFFFFFFFFF", 16);

    @Test
    void diffieHellmanAgreesWithJdk() throws Exception {
        BigInteger p = OAKLEY2, g = BigInteger.valueOf(2);
        // For odd p, shiftRight(1) is (p - 1) / 2, so this checks that p is a safe prime.
        assertTrue(p.isProbablePrime(64) && p.shiftRight(1).isProbablePrime(64));
        DiffieHellman ours = DiffieHellman.getInstance(p, g, rbs(6));
        java.security.KeyPairGenerator kpg = java.security.KeyPairGenerator.getInstance("DH");
        kpg.initialize(new DHParameterSpec(p, g));
        java.security.KeyPair theirs = kpg.generateKeyPair();
        KeyAgreement ka = KeyAgreement.getInstance("DH");
        ka.init(theirs.getPrivate());
        // The JDK side takes our public value and we take theirs, so both must reach the same
        // secret.
        ka.doPhase(KeyFactory.getInstance("DH").generatePublic(new DHPublicKeySpec(ours.myValue(), p, g)), true);
        // The JDK's secret bytes are read as unsigned, so a set top bit does not make the number
        // negative.
        BigInteger jdkSecret = new BigInteger(1, ka.generateSecret());
        assertEquals(jdkSecret, ours.getKey(((javax.crypto.interfaces.DHPublicKey) theirs.getPublic()).getY()));

        // generated group: p = 2q + 1 with both prime, g = 4; both sides agree
        DiffieHellman a = DiffieHellman.getInstance(rbs(7), 64);
        DiffieHellman b = DiffieHellman.getInstance(a.getPrime(), a.getGen(), rbs(8));
        assertTrue(a.getPrime().isProbablePrime(100) && a.getPrime().shiftRight(1).isProbablePrime(100));
        assertEquals(a.getKey(b.myValue()), b.getKey(a.myValue()));
    }

    /** The DSA key rules: a key algorithm id with parameters, and an old-style key without them. */
    @Test
    void dsaKeyAlgorithmIdentifiers() throws Exception {
        DSAParams pa = DSAKeyPairGenerator.getParameters(512, null);
        DSAKeyPairGenerator g = (DSAKeyPairGenerator) KeyPairGenerator.getInstance(
                new AlgorithmIdentifier(AlgID.dsa.getOID(), pa));
        g.initialize(pa, rbs(9));
        DSAPrivateKey priv = (DSAPrivateKey) g.generateKeyPair().getPrivate();
        assertThrows(AlgorithmIdentifierException.class, () -> new DSAKeyPairGenerator().setAlgID(AlgID.rsaEncryption));

        // old style: no parameters in the algorithm id, p, q, g, x in the contents
        ASN1Sequence contents = new ASN1Sequence();
        contents.addElement(new ASN1Integer(pa.getP()));
        contents.addElement(new ASN1Integer(pa.getQ()));
        contents.addElement(new ASN1Integer(pa.getG()));
        contents.addElement(new ASN1Integer(priv.getX()));
        DSAPrivateKey old = new DSAPrivateKey();
        // Without parameters in this algorithm id, p, q and g can only come from the four-integer
        // contents.
        old.initialize(new AlgorithmIdentifier(AlgID.dsaOld.getOID(), false), contents);
        assertEquals(priv.getX(), old.getX());
        assertEquals(pa.getP(), old.getParams().getP());
        // the new OID without parameters and with a bare x has nothing to go by
        assertThrows(AlgorithmIdentifierException.class, () -> new DSAPrivateKey()
                .initialize(new AlgorithmIdentifier(AlgID.dsa.getOID(), false), new ASN1Integer(priv.getX())));
    }

    /** DSA parameters read from DER (an openssl key's SPKI) give a key pair that the JDK verifies. */
    @Test
    void dsaKeyGenerationFromParsedParameters() throws Exception {
        byte[] spki = PKCS5Test.resource("/com/ixvetro/utils/dsa.spki");
        AlgorithmIdentifier alg = new AlgorithmIdentifier(
                (ASN1Sequence) new ASN1Sequence(new java.io.ByteArrayInputStream(spki)).elementAt(0));
        KeyPairGenerator g = KeyPairGenerator.getInstance(alg);
        g.setRandomBitsSource(rbs(10));
        KeyPair kp = g.generateKeyPair();
        java.security.interfaces.DSAParams jp = ((java.security.interfaces.DSAPublicKey) KeyFactory.getInstance("DSA")
                .generatePublic(new java.security.spec.X509EncodedKeySpec(spki))).getParams();
        byte[] doc = "a document to sign".getBytes();
        Signature s = Signature.getInstance(kp.getPrivate());
        s.setRandomBitsSource(rbs(11));
        s.setDocument(doc);
        java.security.Signature js = java.security.Signature.getInstance("SHA1withDSA");
        // The JDK key takes p, q and g from openssl's SPKI, not from ours, so verifying shows our
        // parsed parameters are the same.
        js.initVerify(KeyFactory.getInstance("DSA").generatePublic(new DSAPublicKeySpec(
                ((DSAPublicKey) kp.getPublic()).getY(), jp.getP(), jp.getQ(), jp.getG())));
        js.update(doc);
        assertTrue(js.verify(s.sign()));
    }

    /** Reading a second key into a DSAPrivateKey gives that key's encoding. */
    @Test
    void dsaPrivateKeyReread() throws Exception {
        byte[] a = PKCS5Test.resource("/com/ixvetro/utils/dsa.p8");
        byte[] b = PKCS5Test.resource("/com/ixvetro/cert/dsa.key8.der");
        DSAPrivateKey k = new DSAPrivateKey(a);
        assertArrayEquals(a, k.getEncoded());
        // Reading into the same object must replace every field, so the encoding is exactly b,
        // with nothing left from a.
        k.input(new java.io.ByteArrayInputStream(b));
        assertArrayEquals(b, k.getEncoded());
    }
}
