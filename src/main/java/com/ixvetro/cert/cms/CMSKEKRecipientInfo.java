/*
 * Builds and parses a KEKRecipientInfo. When sending, the constructor checks that the content-key
 * algorithm matches the wrap algorithm and wraps the key under the spec's key-encryption key.
 * buildSequence then encodes version 4, the KEK identifier, the algorithm and the wrapped key once
 * and caches the result. When receiving, inputRecipientInfo parses the same layout into a new spec
 * and drops the cache. getContentEncryptionKey then unwraps the spec's wrapped key with a supplied
 * KEK. Both wraps run in the same order: append a checksum, CBC-encrypt under a random IV, prepend
 * that IV, reverse all the bytes, then CBC-encrypt again under the fixed defaultIv.
 */
package com.ixvetro.cert.cms;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Date;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.CBCAlgorithmIdentifier;
import com.ixvetro.crypto.Cipher;
import com.ixvetro.crypto.CipherException;
import com.ixvetro.crypto.InvalidKeyException;
import com.ixvetro.crypto.SymmetricKey;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.Utils;
import com.ixvetro.utils.VersionException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Date;

/**
 * An CMS KEKRecipientInfo.
 * Represents a KEK RecipientInfo element of an EnvelopedData.
 * Names and interfaces should match CMS description.
 * <p>
 *  <pre>
 *  -- Raw Data they do not use an ASN.1 type
 *  --   CMSVersion  ::=  INTEGER  { v0(0), v1(1), v2(2), v3(3), v4(4) }
 *
 *  KEKRecipientInfo ::= SEQUENCE {
 *      CMSVersion:           integer    version, -- always set to 4
 *	 KEKIdentifier:		SEQUENCE{
 *			keyIdentifier	Octet String,
 *			date		GeneralizedTime OPTIONAL,
 *			Other		Attribute SET
 *			} 
 *      keyEncryptionAlgorithm		AlgorithmIdentifier
 *      encryptedKey		EncryptedKey 
 *  } 
 *
 *  keyIdentifier::= OCTET STRING
 *
 *  AlgorithmIdentifier::= SEQUENCE {
 *	algorithmIdentifier	OBJECT IDENTIFIER,
 *	parameters		ANY DEFINED BY algorithm OPTIONAL }
 *
 * EncryptedKey ::= OCTET STRING
 *
 * 
 *  </pre>
 * <p>
 * Only a subset of the cryptographic manipulation of data 
 * defined by CMS is supported.
 */ 


      
public class CMSKEKRecipientInfo extends CMSRecipientInfo {

    /**
     * Always 4 when built; when parsed, anything other than 4 is rejected.
     */
    private ASN1Integer version;
    /**
     * Fixed IV for the outer encryption pass in both wrap and unwrap.
     */
    private static final byte[] defaultIv = Utils.fromHexString("4adda22c79e82105");
    private AlgorithmIdentifier keyEncryptionAlg;
    private byte[] encryptedKey;
    /**
     * Cached encoding; cleared only by clearEncoded, so fields changed after the first encoding
     * are not reflected in it.
     */
    private ASN1Sequence encoded=null;
    private CMSKEKRecipientInfoSpec spec;
    /**
     * Content-encryption algorithm; checkAndWrap compares it with the wrap algorithm.
     */
    private AlgorithmIdentifier contentAlgID;

  /**
   * This method wraps the input key with the key wrap algorithm
   * (Triple-DES or RC2) of this recipient.
   * @param key the input key to be wrapped
   *
   */
  void wrapKey(byte[] key) throws InvalidKeyException,CipherException,
	InvalidInputException, AlgorithmIdentifierException {
	// Dispatch on the wrap algorithm. checkAndWrap has already rejected other algorithms, so the
	// final branch is reached only if wrapKey is called on its own.
	if (keyEncryptionAlg.equals(CMS.id_alg_CMS3DESwrap))
	    wrapTripleDes(key);
	else if (keyEncryptionAlg.equals(CMS.id_alg_CMSRC2wrap))
	    wrapRc2(key);
	else
	    throw new AlgorithmIdentifierException("Key Wrap Algorithm not Supported: "+keyEncryptionAlg);
	}

