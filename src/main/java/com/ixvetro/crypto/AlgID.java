/*
 * Gathers shared AlgorithmIdentifier constants for ciphers, digests, signatures and MACs. Each is
 * built from an ASN1Utils arc prefix plus trailing numbers, except PasswordBasedMac, which spells
 * out its full arc list. Callers match identifiers against them through
 * AlgorithmIdentifier.equals, which compares the OID and treats an ASN.1 NULL and absent
 * parameters alike, so a decoded identifier carrying either form still matches. Arcfour.setAlgID,
 * for one, checks only the OID of RC4.
 */
package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Utils;

/**
 * <p> Provides static instances of Symmetric Cipher and Message Digest
 * {@link AlgorithmIdentifier}s.</p>
 *
 * @see AlgorithmIdentifier
 */

public interface AlgID {
  /**
   * Each constant but PasswordBasedMac uses the one-argument constructor, so its parameters are an ASN.1 NULL, which
   * equals treats like omitted parameters. These instances are shared, so calling input on one
   * changes it for every user.
   */
  public static final AlgorithmIdentifier
    BLOWFISH = new AlgorithmIdentifier
    (new ASN1ObjectID(ASN1Utils.rsaID, 1, 1));
      

  public static final AlgorithmIdentifier
    RC2_CBC = new AlgorithmIdentifier(new 
      ASN1ObjectID(ASN1Utils.rsaID, 3, 2));


  public static final AlgorithmIdentifier
    RC4 = new AlgorithmIdentifier(new 
      ASN1ObjectID(ASN1Utils.rsaID, 3, 4));


  public static final AlgorithmIdentifier 
    DES_EDE3_CBC = new AlgorithmIdentifier(new 
      ASN1ObjectID(ASN1Utils.rsaID, 3, 7));


  /**
   * Uses the oiwAlgID prefix, while DES_EDE3_CBC above uses rsaID, so the two constants are built
   * from different arc lists.
   */
  public static final AlgorithmIdentifier
    DES_EDE3_ECB = new AlgorithmIdentifier(new 
      ASN1ObjectID(ASN1Utils.oiwAlgID, 17));


  public static final AlgorithmIdentifier
    rsaEncryption = new AlgorithmIdentifier(new 
      ASN1ObjectID(ASN1Utils.pkcsID, 1, 1));


  public static final AlgorithmIdentifier
    dhKeyAgreement = new AlgorithmIdentifier(new 
      ASN1ObjectID(ASN1Utils.pkcsID, 3, 1));

      
  public static final AlgorithmIdentifier
    desECB = new AlgorithmIdentifier(new 
      ASN1ObjectID(ASN1Utils.oiwAlgID,6));

  public static final AlgorithmIdentifier
    desCBC = new AlgorithmIdentifier(new 
      ASN1ObjectID(ASN1Utils.oiwAlgID,7));

  
  public static final AlgorithmIdentifier dsaOld = new AlgorithmIdentifier
    (new ASN1ObjectID(ASN1Utils.oiwAlgID, 12));

  public static final AlgorithmIdentifier dsa = new AlgorithmIdentifier
    (new ASN1ObjectID(ASN1Utils.xcmID, 1));

  
  /**
   * The three RSA signature identifiers share pkcsID with first trailing arc 1, as does
   * rsaEncryption; only the last arc tells them apart.
   */
  public static final AlgorithmIdentifier md2WithRSAEncryption = 
    new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.pkcsID, 1, 2));

  public static final AlgorithmIdentifier md5WithRSAEncryption = 
    new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.pkcsID, 1, 4));

  public static final AlgorithmIdentifier sha_1WithRSAEncryption = 
    new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.pkcsID, 1, 5));


  public static final AlgorithmIdentifier dsaWithSHA = new 
    AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.oiwAlgID, 13));
  

  public static final AlgorithmIdentifier dsaWithSHA1Old = 
    new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.oiwAlgID, 27));

  public static final AlgorithmIdentifier dsaWithSHA1 = 
    new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.xcmID, 3));

  /**
   * md5 and md2 differ from the rsaID cipher constants in their first trailing arc, 2 rather than
   * 1 or 3.
   */
  public static final AlgorithmIdentifier md5 = 
    new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.rsaID, 2, 5));


  public static final AlgorithmIdentifier md2 = 
    new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.rsaID, 2, 2));

  
  /**
   * sha_1 and sha1 below hold the same arcs, so either can serve where code compares with equals,
   * though == tells the two objects apart.
   */
  public static final AlgorithmIdentifier sha_1 = 
    new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.oiwAlgID, 26));

  
  public static final AlgorithmIdentifier sha = 
    new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.oiwAlgID, 18));


  public static final AlgorithmIdentifier sha1 = 
    new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.oiwAlgID, 26));


  /**
   * hmacMD5 and hmacSHA share the iana prefix and differ only in their last arc.
   */
  public static final AlgorithmIdentifier hmacMD5 = 
    new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.iana, 1, 1));
  
  
  public static final AlgorithmIdentifier hmacSHA = 
    new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.iana, 1, 2));


  /**
   * id-PasswordBasedMac (RFC 4211); its parameters are omitted, not NULL.
   */
  public static final AlgorithmIdentifier PasswordBasedMac =
    new AlgorithmIdentifier(new ASN1ObjectID(new int[] {1, 2, 840, 113533, 7, 66, 13}), false);


}
