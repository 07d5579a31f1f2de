/*
 * Checks the library's DES, triple-DES, RC2 and RC4 ciphers against javax.crypto.Cipher using the
 * same key, parameters and data. roundTrip drives most comparisons over a fixed set of lengths: it
 * encrypts with both and decrypts the JDK's ciphertext with a fresh library cipher. Other tests
 * cover a DES known answer, the IV carried by getAlgID, the coder streams' whole-block rule, wrong
 * keys, PKCS#5 padding rules, key-length and algorithm checks, and setting key parity. A seeded
 * Random keeps keys and data the same on every run.
 */
package com.ixvetro.crypto;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Random;

import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.Utils;

/** DES, 3DES, RC2 and Arcfour against javax.crypto.Cipher; padding, key and parity rules. */
class CipherTest {

    /**
     * Empty input, less than one 8-byte block, exactly one, between one and two, exactly two, and
     * many. At 8 and 16 the padding adds a whole extra block.
     */
    static final int[] LENGTHS = { 0, 7, 8, 13, 16, 100 };
    /**
     * Seed 5 gives the same draws on every run; random() consumes them in call order, so an added
     * call shifts every later key and data value.
     */
    final Random r = new Random(5);

    byte[] random(int n) {
        byte[] b = new byte[n];
        r.nextBytes(b);
        return b;
    }

    static javax.crypto.Cipher jdk(String transformation, int mode, byte[] key,
                                   java.security.spec.AlgorithmParameterSpec spec) throws Exception {
        javax.crypto.Cipher c = javax.crypto.Cipher.getInstance(transformation);
        // The key algorithm is the first part of the transformation, e.g. DESede from
        // DESede/CBC/PKCS5Padding.
        c.init(mode, new SecretKeySpec(key, transformation.split("/")[0]), spec);
        return c;
    }

    /** Encrypts with ours and the JDK, compares, and decrypts the JDK's ciphertext with ours. */
    void roundTrip(AlgorithmIdentifier id, int keyLen, String transformation,
                   java.security.spec.AlgorithmParameterSpec spec) throws Exception {
        byte[] key = random(keyLen);
        for (int len : LENGTHS) {
            byte[] data = random(len);
            byte[] expected = jdk(transformation, javax.crypto.Cipher.ENCRYPT_MODE, key, spec).doFinal(data);
            // A new cipher is built for decryption so it starts from fresh state rather than from
            // what encryption left behind.
            Cipher c = Cipher.getInstance(id, new SymmetricKey(key, "k"), Padding.PKCS5);
            assertArrayEquals(expected, c.encrypt(data, true), transformation + " " + len);
            c = Cipher.getInstance(id, new SymmetricKey(key, "k"), Padding.PKCS5);
            assertArrayEquals(data, c.decrypt(expected, true), transformation + " " + len);
        }
    }

    @Test
    void blockCiphersEqualJdk() throws Exception {
        byte[] iv = random(8);
        // The ECB modes take no IV, so the JDK spec is null.
        roundTrip(AlgID.desECB, 8, "DES/ECB/PKCS5Padding", null);
        roundTrip(new CBCAlgorithmIdentifier(AlgID.desCBC, iv), 8, "DES/CBC/PKCS5Padding",
                  new IvParameterSpec(iv));
        roundTrip(AlgID.DES_EDE3_ECB, 24, "DESede/ECB/PKCS5Padding", null);
        roundTrip(new CBCAlgorithmIdentifier(AlgID.DES_EDE3_CBC, iv), 24, "DESede/CBC/PKCS5Padding",
                  new IvParameterSpec(iv));
        // RC2: effective key bits from the parameters; a plain CBC identifier (CMS key wrap) means 128
        roundTrip(new RC2AlgorithmIdentifier(iv, 40), 5, "RC2/CBC/PKCS5Padding", new RC2ParameterSpec(40, iv));
        roundTrip(new RC2AlgorithmIdentifier(iv, 128), 16, "RC2/CBC/PKCS5Padding", new RC2ParameterSpec(128, iv));
        roundTrip(new CBCAlgorithmIdentifier(AlgID.RC2_CBC, iv), 16, "RC2/CBC/PKCS5Padding",
                  new RC2ParameterSpec(128, iv));
        // RC2 in ECB has no algorithm identifier: set up by hand
        byte[] key = random(16), data = random(13);
        RC2 rc2 = new RC2();
        // Here the effective key length is set before the key; further down it is changed
        // afterwards.
        rc2.setEffectiveKeyLength(64);
        rc2.setKey(new SymmetricKey(key, "RC2"));
        // This is the int padding constant of Cipher, not the Padding.PKCS5 object passed to
        // getInstance.
        rc2.setPadding(Cipher.PKCS5_PADDING);
        byte[] expected = jdk("RC2/ECB/PKCS5Padding", javax.crypto.Cipher.ENCRYPT_MODE, key,
                              new RC2ParameterSpec(64)).doFinal(data);
        assertArrayEquals(expected, rc2.encrypt(data, true));
        assertArrayEquals(data, rc2.decrypt(expected, true));
        // a length set after the key rebuilds the key schedule
        rc2.setEffectiveKeyLength(40);
        assertArrayEquals(jdk("RC2/ECB/PKCS5Padding", javax.crypto.Cipher.ENCRYPT_MODE, key, new RC2ParameterSpec(40))
                          .doFinal(data), rc2.encrypt(data, true));
    }

