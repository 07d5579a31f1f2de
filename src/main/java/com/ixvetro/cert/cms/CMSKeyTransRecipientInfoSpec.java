package com.ixvetro.cert.cms;

import com.ixvetro.cert.IssuerAndSerialNo;
import com.ixvetro.cert.X500Name;
import com.ixvetro.cert.X509;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.PublicKey;
import com.ixvetro.utils.Utils;

import java.math.BigInteger;

/**
 * Used by the recipient to specify to proxy the identity by which they want
 * to receive.  Also helps in selecting the key to wrap the encrypted content
 * encryption key.
 */
public class CMSKeyTransRecipientInfoSpec 
  implements CMSRecipientInfoSpec
{
  private IssuerAndSerialNo issuerAndSerialNo;
  private PublicKey recipientKey;
  private byte[] spki = null;
  private boolean spki64=false ;
  private AlgorithmIdentifier keyEncryptionAlgID;
  
  /**
   * returns the IASN of the recipient.
   * @return IASN 
   */
  public IssuerAndSerialNo getIASN()
  {	return issuerAndSerialNo;	}

  /**
   * Used by the certificate constructors: the recipient is identified by issuer and serial number,
   * and spki stays null.
   */
  private CMSKeyTransRecipientInfoSpec(IssuerAndSerialNo iasn,
				       AlgorithmIdentifier defaultKeyEncAlgID,
				       PublicKey recipientPublicKey) 
  {
    this.issuerAndSerialNo = iasn;
    keyEncryptionAlgID = defaultKeyEncAlgID;
    this.recipientKey = recipientPublicKey;
  }

  /**
   * Concatenates the encodings of the identifier, algorithm and key, then the spki bytes, then
   * "true" or "false" for spki64.
   */
  public int hashCode()
  {
    StringBuffer sb = new StringBuffer();
    if (issuerAndSerialNo != null)
      sb.append(new String(Utils.toBytes(issuerAndSerialNo)));
    sb.append(new String(Utils.toBytes(keyEncryptionAlgID)));
    sb.append(new String(Utils.toBytes(recipientKey)));
    if (spki != null)
      sb.append(new String(spki));
    sb.append(spki64);
    return sb.toString().hashCode();
  }

  public PublicKey getRecipientKey()
  { return recipientKey; }

  /**
   * Constructor for CMSKeyTransRecipientInfoSpec.
   * @param certRecipient certRecipient contains key to encrypt with and SN/Issuer info.
   * @param keyEncryptionAlgID keyEncryptionAlgID.
   */
  public CMSKeyTransRecipientInfoSpec(X509 certRecipient,
				      AlgorithmIdentifier keyEncryptionAlgID)
  {
    this(new IssuerAndSerialNo(certRecipient),keyEncryptionAlgID,certRecipient.getPublicKey());
  }

  /**
   * Constructor for CMSKeyTransRecipientInfoSpec.
   * @param certRecipient certRecipient contains key to encrypt with and SN/Issuer info.
   */
  public CMSKeyTransRecipientInfoSpec(X509 certRecipient)
  {
    // When no algorithm is given, the algorithm identifier of the certificate's public key is
    // used.
    this(certRecipient,certRecipient.getPublicKey().getAlgID());
  }

  public boolean equals(Object obj) {
    if(!(obj instanceof CMSKeyTransRecipientInfoSpec))
      return false;
    CMSKeyTransRecipientInfoSpec crs = (CMSKeyTransRecipientInfoSpec)obj;
    // issuerAndSerialNo is null for specs built by the SPKI constructors, so it matches only when
    // both are null or both hold the same issuer and serial. After every field matches, the hash
    // codes must also agree.
    if((issuerAndSerialNo == null ? crs.issuerAndSerialNo == null :
        crs.issuerAndSerialNo != null &&
        issuerAndSerialNo.getIssuer().equals(crs.issuerAndSerialNo.getIssuer()) &&
        issuerAndSerialNo.getSerialNo().equals(crs.issuerAndSerialNo.getSerialNo())) &&
       keyEncryptionAlgID.equals(crs.getKeyEncryptionAlgID()) &&
       recipientKey.equals(crs.getRecipientKey()) &&
       Utils.areEqual(spki,crs.getSPKI()) &&
       spki64==crs.useSPKI64())
      return (hashCode()==obj.hashCode());
    return false;
  }

  /**
   * Constructor for CMSKeyTransRecipientInfoSpec.
   * @param certRecipient certRecipient containing key to encrypt with and SN/Issuer info.
   * @param keyEncryptionAlgID keyEncryptionAlgID.
   * @param spki64 tells which SPKI-SHA1 (64 or 160 hash) is used
   */
  public CMSKeyTransRecipientInfoSpec(X509 certRecipient,
				      AlgorithmIdentifier keyEncryptionAlgID,
				      boolean spki64)
  {
    
    // issuerAndSerialNo stays null. The recipient is identified by an SPKI computed from the
    // certificate, using the 64 or 160 variant as chosen.
    this.keyEncryptionAlgID = keyEncryptionAlgID;
    this.recipientKey = certRecipient.getPublicKey();
    this.spki64 = spki64 ;
    if(spki64)
      spki = CMSUtils.generateSPKI64(certRecipient);
    else 	
      spki = CMSUtils.generateSPKI160(certRecipient);
  }

  /**
   * Constructor for CMSKeyTransRecipientInfoSpec.
   * @param cert cert containing key to encrypt with and SN/Issuer info.
   * @param spki64 tells which SPKI (64 or 160 hash)  is intended to be used 
   */
  public CMSKeyTransRecipientInfoSpec(X509 cert,boolean spki64)
  {
    this(cert,cert.getPublicKey().getAlgID(),spki64);
  }

  /**
   * Constructor for CMSKeyTransRecipientInfoSpec.
   * @param cert recipient certificate (not used).
   * @param spki the SPKI identifying the recipient; an 8 byte SPKI marks SPKI64.
   * @param keyAID keyEncryptionAlgID.
   * @param key recipient key.
   */
  public CMSKeyTransRecipientInfoSpec(X509 cert, byte[] spki, 
      AlgorithmIdentifier keyAID,PublicKey key)
  {
    // cert is ignored, so issuerAndSerialNo stays null.
    this.recipientKey = key;
    this.spki = spki;
    this.keyEncryptionAlgID = keyAID;
    // An 8-byte spki is 8 × 8 = 64 bits and marks SPKI64. Any other length, such as 20 bytes (160
    // bits), leaves spki64 false.
    if(spki.length==8)
      this.spki64=true;
  }

  /**
   * This method returns the keyEncryptionAlgID.
   * @return keyEncryptionAlgID  
   */
  public AlgorithmIdentifier getKeyEncryptionAlgID()
  {	return keyEncryptionAlgID;	}

  /**
   * This method returns the serial number of the recipient.
   * @return serial no of recipient field.
   */
  public BigInteger getSerialNo()
  {
    // Works only for specs built from an IssuerAndSerialNo. SPKI specs have none.
    return issuerAndSerialNo.getSerialNo();
  }

  /**
   * This method returns the issuer of the recipient.
   * @return issuer
   */
  public X500Name getIssuer()
  {
    return issuerAndSerialNo.getIssuer();
  }

  /**
   * This method returns the sPKI of the recipient
   * @return spki.
   */
  public byte[] getSPKI()
  {	return spki;	}

  /**
   * This method tells whether the SPKI64 identification scheme
   * is used instead of the issuer and serial no.
   */
  public boolean useSPKI64()
  {	return spki64;	}

}
