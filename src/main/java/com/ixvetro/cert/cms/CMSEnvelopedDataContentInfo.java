package com.ixvetro.cert.cms;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1Set;
import com.ixvetro.ASN1.ASN1SetInputStream;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.cert.AttributeSet;
import com.ixvetro.cert.IssuerAndSerialNo;
import com.ixvetro.cert.X509;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.Cipher;
import com.ixvetro.crypto.CipherException;
import com.ixvetro.crypto.InvalidKeyException;
import com.ixvetro.crypto.Padding;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.SymmetricKey;
import com.ixvetro.crypto.SymmetricKeyGenerator;
import com.ixvetro.utils.FixedByteArrayOutputStream;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.UnsyncByteArrayOutputStream;
import com.ixvetro.utils.Utils;
import com.ixvetro.utils.VersionException;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**************************************************************************
	*
	* CMSEnvelopedDataContentInfo provides a class for manipulating
	* a CMS EnvelopedData object in a convenient way. 
	* For streamed reading, see {@link CMSEnvelopedDataInputStream}.
	*
	*
	*/

public class CMSEnvelopedDataContentInfo extends CMSContentInfo
{
  private OriginatorInfo originatorInfo;
  private SymmetricKey contentKey;
  private ASN1Integer version;
  private AttributeSet unprotectedAttribs;
  private Hashtable recipients;
  private EncryptedContentInfo enclosedContent;
  private boolean detached = false;

  private byte[] exposedContent = null; // cached encoding, cleared by update()
  // Access Methods, automatically update getExposedContent() in base

  /*-------------------------------------------------------------------*/
  /**
   * Sets the unprotected attributes of the EnvelopedData object.
   * Is is optional.
   */

  public void setUnprotectedAttribs(AttributeSet us)
  {
    unprotectedAttribs = us;
    update();
  }
  /*-------------------------------------------------------------------*/

  public Enumeration recipients()
  {
    return recipients.elements();
  }
  /*-------------------------------------------------------------------*/

  /**
   * If the enclosed content info is detached, true is returned.
   */

  public boolean isDetached()
  {
    if (enclosedContent.getEncryptedContent() == null)
      return true;
    else
      return false;
  }
  /*-------------------------------------------------------------------*/

  /**
   * Decrypts and returns the enclosed object, using the RecipientInfo
   * matching the given recipient certificate.
   * @param recipientPrivateKey the private key corresponding to the recipient
   * chosen to decrypt the content (represented by its recipientCertificate).
   * @param recipientCertificate selects the RecipientInfo to use
   * @return the enclosed CMS Object
   */

  public CMSContentInfo getEnclosed(PrivateKey recipientPrivateKey, X509 recipientCertificate) 
    throws AlgorithmIdentifierException, InvalidKeyException, CipherException, 
    UnknownRecipientException, InvalidInputException
  {
    IssuerAndSerialNo i = new IssuerAndSerialNo(recipientCertificate);
    // Recipients are keyed by IssuerAndSerialNo, by the hex string of a key-identifier hash, or by
    // a KEK spec; this lookup tries the issuer and serial number first, then the 64-bit and
    // 160-bit hashes as hex strings.
    CMSKeyTransRecipientInfo ri = (CMSKeyTransRecipientInfo)recipients.get(i);
    if (ri == null) {  // couldn't match IssuerAndSerialNo
      byte[] bh = CMSUtils.generateSPKI64(recipientCertificate);
      String hex;
      hex = Utils.toHexString(bh);
      // The hex string form matches how inputContent keys recipients that carry a subject key
      // identifier.
      ri = (CMSKeyTransRecipientInfo)recipients.get(hex);
      if (ri == null) {  // still, couldn't find matching RecipientInfo
        byte[] sh = CMSUtils.generateSPKI160(recipientCertificate);
        hex = Utils.toHexString(sh);
        ri = (CMSKeyTransRecipientInfo)recipients.get(hex);
        if (ri == null)
          throw new UnknownRecipientException("No matching RecipientInfo found");
      }
    }
    // A found RecipientInfo is assumed to be key transport; the cast above throws
    // ClassCastException if the key maps to another type.
    return enclosedContent.decryptContent(ri.getContentEncryptionKey(recipientPrivateKey));
  }