    /**
     * Plain data is length byte, key, then padding to a multiple of 8, followed by a checksum.
     * Example: a 16-byte key gives 17 bytes, which (8 - 17 % 8) % 8 = 7 random bytes pad to 24. A
     * 7-byte key gives 8 bytes and no padding.
     */
    void wrapRc2(byte[] key) throws InvalidKeyException,
    CipherException,
    InvalidInputException,
    AlgorithmIdentifierException {
// creating plainKey = keysize||key||padding
	int keysize = (byte) key.length;
	byte[] keysizeArray = new byte[1];
	keysizeArray[0] = (byte)keysize;
	byte[] ksizeKey = CMSUtils.concatenate(keysizeArray, key); 
// build padded array
	byte[] padded;
	int paddingRequired = (8 - ksizeKey.length % 8) % 8;

	if (paddingRequired > 0) {
	    byte[] tempKey = CMSUtils.randomBytes2(paddingRequired);
	    padded = CMSUtils.concatenate(ksizeKey, tempKey);
			}
	else
	    padded = ksizeKey; 
	// The checksum covers the length byte, key and padding, which is what unwrapRc2Key recomputes.
	byte[] paddedChecksum = CMSUtils.concatenate(padded, CMSUtils.sha1Prefix(padded)); 
	

	// This random 8 bytes is the inner IV; it is prepended to the ciphertext so unwrap can recover
	// it.
	byte[] tempCipherKey = CMSUtils.randomBytes2(8);
	CBCAlgorithmIdentifier cca = new CBCAlgorithmIdentifier(CMS.rc2_cbc, tempCipherKey);
	Cipher c = Cipher.getInstance(cca, spec.getSymmetricKey());
	byte[]encryptedTemp=c.encrypt(paddedChecksum);
	c.erase();


	byte[] encryptedPreReverse = CMSUtils.concatenate(tempCipherKey, encryptedTemp);
	// Reversing the IV-plus-ciphertext before the second pass means the recovered IV sits at the
	// front after unwrap reverses it back.
	byte[] encryptReverse = CMSUtils.reverseBytes(encryptedPreReverse);
	CBCAlgorithmIdentifier cca1 = new CBCAlgorithmIdentifier(CMS.rc2_cbc, defaultIv);
	Cipher c1 = Cipher.getInstance(cca1, spec.getSymmetricKey());
	encryptedKey=c1.encrypt(encryptReverse);
	c1.erase();
      }

    void wrapTripleDes(byte [] key)
    	throws InvalidKeyException,
    		CipherException,
    		InvalidInputException,
    		AlgorithmIdentifierException {
    
	    // Wrapped as a Triple-DES key so its parity can be adjusted before the checksum is taken;
	    // unwrap rejects keys without odd parity.
	    SymmetricKey sk = new SymmetricKey(key, CMS.des_ede3_cbc);
	
	    CryptoUtils.setKeyParity(sk, 1);  // want odd parity

	    byte[] sk_sha1 = CMSUtils.sha1Prefix(sk.getBytes());  // checksum of the parity-adjusted key (RFC 3217 3.1)

	    byte[] encryptedKeyArray = CMSUtils.concatenate(sk.getBytes(), sk_sha1);

	    // A fresh random IV is used each time, so wrapping the same key twice gives different
	    // output.
	    byte [] cms_tripleDesIv = CMSUtils.randomBytes2(8);
	    CBCAlgorithmIdentifier cca = new CBCAlgorithmIdentifier(CMS.des_ede3_cbc, cms_tripleDesIv);
	    Cipher c = Cipher.getInstance(cca, spec.getSymmetricKey()); 
	    byte[]encryptedTemp=c.encrypt(encryptedKeyArray);
	    c.erase();

	    // The 8-byte IV plus 24 key bytes and an 8-byte checksum (the layout unwrap expects) give
	    // the 40 bytes the final check requires.
	    byte[] encryptedPreReverse = CMSUtils.concatenate(cms_tripleDesIv, encryptedTemp);
	    byte[] encryptReverse = CMSUtils.reverseBytes(encryptedPreReverse);

	    CBCAlgorithmIdentifier cca1 = new CBCAlgorithmIdentifier(CMS.des_ede3_cbc, defaultIv);
	    Cipher c1 = Cipher.getInstance(cca1, spec.getSymmetricKey());
	    encryptedKey = c1.encrypt(encryptReverse);
	    c1.erase();
	    if(encryptedKey.length != 40)
		throw new CipherException("Wrapped Key is NOT 40 bytes in length");
	
    }
    
      
  		
  
 
