package com.ixvetro.cert.cms;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.cert.IssuerAndSerialNo;
import com.ixvetro.cert.X500Name;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.Cipher;
import com.ixvetro.crypto.CipherException;
import com.ixvetro.crypto.InvalidKeyException;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.PublicKey;
import com.ixvetro.crypto.SymmetricKey;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.UnsyncByteArrayOutputStream;
import com.ixvetro.utils.Utils;
import com.ixvetro.utils.VersionException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * This class makes it easy to generate, and parse a
 * RecipientInfo Structure. PKCS7 Defines the RecipientInfo
 * structure as follows:  
 *<p>  
 *          RecipientInfo ::= SEQUENCE 
 *          { version  CMSVersion,
 *            rid<ul>
 * <li><tt>IssuerAndSerialNumber</tt>(if version =0):  issuerAndSerialNumber;</tt>
 * <li><tt>[0] IMPLICIT SubjectKeyIdentifier//(if version =2)</tt>  </ul>
 *	   KeyEncryptionAlgorithmIdentifier keyEncryptionAlgorithm, encryptedKey  
 *	   EncryptedKey }
 *</p>
 */

public class CMSKeyTransRecipientInfo extends CMSRecipientInfo
{
  /**
   * {@link ASN1Integer ASN1Integer} containing the version number for this
   * recipient info (0 or 2)
   */
  private ASN1Integer version;
  /**
   * {@link com.ixvetro.cert.IssuerAndSerialNo IssuerAndSerialNo} containing the
   * IASN for this plaintext recipient.
   */
  private IssuerAndSerialNo issuerAndSerialNo;
  /**
   * The encrypted key for this recipient.
   */
  private byte[] encryptedKey;
  /**
   * Key encryption algorithm for this recipient info.
   */
  private AlgorithmIdentifier keyEncryptionAlgID;

  /**
   * Non-null selects the version 2 form with a [0] subject key identifier. Null selects the
   * version 0 form with issuerAndSerialNo. encode and toString branch on this field.
   */
  private byte[] spki = null;

  /**
   * returns the algorithmIdentifier for the key exchange algorithm used.
   * @return keyExchangeAlgorithmIdentifier.
   */
  public AlgorithmIdentifier getKeyEncryptionAlgID() 
  {
    return keyEncryptionAlgID;
  }

  /**
   * Cached ASN1 encoding 
   */
  private ASN1Sequence encoding = null;

  /**
   * Have I been parsed?
   */
  private boolean parsed = false;

  /**
   * Will contruct the appropriate recipientInfo from content,senderKeys and AlgorithmIdentifier.
   * <p>Implementation will need to create the encrypted key by algorithm corresponding
   * to the keyExchangeAlgID</p>
   * 
   * @param senderKey      symmetric key used as input to the listed algorithm
   *                       it will be used to encrypt the content data
   * @param receiverKey    receiver's public key received from the receiver's
   *                       certificate. It is used to encrypt the wrappingKey
   * @param certIASN       issuer and serial number from the certificate (Used in the version = 0 RecipientInfo)
   * @param keyAlg         AlgorithmIdentifier of Encryption algorithm
   * @exception CipherException This exception is thrown when an error in the
   *                            fundamental library has occurred.
   * @exception InvalidKeyException If the receiverKey or senderKey cannot be
   *                                used with the specified algorithm.
   */
  public CMSKeyTransRecipientInfo(SymmetricKey  senderKey, PublicKey receiverKey,
			 IssuerAndSerialNo certIASN, AlgorithmIdentifier keyAlg)
    throws CipherException,InvalidKeyException, AlgorithmIdentifierException
  {
    // Version 0 form: the raw bytes of senderKey are encrypted once under receiverKey with keyAlg,
    // and the cipher is erased right after.
    super();
    issuerAndSerialNo = certIASN;
    keyEncryptionAlgID = keyAlg;
    version = new ASN1Integer(0);
    Cipher c = Cipher.getInstance(keyAlg,receiverKey);
    encryptedKey = c.encrypt(senderKey.getBytes());
    c.erase();
  }