  /*-------------------------------------------------------------------*/
  /**
   * Constructs a new CMSEnvelopedDataContentInfo from an 
   * InputStream of DER encoded data. The caller is
   * responsible for providing appropriate InputStreams, e.g. mapping
   * BASE64 encoded data to a BASE64 decoding stream.
   *
   * @param fromStream InputStream to read from
   */

  public CMSEnvelopedDataContentInfo (InputStream fromStream) throws IOException
  {
    super(CMS.id_envelopedData);
    input(fromStream);
  }
  /*-------------------------------------------------------------------*/

  /**
   * Initializes the CMSEnvelopedDataContentInfo object to detached.
   */

  public void writeDetached(boolean flag)
  {
    detached = flag;
    enclosedContent.setDetached(flag);
    update();
  }
  /*-------------------------------------------------------------------*/
  /**
   * Constructs a new CMSEnvelopedDataContentInfo from the given
   * CMSContentInfo to be enclosed. A new content encryption key is
   * generated for the given algorithm.
   * Afterwards, recipients need to be added to the object.
   *
   * @param ciToEnclose the initial object to be enclosed.
   * @param alg the AlgorithmIdentifier of the symmetric algorithm used
   * to enclose the object specified here (ciToEnclose)
   */

  public CMSEnvelopedDataContentInfo (CMSContentInfo ciToEnclose,	AlgorithmIdentifier alg)
    throws CipherException, AlgorithmIdentifierException
  {
    super(CMS.id_envelopedData);
    if (ciToEnclose == null)
      throw new IllegalArgumentException("Null Content Info");
    // A fresh content key is generated for every envelope and shared by all recipients added
    // later, each of which wraps this same key.
    contentKey = SymmetricKeyGenerator.getInstance(alg).generateKey();
    Cipher cipher = null;
    try {
      // Content is always encrypted with PKCS5 padding. The key was just generated for this
      // algorithm, so InvalidKeyException is rewrapped as a CipherException.
      cipher = Cipher.getInstance(alg, contentKey, Padding.PKCS5);
    } catch (InvalidKeyException e) {
      throw new CipherException(e.toString());
    }
    enclosedContent = new EncryptedContentInfo(ciToEnclose, cipher);
    // Only this constructor and input() create the recipient table; with the no-argument
    // constructor, addRecipient and getExposedContent fail until content has been read in.
    recipients = new Hashtable();
  }
  /*-------------------------------------------------------------------*/

  /**
   * Compares the CMSEnvelopedData object with the one given by the
   * parameter objectToCompareTo, by comparing their hash codes.
   * @param objectToCompareTo instance of CMS data object
   * to compare this object to.
   */

  public boolean equals(Object objectToCompareTo)
  {
    if (!(objectToCompareTo instanceof CMSEnvelopedDataContentInfo))
      return false;
    CMSEnvelopedDataContentInfo edi = (CMSEnvelopedDataContentInfo)objectToCompareTo;
    // Equality rests on hash codes of the full DER encoding, so two distinct encodings whose
    // hashes collide compare equal.
    if (this.hashCode() == edi.hashCode())
      return true;
    else
      return false;
  }
  
  public String toString()
  {
    StringBuffer buf = new StringBuffer();
    
    // version is only set by getExposedContent or inputContent, so it is omitted for an object
    // that has never been encoded or read.
    if (version != null)
      buf.append("Version: " + version.intValue() + "\n");

    if (isDetached())
      buf.append("detached CMS 'envelopedData' object\n");
    else
      buf.append("CMS 'envelopedData' object, encloses " + enclosedContent.toString() + 
                 ", " + Utils.plural(recipients.size(), "recipient") + "\n");

    Enumeration en = recipients.elements();
    while (en.hasMoreElements()) {
      CMSRecipientInfo ri = (CMSRecipientInfo)en.nextElement();
      buf.append("RecipientInfo: " + ri.toString());
    }

    return buf.toString();
  }
  /*-------------------------------------------------------------------*/
  /**
   * Adds a recipient with an initialized CMSRecipientInfoSpec
   */