  /**
   * Writes the cached encoding, building it on first use.
   */
  public void output(OutputStream s) throws IOException {
  
	buildSequence().output(s);
	}

  public BigInteger getVersionNumber() { 	
	return version.getValue();
	}

  public byte[]getEncryptedKey() { 			
	return encryptedKey;
	}

  /**
   * Each KEKIdentifier element is added only when the spec supplies it, so the inner SEQUENCE may
   * be empty here even though parsing requires the key identifier.
   */
  private ASN1Sequence buildSequence() {
	
	if (encoded==null) {
	    ASN1Sequence seq=new ASN1Sequence();
	    // This local shadows the field; the encoded version is always 4 whatever the field holds.
	    ASN1Integer version = new ASN1Integer(4L);	// Version must be 4
	    seq.addElement(version);
            ASN1Sequence kekii = new ASN1Sequence();
            byte[] keyIdentifier = spec.getKeyIdentifier();
            if (keyIdentifier != null) {
                ASN1OctetString kekId = new ASN1OctetString(keyIdentifier);	
                kekii.addElement(kekId);
                }
            Date date = spec.getKeyDate();
            if(date != null) {
                ASN1Date keyDate = new ASN1Date(date, true);
                kekii.addElement(keyDate);
                }
            ASN1Sequence otherInfo = spec.getOtherKeyAttribute();
            if(otherInfo != null) {
                kekii.addElement(otherInfo);
                }
            seq.addElement(kekii);
	    seq.addElement(keyEncryptionAlg);
	    seq.addElement(new ASN1OctetString(encryptedKey));
	    encoded=seq;
	    }
	
	return encoded;
	}

  /**
   * Uses the key's own algorithm ID as the content algorithm that checkAndWrap validates.
   */
  public CMSKEKRecipientInfo(SymmetricKey key,
		CMSKEKRecipientInfoSpec spec) throws CipherException,InvalidKeyException,
		InvalidInputException, AlgorithmIdentifierException {
		this(key, key.getAlgID(), spec);
	    }	



  public CMSKEKRecipientInfo(SymmetricKey key,
		AlgorithmIdentifier contentType,
		CMSKEKRecipientInfoSpec spec) 
		throws CipherException,InvalidKeyException,
		InvalidInputException, AlgorithmIdentifierException {
	// Algorithm, spec and content algorithm must all be set before checkAndWrap, because wrapping
	// reads the spec's symmetric key.
	keyEncryptionAlg=spec.getKeyEncryptionAlgID();
        version = new ASN1Integer(4L);	// Version must be 4
	this.spec = spec;
	this.contentAlgID = contentType;

	checkAndWrap(key);
	
	}

    /**
     * For parsing: fields stay null until inputRecipientInfo fills them.
     */
    public CMSKEKRecipientInfo() {}