  /**
   * Will contruct the appropriate recipientInfo from content,senderKeys and AlgorithmIdentifier.
   * <p>Implementation will need to create the encrypted key by algorithm corresponding
   * to the keyExchangeAlgID</p>
   * 
   * @param senderData      plaintext key material
   * by algorithm corresponding the keyAlg
   * @param receiverKey    receiver's public key received from the receiver's
   *                       certificate. It is used to encrypt the wrappingKey
   * @param certIASN       issuer and serial number from the certificate (Used in the version = 0 RecipientInfo)
   * @param keyAlg         AlgorithmIdentifier of Encryption algorithm
   * @exception CipherException This exception is thrown when an error in the
   *                            fundamental library has occurred.
   * @exception InvalidKeyException If the receiverKey or senderKey cannot be
   *                                used with the specified algorithm.
   */
  public CMSKeyTransRecipientInfo(byte[] senderData, PublicKey receiverKey,
				  IssuerAndSerialNo certIASN, AlgorithmIdentifier keyAlg)
    throws CipherException,InvalidKeyException, AlgorithmIdentifierException
  {
    // Same as the SymmetricKey form, but senderData is encrypted as given.
    super();
    issuerAndSerialNo = certIASN;
    this.keyEncryptionAlgID = keyAlg;
    version = new ASN1Integer(0);
    Cipher c = Cipher.getInstance(keyAlg,receiverKey);
    encryptedKey = c.encrypt(senderData);
    c.erase();
  }

  /**
   * Will contruct the appropriate recipientInfo from content,senderKeys and AlgorithmIdentifier.
   * <p>Implementation will need to create the encrypted key by algorithm corresponding
   * to the keyExchangeAlgID</p>
   * 
   * @param senderKey      symmetric key used as input to the listed algorithm
   *                       it will be used to encrypt the content data
   * @param receiverKey    receiver's public key received from the receiver's
   *                       certificate.It is used to encrypt the wrappingKey
   * @param spki64       subject public Key (SPKI64-SHA1)(Used in the version =2 RecipientInfo)
   * @param keyAlg         AlgorithmIdentifier of Encryption algorithm
   * @exception CipherException This exception is thrown when an error in the
   *                            fundamental library has occurred.
   * @exception InvalidKeyException If the receiverKey or senderKey cannot be
   *                                used with the specified algorithm.
   */
  public CMSKeyTransRecipientInfo(SymmetricKey  senderKey, PublicKey receiverKey,
			 byte[] spki64,
                        AlgorithmIdentifier keyAlg)
    throws CipherException,InvalidKeyException, AlgorithmIdentifierException
  {
    // Version 2 form: spki64 becomes the [0] identifier and issuerAndSerialNo stays null.
    super();
    this.spki = spki64;
    keyEncryptionAlgID = keyAlg;
    version = new ASN1Integer(2);
    Cipher c = Cipher.getInstance(keyAlg,receiverKey);
    encryptedKey = c.encrypt(senderKey.getBytes());
    c.erase();
  }
  /**
   * Will contruct the appropriate recipientInfo from content,senderData and AlgorithmIdentifier.
   * <p>Implementation will need to create the encrypted key by algorithm corresponding
   * to the keyExchangeAlgID</p>
   * 
   * @param senderData      plaintext key material
   * @param receiverKey    receiver's public key received from the receiver's
   *                       certificate. It is used to encrypt the wrappingKey
   * @param spki64         subject public Key (SPKI64)(Used in the version =2 RecipientInfo)
   * @param keyAlg         AlgorithmIdentifier of Encryption algorithm 
   * @exception CipherException This exception is thrown when an error in the
   *                            fundamental library has occurred.
   * @exception InvalidKeyException If the receiverKey or senderKey cannot be
   *                                used with the specified algorithm.
   */
  public CMSKeyTransRecipientInfo(byte[] senderData, PublicKey receiverKey,
			 byte[] spki64,
                        AlgorithmIdentifier keyAlg)
    throws CipherException,InvalidKeyException, AlgorithmIdentifierException
  {
    super();
    this.spki = spki64;
    this.keyEncryptionAlgID = keyAlg;
    version = new ASN1Integer(2);
    Cipher c = Cipher.getInstance(keyAlg,receiverKey);
    encryptedKey = c.encrypt(senderData);
    c.erase();
  }

/**
 * Fields stay null until inputRecipientInfo fills them. CMSRecipientInfo.inputInstance relies on
 * this.
 */
public CMSKeyTransRecipientInfo()
{
  super();
}