  public void addRecipient(CMSRecipientInfoSpec ris) throws 
    AlgorithmIdentifierException, CipherException, InvalidInputException, InvalidKeyException
  {
    if (ris instanceof CMSKeyTransRecipientInfoSpec) {
      CMSKeyTransRecipientInfoSpec kts = (CMSKeyTransRecipientInfoSpec)ris;
      // The recipient is keyed by IASN when no SPKI is given, else by the hex string of the SPKI,
      // as getEnclosed and inputContent look it up.
      if (kts.getSPKI() == null) 
	recipients.put(kts.getIASN(), new CMSKeyTransRecipientInfo(contentKey, kts.getRecipientKey(),
								   kts.getIASN(), kts.getKeyEncryptionAlgID()));
      else
	recipients.put(Utils.toHexString(kts.getSPKI()), new CMSKeyTransRecipientInfo(contentKey, kts.getRecipientKey(),
								   kts.getSPKI(), kts.getKeyEncryptionAlgID()));
      
    } else if (ris instanceof CMSKEKRecipientInfoSpec) {
      CMSKEKRecipientInfoSpec kspec = (CMSKEKRecipientInfoSpec)ris;
      // The spec itself is the key, so a lookup only succeeds if the spec's equals and hashCode
      // match the one built in getEnclosed.
      recipients.put(kspec, new CMSKEKRecipientInfo(contentKey, kspec));
    } else 
      throw new InvalidInputException("Unrecognized CMSRecipientInfo Type");
    // Every change to the recipient table discards the cached encoding, because the version and
    // the RecipientInfos set depend on it.
    update();
  }
  /*-------------------------------------------------------------------*/

  /**
   * Hashes the ASN1 output value of the CMSEnvelopedData object.
   * @return hash-value of the object
   */

  public int hashCode()
  {
    try {
      UnsyncByteArrayOutputStream bout = new UnsyncByteArrayOutputStream();
      output(bout);
      // The bytes go through the default charset into a String before hashing, so the result is
      // only stable for one platform charset.
      return new String(bout.toByteArray()).hashCode();
    } catch (IOException e) {
      throw new StreamableOutputException(e.toString());
    }
  }
  /*-------------------------------------------------------------------*/

  /**
   * returns OriginatorInfo, may be null.
   */

  public OriginatorInfo getOriginatorInfo()
  {
    return originatorInfo;
  }
  /*-------------------------------------------------------------------*/

  /**
   * Sets the OriginatorInfo element of the CMS message.
   * It is optional, thus if not used, <code>null</code> should be
   * provided as a value.
   */

  public void setOriginatorInfo(OriginatorInfo oi) 
  {
    originatorInfo = oi;
    update();
  }

  /*-------------------------------------------------------------------*/
  public ASN1ObjectID getEnclosedContentType()
  {
    return enclosedContent.getContentType();
  }
  
  /*-------------------------------------------------------------------*/

  /**
   * Returns the EnvelopedData version.
   */

  public ASN1Integer getVersion()
  {
    return version;
  }
  /*-------------------------------------------------------------------*/
  /**
   * Constructs an empty CMSEnvelopedDataContentInfo, which does not
   * enclose any object yet.
   */

  public CMSEnvelopedDataContentInfo ()
  {
    super(CMS.id_envelopedData);
  }
  /*-------------------------------------------------------------------*/


  /*-------------------------------------------------------------------*/
  /**
   * returns the (encrypted) enclosed CMS object, in octet string form.
   */

  public byte[] getEncryptedContent()
  {
    return enclosedContent.getEncryptedContent();
  }
  /*-------------------------------------------------------------------*/

  /**
   * Called when components of the EnvelopedData structure have changed;
   * discards the cached encoding.
   */

  protected void update()
  {
    super.update();
    // Clearing the cache makes the next getExposedContent rebuild the encoding and recompute the
    // version.
    exposedContent = null;
  }
  /*-------------------------------------------------------------------*/


  /*-------------------------------------------------------------------*/
  /**
   * Adds a recipient to the CMS message, identified by a hash of the
   * subject public key of its certificate.
   * @param recipientCertificate X509 certificate of the recipient
   * @param algorithm the key encryption AlgorithmIdentifier
   * @param use64 true to identify the recipient by the 64 bit hash,
   * false for the 160 bit hash
   * @see CMSUtils#generateSPKI64
   * @see CMSUtils#generateSPKI160
   */