    @Test
    void arcfourEqualsJdk() throws Exception {
        byte[] key = random(16), data = random(100);
        byte[] expected = jdk("ARCFOUR", javax.crypto.Cipher.ENCRYPT_MODE, key, null).doFinal(data);
        // no padding for a stream cipher, and the key stream runs on across calls
        Cipher c = Cipher.getInstance(AlgID.RC4, new SymmetricKey(key, "RC4"), Padding.PKCS5);
        ByteArrayOutputStream ct = new ByteArrayOutputStream();
        // The 30-byte and 70-byte results must join to the JDK's single 100-byte output, so
        // neither call may add padding bytes.
        ct.write(c.encrypt(Arrays.copyOf(data, 30)));
        ct.write(c.encrypt(Arrays.copyOfRange(data, 30, 100)));
        assertArrayEquals(expected, ct.toByteArray());
        // A second, fresh cipher starts the key stream again from the key, which decryption needs.
        assertArrayEquals(data, Cipher.getInstance(AlgID.RC4, new SymmetricKey(key, "RC4")).decrypt(expected));
    }

    @Test
    void desKnownAnswerAndAlgIDRoundTrip() throws Exception {
        DES des = new DES();
        // Encrypting one block under a fixed key must give the fixed expected result.
        des.setKey(new SymmetricKey(HexFormat.of().parseHex("133457799BBCDFF1"), "DES"));
        assertEquals("85e813540f0ab405",
                     HexFormat.of().formatHex(des.encrypt(HexFormat.of().parseHex("0123456789ABCDEF"))));

        // desCBC without parameters: random IV, PKCS#5; getAlgID carries the IV to the other side
        Cipher enc = Cipher.getInstance(AlgID.desCBC);
        SymmetricKey key = SymmetricKeyGenerator.getInstance(AlgID.desCBC).generateKey();
        // A generated DES key is eight bytes.
        assertEquals(8, key.getBytes().length);
        enc.setKey(key);
        byte[] data = random(21);
        byte[] ct = enc.encrypt(data, true);
        // The identifier is DER-encoded and parsed back as a plain AlgorithmIdentifier, as a
        // receiver would get it, and a cipher built from it must decrypt.
        AlgorithmIdentifier sent = new AlgorithmIdentifier(new ByteArrayInputStream(Utils.toBytes(enc.getAlgID())));
        assertArrayEquals(data, Cipher.getInstance(sent, key).decrypt(ct, true));
        // Handing this IV to the JDK shows the ciphertext is ordinary DES-CBC with PKCS#5 padding.
        byte[] iv = ((CBCAlgorithmIdentifier) enc.getAlgID()).getIV();
        assertArrayEquals(data, jdk("DES/CBC/PKCS5Padding", javax.crypto.Cipher.DECRYPT_MODE, key.getBytes(),
                                    new IvParameterSpec(iv)).doFinal(ct));
    }

    @Test
    void coderStreamsCodeWholeBlocks() throws Exception {
        byte[] key = random(24), data = random(32);
        // NoPadding on 32 bytes gives exactly four 8-byte blocks.
        byte[] expected = jdk("DESede/ECB/NoPadding", javax.crypto.Cipher.ENCRYPT_MODE, key, null).doFinal(data);
        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        CoderOutputStream out = new CoderOutputStream(sink, Cipher.getInstance(AlgID.DES_EDE3_ECB, new SymmetricKey(key, "k")));
        // 5 + 27 bytes: the first write is less than a block, so the output matches only if
        // partial blocks carry over into the next write.
        out.write(data, 0, 5);
        out.write(data, 5, 27);
        out.flush();
        assertArrayEquals(expected, sink.toByteArray());
        // Three bytes cannot make a block, so flushing them must fail with an IOException.
        out.write(data, 0, 3);
        assertThrows(IOException.class, out::flush);

        CoderInputStream in = new CoderInputStream(new ByteArrayInputStream(expected),
                                                   Cipher.getInstance(AlgID.DES_EDE3_ECB, new SymmetricKey(key, "k")));
        assertArrayEquals(data, in.readAllBytes());
    }

