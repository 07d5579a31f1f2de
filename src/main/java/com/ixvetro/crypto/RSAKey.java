package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * Functionality shared by RSA public and private keys.
 */
public abstract class RSAKey implements Key, ASN1Object {
  /**
   * Both stay null until set by a constructor, setModulusExponent or a subclass's input.
   */
  BigInteger modulus, exponent;

  public RSAKey() {}

  public RSAKey(ASN1Sequence kdi) throws IOException {
    // The sequence is re-encoded to bytes and parsed, so it goes through the same path as the
    // byte[] constructor.
    this(Utils.toBytes(kdi));
  }

  public RSAKey(InputStream keyDataAsDERInput) throws IOException {
    input(keyDataAsDERInput);
  }

  public RSAKey(byte[] keyDataEncoded) throws IOException {
    setBytes(keyDataEncoded);
  }

  public RSAKey(BigInteger modulus, BigInteger exponent) {
    setModulusExponent(modulus, exponent);
  }

  /**
   * The algorithm does not depend on the parameters of this key.
   *
   * @return "RSA".
   */
  public String getAlgorithm() {
    return "RSA";
  }

  /**
   * Input to a key from encoded input. Empty input is ignored.
   * @param keyDataAsDER the DER encoding of the key
   */
  public void setBytes(byte[] keyDataAsDER) throws IOException {
    // An empty array leaves the key unchanged instead of being handed to the parser.
    if (keyDataAsDER.length != 0)
      input(new UnsyncByteArrayInputStream(keyDataAsDER));
  }

  /**
   * @return Length of the modulus.
   */
  public int modulusLength() {
    return Utils.length(modulus);
  }

  public BigInteger getModulus() {
    return modulus;
  }

  public BigInteger getExponent() {
    return exponent;
  }

  /**
   * Set the modulus and exponent of the key.
   */
  public void setModulusExponent(BigInteger modulus, BigInteger exponent) {
    // Neither value is checked here, and either may be null.
    this.modulus = modulus;
    this.exponent = exponent;
  }

  /**
   * @return DER encoding as defined in PKCS #1.
   */
  public String getFormat() {
    return "PKCS1-DER";
  }

  /**
   * @return The encoded key.
   */
  public byte[] getEncoded() {
    // The encoding comes from this object, so its format follows the subclass's output.
    return Utils.toBytes(this);
  }

  /**
   * Is this a public key?
   */
  public abstract boolean isPublic();

  /**
   * Output the DER encoding of the key.
   */
  public abstract void output(OutputStream keyDataAsDER) throws IOException;

  /**
   * Return number of bytes in the RSA key DER encoding.
   */
  public abstract int length();

  /**
   * Input the DER encoding of the key. See output
   * @see #output
   */
  public abstract void input(InputStream keyDataAsDERInput) throws IOException;
}
