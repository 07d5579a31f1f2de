package com.ixvetro.cert.cms;

import com.ixvetro.ASN1.ASN1Date;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.SymmetricKey;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.Utils;

import java.util.Arrays;
import java.util.Date;

/**
 *
 *       KEKRecipientInfo ::= SEQUENCE {
 *           version CMSVersion,  -- always set to 4
 *           kekid KEKIdentifier,
 *           keyEncryptionAlgorithm
 *   		KeyEncryptionAlgorithmIdentifier,
 *	        encryptedKey EncryptedKey }
 *
 *       KEKIdentifier ::= SEQUENCE {
 *           keyIdentifier OCTET STRING,
 *           date GeneralizedTime OPTIONAL,
 *           other OtherKeyAttribute OPTIONAL }
 */

public class CMSKEKRecipientInfoSpec
  implements CMSRecipientInfoSpec
{
  private AlgorithmIdentifier keyEncryptionAlgID;
  private SymmetricKey symmetricKey;
  private byte[] keyIdentifier;
  private Date keyDate;
  private ASN1Sequence otherKeyAttribute;
  private byte[] wrappedKey;

  /**
   * Hashes the DER encoding of the KEKIdentifier only: keyIdentifier, then the date and other
   * attribute when present. The algorithm, keys and wrapped key do not affect the result.
   */
  public int hashCode()
  {
    // The bytes become a String with the platform charset only so that String.hashCode can be used
    // on them.
    return (new String(kekIdEncoding()).hashCode());
  }

  private byte[] kekIdEncoding()
  {
    ASN1Sequence ks = new ASN1Sequence();
    ks.addElement(new ASN1OctetString(keyIdentifier));
    if (keyDate != null) 
      ks.addElement(new ASN1Date(keyDate,true));
    if (otherKeyAttribute != null) 
      ks.addElement(otherKeyAttribute);
    return Utils.toBytes(ks);
  }

  /**
   * Equality compares the same KEKIdentifier encoding that hashCode uses, so two specs with the same
   * key identifier, date and other attribute are equal even if their keys or algorithms differ.
   */
  public boolean equals(Object obj) {
    if(obj != null && obj instanceof CMSKEKRecipientInfoSpec)
      return Arrays.equals(((CMSKEKRecipientInfoSpec)obj).kekIdEncoding(), this.kekIdEncoding());
    return false;
  }

  /**
   * constructor for CMSKEKRecipientInfoSpec
   * @param keyEncryptionAlgID keyEncryptionAlgID.
   * @param symmetricKey wrapping key.
   * @param keyIdentifier keyIdentifier.
   */
  public CMSKEKRecipientInfoSpec(AlgorithmIdentifier keyEncryptionAlgID,
				 SymmetricKey symmetricKey,
				 byte[] keyIdentifier)
  {
    this.keyEncryptionAlgID = keyEncryptionAlgID;
    this.symmetricKey = symmetricKey;
    this.keyIdentifier = keyIdentifier;
  }
  
   /**
   * constructor for CMSKEKRecipientInfoSpec
   * @param keyEncryptionAlgID keyEncryptionAlgID.
   * @param symmetricKey wrapping key.
   * @param keyIdentifier keyIdentifier.
   * @param keyDate date or null if not needed.
   */
  public CMSKEKRecipientInfoSpec(AlgorithmIdentifier keyEncryptionAlgID,
				 SymmetricKey symmetricKey,
				 byte[] keyIdentifier,
				 Date keyDate)
  {
    this.keyEncryptionAlgID = keyEncryptionAlgID;
    this.symmetricKey = symmetricKey;
    this.keyIdentifier = keyIdentifier;
    this.keyDate = keyDate;
  }

  /**
   * constructor for CMSKEKRecipientInfoSpec
   * @param keyEncryptionAlgID wrapping algorithm.
   * @param symmetricKey wrapping key.
   * @param keyIdentifier keyIdentifier.
   * @param keyDate keyDate.
   * @param otherKeyAttribute otherkeyAttribute data.
   * @exception InvalidInputException  thrown if otherKeyAttribute is empty
   * or its first element is not an ASN1ObjectID.
   */
  public CMSKEKRecipientInfoSpec(AlgorithmIdentifier keyEncryptionAlgID,
				 SymmetricKey symmetricKey,
				 byte[] keyIdentifier,
				 Date keyDate,
				 ASN1Sequence otherKeyAttribute)
    throws InvalidInputException
  {
    this.keyEncryptionAlgID = keyEncryptionAlgID;
    this.symmetricKey = symmetricKey;
    this.keyIdentifier = keyIdentifier;
    this.keyDate = keyDate;
    this.otherKeyAttribute = otherKeyAttribute;
    // Null means the optional other field is absent. A sequence that is present must follow
    // OtherKeyAttribute, which starts with an OBJECT IDENTIFIER.
    if (otherKeyAttribute!=null) {
      if (otherKeyAttribute.size()<1)
	throw new InvalidInputException("otherKeyAttribute MUST contains atleast 1 element");
      if (!(otherKeyAttribute.elementAt(0) instanceof ASN1ObjectID))
	throw new InvalidInputException("first element of otherKeyAttribute MUST be an OBJECT IDENTIFIER");
    }
  }

  /**
   * This method returns the keyEncrytionAlgID.
   * @returns keyEncryptionAlgID. 
   */
  public AlgorithmIdentifier getKeyEncryptionAlgID()
  {
    return keyEncryptionAlgID;
  }
  
  /**
   * This method returns the wrappingKey.
   * @returns  wrappingKey. 
   */
  public SymmetricKey getSymmetricKey()
  {
    return symmetricKey;
  }
  
  /**
   * This method returns the keyIdentifier
   * @returns keyIdentifier.
   */
  public byte[] getKeyIdentifier()
  {
    // Returns the stored array itself, so changing it changes this spec's hashCode.
    return keyIdentifier;
  }
  
    /**
   * This method returns the keyDate
   * @returns keyDate  or null if there is none 
   */
  public Date getKeyDate()
  {
    return keyDate;
  }
  
  /**
   * This method returns otherkeyAttributes
   * @returns otherKeyAttributes or null if there is none. 
   */
  public ASN1Sequence getOtherKeyAttribute()
  {
    return otherKeyAttribute;
  }

  /**
   * This method returns the wrapped key.
   * @returns wrappedKey. 
   */

  byte[] getWrappedKey()
  {
    return wrappedKey;
  }
  
  /**
   * This method sets the keyIdentifier field
   * @param keyIdentifier.
   */
  public void setKeyIdentifier(byte[] keyIdentifier)
  {
    this.keyIdentifier = keyIdentifier;
  }
  
  /**
   * This method sets the keyDate
   * @param keyDate 
   */
  public void setKeyDate(Date keyDate)
  {
    this.keyDate = keyDate;
  }
  
  /**
   * This method sets otherkeyAttributes 
   * @param otherKeyAttribute otherKeyAttributes. 
   */
  public void setOtherKeyAttribute(ASN1Sequence otherKeyAttribute)
    throws InvalidInputException
  {
    // Unlike the constructor, this does not accept null: size() throws a NullPointerException. The
    // checks run before the assignment, so a rejected sequence leaves the previous value in place.
    if (otherKeyAttribute.size()<1)
      throw new InvalidInputException("otherKeyAttribute MUST contains atleast 1 element");
    if (!(otherKeyAttribute.elementAt(0) instanceof ASN1ObjectID)) 
      throw new InvalidInputException("first element of otherKeyAttribute MUST be an OBJECT IDENTIFIER");
    this.otherKeyAttribute = otherKeyAttribute;
  }

  /**
   * constructor for CMSKEKRecipientInfoSpec
   * @param keyEncryptionAlgID wrapping  algorithm.
   * @param wrappedKey wrapped key.
   */
  CMSKEKRecipientInfoSpec(AlgorithmIdentifier keyEncryptionAlgID,
			  byte[] wrappedKey) 
  {
    // Leaves the wrapping key and key identifier null. Only the algorithm and the already wrapped
    // key are known here.
    this.keyEncryptionAlgID = keyEncryptionAlgID;
    this.wrappedKey = wrappedKey;
  }
}
