/*
 * Builds or reads the AlgorithmIdentifier of a password-based MAC, keeping its salt, one-way
 * function, iteration count and MAC algorithm as fields. The first constructor encodes the four
 * values into the parameter sequence handed to the superclass. The second lets the superclass read
 * from the stream, then decodes that sequence back into the fields. Package-level getters expose
 * the values.
 */
package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

/**
 * The AlgorithmIdentifier of the CMP password-based MAC
 * (id-PasswordBasedMac, 1.2.840.113533.7.66.13, RFC 4211 section 4.4):
 *
 * <pre>
 * PBMParameter ::= SEQUENCE {
 *    salt                OCTET STRING,
 *    owf                 AlgorithmIdentifier,
 *    iterationCount      INTEGER,
 *    mac                 AlgorithmIdentifier }
 * </pre>
 *
 * @see PasswordBasedMAC
 */
public class PBMacAlgID extends AlgorithmIdentifier {

  private byte[] salt;

  private AlgorithmIdentifier owf;

  private BigInteger iterationCount;

  private AlgorithmIdentifier mac;

  public PBMacAlgID(byte[] salt, AlgorithmIdentifier owf,
                    BigInteger iterationCount, AlgorithmIdentifier mac) {

    // makeParameters is static so it can run before super.
    super(AlgID.PasswordBasedMac.getOID(),
          makeParameters(salt, owf, iterationCount, mac));

    this.salt = salt;
    this.owf = owf;
    this.iterationCount = iterationCount;
    this.mac = mac;

  }

  /**
   * Reads the AlgorithmIdentifier and decodes its PBMParameter.
   *
   * @exception ASN1FormatException if the OID is not id-PasswordBasedMac or
   * the parameters are missing or malformed.
   */
  public PBMacAlgID(InputStream in) throws IOException {

    super(in);

    // This must run after super(in), because it reads the OID and parameters that the superclass
    // constructor has set.
    decodeParameters();

  }

  byte[] getSalt() {
    return salt;
  }

  AlgorithmIdentifier getOWF() {
    return owf;
  }

  BigInteger getIterationCount() {
    return iterationCount;
  }

  AlgorithmIdentifier getMAC() {
    return mac;
  }

  private void decodeParameters() throws ASN1FormatException {

    // The OID is checked first, so another algorithm fails with a clear message instead of a cast
    // error on its parameters.
    if (!getOID().equals(AlgID.PasswordBasedMac.getOID())) {
      throw new ASN1FormatException("Not a PasswordBasedMac algorithm: " + getOID());
    }

    ASN1Object parameters = getParameters();

    try {
      // Casting null succeeds in Java, so absent parameters reach the null check below instead of
      // throwing here.
      ASN1Sequence seq = (ASN1Sequence) parameters;
      if (seq == null) {
        throw new ASN1FormatException("PBMParameter missing");
      }
      // Only elements 0 to 3 are read; any further elements are ignored.
      salt = ((ASN1OctetString) seq.elementAt(0)).getValue();
      owf = new AlgorithmIdentifier((ASN1Sequence) seq.elementAt(1));
      iterationCount = ((ASN1Integer) seq.elementAt(2)).getValue();
      mac = new AlgorithmIdentifier((ASN1Sequence) seq.elementAt(3));
    } catch (ClassCastException e) {
      throw new ASN1FormatException(e.toString());
    } catch (IndexOutOfBoundsException e) {
      throw new ASN1FormatException(e.toString());
    }

  }

  private static ASN1Object makeParameters(byte[] salt, AlgorithmIdentifier owf,
                                           BigInteger iterationCount,
                                           AlgorithmIdentifier mac) {

    // The elements are added in PBMParameter order, which is the order of indices 0 to 3 that
    // decodeParameters reads back.
    ASN1Sequence seq = new ASN1Sequence();
    seq.addElement(new ASN1OctetString(salt));
    seq.addElement(owf);
    seq.addElement(new ASN1Integer(iterationCount));
    seq.addElement(mac);
    return seq;

  }
}
