package com.ixvetro.crypto;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** Digest-based random bit sources, checked with java.security.MessageDigest. */
class RandomBitsTest {

    static byte[] h(String alg, byte[]... parts) throws Exception {
        java.security.MessageDigest md = java.security.MessageDigest.getInstance(alg);
        for (byte[] p : parts) md.update(p);
        return md.digest();
    }

    /**
     * An 8-byte big-endian counter, so be64(1) is seven zero bytes and then 01.
     */
    static byte[] be64(long i) {
        return ByteBuffer.allocate(8).putLong(i).array();
    }

    /** Output from a pool: block i = H(pool || BE64(i)), from i = 0. */
    static byte[] expected(String alg, byte[] pool, int n) throws Exception {
        // Blocks are 20 bytes for SHA-1 and 16 for MD5. For n = 70 that is four SHA-1 blocks or
        // five MD5 blocks, 80 bytes, cut to 70.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (long i = 0; out.size() < n; i++)
            out.write(h(alg, pool, be64(i)));
        return Arrays.copyOf(out.toByteArray(), n);
    }

    @Test
    void seededOutputIsReproducibleAndUnpredictable() throws Exception {
        byte[] seed = "seed bytes".getBytes(), seed2 = "more".getBytes();
        String[] algs = { "SHA-1", "MD5" };
        for (String alg : algs) {
            RandomBitsSource r = alg.equals("MD5") ? new MD5RandomBitsSource(false) : new SHA1RandomBitsSource(false);
            r.seed(seed);
            // pool = H(zeros(block size) || seed)
            byte[] pool = h(alg, new byte[64], seed);
            byte[] want = expected(alg, pool, 70);
            byte[] got = new byte[70];
            // Five single bytes and then 65 in one call must run on with no gap or repeat where
            // the calls meet.
            for (int i = 0; i < 5; i++) got[i] = r.randomByte();
            System.arraycopy(r.randomBytes(new byte[65]), 0, got, 5, 65);
            assertArrayEquals(want, got, alg);
            // the next block can not be computed from the previous one alone
            int len = alg.equals("MD5") ? 16 : 20;
            assertFalse(Arrays.equals(Arrays.copyOfRange(got, len, 2 * len),
                                      h(alg, Arrays.copyOf(got, len), be64(1))), alg);

            // reseeding hashes the new seed into the old pool
            RandomBitsSource r2 = alg.equals("MD5") ? new MD5RandomBitsSource(false) : new SHA1RandomBitsSource(false);
            r2.seed(seed);
            r2.seed(seed2);
            assertArrayEquals(expected(alg, h(alg, pool, seed2), 30), r2.randomBytes(new byte[30]), alg);
        }
    }

    @Test
    void sourceRules() throws Exception {
        // An unseeded source gives no output.
        assertThrows(IllegalStateException.class, () -> new SHA1RandomBitsSource(false).randomByte());
        RandomBitsSource r = new SHA1RandomBitsSource(false);
        r.seed(new byte[] { 1 });
        BigInteger max = BigInteger.ZERO;
        for (int i = 0; i < 50; i++) {
            BigInteger b = r.randomBigInteger(13);
            assertTrue(b.signum() >= 0 && b.bitLength() <= 13);
            max = max.max(b);
        }
        // In 50 draws the top bit must appear at least once, so the whole 13-bit range is
        // reachable.
        assertEquals(13, max.bitLength());
        // the spinner waits at least 5 ms for each byte
        long t = System.nanoTime();
        new SpinnerEntropySource().generateBytes(new byte[4]);
        // 4 bytes at 5 ms each is at least 20 ms, which is 20,000,000 ns.
        assertTrue(System.nanoTime() - t >= 20_000_000L);
    }
}