    /**
     * Triple-DES wrap accepts only des_ede3_cbc content keys, and RC2 wrap only rc2_cbc; any other
     * wrap algorithm is refused before wrapping.
     */
    void checkAndWrap(SymmetricKey key) throws InvalidKeyException, CipherException, InvalidInputException, AlgorithmIdentifierException {
	if (keyEncryptionAlg.equals(CMS.id_alg_CMS3DESwrap)) {
	    if (!contentAlgID.equals(CMS.des_ede3_cbc))
		throw new InvalidKeyException(" Triple DES Key Wrap can only wrap Triple DES Content Encryption Keys");
	    }
	else if (keyEncryptionAlg.equals(CMS.id_alg_CMSRC2wrap)) {
	    if (!contentAlgID.equals(CMS.rc2_cbc))
		throw new InvalidKeyException(" RC2 Key Wrap can only wrap RC2 Content Encryption Keys");
	    }
	else
	    throw new InvalidKeyException(" Key Wrap Algorithm Not Supported");
	wrapKey(key.getBytes());		// sets encryptedKey in object
	}

    public String toString() {
	StringBuffer out = new StringBuffer("KEKRecipientInfo\n");
	out.append("Version: "+version.intValue()+"\n");
	out.append("Wrap AlgID: "+keyEncryptionAlg+"\n");
	return out.toString();
	}


  public ASN1Integer getVersion() { 			
	return version;
	}

  public CMSKEKRecipientInfoSpec getRecipientInfoSpec() {
	return spec;
	}

    public AlgorithmIdentifier getKeyEncryptionAlgID() {
	return keyEncryptionAlg;
	}



  /**
   * Reverses wrapRc2: outer decryption with defaultIv, reverse, split off the 8-byte IV, inner
   * decryption, then checksum, length-byte and padding checks.
   */
  byte[] unwrapRc2Key(SymmetricKey k) throws InvalidKeyException,CipherException, InvalidInputException,
      AlgorithmIdentifierException{

	
      // Reads the spec's wrapped key, which inputRecipientInfo sets to the same bytes as the
      // encryptedKey field.
      byte[] encryptedKey = spec.getWrappedKey();
      if (encryptedKey.length % 8 != 0)
	  throw new InvalidKeyException("Wrapped Key MUST be mulitple of 8 octets in length");
      CBCAlgorithmIdentifier cca = new CBCAlgorithmIdentifier(CMS.rc2_cbc, defaultIv);
      Cipher c= Cipher.getInstance(cca, k);
      byte[]decryptedTemp=c.decrypt(encryptedKey);
      c.erase();
	
      byte[] decryptedTempReverse = CMSUtils.reverseBytes(decryptedTemp);
      // At least 8 bytes are needed to hold the inner IV.
      if (decryptedTempReverse.length < 8)
	  throw new InvalidKeyException("Wrapped Key is too short");
      byte [] cms_rc2Iv = new byte[8];
      byte[] encryptedValArray = new byte[decryptedTempReverse.length - 8];

      System.arraycopy(decryptedTempReverse, 0, cms_rc2Iv, 0, 8);
      System.arraycopy(decryptedTempReverse, 8, encryptedValArray, 0, encryptedValArray.length);


      CBCAlgorithmIdentifier cca1 = new CBCAlgorithmIdentifier(CMS.rc2_cbc, cms_rc2Iv);
      Cipher c1=Cipher.getInstance(cca1, k);
      decryptedTemp=c1.decrypt(encryptedValArray);
      c1.erase();
// decryptedTemp = < Key || Checksum>

      if (decryptedTemp.length < 9)
	  throw new InvalidKeyException("Wrapped Key is too short");
      // The last 8 bytes are the checksum; the rest is length byte, key and padding. Example: 24
      // decrypted bytes split into 16 and 8.
      byte[] keyPlusPadded = new byte[decryptedTemp.length - 8] ;
      byte[] checksum = new byte[8];
      System.arraycopy(decryptedTemp, 0, keyPlusPadded, 0, keyPlusPadded.length);
      System.arraycopy(decryptedTemp, keyPlusPadded.length, checksum, 0, checksum.length);
      byte[] keysha1Check = CMSUtils.sha1Prefix(keyPlusPadded);

      // Compares all 8 checksum bytes; any mismatch rejects the KEK or the data.
      if (keysha1Check.length != checksum.length)
	  throw new InvalidKeyException("key Checksum Length DOES NOT Match");
      for (int i= 0; i < keysha1Check.length; i++) {
	  if (keysha1Check[i] != checksum[i])
	      throw new InvalidKeyException("key Checksum DOES NOT match");
	  }

//keyPlusPadded = < key size || key || padding >

      int ksize = keyPlusPadded[0] & 0xff; 
      // Guards the copy below: a length byte larger than the remaining bytes would overrun.
      if (ksize > keyPlusPadded.length - 1)
	  throw new InvalidInputException("Key size exceeds wrapped data");
      byte[] decryptedKey = new byte[ksize];
      System.arraycopy(keyPlusPadded, 1, decryptedKey, 0, ksize);

      // Example: 16 bytes with length byte 8 leave 16 - 8 - 1 = 7 bytes of padding, the largest
      // accepted.
      int paddingLen = keyPlusPadded.length - decryptedKey.length -1 ;
      if (paddingLen > 7)
	  throw new InvalidInputException("Padding is too long");

      
      return decryptedKey;


       }


