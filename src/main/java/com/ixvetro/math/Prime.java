package com.ixvetro.math;

import com.ixvetro.crypto.RandomBitsSource;

import java.math.BigInteger;

/**
 * Generation and testing of probable primes.
 */
public final class Prime {

    private static final BigInteger TWO = BigInteger.valueOf(2);

    /** The odd primes below 1000, for trial division. */
    private static final int[] SMALL_PRIMES;

    static {
	// The sieve uses odd indices only; even entries stay false and are never read.
	boolean[] composite = new boolean[1000];
	int count = 0;
	for (int i = 3; i < 1000; i += 2) {
	    if (!composite[i]) {
		count++;
		// Marking starts at i*i and steps by 2i, so only odd multiples are touched, e.g. 3 marks
		// 9, 15, 21. For i up to 999, i*i stays within int range.
		for (int j = i * i; j < 1000; j += 2 * i)
		    composite[j] = true;
	    }
	}
	SMALL_PRIMES = new int[count];
	count = 0;
	for (int i = 3; i < 1000; i += 2)
	    if (!composite[i])
		SMALL_PRIMES[count++] = i;
    }

    private Prime() {
    }

    /**
     * Generates a probable prime of exactly the given length. The two most
     * significant bits are set, so the product of two such primes has twice
     * the length.
     * @param bits The length in bits, at least 2.
     * @param rbs The source of random bits; if null, the default source is used.
     * @return A probable prime p with <code>p.bitLength() == bits</code>.
     * @exception IllegalArgumentException If bits is less than 2.
     */
    public static BigInteger generatePrime(int bits, RandomBitsSource rbs) {
	if (bits < 2)
	    throw new IllegalArgumentException("A prime needs at least 2 bits: " + bits);
	if (rbs == null)
	    rbs = RandomBitsSource.getDefault();
	while (true) {
	    BigInteger c = rbs.randomBigInteger(bits)
		.setBit(bits - 1).setBit(bits - 2).setBit(0);
	    if (isProbablePrime(c, 100, rbs))
		return c;
	}
    }

    /**
     * Tests whether a number is a probable prime: trial division by the
     * small primes, then Miller-Rabin with random bases.
     * @param n The number to test.
     * @param certainty The probability that a composite passes is at most
     *        2<sup>-certainty</sup>; ceil(certainty/2) rounds are run.
     * @param rbs The source of the random bases; if null, the default source is used.
     * @return true if n is a probable prime, false if it is composite.
     */
    public static boolean isProbablePrime(BigInteger n, int certainty, RandomBitsSource rbs) {
	if (n.compareTo(TWO) < 0)
	    return false;
	if (n.bitLength() <= 2)
	    return true; // 2 and 3
	if (!n.testBit(0))
	    return false;
	for (int i = 0; i < SMALL_PRIMES.length; i++) {
	    BigInteger p = BigInteger.valueOf(SMALL_PRIMES[i]);
	    if (n.equals(p))
		return true;
	    if (n.mod(p).signum() == 0)
		return false;
	}
	// The last small prime is 997, so any n below 994009 with no factor under 1000 is prime.
	int last = SMALL_PRIMES[SMALL_PRIMES.length - 1];
	// Trial division up to the square root has decided it.
	if (n.compareTo(BigInteger.valueOf((long)last * last)) < 0)
	    return true;

	if (rbs == null)
	    rbs = RandomBitsSource.getDefault();
	BigInteger nMinus1 = n.subtract(BigInteger.ONE);
	BigInteger nMinus2 = nMinus1.subtract(BigInteger.ONE);
	// Writes n-1 as 2^s * d with d odd, e.g. n-1 = 48 gives s = 4 and d = 3.
	int s = nMinus1.getLowestSetBit();
	BigInteger d = nMinus1.shiftRight(s);
	// certainty 100 gives 50 rounds. Each round passes a composite with probability at most 1/4.
	int rounds = (certainty + 1) / 2;
	for (int r = 0; r < rounds; r++) {
	    BigInteger a;
	    // Bases are redrawn until they fall in [2, n-2]. Since n has the same bit length as the
	    // draw, at least about half the draws are accepted.
	    do {
		a = rbs.randomBigInteger(n.bitLength());
	    } while (a.compareTo(TWO) < 0 || a.compareTo(nMinus2) > 0);
	    BigInteger x = a.modPow(d, n);
	    if (x.equals(BigInteger.ONE) || x.equals(nMinus1))
		continue;
	    int j;
	    // x is squared at most s-1 times. Reaching n-1 means this base passes; ending the loop
	    // without it proves n composite.
	    for (j = 1; j < s; j++) {
		x = x.multiply(x).mod(n);
		if (x.equals(nMinus1))
		    break;
	    }
	    if (j == s)
		return false;
	}
	return true;
    }
}