  private void invalidateEncoding()
  {
    encoding = null;
  }

  /**
   * This method inputs RecipientInfo from an inputstream.
   * For the RecipientInfo rids, the methods assume the following : 
   * <UL><LI>TRUE if rid.IASN is present then rid.SPKI is not present (vice versa)
   * <LI>TRUE if rid.SPKI is present  version is expected to be 2
   * <LI>TRUE if rid.IASN is present vesion is expected to be 0 
   * otherwise false</UL>
   * @param iStream The inputStream to input the ASN.1 data from 
   * @exception IOException 
   */
  protected void inputRecipientInfo(InputStream istream) 
       throws IOException
  {
    // Fields are read in DER order: version, recipient identifier, algorithm, encrypted key.
    // Reading them in any other order would misparse the sequence.
    ASN1ConstructedInputStream cis = new ASN1SequenceInputStream(istream);
   
    version = new ASN1Integer(cis);
    // Only versions 0 and 2 are accepted, and each must match the identifier form that is read
    // next.
    if (!(version.equals(0) || version.equals(2))) 
      throw new VersionException("Expected Version 0 or 2 But got " + version.getValue());
    // Context tag 0 marks the implicitly tagged SubjectKeyIdentifier.
    if(cis.getCurrentTag() == 0) { // [0] implicit SPKI
      if(!version.equals(2))
      throw new VersionException("Expected Version 2 with SPKI but got " + version.getValue());
      // The implicit tag replaced the OCTET STRING tag, so it is set back to universal 4 before
      // the value is decoded.
      cis.setCurrentTag(4); // read as OCTET STRING
      ASN1OctetString octstr = new ASN1OctetString(cis);
      spki = octstr.getValue();
      // Clearing the other identifier stops encode and toString from picking up a value left by an
      // earlier parse.
      issuerAndSerialNo = null;
    } else {
      if(!version.equals(0))
	throw new VersionException("Expected Version 0 with IASN but got " + version.getValue());
      issuerAndSerialNo = new IssuerAndSerialNo(cis);
      spki = null;
    }
    keyEncryptionAlgID = new AlgorithmIdentifier(cis);
    ASN1OctetString ekeyAS = new ASN1OctetString(cis);
    encryptedKey = ekeyAS.getValue();
    // Closes the sequence after its last field.
    cis.terminate();
    // The cached encoding may predate this parse. Dropping it makes output, length and hashCode
    // reflect the parsed fields.
    invalidateEncoding();
  }

  /**
   * This method outputs the RecipientInfo to a outputstream.
   * @param oStream The outputStream to output the ASN.1 data to
   * @exception IOException 
   */
  public void output(OutputStream oStream) 
       throws IOException
  {
      encode().output(oStream);
  }

  private ASN1Sequence encode()
  {
    // Built once and then reused. Only inputRecipientInfo clears the cache, so fields must not
    // change after the first output, length or hashCode call.
    if (encoding == null) {
    ASN1Sequence tmp = new ASN1Sequence();
	// The version written follows the identifier that is present (2 with spki, 0 otherwise), not
	// the version field.
	if(spki != null)  {
      tmp.addElement(new ASN1Integer(2));
      tmp.addElement(ASN1Utils.addImplicitTag(
						  new ASN1OctetString(spki),0));//SPKI
	  } else {
		tmp.addElement(new ASN1Integer(0));
		tmp.addElement(issuerAndSerialNo);
      }
    tmp.addElement(keyEncryptionAlgID);
    tmp.addElement(new ASN1OctetString(encryptedKey));
    encoding = tmp;
   }
   return encoding;
  }

