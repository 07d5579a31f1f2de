/*
 * Compares the library's MD2, MD5 and SHA-1 digests and its HMAC with the JDK's MessageDigest and
 * Mac. IDS and NAMES are parallel arrays that pair each library identifier with its JDK name. Data
 * is fed whole, byte by byte, in two parts, through clones and through the digest streams. Other
 * tests check that getDigestBits hands out a copy, that SHA-1's bit count carries past 2^31, and
 * that HMAC matches for short, block-sized and over-long keys and after a rekey.
 */
package com.ixvetro.crypto;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;

import org.junit.jupiter.api.Test;

/** Digests and HMAC against java.security.MessageDigest and javax.crypto.Mac. */
class DigestTest {

    static final AlgorithmIdentifier[] IDS = { AlgID.md2, AlgID.md5, AlgID.sha_1 };
    static final String[] NAMES = { "MD2", "MD5", "SHA-1" };

    @Test
    void digestsEqualJdk() throws Exception {
        Random r = new Random(1);
        // Lengths sit around MD2's 16-byte block and the 64-byte block of MD5 and SHA-1. At 55 the
        // 8-byte length still fits in the last block, at 56 it needs another block, and 4097 spans
        // many blocks.
        int[] lengths = { 0, 1, 15, 16, 17, 55, 56, 63, 64, 65, 127, 128, 1000, 4097 };
        for (int a = 0; a < IDS.length; a++) {
            java.security.MessageDigest jdk = java.security.MessageDigest.getInstance(NAMES[a]);
            for (int len : lengths) {
                byte[] data = new byte[len];
                r.nextBytes(data);
                byte[] expected = jdk.digest(data);
                // A new library digest for each length. The JDK instance is reused, since digest()
                // resets it.
                MessageDigest md = MessageDigest.getInstance(IDS[a]);
                assertArrayEquals(expected, md.computeDigest(data), NAMES[a] + " " + len);
                // byte-wise, and split at an odd point
                md.init();
                for (byte b : data) md.update(b);
                md.computeCurrent();
                assertArrayEquals(expected, md.getDigestBits(), NAMES[a] + " byte-wise " + len);
                md.init();
                // Splitting at len / 3 cuts off block boundaries, e.g. 17 into 5 and 12.
                md.update(data, 0, len / 3);
                md.update(data, len / 3, len - len / 3);
                md.computeCurrent();
                assertArrayEquals(expected, md.getDigestBits(), NAMES[a] + " split " + len);
            }
        }
    }

    @Test
    void intermediateDigestAndStreams() throws Exception {
        byte[] data = new byte[300];
        new Random(2).nextBytes(data);
        for (int a = 0; a < IDS.length; a++) {
            java.security.MessageDigest jdk = java.security.MessageDigest.getInstance(NAMES[a]);
            // an intermediate computeCurrent does not end the stream; clone continues independently
            MessageDigest md = MessageDigest.getInstance(IDS[a]);
            md.update(data, 0, 100);
            md.computeCurrent();
            jdk.update(data, 0, 100);
            // The JDK digest is taken on a clone so the JDK stream can go on to 300 bytes for the
            // next check.
            assertArrayEquals(((java.security.MessageDigest) jdk.clone()).digest(), md.getDigestBits());
            // The copy taken after 100 bytes must still give the 100-byte digest after md moves
            // on.
            MessageDigest copy = (MessageDigest) md.clone();
            md.update(data, 100, 200);
            md.computeCurrent();
            jdk.update(data, 100, 200);
            assertArrayEquals(jdk.digest(), md.getDigestBits());
            copy.computeCurrent();
            assertArrayEquals(java.security.MessageDigest.getInstance(NAMES[a]).digest(java.util.Arrays.copyOf(data, 100)),
                              copy.getDigestBits());

            byte[] expected = java.security.MessageDigest.getInstance(NAMES[a]).digest(data);
            DigestInputStream in = new DigestInputStream(new ByteArrayInputStream(data), MessageDigest.getInstance(IDS[a]));
            // 77-byte reads match neither the block size nor the total: 300 is three full reads
            // plus 69.
            byte[] buf = new byte[77];
            while (in.read(buf, 0, buf.length) != -1) { }
            assertArrayEquals(expected, in.computeCurrent());
            ByteArrayOutputStream sink = new ByteArrayOutputStream();
            DigestOutputStream out = new DigestOutputStream(sink, MessageDigest.getInstance(IDS[a]));
            // All three write overloads must feed the digest and pass the bytes through unchanged
            // to the sink.
            out.write(data, 0, 10);
            out.write(data[10]);
            out.write(data, 11, data.length - 11);
            assertArrayEquals(expected, out.computeCurrent());
            assertArrayEquals(data, sink.toByteArray());
        }
    }

