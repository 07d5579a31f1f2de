package com.ixvetro.crypto;

import com.ixvetro.math.Prime;

import java.math.BigInteger;

/**
 * An RSA key pair generator.
 */
public class RSAKeyPairGenerator extends KeyPairGenerator {
  private int bits;

  /**
   * Since there is only one possible algorithm identifier, this method
   * checks only whether the parameter is the correct RSA OID.
   */
  public void setAlgID(AlgorithmIdentifier algID) throws AlgorithmIdentifierException {
    if (!algID.getOID().equals(AlgID.rsaEncryption.getOID()))
      throw new AlgorithmIdentifierException("Unknown RSA key algorithm identifier");
  }

  /**
   * Initialize the key pair generation.
   * @param strength Keysize in bits.
   * @param rbs Source of randomness.
   */
  public void initialize(int strength, RandomBitsSource rbs) {
    bits = strength;
    setRandomBitsSource(rbs);
  }

  /**
   * Generate the keypair.
   * @return KeyPair with RSAPublicKey and RSAPrivateKey
   * @see RSAPublicKey
   * @see RSAPrivateKey
   */
  public KeyPair generateKeyPair() {
    BigInteger p, q;
    BigInteger n, phin, dP, dQ, qInv;
    BigInteger e = BigInteger.valueOf(65537);
    BigInteger one = BigInteger.valueOf(1);
    // A null source is replaced by the default, and the field keeps that default afterwards.
    if (rbs==null)
      rbs = RandomBitsSource.getDefault();
    while (true) {
      p = Prime.generatePrime(bits/2, rbs);
      // q gets the bits that p did not use, aiming for n of the requested size; the loop retries
      // if n comes out shorter.
      q = Prime.generatePrime(bits - p.bitLength(), rbs);
      // Equal primes would make n a square, so draw again.
      if (p.compareTo(q)==0)
        continue;
      n = p.multiply(q);
      phin = p.subtract(one).multiply(q.subtract(one));
      // Accept only if n reaches the requested length, gcd(n, phi(n)) is 1, and e does not divide
      // phi(n), so that d exists.
      if ((n.bitLength()>=bits) && (n.gcd(phin).compareTo(one))==0 &&
          (phin.remainder(e)).signum()!=0)
        break;
    }
    // ensure p < q, so that qInv = q.modInverse(p)
    if (p.compareTo(q) > 0) {
      BigInteger temp = p; p = q; q = temp; }
    BigInteger d = e.modInverse(phin);
    // CRT exponents dP = d mod (p-1) and dQ = d mod (q-1), as RSA.performOp uses them.
    dP = d.remainder(p.subtract(one));
    dQ = d.remainder(q.subtract(one));
    qInv = q.modInverse(p);
    PublicKey publicKey;
    PrivateKey privateKey;
    publicKey = new RSAPublicKey(n, e);
    privateKey = new RSAPrivateKey(n, d, e, p, q, dP, dQ, qInv);
    return new KeyPair(publicKey, privateKey);
  }

  /**
   * The algorithm has the public identifier "RSA".
   * @return The string "RSA".
   */
  public String getAlgorithm() {
    return "RSA";
  }
}