  /**
   * This method retrieves the Integer Version Number
   * @return Version
   */
  public BigInteger getVersionNumber()
  {
    return version.getValue();
  }

  /**
   * This method retrieves the version.
   * @return versionn number (0 or 2) 
   */
  public ASN1Integer getVersion()
  {
    return version;
  }

  /**
   * This method retrieves SPKI
   * @return SPKI (null for version = 0 RecipientInfo)
   */
  public byte[] getSPKI()
  {
    return spki;
  }

  /**
   * Get the contentEncryptionKey from the encryptedKey.
   * @param myKey the recipient's private key
   */
  public SymmetricKey getContentEncryptionKey(PrivateKey myKey)
    throws AlgorithmIdentifierException, InvalidKeyException, CipherException
  {
    // Decrypts the stored key with the recipient's private key and wraps the plaintext as a
    // SymmetricKey. getContentAuthenticationKey does the same but returns the raw bytes.
    Cipher c = Cipher.getInstance(keyEncryptionAlgID,myKey);
    byte[] ret = c.decrypt(encryptedKey);
    return new SymmetricKey(ret);
  }

  /**
   * This method returns the IASN for the intended recipient 
   * @return IASN  
   */
  public IssuerAndSerialNo getIASN()
  {
    return issuerAndSerialNo;
  }

  /**
   * Get the content authentication Key from the encrypted key.
   * @param myKey the recipient's private key
   */
  public byte[] getContentAuthenticationKey(PrivateKey myKey) 
    throws AlgorithmIdentifierException, InvalidKeyException, CipherException
  {
    Cipher c = Cipher.getInstance(keyEncryptionAlgID, myKey);
    return (c.decrypt(encryptedKey));
  }

  /**
   * This method returns the encrypted key field
   * @return encryptedKey  
   */
  public byte[] getEncryptedKey()
  {
    return encryptedKey ;
  }
 

  /**
   * This method returns a readable description of this RecipientInfo.
   * @return description  
   */
  public String toString()
  {
    StringBuffer returnBuffer = new
                                StringBuffer("KeyTransRecipientInfo\n");
    returnBuffer.append("Version: " +
                        version.intValue() + "\n");
	// Prints issuerAndSerialNo for version 0 and the spki as hex for version 2.
	if(spki == null) 
      returnBuffer.append("RecipientIdentifier: " +
                        issuerAndSerialNo.toString() + "\n");
	  else
        returnBuffer.append("RecipientIdentifier: " +
                        Utils.toHexString(spki) + "\n");
    returnBuffer.append("Encryption " + "AlgID: " +
                        this.keyEncryptionAlgID + "\n");
   return returnBuffer.toString();
  }


  /**
   * This method the length of RecipientInfo object
   * @return length of RecipientInfo object
   */
  public int length()
  {  return (encode().length());  }

  /**
   * Equality follows hashCode, which hashes the DER encoding. Two infos are therefore equal when
   * their encodings hash alike.
   */
  public boolean equals(Object obj) {
    if(!(obj instanceof CMSKeyTransRecipientInfo))
      return false;

    return hashCode()==obj.hashCode();
  }

  public int hashCode() {
    try {
      UnsyncByteArrayOutputStream buff = new UnsyncByteArrayOutputStream();
      // hashCode declares no checked exceptions, so an output error is rethrown as a
      // StreamableOutputException, which must be unchecked.
      this.output(buff);
      return (new String(buff.toByteArray())).hashCode();
    } catch(IOException e) {
        throw new StreamableOutputException(e.toString());
    }
  }
/**
* This method tells whether the SubjectPublicKeyInfo based
* identification scheme is used with a 64-length SPKI
* instead of the issuer and serial no.
*/
public boolean useSPKI64()
{
  // True only for a 64-byte spki. In the version 0 form spki is null, and this returns false.
  return (this.spki != null && this.spki.length==64);
}

/**
* This method returns the serial number of the recipient.
* @return serial no of recipient field.
*/
public BigInteger getSerialNo()
{
	// issuerAndSerialNo is null in the version 2 form, so this method and getIssuer only work for
	// version 0.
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
}