    @Test
    void wrongKeyGivesCipherException() throws Exception {
        CBCAlgorithmIdentifier id = new CBCAlgorithmIdentifier(AlgID.DES_EDE3_CBC, random(8));
        byte[] ct = Cipher.getInstance(id, new SymmetricKey(random(24), "k")).encrypt(random(40), true);
        Cipher wrong = Cipher.getInstance(id, new SymmetricKey(random(24), "k"));
        // The outcome depends on the second key failing the padding check, and the seeded draws
        // make that the same on every run.
        assertThrows(CipherException.class, () -> wrong.decrypt(ct, true));
    }

    @Test
    void paddingRules() throws Exception {
        // Thirteen bytes need 3 more to reach 16, so three bytes of value 3 are added.
        assertEquals("00".repeat(13) + "030303", HexFormat.of().formatHex(Padding.PKCS5.pad(new byte[13], 8)));
        // Input that is already a block multiple gets a whole extra block: 16 bytes become 24,
        // each pad byte 8.
        byte[] p = Padding.PKCS5.pad(new byte[16], 8);
        assertEquals(24, p.length);
        assertEquals(8, p[23]);
        assertArrayEquals(new byte[16], Padding.PKCS5.unpad(p));
        // A block size of 0 or 256 is refused; a pad count has to be at least 1 and fit in one
        // byte.
        assertThrows(CipherException.class, () -> Padding.PKCS5.pad(new byte[3], 0));
        assertThrows(CipherException.class, () -> Padding.PKCS5.pad(new byte[3], 256));
        // Each must fail to unpad: a last byte of 0, a last byte of 9 (more than the 8 bytes
        // present), a tail of 03 02 whose bytes differ, and empty input.
        byte[][] bad = { new byte[8], HexFormat.of().parseHex("0000000000000009"),
                         HexFormat.of().parseHex("0000000000000302"), new byte[0] };
        for (byte[] b : bad)
            assertThrows(CipherException.class, () -> Padding.PKCS5.unpad(b));
        // the int PKCS5_PADDING branch of Cipher rejects pad length 0 as well
        Cipher c = new DES();
        c.setPadding(Cipher.PKCS5_PADDING);
        assertThrows(CipherException.class, () -> c.unpad(new byte[8]));
        // a CipherException is a CoderException, not an IOException
        assertFalse(IOException.class.isAssignableFrom(CipherException.class));
        assertTrue(CoderException.class.isAssignableFrom(CipherException.class));
    }

    @Test
    void keyAndAlgorithmChecks() throws Exception {
        // DES refuses 7 key bytes and DES_EDE refuses 16. An MD5 identifier is no cipher, DES
        // refuses a triple-DES identifier, and a 7-byte IV is refused.
        assertThrows(IllegalArgumentException.class, () -> new DES().setKey(new SymmetricKey(new byte[7], "DES")));
        assertThrows(IllegalArgumentException.class, () -> new DES_EDE().setKey(new SymmetricKey(new byte[16], "k")));
        assertThrows(AlgorithmIdentifierException.class, () -> Cipher.getInstance(AlgID.md5));
        assertThrows(AlgorithmIdentifierException.class, () -> new DES().setAlgID(AlgID.DES_EDE3_CBC));
        assertThrows(CipherException.class, () -> new DES().setIV(new byte[7]));
    }

    @Test
    void keyParity() throws Exception {
        byte[] orig = random(24);
        SymmetricKey k = new SymmetricKey(orig, "DESede");
        // Mode 1 changes only each byte's low bit so its bit count is odd, as the JDK's DESede
        // check requires; the loop below confirms the other seven bits stay as drawn.
        CryptoUtils.setKeyParity(k, 1);
        assertTrue(DESedeKeySpec.isParityAdjusted(k.getBytes(), 0));
        assertTrue(CryptoUtils.checkKeyParity(k, 1));
        assertFalse(CryptoUtils.checkKeyParity(k, 0));
        for (int i = 0; i < orig.length; i++)
            assertEquals(orig[i] & 0xfe, k.getBytes()[i] & 0xfe);
        // Mode 0 makes every byte's bit count even.
        CryptoUtils.setKeyParity(k, 0);
        for (byte b : k.getBytes())
            assertEquals(0, Integer.bitCount(b & 0xff) % 2);
        assertTrue(CryptoUtils.checkKeyParity(k, 0));
    }
}
