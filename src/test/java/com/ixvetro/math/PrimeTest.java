package com.ixvetro.math;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;

import org.junit.jupiter.api.Test;

import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.crypto.SHA1RandomBitsSource;

/** Prime generation and testing against BigInteger.isProbablePrime. */
class PrimeTest {

    /**
     * A fixed seed gives the same primes on every run.
     */
    static RandomBitsSource rbs() {
        RandomBitsSource r = new SHA1RandomBitsSource(false);
        r.seed(new byte[] { 42 });
        return r;
    }

    @Test
    void generatedPrimesHaveExactLength() {
        RandomBitsSource r = rbs();
        // 2 bits is the smallest size: with both top bits set the only candidate is binary 11,
        // which is 3.
        for (int bits : new int[] { 2, 3, 17, 64, 256, 512 }) {
            BigInteger p = Prime.generatePrime(bits, r);
            assertEquals(bits, p.bitLength());
            assertTrue(p.isProbablePrime(100), p.toString());
            // the top two bits are set, so two such primes make a number of twice the length
            assertTrue(p.testBit(bits - 2));
        }
        // A 1-bit number can not have two top bits set, so it is refused.
        assertThrows(IllegalArgumentException.class, () -> Prime.generatePrime(1, r));
    }

    @Test
    void isProbablePrimeAgreesWithBigInteger() {
        RandomBitsSource r = rbs();
        // Carmichael numbers, strong pseudoprimes to base 2 (2047, 3215031751), and a product of two large primes
        String[] composites = { "0", "1", "4", "561", "41041", "2047", "3215031751", "1000000", "999999",
            new BigInteger("170141183460469231731687303715884105727")
                .multiply(new BigInteger("2305843009213693951")).toString() };
        String[] primes = { "2", "3", "5", "997", "1009", "65537", "2147483647",
            "170141183460469231731687303715884105727" };
        for (String c : composites)
            assertFalse(Prime.isProbablePrime(new BigInteger(c), 100, r), c);
        for (String p : primes)
            assertTrue(Prime.isProbablePrime(new BigInteger(p), 100, r), p);
        for (int i = 0; i < 2000; i++) {
            // 2000 odd numbers from 1000001 up. The null random source passed below is accepted.
            BigInteger n = BigInteger.valueOf(1000001 + 2 * i);
            assertEquals(n.isProbablePrime(100), Prime.isProbablePrime(n, 100, null), n.toString());
        }
    }
}
