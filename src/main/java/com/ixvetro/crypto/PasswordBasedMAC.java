package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Null;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.math.BigInteger;

/**
 * The CMP password-based MAC (RFC 4211 section 4.4, RFC 4210 section
 * 5.1.3.1): the one-way function is applied iterationCount times, first to
 * password || salt and then to its own output, and the result keys the MAC.
 *
 * @see PBMacAlgID
 */
public class PasswordBasedMAC {

  /** The algorithm identifier in use. */
  private PBMacAlgID algID;

  /** The MAC, keyed with the base key. */
  private HMAC mac;

  /**
   * @param algID id-PasswordBasedMac with PBMParameter parameters
   * @param password the shared secret
   * @exception AlgorithmIdentifierException if algID is not id-PasswordBasedMac, its
   * parameters are missing or malformed, or the one-way function or MAC is unknown.
   */
  public PasswordBasedMAC(AlgorithmIdentifier algID, byte[] password)
       throws AlgorithmIdentifierException {
    initialize(toPBMacAlgID(algID), password);
  }

  /**
   * As the two-argument constructor; but when algID carries no parameters (or an
   * ASN.1 NULL), new ones are made: a 16-byte salt from rbs, SHA-1, 1024
   * iterations and HMAC-SHA1.
   *
   * @param rbs source of the salt; null for the default source
   */
  public PasswordBasedMAC(AlgorithmIdentifier algID, byte[] password, RandomBitsSource rbs)
       throws AlgorithmIdentifierException {
    // Only absent or ASN.1 NULL parameters lead to fresh ones being made. Any other parameters are
    // parsed as given.
    ASN1Object params = algID.getParameters();
    if (params != null && !(params instanceof ASN1Null)) {
      initialize(toPBMacAlgID(algID), password);
    } else {
      // The OID is checked even when new parameters are made, so a wrong algorithm is rejected
      // either way.
      checkOID(algID);
      if (rbs == null) rbs = RandomBitsSource.getDefault();
      byte[] salt = rbs.randomBytes(new byte[16]);
      initialize(new PBMacAlgID(salt, AlgID.sha1, BigInteger.valueOf(1024), AlgID.hmacSHA),
                 password);
    }
  }

  /**
   * Computes the MAC of the data.
   * @return a new array holding the MAC
   */
  public byte[] computeDigest(byte[] data) {
    // The result is cloned so each caller gets its own array.
    return (byte[]) mac.computeDigest(data).clone();
  }

  /**
   * @return the PBMacAlgID in use
   */
  public AlgorithmIdentifier getAlgID() {
    return algID;
  }

  private void initialize(PBMacAlgID algID, byte[] password)
       throws AlgorithmIdentifierException {
    MessageDigest owf = MessageDigest.getInstance(algID.getOWF());
    MessageDigest m = MessageDigest.getInstance(algID.getMAC());
    // The one-way function must not be an HMAC, and the MAC must be one, because setKey is called
    // on it below.
    if (owf instanceof HMAC) {
      throw new AlgorithmIdentifierException("Not a one-way function: " + algID.getOWF());
    }
    if (!(m instanceof HMAC)) {
      throw new AlgorithmIdentifierException("Unsupported MAC algorithm: " + algID.getMAC());
    }

    // BASEKEY = OWF^iterationCount(password || salt)
    byte[] salt = algID.getSalt();
    // Example: an 8-byte password and a 16-byte salt give a 24-byte input to the first hash.
    byte[] key = new byte[password.length + salt.length];
    System.arraycopy(password, 0, key, 0, password.length);
    System.arraycopy(salt, 0, key, password.length, salt.length);
    // A count of zero or less skips the loop, so password || salt itself becomes the key.
    int count = algID.getIterationCount().intValue();
    for (int i = 0; i < count; i++) {
      key = (byte[]) owf.computeDigest(key).clone();
    }

    // Fields are set only after both algorithms are accepted and the key is derived.
    mac = (HMAC) m;
    mac.setKey(key);
    this.algID = algID;
  }

  private static void checkOID(AlgorithmIdentifier algID)
       throws AlgorithmIdentifierException {
    if (!algID.getOID().equals(AlgID.PasswordBasedMac.getOID())) {
      throw new AlgorithmIdentifierException("Not a PasswordBasedMac algorithm: " + algID);
    }
  }

  private static PBMacAlgID toPBMacAlgID(AlgorithmIdentifier algID)
       throws AlgorithmIdentifierException {
    // A PBMacAlgID is used as it stands, without the OID check.
    if (algID instanceof PBMacAlgID) {
      return (PBMacAlgID) algID;
    }
    checkOID(algID);
    ASN1Object params = algID.getParameters();
    if (params == null || params instanceof ASN1Null) {
      throw new AlgorithmIdentifierException("PBMParameter missing");
    }
    try {
      // Parameters are re-parsed from the encoded identifier.
      return new PBMacAlgID(Utils.toStream(algID));
    } catch (IOException e) {
      throw new AlgorithmIdentifierException(e.toString());
    }
  }
}