  public void addRecipient(X509 recipientCertificate, AlgorithmIdentifier algorithm, boolean use64)
    throws AlgorithmIdentifierException, CipherException, InvalidKeyException
  {
    if (recipientCertificate == null)
      throw new IllegalArgumentException("Null Recipient Certificate");
    byte[] byteHash = null;
    if (use64)
      byteHash = CMSUtils.generateSPKI64(recipientCertificate);
    else
      byteHash = CMSUtils.generateSPKI160(recipientCertificate);
    // Keyed by the hex string, so that getEnclosed finds it and adding it twice replaces it.
    recipients.put(Utils.toHexString(byteHash), new CMSKeyTransRecipientInfo(contentKey, recipientCertificate.getPublicKey(),
							  byteHash, algorithm));
    update();
  }

  /**
   * Returns only the version number as BigInteger object.
   */

  public BigInteger getVersionNumber()
  {
    return version.getValue();
  }
  /*-------------------------------------------------------------------*/
  /**
   * Sets the encrypted enclosed CMS Object, in form of a byte[] octet stream
   */

  public void setEnclosed(byte[] encryptedCMSContent)
  {
    if (encryptedCMSContent == null)
      throw new IllegalArgumentException("Null Original Encrypted Content");
    enclosedContent.setEncryptedContent(encryptedCMSContent);
    update();
  }
  /*-------------------------------------------------------------------*/
  /**
   * Adds a recipient to the Enveloped Data, using a predefined key for 
   * encrypting the content encryption key.
   * @param alg specifier of the key-encryption algorithm
   * @param wKey the key encryption key
   * @param keyIdentifier identifies the key encryption key
   * @param keyDate optional date of the key
   * @param keyOtherAttributes optional other key attributes
   */

  
  public void addRecipient(AlgorithmIdentifier alg, SymmetricKey wKey, 
			   byte[] keyIdentifier, Date keyDate,
			   ASN1Sequence keyOtherAttributes) throws AlgorithmIdentifierException, CipherException, InvalidKeyException, InvalidInputException
  {
    CMSKEKRecipientInfoSpec rkidspec = new CMSKEKRecipientInfoSpec(alg, wKey, keyIdentifier, keyDate, 
								   keyOtherAttributes);
    // An equal spec replaces the earlier entry, which then wraps the current content key.
    recipients.put(rkidspec, new CMSKEKRecipientInfo(contentKey, rkidspec));
    update();
  }

  /*-------------------------------------------------------------------*/

  /**
   * returns the AlgorithmIdentifier representative of the algorithm
   * used for encrypting the enclosed content.
   */

  public AlgorithmIdentifier getContentEncryptionAlgID()
  {
    return enclosedContent.getAlgorithmIdentifier();
  }
  /*-------------------------------------------------------------------*/

  /**
   * If unprotected attributes have been set, the content is returned.
   * Otherwise <code>null</code> is returned.
   */

  public AttributeSet getUnprotectedAttribs()
  {
    return unprotectedAttribs;
  }
  /*-------------------------------------------------------------------*/
  /**
   * Adds a recipient to the CMS message, identified by the issuer and
   * serial number of its certificate.
   * @param recipientCertificate X509 certificate of the recipient
   * @param algorithm the key encryption AlgorithmIdentifier
   */

  public void addRecipient(X509 recipientCertificate, AlgorithmIdentifier algorithm)
    throws AlgorithmIdentifierException, CipherException, InvalidKeyException
  {
    if (recipientCertificate == null)
      throw new IllegalArgumentException("Null Recipient Certificate");
    IssuerAndSerialNo i = new IssuerAndSerialNo(recipientCertificate);
    // Adding the same certificate again replaces the previous RecipientInfo, since
    // IssuerAndSerialNo is the key.
    recipients.put(i, new CMSKeyTransRecipientInfo(contentKey, recipientCertificate.getPublicKey(),
						   i, algorithm));
    update();
  }
  
  /*-------------------------------------------------------------------*/

