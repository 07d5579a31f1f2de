package com.ixvetro.crypto;

import java.math.BigInteger;

/**
 * Operations capability for RSA keys.
 */
public final class RSA {
  private RSAKey key;

  /**
   * Initialize with a key.
   */
  public void setKey(RSAKey key) {
    this.key = key;
  }

  /**
   * Perform the operation defined by the algorithm.
   */
  public BigInteger performOp(BigInteger input) {
    if (key instanceof RSAPublicKey)
      return input.modPow(key.getExponent(), key.getModulus());
    if (key instanceof RSAPrivateKey) {
      RSAPrivateKey prk = (RSAPrivateKey) key;

      BigInteger n = prk.getModulus();
      BigInteger p = prk.getPrimeP();
      BigInteger q = prk.getPrimeQ();
      BigInteger dP = prk.getPrimeExponentP();
      BigInteger dQ = prk.getPrimeExponentQ();
      BigInteger qInv = prk.getCrtCoefficient();
      // Without all five CRT values, fall back to input^d mod n using the private exponent.
      if (p==null || q==null || dP==null || dQ==null || qInv==null)
        return input.modPow(prk.getExponent(), n);

      // Chinese Remainder Theorem computation with the CRT components.
      BigInteger m1 = (input.mod(p)).modPow(dP, p);
      BigInteger m2 = (input.mod(q)).modPow(dQ, q);
      BigInteger temp = m1.subtract(m2);
      if (temp.signum() == -1)
	temp = temp.add(p);
      // h = qInv*(m1 - m2) mod p, brought into [0, p) whichever sign the product has.
      BigInteger h = temp.multiply(qInv);
      if (h.signum() >= 0)
	h = h.mod(p);
      else
	h = p.subtract(h.negate().mod(p));
      // output = m2 + h*q is congruent to m1 mod p and to m2 mod q, which gives the result modulo
      // n.
      BigInteger output = h.multiply(q).add(m2);
      // Reduce into the range of the modulus.
      if (output.compareTo(n)>=0)
	output = output.subtract(n);
      return output;
    }
    throw new IllegalStateException("Unknown key class");

  }
}