  /**
   * Reverses wrapTripleDes with fixed sizes: 40 wrapped bytes, an 8-byte IV, then 32 bytes holding
   * a 24-byte key and an 8-byte checksum.
   */
  byte[] unwrapTripleDesKey(SymmetricKey k) throws InvalidKeyException,CipherException, InvalidInputException,
						  AlgorithmIdentifierException {
	

	    byte[] encryptedKey = spec.getWrappedKey();
	    if (encryptedKey.length != 40)
		throw new InvalidInputException(" Wrapped Key MUST be 40 Bytes in Length");
	    CBCAlgorithmIdentifier cca = new CBCAlgorithmIdentifier(CMS.des_ede3_cbc, defaultIv);
	    Cipher c=Cipher.getInstance(cca, k);
	    byte[]decryptedTemp=c.decrypt(encryptedKey);
	    c.erase();
	
	    // After reversal the inner IV is the first 8 bytes again, as wrapTripleDes laid it out.
	    byte[] decryptedTempReverse = CMSUtils.reverseBytes(decryptedTemp);
	    byte [] cms_tripleDesIv = new byte[8];
	    byte[] encryptedValArray = new byte[32];
	    System.arraycopy(decryptedTempReverse, 0, cms_tripleDesIv, 0, 8);
	    System.arraycopy(decryptedTempReverse, 8, encryptedValArray, 0, encryptedValArray.length);

	    CBCAlgorithmIdentifier cca1 = new CBCAlgorithmIdentifier(CMS.des_ede3_cbc, cms_tripleDesIv);
	    Cipher c1=Cipher.getInstance(cca1, k);
	    decryptedTemp=c1.decrypt(encryptedValArray);
	    c1.erase();

	    byte[] decryptedKey = new byte[24] ;
	    byte[] checksum = new byte[8];
	    System.arraycopy(decryptedTemp, 0, decryptedKey, 0, 24);
	    System.arraycopy(decryptedTemp, 24, checksum, 0, 8);
	    // The checksum is recomputed over the key bytes as recovered, which wrap took after the
	    // parity adjustment.
	    byte[] keysha1Check = CMSUtils.sha1Prefix(decryptedKey);
	    if (keysha1Check.length != checksum.length)
		throw new InvalidKeyException("key Checksum Length DOES NOT Match");
	    for (int i= 0; i < checksum.length; i++) {
		if (keysha1Check[i] != checksum[i])
		    throw new InvalidKeyException("key Checksum DOES NOT match");
		}
	
	    SymmetricKey sk = new SymmetricKey(decryptedKey, CMS.des_ede3_cbc);
	    // Odd parity is checked after the checksum, matching the order in which wrap set it.
	    if (!CryptoUtils.checkKeyParity(sk, 1))
		throw new InvalidKeyException("key Parity IS NOT Odd");
	    return decryptedKey;
	}