  protected byte[] getExposedContent()
  {
    if (exposedContent == null) {
      if (enclosedContent == null)
        return null;
      try {
	UnsyncByteArrayOutputStream outputBuffer = new UnsyncByteArrayOutputStream();
	
	// Version 0 is used only when there is no originatorInfo, every RecipientInfo is version 0,
	// and there are no unprotected attributes; otherwise 2. Version 4 KEK recipients therefore
	// force version 2.
	boolean setVersionZero = true;

        if (originatorInfo != null)
          setVersionZero = false;

        if (setVersionZero) {
          Enumeration en = recipients.elements();

          while (setVersionZero && en.hasMoreElements()) {
            CMSRecipientInfo ri = (CMSRecipientInfo)en.nextElement();
            if (!ri.getVersion().equals(0))
              setVersionZero = false;
          }
        }

        if (unprotectedAttribs != null)
          setVersionZero = false;

        if (setVersionZero)
	  version = new ASN1Integer(0L);
        else
          version = new ASN1Integer(2L);

	version.output(outputBuffer);
        
	if (originatorInfo != null) {
	  // OriginatorInfo is encoded under implicit tag [0], matching the tag inputContent turns back
	  // into SEQUENCE.
	  ASN1GenericConstructed oi = 
	    (ASN1GenericConstructed)ASN1Utils.addImplicitTag(originatorInfo, 0);
	  oi.output(outputBuffer);
	}
	ASN1Set rseq = new ASN1Set();
	Enumeration en = recipients.elements();
	
	while (en.hasMoreElements()) {
	  CMSRecipientInfo ri = (CMSRecipientInfo)en.nextElement();
	  
          if (ri instanceof CMSKeyTransRecipientInfo) {
            ASN1Integer rversion = ((CMSKeyTransRecipientInfo)ri).getVersion();
	  
	    // version for KeyTransRecipientInfo

	    if (rversion.equals(0) || rversion.equals(2))
	      rseq.addElement((CMSKeyTransRecipientInfo)ri);
	    else
	      throw new IOException("Version 0/2 but Not KeyTransportRecipientInfo");

          } else if (ri instanceof CMSKEKRecipientInfo) {

            // Version for KEKRecipientInfo

            ASN1Integer kversion = ((CMSKEKRecipientInfo)ri).getVersion();
            // KEK recipients go into the set under implicit tag [2]; key transport ones are added
            // untagged.
            if (kversion.equals(4))
              rseq.addElement((ASN1GenericConstructed)ASN1Utils.addImplicitTag((CMSKEKRecipientInfo)ri, 2));
            else
              throw new IOException("Version 4 but Not KEKRecipientInfo");
          } else
            throw new IOException("Unknown/Unsupported RecipientInfo ");
        }
	rseq.output(outputBuffer);
	enclosedContent.output(outputBuffer);
        if (unprotectedAttribs != null) {
          // Unprotected attributes use implicit tag [1], which inputContent restores to SET (17).
          ASN1GenericConstructed uaset =
            (ASN1GenericConstructed)ASN1Utils.addImplicitTag(unprotectedAttribs, 1);
          uaset.output(outputBuffer);
        }
	byte[] nPart = outputBuffer.toByteArray();
        // The body is built first so its length is known before the SEQUENCE header is written;
        // header and body are then copied into one exact-size array.
        byte[] header = Utils.toBytes(ASN1Sequence.makeHeader(nPart.length));
        FixedByteArrayOutputStream outputContent = 
          new FixedByteArrayOutputStream(header.length + nPart.length);
        outputContent.write(header, 0, header.length);
        outputContent.write(nPart, 0, nPart.length);
	exposedContent = outputContent.toByteArray();
      } catch (IOException e) {
	throw new StreamableOutputException(e.toString());
      } catch (NullPointerException e) {
        throw new StreamableOutputException("CMS Object is not initialized: "+e.toString());
      }
    }
    return exposedContent;
  }




  

  /*-------------------------------------------------------------------*/
  /**
   * Decrypts and returns the enclosed object, using the KEKRecipientInfo
   * matching the given key identifier and date.
   * @param recipientKey the (secret) key to use for extracting the content.
   * It is typically used when recipients have a preshared (symmetric) key.
   * @param keyIdentifier identifies the KEKRecipientInfo to use
   * @param keyDate optional date of the key
   * @return the enclosed CMS Object
   */

  public CMSContentInfo getEnclosed(SymmetricKey recipientKey, byte[] keyIdentifier, Date keyDate) throws AlgorithmIdentifierException, InvalidKeyException, CipherException, UnknownRecipientException, InvalidInputException
  {
    return getEnclosed(recipientKey, keyIdentifier, keyDate, null);
  }
  /*-------------------------------------------------------------------*/

  /**
   * Decrypts and returns the enclosed object, using the KEKRecipientInfo
   * matching the given key identifier.
   * @param recipientKey the (secret) key to use for extracting the content.
   * It is typically used when recipients have a preshared (symmetric) key.
   * @param keyIdentifier identifies the KEKRecipientInfo to use
   * @return the enclosed CMS Object
   */

