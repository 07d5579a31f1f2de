package com.ixvetro.crypto;

import com.ixvetro.math.Prime;
import com.ixvetro.utils.OIDManager;

import java.math.BigInteger;

/** Diffie-Hellman key exchange.
 * Here is the standard example of its use for key exchange:
 * <pre>
 * ...Alice and Bob agree on p and g...
 * ...create and seed a RandomBitsSource random...
 * alice = new DiffieHellman(p, g, random);
 * bob = new DiffieHellman(p, g, random);
 * // send alice.myValue() to Bob and vice versa
 * ...send...
 * aliceVal = alice.myValue(); bobVal = bob.myValue();
 * // bob and alice can compute the key
 * bob.getKey(aliceVal); alice.getKey(bobVal)
 * </pre>
 */
public class DiffieHellman {
    protected BigInteger p, g, gx, x;
    private static final BigInteger one = BigInteger.valueOf(1);

    public DiffieHellman() {}

    /**
     * Generate a Diffie-Hellman key pair.
     * @param rbs random bits source
     * @param length number of bits of modulus p
     * @exception IllegalArgumentException if length is too small
     */
    public DiffieHellman(RandomBitsSource rbs, int length)
	throws IllegalArgumentException {
	this();
	initialize(rbs, length);
    }

    /**
     * Compute the public key.
     * @param p the Diffie-Hellman prime
     * @param g Diffie-Hellman base
     * @param rbs random bits source
     */
    public DiffieHellman(BigInteger p, BigInteger g,
	RandomBitsSource rbs) {
	this();
        initialize(p, g, rbs);
    }

    /**
     * Get an instance of the registered Diffie-Hellman class.
     * @return the Diffie-Hellman cipher
     * @exception AlgorithmIdentifierException if no Diffie-Hellman
     * class is registered or it cannot be instantiated
     */
    private static DiffieHellman getInstance() 
	throws AlgorithmIdentifierException {
	
	// The concrete class is looked up by the dhKeyAgreement OID's "cipher" property, so a subclass
	// can be registered in its place.
	OIDManager man = OIDManager.getOIDManager();
	String name  = man.getProperty(
	    AlgID.dhKeyAgreement.getOID(), "cipher");
	if (name == null) throw new AlgorithmIdentifierException(
	    "DiffieHellman algID not found");

	try {
	    // The registered class needs an accessible no-argument constructor.
	    return (DiffieHellman)
		Class.forName(name).newInstance();
	} catch (IllegalAccessException e) {
	    throw new AlgorithmIdentifierException(
		    "Unable to instantiate " + name + ":"
		    + e.toString());
	} catch (InstantiationException e) {
	    throw new AlgorithmIdentifierException(
		    "Unable to instantiate " + name + ":"
		    + e.toString());
	} catch (ClassNotFoundException e) {
	    throw new AlgorithmIdentifierException(
		    "Class " + name + " not found.");
	} catch (ClassCastException e) {}
	throw new AlgorithmIdentifierException(
		 "Class does not implement Cipher.");
    }


    /**
     * Generate a Diffie-Hellman key pair.
     * @param rbs random bits source
     * @param length size of the modulus and exponent for Diffie-Hellman
     * @return the Diffie-Hellman cipher
     * @exception IllegalArgumentException if length is too short
     * @exception AlgorithmIdentifierException if no Diffie-Hellman
     * class is registered
     */
    public static DiffieHellman getInstance(RandomBitsSource rbs, 
	int length) throws IllegalArgumentException, 
	AlgorithmIdentifierException {

	DiffieHellman res = getInstance();
	res.initialize(rbs, length);
	return res;
    }

    /**
     * Compute the public key.
     * @param p the Diffie-Hellman prime
     * @param g Diffie-Hellman base
     * @param rbs random bits source
     * @return the Diffie-Hellman cipher
     * @exception AlgorithmIdentifierException if no Diffie-Hellman
     * class is registered
     */
    public static DiffieHellman getInstance(BigInteger p, 
	BigInteger g, RandomBitsSource rbs) 
	throws AlgorithmIdentifierException {

	DiffieHellman res = getInstance();
	res.initialize(p, g, rbs);
	return res;
    }

    /**
     * Initialize the Diffie-Hellman method.
     * @param rbs random bits source
     * @param length the size of the modulus p
     * @exception IllegalArgumentException if length too small
     */
    protected void initialize(RandomBitsSource rbs, int length)
	throws IllegalArgumentException {

	do {
	    // Repeats until 2q+1 is also prime for a generated prime q of the given length; p is then
	    // one bit longer than length.
	    p = Prime.generatePrime(length, rbs);
	    p = p.shiftLeft(1).add(one);
	} while (!p.isProbablePrime(100));
	// A small fixed generator is used.
	g = BigInteger.valueOf(4);
	// Pick 1 < x < p until g^x mod p is not 1.
	do {
	    do {
		// Rejection sampling; values outside 1 < x < p are drawn again.
		x = rbs.randomBigInteger(length);
	    } while (x.compareTo(one) <= 0 || x.compareTo(p) >= 0);
	    gx = g.modPow(x, p);
	} while (gx.equals(one));
    }

    /**
     * Compute the public key.
     * @param p the Diffie-Hellman prime
     * @param g Diffie-Hellman base
     * @param rbs random bits source
     */
    protected void initialize(BigInteger p, BigInteger g, 
	RandomBitsSource rbs) {

	this.p = p; this.g = g; 
	// Pick 1 < x < p until g^x mod p is not 1.
	do {
	    do {
		// Draws as many bits as p has, so about half the draws are kept.
		x = rbs.randomBigInteger(this.p.bitLength());
	    } while (x.compareTo(one) <= 0 || x.compareTo(p) >= 0);
	    gx = g.modPow(x, p);
	} while (gx.equals(one));
    }

    /**
     * Get Diffie-Hellman prime.
     * @return Diffie-Hellman prime
     */
    public BigInteger getPrime() { return p; }

    /**
     * Get Diffie-Hellman base.
     * @return Diffie-Hellman base.
     */
    public BigInteger getGen() { return g; }


    /**
     * Get my Diffie-Hellman value.
     * @return Diffie-Hellman value
     */
    public BigInteger myValue() { return gx; }

    /**
     * Get key to be used after agreement is completed.
     * @param theirValue the Diffie-Hellman value of the other party
     */
    public BigInteger getKey(BigInteger theirValue) {
	// theirValue must satisfy 1 < theirValue < p-1; the result equals g^(xy) mod p for both
	// parties.
	if (theirValue.compareTo(one) <= 0
	    || theirValue.compareTo(p.subtract(one)) >= 0)
	    throw new IllegalArgumentException(
		"Diffie-Hellman value out of range");
	return theirValue.modPow(x, p);
    }

    public String toString() {
	StringBuffer buf = new StringBuffer("p = ");
	buf.append(p).append(", g = ").append(g);
	buf.append(", x = <private>");
	buf.append(", gx = ").append(gx);
	return buf.toString();
    }
}