    private void clearEncoded() {
	encoded=null;
	}
    
  /**
   * Length of the cached encoding, built on demand.
   */
  public int length() {
	return buildSequence().length();
	}		
    

  protected void inputRecipientInfo(InputStream s) throws IOException {
   	ASN1ConstructedInputStream scis = new ASN1SequenceInputStream(s);
        // The version is read first and anything but 4 raises VersionException.
        version = new ASN1Integer(scis);
        if(!version.equals(4))
	    throw new VersionException(version.getValue(),4);
	ASN1ConstructedInputStream insis = new ASN1SequenceInputStream(scis);
	// The key identifier is read unconditionally, so parsing requires it even though buildSequence
	// treats it as optional.
	ASN1OctetString kid = new ASN1OctetString(insis);
	byte[] keyIdentifier = kid.getValue();
	Date kdate = null;
	ASN1Sequence othAtt = null;
	// Tag 24 is GeneralizedTime; the optional date is read only when that tag comes next.
	if (insis.hasMoreData() && insis.getCurrentTag()==24) {  // date is OPTIONAL
	    ASN1Date d= new ASN1Date(insis);
	    kdate = d.getValue();
	    }
	// Any further element is taken as the other-attribute SEQUENCE, and a fourth element is an
	// error.
	if (insis.hasMoreData()) {
	    othAtt= new ASN1Sequence(insis);
	    }
	if (insis.hasMoreData())
	    throw new IOException("KEKIdentifier Has more then 3 Elements");
	insis.terminate();
	keyEncryptionAlg = new AlgorithmIdentifier(scis);
	ASN1OctetString dataString = new ASN1OctetString(scis);
	encryptedKey = dataString. getValue();

	// A new spec is rebuilt from the parsed values, so the unwrap methods read the wrapped key
	// from it.
	spec=new CMSKEKRecipientInfoSpec(keyEncryptionAlg, encryptedKey);
	if (keyIdentifier != null) {
	    spec.setKeyIdentifier(keyIdentifier);
	    }
	if(kdate != null) {
	    spec.setKeyDate(kdate);
	    }
	if (othAtt != null) {
	    spec.setOtherKeyAttribute(othAtt);
	    }
	scis.terminate();
	// Dropping the cache makes the next output re-encode from the parsed fields.
	clearEncoded();
	}
    
    /**
     * Unwraps with the supplied KEK and labels the result with the content algorithm that the wrap
     * algorithm implies.
     */
    public SymmetricKey getContentEncryptionKey(SymmetricKey key)
                throws AlgorithmIdentifierException,
			InvalidInputException,
			InvalidKeyException,
			CipherException {
	if (keyEncryptionAlg.equals(CMS.id_alg_CMS3DESwrap)) {
	    return new SymmetricKey(unwrapTripleDesKey(key), CMS.des_ede3_cbc);
	    }
	else if (keyEncryptionAlg.equals(CMS.id_alg_CMSRC2wrap))
	    return new SymmetricKey(unwrapRc2Key(key), CMS.rc2_cbc);
	else throw new InvalidInputException("Unknown Key Wrap Algorithm: "+keyEncryptionAlg);
	}



    /**
     * Same unwrapping as getContentEncryptionKey, but returns the raw key bytes.
     */
    public byte[] getContentAuthenticationKey(SymmetricKey key)
	throws AlgorithmIdentifierException,
	       InvalidInputException, InvalidKeyException,
	       CipherException {
	if (keyEncryptionAlg.equals(CMS.id_alg_CMS3DESwrap)) {
	    return unwrapTripleDesKey(key);
	    }
	else if (keyEncryptionAlg.equals(CMS.id_alg_CMSRC2wrap))
	    return unwrapRc2Key(key);
	else throw new InvalidInputException("Unknown Key Wrap Algorithm: "+keyEncryptionAlg);
	}
    }