  public CMSContentInfo getEnclosed(SymmetricKey recipientKey, byte[] keyIdentifier) throws AlgorithmIdentifierException, InvalidKeyException, CipherException, UnknownRecipientException, InvalidInputException
  {
    return getEnclosed(recipientKey, keyIdentifier, null);
  }

  
  public CMSContentInfo getEnclosed(SymmetricKey recipientKey, byte[] keyIdentifier, Date keyDate,
				    ASN1Sequence kOtherKeyAttributes) throws AlgorithmIdentifierException, InvalidKeyException, CipherException, UnknownRecipientException, InvalidInputException
  {
    // The algorithm is fixed to 3DES wrap just to build a lookup key; the match depends on how the
    // spec's equality treats the algorithm.
    CMSKEKRecipientInfoSpec recipientSpec = new CMSKEKRecipientInfoSpec(CMS.id_alg_CMS3DESwrap,
          recipientKey, keyIdentifier);

    if (keyDate != null)
      recipientSpec.setKeyDate(keyDate);

    if (kOtherKeyAttributes != null)
      recipientSpec.setOtherKeyAttribute(kOtherKeyAttributes);
    CMSRecipientInfo ri = (CMSRecipientInfo)recipients.get(recipientSpec);
    if (ri == null)  // couldn't match the KEK recipient spec
      throw new UnknownRecipientException("No matching RecipientInfo Found");
    else {
      CMSKEKRecipientInfo kri = null;
      if (ri instanceof CMSKEKRecipientInfo) {
        kri = (CMSKEKRecipientInfo)ri;
        return enclosedContent.decryptContent(kri.getContentEncryptionKey(recipientKey));
      } else
        throw new CipherException("RecipientInfo is not of type Key Encipherment");
    }
  }

  /*-------------------------------------------------------------------*/

  protected void setExposedContent(byte[] content)
  {
    // Setting this bypasses the rebuild until the next update() discards it.
    exposedContent = content;
  }
  /*-------------------------------------------------------------------*/

  protected void inputContent(InputStream fromStream) throws IOException
  {
    ASN1ConstructedInputStream is = new ASN1SequenceInputStream(fromStream);

    version = new ASN1Integer(is);

    if (!version.equals(0) && !version.equals(2))
	throw new VersionException("Expected Version 0 or 2 But Got " + version.getValue().toString());
    // Tag [0] marks optional originatorInfo; it is retagged as SEQUENCE (16) before decoding.
    if (is.getCurrentTag() == 0) {
      is.setCurrentTag(16); // SEQUENCE
      originatorInfo = new OriginatorInfo(is);
    } else
      originatorInfo = null;

    // Read Recipient Infos
    
    recipients = new Hashtable();
    ASN1ConstructedInputStream setStream = new ASN1SetInputStream(is);
    while (setStream.hasMoreData()) {
      CMSRecipientInfo ri = CMSRecipientInfo.inputInstance(setStream);
      
      if (ri instanceof CMSKeyTransRecipientInfo) {
        CMSKeyTransRecipientInfo rri = (CMSKeyTransRecipientInfo)ri;
        if (rri.getSPKI() == null)
          recipients.put(rri.getIASN(), rri);
        else
          recipients.put(Utils.toHexString(rri.getSPKI()), rri);
      } else if (ri instanceof CMSKEKRecipientInfo) {
        CMSKEKRecipientInfo kri = (CMSKEKRecipientInfo)ri;
        recipients.put(kri.getRecipientInfoSpec(), kri);
      } else {
        throw new IOException("Unknown CMSRecipientInfo Type");
      }
    }
    // The recipients SET must be terminated before EncryptedContentInfo is read from the outer
    // stream.
    setStream.terminate();

    enclosedContent = new EncryptedContentInfo(is);

    // check for unauthenticatedAttributes

    if (is.hasMoreData()) {
      if (is.getCurrentTag() == 1) {
        is.setCurrentTag(17); // correct the tag back to SET

	unprotectedAttribs = new AttributeSet(is);
      } else
        throw new IOException("Expected Unprotected Attributes");
    } else
      unprotectedAttribs = null;


    is.terminate();
    // Absent encrypted content marks the object as detached.
    if (enclosedContent.getEncryptedContent() == null)
      detached = true;
  }
  /*-------------------------------------------------------------------*/

}