    @Test
    void getDigestBitsIsACopy() throws Exception {
        MessageDigest md = new SHA();
        // The clone keeps the first result apart from the digest's own buffer; kept must still
        // equal it after a second digest.
        byte[] first = md.computeDigest(new byte[] { 1 }).clone();
        byte[] kept = md.getDigestBits();
        md.computeDigest(new byte[] { 2 });
        assertArrayEquals(first, kept);
    }

    /** S1: a bit count of 2^31 or more (>= 256 MiB) must carry into the high word correctly. */
    @Test
    void sha1LengthCarry() throws Exception {
        // Repeating one 1 MiB chunk keeps memory small while the total passes the point where the
        // bit count reaches 2^31.
        byte[] chunk = new byte[1 << 20];
        new Random(3).nextBytes(chunk);
        SHA sha = new SHA();
        java.security.MessageDigest jdk = java.security.MessageDigest.getInstance("SHA-1");
        int chunks = 269484032 / chunk.length; // 257 MiB
        for (int i = 0; i < chunks; i++) {
            sha.update(chunk, 0, chunk.length);
            jdk.update(chunk);
        }
        sha.computeCurrent();
        assertArrayEquals(jdk.digest(), sha.getDigestBits());
    }

    @Test
    void hmacEqualsJdk() throws Exception {
        Random r = new Random(4);
        byte[] data = new byte[200];
        r.nextBytes(data);
        // Parallel arrays: each MAC identifier, its hash identifier and its JDK name.
        AlgorithmIdentifier[] macIds = { AlgID.hmacSHA, AlgID.hmacMD5 };
        AlgorithmIdentifier[] hashIds = { AlgID.sha_1, AlgID.md5 };
        String[] macNames = { "HmacSHA1", "HmacMD5" };
        for (int a = 0; a < 2; a++) {
            // Key lengths of 1, 20 and 64 are shorter than, equal to (for SHA-1) and longer than
            // the hash output, and all fit in one 64-byte block.
            for (int keyLen : new int[] { 1, 20, 64 }) {
                byte[] key = new byte[keyLen];
                r.nextBytes(key);
                javax.crypto.Mac mac = javax.crypto.Mac.getInstance(macNames[a]);
                mac.init(new javax.crypto.spec.SecretKeySpec(key, macNames[a]));
                byte[] expected = mac.doFinal(data);
                HMAC h = (HMAC) MessageDigest.getInstance(macIds[a]);
                h.setKey(key);
                assertArrayEquals(expected, h.computeDigest(data), macNames[a] + " key " + keyLen);
                // The constructor that takes a hash identifier and a key must agree with
                // getInstance followed by setKey.
                assertArrayEquals(expected, new HMAC(hashIds[a], key).computeDigest(data));
            }
        }
    }

    /** A second key replaces the first; a key longer than a block is hashed first (RFC 2104). */
    @Test
    void hmacRekeyAndLongKeys() throws Exception {
        byte[] data = "Test Using Larger Than Block-Size Key - Hash Key First".getBytes();
        byte[] aa = new byte[80];
        java.util.Arrays.fill(aa, (byte) 0xaa);
        // RFC 2202 test case 6
        HMAC sha = new HMAC(AlgID.sha_1, aa), md5 = new HMAC(AlgID.md5, aa);
        assertEquals("aa4ae5e15272d00e95705637ce8a3b55ed402112", java.util.HexFormat.of().formatHex(sha.computeDigest(data)));
        assertEquals("6b1ab7fe4bd7bf8f0b62e6ce61b9d0cd", java.util.HexFormat.of().formatHex(md5.computeDigest(data)));
        Random r = new Random(5);
        // Keys of 65, 100 and 200 bytes all exceed the 64-byte block. Setting the 80-byte key
        // first checks that the second setKey leaves nothing of it behind.
        for (int keyLen : new int[] { 65, 100, 200 }) {
            byte[] key = new byte[keyLen];
            r.nextBytes(key);
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA1");
            mac.init(new javax.crypto.spec.SecretKeySpec(key, "HmacSHA1"));
            HMAC h = (HMAC) MessageDigest.getInstance(AlgID.hmacSHA);
            h.setKey(aa);
            h.setKey(key);
            assertArrayEquals(mac.doFinal(data), h.computeDigest(data), "key " + keyLen);
        }
    }
}
