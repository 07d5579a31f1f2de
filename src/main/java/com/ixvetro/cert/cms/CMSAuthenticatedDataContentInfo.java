package com.ixvetro.cert.cms;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1Set;
import com.ixvetro.ASN1.ASN1SetInputStream;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.cert.AttributeSet;
import com.ixvetro.cert.IssuerAndSerialNo;
import com.ixvetro.cert.X509;
import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.AuthenticationException;
import com.ixvetro.crypto.CipherException;
import com.ixvetro.crypto.HMAC;
import com.ixvetro.crypto.InvalidKeyException;
import com.ixvetro.crypto.MessageDigest;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.SymmetricKey;
import com.ixvetro.utils.CryptoUtils;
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
import java.util.Vector;

/**
    The class corresponding to the CMS 'authenticatedData' content type.
    This class provides support for the Cryptographic Message Syntax
    (CMS) 'authenticatedData' content type. To verify received
  messages, they must first be read using the
  CMSContentInfoInputStream or the CMSAuthenticatedDataInputStream.
  To construct a new message, create a new object of the class and set
  appropriate attributes and methods and use with the
  CMSContentInfoOutputStream or CMSAuthenticatedDataOutputStream.
  */

public class CMSAuthenticatedDataContentInfo extends CMSContentInfo {

  /**
   * Set to 0 by the building constructors; inputContent rejects any other value.
   */
  private ASN1Integer version;
  /**
   * Keys: an IssuerAndSerialNo, the hex string of a SubjectPublicKeyInfo identifier, or a
   * CMSKEKRecipientInfoSpec. The verifyMAC lookups must build keys the same way. A put with an
   * equal key replaces the earlier recipient.
   */
  private Hashtable recipientInfos;
  /**
   * Holds the MAC key. It is wrapped for each added recipient, and verifyMAC replaces it with the
   * key it recovers.
   */
  private SymmetricKey contentKey;
  private OriginatorInfo originatorInfo;
  private AlgorithmIdentifier macAlgorithm;
  private byte[] mac;
  private AlgorithmIdentifier digestAlgorithm;
  private AttributeSet authenticatedAttributes;
  private AttributeSet unauthenticatedAttributes;
  private EncryptedContentInfo reserved;
  private CMSContentInfo enclosedContent;
  /**
   * Cached encoding of this object. update() clears it and getExposedContent rebuilds it.
   */
  private byte[] exposedContent = null;
  private boolean detached = false;

  /** Returns the version number of this CMS 'authenticatedData' object */

  public ASN1Integer getVersion() { return version; }

  /**
   * Returns the DER SEQUENCE for this object and caches it until the next update(). Returns null
   * when nothing is enclosed. Fields are written in the same order inputContent reads them:
   * version, [0] originatorInfo, recipientInfos SET, macAlgorithm, [1] digestAlgorithm,
   * encapsulated content, [2] authenticatedAttributes, mac, [3] unauthenticatedAttributes.
   * Changing this order breaks round trips.
   */
  protected byte[] getExposedContent() {
    if (exposedContent != null) return exposedContent;
    if (enclosedContent == null) return null;
    try {
      UnsyncByteArrayOutputStream bstr = new UnsyncByteArrayOutputStream();
      version.output(bstr);
      if (originatorInfo != null)
  	((ASN1GenericConstructed) ASN1Utils.addImplicitTag(originatorInfo, 0)).output(bstr);
      ASN1Set recipientInfoSet = new ASN1Set();
      Enumeration e = recipientInfos.elements();
      CMSRecipientInfo ri;
      // An empty table yields an empty SET, which is still written.
      while(e != null && e.hasMoreElements()) {
	ri = (CMSRecipientInfo) e.nextElement();
	// Key transport entries are written untagged, and only at versions 0 or 2.
	if (ri instanceof CMSKeyTransRecipientInfo) { /* versions 0 or 2 */
	  ASN1Integer v = ((CMSKeyTransRecipientInfo) ri).getVersion();
	  if (!v.equals(0) && !v.equals(2))
	    throw new IOException("Version 0/2 but Not KeyTransportRecipientInfo");
	  recipientInfoSet.addElement(((CMSKeyTransRecipientInfo) ri));
	} else if (ri instanceof CMSKEKRecipientInfo) {
	  if (!((CMSKEKRecipientInfo) ri).getVersion().equals(4))
	    throw new IOException("Version 4 but Not KEKRecipientInfo");
	  // KEK entries carry the implicit [2] tag that lets a reader tell them apart from key
	  // transport entries.
	  recipientInfoSet.addElement((ASN1GenericConstructed) ASN1Utils.addImplicitTag((CMSKEKRecipientInfo) ri, 2));
	} else throw new IOException("Unknown/Invalid RecipientInfo ");
      }
      recipientInfoSet.output(bstr);
      macAlgorithm.output(bstr);
      if (digestAlgorithm != null)
	((ASN1GenericConstructed) ASN1Utils.addImplicitTag(digestAlgorithm, 1)).output(bstr);
      // When detached is true the content itself is left out of the encoding.
      ContentInfoCodec eci =  new ContentInfoCodec(enclosedContent, !detached);
      eci.output(bstr);
      if (authenticatedAttributes != null)
	((ASN1GenericConstructed) ASN1Utils.addImplicitTag(authenticatedAttributes, 2)).output(bstr);
      new ASN1OctetString(mac).output(bstr);
      if (unauthenticatedAttributes != null)
	((ASN1GenericConstructed) ASN1Utils.addImplicitTag(unauthenticatedAttributes, 3)).output(bstr);
      byte[] content = bstr.toByteArray();
      // The header depends on the content length, so the body is encoded first. This lets the
      // final buffer be sized exactly: header length plus content length.
      byte[] header = Utils.toBytes(ASN1Sequence.makeHeader(content.length));
      FixedByteArrayOutputStream fbstr = new FixedByteArrayOutputStream(header.length + content.length);
      fbstr.write(header, 0, header.length);
      fbstr.write(content, 0, content.length);
      exposedContent = fbstr.toByteArray();
    } catch (IOException ioe) {
      // IOExceptions from encoding leave this method as StreamableOutputException.
      throw new StreamableOutputException(ioe.toString());
    }
    return exposedContent;
  }

  /**
     Add a recipient of the enclosed content.
     @param spec The recipient to be added.
  */

  public void addRecipient(CMSRecipientInfoSpec spec)
    throws AlgorithmIdentifierException, CipherException,
    InvalidInputException, InvalidKeyException {
    // The table key matches the identifier the recipient info carries. That is the
    // IssuerAndSerialNo when no SPKI identifier is given, otherwise the hex form of the SPKI
    // bytes. contentKey must already be set, because it is wrapped here.
    if (spec instanceof CMSKeyTransRecipientInfoSpec) {
      CMSKeyTransRecipientInfoSpec kt = (CMSKeyTransRecipientInfoSpec) spec;
      if (kt.getSPKI() == null)
	recipientInfos.put(kt.getIASN(),
	    new CMSKeyTransRecipientInfo(contentKey, kt.getRecipientKey(), kt.getIASN(), kt.getKeyEncryptionAlgID()));
      else
	recipientInfos.put(Utils.toHexString(kt.getSPKI()),
	    new CMSKeyTransRecipientInfo(contentKey, kt.getRecipientKey(), kt.getSPKI(), kt.getKeyEncryptionAlgID()));
    } else if (spec instanceof CMSKEKRecipientInfoSpec) {
      CMSKEKRecipientInfoSpec kekspec = (CMSKEKRecipientInfoSpec) spec;
      recipientInfos.put(kekspec, new CMSKEKRecipientInfo(contentKey, kekspec));
    } else throw new InvalidInputException("Unrecognized CMSRecipientInfo Type");
    update();
  }

  /**
   * Every mutator must call this, so that a stale cached encoding is not returned.
   */
  protected void update() {
    super.update();
    exposedContent = null;
    return;
  }


  /**
     Create a new CMS 'authenticatedData' object corresponding to
     'enc'. Optional fields can be set using the various 'set'
     and 'add' methods.
     @param enc The object being enclosed.
     @param macKey The key to be used as input to the MAC algorithm.
     @param digAlgID If specified, a digest of the enclosed content is
            added to the authenticated attributes and the MAC is
            computed over the digest of the DER encoding of the
            authenticated attributes.
  */

  public CMSAuthenticatedDataContentInfo(CMSContentInfo enc,
				 SymmetricKey macKey,
                                 OriginatorInfo origInfo,
				 AlgorithmIdentifier algID,
                                 AlgorithmIdentifier digAlgID,
				 AttributeSet authAttributes,
                                 AttributeSet unauthAttributes)
    throws InvalidInputException, AlgorithmIdentifierException {
    // The MAC key's own algorithm ID decides whether 3DES key parity is applied.
    this(enc, macKey, macKey.getAlgID(), origInfo, algID, digAlgID, authAttributes, unauthAttributes);
  }

  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("Version: " + version.intValue() + "\n");
    buf.append("OriginatorInfo: " + (originatorInfo == null ? "Missing\n" : "Present\n"));
    if (isDetached())
      buf.append("degenerate CMS 'authenticatedData' object\n");
    else
      buf.append("CMS 'authenticatededData' object, encloses " + enclosedContent + ", "
		 + Utils.plural(recipientInfos.size(), "recipient") + "\n");
    Enumeration e = recipientInfos.elements();
    while (e.hasMoreElements()) {
      CMSRecipientInfo ri = (CMSRecipientInfo) e.nextElement();
      buf.append("RecipientInfo: " + ri.toString() + "\n");
    }
    buf.append("MAC Algorithm:" + macAlgorithm + "\n");
    buf.append("Digest Algorithm: " + (digestAlgorithm == null ? "Missing\n" : digestAlgorithm + "\n"));
    buf.append("AuthenticatedAttributes: "
	       + (authenticatedAttributes == null ? "Missing\n" : authenticatedAttributes + "\n"));
    buf.append("MAC:" + Utils.toHexString(mac) + "\n");
    buf.append("UnauthenticatedAttributes: "
	       + (unauthenticatedAttributes == null ? "Missing\n" : unauthenticatedAttributes + "\n"));
    return buf.toString();
  }

  /**
     Returns true if no content is enclosed, or if the enclosed
     content (other than a nested CMS object) is detached.
  */

  public boolean isDetached() {
    // Nested CMS types (digested, signed, authenticated, encrypted, enveloped) are never reported
    // as detached. Any other content answers for itself. With no enclosed content the answer is
    // true.
    if (enclosedContent == null) return true;
    ASN1ObjectID contentType = enclosedContent.getContentType();
    if (!contentType.equals(CMS.id_digestedData) && !contentType.equals(CMS.id_signedData)
	&& !contentType.equals(CMS.id_ct_authData) && !contentType.equals(CMS.id_encryptedData)
	&& !contentType.equals(CMS.id_envelopedData))
      return enclosedContent.isDetached();
    return false;
  }

  /**
     Read a CMS 'authenticatedData' object from the given stream.
     @param is The input stream.
  */

  public CMSAuthenticatedDataContentInfo(InputStream is) throws IOException {
    super(CMS.id_ct_authData);
    input(is);
  }

  /** Sets the enclosed content. A message built here is MAC'ed again over it; one that was
      read keeps the MAC it carries, to be verified against this content. */

  public void setEnclosed(CMSContentInfo enclosedContent) throws InvalidInputException {
    this.enclosedContent = enclosedContent;
    if (contentKey != null) setAuthenticatedAttributes(authenticatedAttributes, digestAlgorithm);
    update();
  }

  /** Sets the originator information. */

  public void setOriginatorInfo(OriginatorInfo originatorInfo) {
    this.originatorInfo = originatorInfo;
    update();
  }

  /** Returns the enclosed content. */

  public CMSContentInfo getEnclosed() { return enclosedContent; }


  /**
     Create a new CMS 'authenticatedData' object corresponding to
     'enc'. Optional fields can be set using the various 'set'
     and 'add' methods or afterwards through 'set' and 'add' methods.
     @param enc The object being enclosed.
     @param macKey The key to be used as input to the MAC algorithm.
  */

  public CMSAuthenticatedDataContentInfo(CMSContentInfo enc,
                                 SymmetricKey macKey,
				 AlgorithmIdentifier algID) throws InvalidInputException, AlgorithmIdentifierException
  { this(enc, macKey, null, algID, null, null, null); }

  /**
   * enc and keyAlgID must not be null, as both are dereferenced. Recipients can only be added
   * after this returns, because recipientInfos is created here.
   */
  public CMSAuthenticatedDataContentInfo(CMSContentInfo enc,
				 SymmetricKey macKey,
				 AlgorithmIdentifier keyAlgID,
                                 OriginatorInfo origInfo,
				 AlgorithmIdentifier algID,
                                 AlgorithmIdentifier digAlgID,
				 AttributeSet authAttributes,
                                 AttributeSet unauthAttributes)
    throws InvalidInputException, AlgorithmIdentifierException {
    super(CMS.id_ct_authData);
    version = new ASN1Integer(0L);
    originatorInfo = origInfo;
    macAlgorithm = algID;
    digestAlgorithm = digAlgID;
    authenticatedAttributes = authAttributes;
    unauthenticatedAttributes = unauthAttributes;
    enclosedContent = enc;
    // A digest algorithm and authenticated attributes must be given together or not at all.
    if ((digestAlgorithm != null && authAttributes == null) ||
	(authAttributes != null && digestAlgorithm == null)) 
      throw new InvalidInputException("Expected both Digest Algorithm and AuthenticatedAttributes");
    // Content other than id-data needs authenticated attributes.
    if (!enclosedContent.getContentType().equals(CMS.id_data) &&
        authAttributes == null)
      throw new InvalidInputException("Authenticated Content is not id-data: AuthenticatedAttributes MUST be present");
    // For a des_ede3_cbc key algorithm, key parity is set on macKey itself before it is stored.
    if (keyAlgID.equals(CMS.des_ede3_cbc))
      CryptoUtils.setKeyParity(macKey, 1);
    this.contentKey = macKey;
    // The contentType and messageDigest attributes are added to the caller's AttributeSet object.
    // This must happen before computeMac, which requires both attributes and checks them against
    // the content.
    if (authenticatedAttributes != null) { /* digest the content */
      MessageDigest digest = MessageDigest.getInstance(digestAlgorithm);
      enclosedContent.computeDigest(digest);
      authenticatedAttributes.addAttribute(CMS.id_contentType, enclosedContent.getContentType());
      authenticatedAttributes.addAttribute(CMS.id_messageDigest,
					   new ASN1OctetString(digest.getDigestBits()));
    }
    recipientInfos = new Hashtable();
    // The MAC is computed here. Only setAuthenticatedAttributes recomputes it afterwards.
    try { mac = computeMac(); }
    catch (AuthenticationException ae) {
      throw new InvalidInputException(ae.toString()); }
  }

  /** Returns the type of the content authenticated.
      @return content type
  */

  public ASN1ObjectID getEnclosedContentType() {
    return enclosedContent.getContentType();
  }

  /**
     Add an intended recipient of the enclosed content.
     @param kekAlgID The algorithm to be used to encrypt the
     content-encryption key.
     @param kek The key encryption key used to encrypt the
     content-encryption key.
     @param keyID The identifier for this key known by both the
     sender and the receiver.
     @param keyDate The secondary key identifier.
     @param keyAttribute The third key identifier.
  */

  public
    void addRecipient(AlgorithmIdentifier kekAlgID,
		      SymmetricKey kek,
		      byte[] keyID,
		      Date keyDate,
		      ASN1Sequence keyAttribute)
    throws AlgorithmIdentifierException, CipherException, 
    InvalidKeyException, InvalidInputException {
    // The spec object is the table key. A verifyMAC lookup finds this entry only if its newly
    // built spec is equal to this one.
    CMSKEKRecipientInfoSpec spec = new CMSKEKRecipientInfoSpec(kekAlgID, kek, keyID, keyDate, keyAttribute);
    recipientInfos.put(spec, new CMSKEKRecipientInfo(contentKey, spec));
    update();
  }

  /**
   * Reads the body of the SEQUENCE. Each optional field is recognised by its context tag. The tag
   * is then set to universal SEQUENCE (0x10) or SET (0x11), so the ordinary parser accepts the
   * implicitly tagged element.
   */
  protected void inputContent(InputStream is) throws IOException {
    ASN1ConstructedInputStream bstr = new ASN1SequenceInputStream(is);
    version = new ASN1Integer(bstr);
    if (!version.equals(0))
      throw new VersionException("Expected Version 0 But Got " +
	       version.getValue());
    // originatorInfo is present only when the next tag is [0].
    if (bstr.getCurrentTag() == 0) {
      bstr.setCurrentTag(0x10);  originatorInfo = new OriginatorInfo(bstr);
    } else originatorInfo = null;
    recipientInfos = new Hashtable();
    ASN1ConstructedInputStream s = new ASN1SetInputStream(bstr);
    while (s.hasMoreData()) {
      // Entries are keyed exactly as addRecipient keys them, so the verifyMAC lookups work on
      // parsed objects too.
      CMSRecipientInfo ri = CMSRecipientInfo.inputInstance(s);
      if (ri instanceof CMSKeyTransRecipientInfo) {
	CMSKeyTransRecipientInfo ktri= (CMSKeyTransRecipientInfo) ri;
	if (ktri.getSPKI() == null) recipientInfos.put(ktri.getIASN(), ktri);
	else recipientInfos.put(Utils.toHexString(ktri.getSPKI()), ktri);
      } else if (ri instanceof CMSKEKRecipientInfo) {
	CMSKEKRecipientInfo ktri= (CMSKEKRecipientInfo) ri;
	recipientInfos.put(ktri.getRecipientInfoSpec(), ktri);
      } else throw new IOException("Unknown CMSRecipientInfo Type");
    }
    s.terminate();
    // macAlgorithm and the mac octet string are mandatory. The optional fields around them are
    // tested by tag.
    macAlgorithm = new AlgorithmIdentifier(bstr);
    if (bstr.getCurrentTag() == 1) {
      bstr.setCurrentTag(0x10);  digestAlgorithm = new AlgorithmIdentifier(bstr);
    } else digestAlgorithm = null;
    enclosedContent = (new ContentInfoCodec(bstr)).getCMSContentInfo();
    if (bstr.getCurrentTag() == 2) {
      bstr.setCurrentTag(0x11);  authenticatedAttributes = new AttributeSet(bstr);
    } else authenticatedAttributes = null;
    mac = new ASN1OctetString(bstr).getValue();
    // Anything after the MAC must be [3] unauthenticatedAttributes. Any other tag is rejected.
    if (bstr.hasMoreData()) {
      if (bstr.getCurrentTag() != 3)
	throw new IOException("Expected Unauthenticated Attributes");
      bstr.setCurrentTag(0x11);
      unauthenticatedAttributes = new AttributeSet(bstr);
    } else unauthenticatedAttributes = null;
    bstr.terminate();
    // The same two rules the constructor enforces are checked only after the whole structure is
    // read.
    if (!enclosedContent.getContentType().equals(CMS.id_data) &&
	authenticatedAttributes == null)
      throw new IOException("Content-Type is not CMS.id_data: AuthenticatedAttributes MUST be present");
    if ((digestAlgorithm == null && authenticatedAttributes != null) ||
	(digestAlgorithm != null && authenticatedAttributes == null))
      throw new InvalidInputException("Digest Algorithm and AuthenticatedAttributes  MUST Both be present or Not at all");
    // This only ever sets detached. It stays false when the enclosed content is attached.
    if (enclosedContent.isDetached()) detached = true;
  }

  /**
     Returns a pointer to the unauthenticated attributes of this
     CMS 'authenticatedData' object.
  */

  public AttributeSet getUnauthenticatedAttributes()
  { return unauthenticatedAttributes; }

  /**
     Sets the unauthenticated attributes of this CMS 'authenticatedData'
     object. If this method is not called or is called with a
     parameter value of 'null', then unauthenticated attributes
     will not be included in the output.
  */

  public void setUnauthenticatedAttributes(AttributeSet unauthenticatedAttributes)
  { this.unauthenticatedAttributes = unauthenticatedAttributes;
    update();
  }

  /**
     Returns the digest algorithm applied to the enclosed content.
  */
  public AlgorithmIdentifier getDigestAlgID() { return digestAlgorithm; }

  /**
   * Replaces the cache directly, and getExposedContent returns these bytes unchanged until
   * update() runs.
   */
  protected void setExposedContent(byte[] byteArray) 
  { exposedContent = byteArray; }

  /**
     Specifies whether to write out an explicit enclosed content.
     The default is to include the enclosed content in the output.
     @param detach If true the enclosed content will not be included in
     written output; if false, it will be included.
  */

  public void writeDetached(boolean detach) { detached = detach; update(); }

  public OriginatorInfo getOriginatorInfo() { return originatorInfo; }

  /**
   * Leaves every field null. Fields are filled by input(), and most methods dereference version,
   * recipientInfos or enclosedContent.
   */
  public CMSAuthenticatedDataContentInfo() { super(CMS.id_ct_authData); }

  /**
     Add an intended recipient of the enclosed content.
     @param cert The X.509 certificate identifying the recipient
     @param keyAlgID The algorithm to be used to encrypt the
     content-encryption key.
  */

  public void addRecipient(X509 cert, AlgorithmIdentifier keyAlgID)
    throws AlgorithmIdentifierException, CipherException, InvalidKeyException {
    // Keyed by IssuerAndSerialNo, which is the first key the private-key verifyMAC tries.
    if (cert == null) throw new IllegalArgumentException("Null Recipient Certificate");
    IssuerAndSerialNo iasn = new IssuerAndSerialNo(cert);
    recipientInfos.put(iasn, new CMSKeyTransRecipientInfo(contentKey, cert.getPublicKey(), iasn, keyAlgID));
    update();
  }

  /**
     Verify the MAC in this CMS 'authenticatedData' object 
     @param kekey The key-encryption key used to recover the MAC key.
     @param keyID The identifier for the key known by both the
     sender and the receiver.

     @exception AlgorithmIdentifierException An unsupported or
     invalid algorithm or algorithm identifier was encountered during
     processing.

     @exception InvalidKeyException The specified key is incompatible
     with the algorothm or unusable for other reasons.

     @exception CipherException An error occurred during generation
     of the CMSRecipientInfo

     @exception UnknownRecipientException The object does not indicate
     that the CMS 'authenticatedData' object was intended
     to be sent to a recipient with the corresponding SymmetricKey
     and/or PrivateKey.  This does not necessarily mean that the
     message was not intended for the recipient.
  */

  public void verifyMAC(SymmetricKey kekey, byte[] keyID)
    throws AlgorithmIdentifierException, InvalidKeyException, CipherException, UnknownRecipientException,
    InvalidInputException, AuthenticationException {
    // Delegates with no key date and no other key attribute.
    verifyMAC(kekey, keyID, null);
  }

  /** 
      Verify the MAC in a received CMS MAC'ed object
      @param macKey  The key-encryption key used to recover the MAC key.
      @param keyID   The identifier for the key known by both the
                     sender and the receiver.
      @param keyDate The secondary key identifier.

      @exception AlgorithmIdentifierException An unsupported or
      invalid algorithm or algorithm identifier was encountered during
      processing.

      @exception InvalidKeyException The specified key is incompatible
      with the algorothm or unusable for other reasons.

      @exception CipherException An error occurred during generation
      of the CMSRecipientInfo

      @exception UnknownRecipientException The object does not indicate
      that the CMS MAC'ed object was intended 
      to be sent to a recipient with the corresponding SymmetricKey
      and/or PrivateKey.  This does not necessarily mean that the
      message was not intended for the recipient.
  */

  public void verifyMAC(SymmetricKey macKey,
			     byte[] keyID,
			     Date keyDate) 
    throws AlgorithmIdentifierException, InvalidKeyException, CipherException, UnknownRecipientException,
    InvalidInputException, AuthenticationException {
    // Delegates with no other key attribute.
    verifyMAC(macKey, keyID, keyDate, null);
  }

  /** 
      Verify the MAC in a received CMS MAC'ed object
      @param macKey  The key-encryption key used to recover the MAC key.
      @param keyID   The identifier for the key known by both the
                     sender and the receiver.
      @param keyDate The secondary key identifier.
      @param keyAttribute The third key identifier.

      @exception AlgorithmIdentifierException An unsupported or
      invalid algorithm or algorithm identifier was encountered during
      processing.

      @exception InvalidKeyException The specified key is incompatible
      with the algorothm or unusable for other reasons.

      @exception CipherException An error occurred during generation
      of the CMSRecipientInfo

      @exception UnknownRecipientException The object does not indicate
      that the CMS MAC'ed object was intended 
      to be sent to a recipient with the corresponding SymmetricKey
      and/or PrivateKey.  This does not necessarily mean that the
      message was not intended for the recipient.
  */

  public void verifyMAC(SymmetricKey macKey,
			     byte[] keyID,
			     Date keyDate,
			     ASN1Sequence keyAttribute)
    throws AlgorithmIdentifierException, InvalidKeyException, CipherException, UnknownRecipientException,
    InvalidInputException, AuthenticationException {
    // The lookup spec is always built with id_alg_CMS3DESwrap. Date and attribute are set only
    // when given, so they take part in matching only then.
    CMSKEKRecipientInfoSpec spec = new CMSKEKRecipientInfoSpec(CMS.id_alg_CMS3DESwrap, macKey, keyID);
    if (keyDate != null) spec.setKeyDate(keyDate);
    if (keyAttribute != null) spec.setOtherKeyAttribute(keyAttribute);
    CMSRecipientInfo ri = (CMSRecipientInfo) recipientInfos.get(spec);
    // No entry equal to the spec ends verification here, before any key is unwrapped.
    if (ri == null) throw new UnknownRecipientException("No matching RecipientInfo Found");
    if (ri instanceof CMSKEKRecipientInfo) {
      // Replaces the stored MAC key with the unwrapped one. It stays replaced even if the
      // comparison below fails.
      contentKey = ((CMSKEKRecipientInfo) ri).getContentEncryptionKey(macKey);
      byte[] computedMac = computeMac();
      if (!Utils.areEqual(mac, computedMac))
	throw new AuthenticationException("MAC Verification Failed");
    } else throw new CipherException("RecipientInfo is not of type Key Encipherment");
  }

  /**
     Returns the version number as a BigInteger.
  */

  public BigInteger getVersionNumber() { return version.getValue(); }

  /**
     Verify the MAC in this CMS 'authenticatedData' object
     @param recipientPrivKey The private key corresponding to the
     public key used to encrypt the MAC key.
     @param recipientCert    The certificate matching the recipient's private key,
     used to locate the matching RecipientInfo.
  */

  public void verifyMAC(PrivateKey recipientPrivKey, X509 recipientCert)
    throws AlgorithmIdentifierException, InvalidKeyException, CipherException, UnknownRecipientException,
    InvalidInputException, AuthenticationException {
    // Tries the three keys addRecipient can use, in order: IssuerAndSerialNo, then the 64-bit SPKI
    // identifier, then the 160-bit one.
    CMSKeyTransRecipientInfo ri;
    ri = (CMSKeyTransRecipientInfo) recipientInfos.get(new IssuerAndSerialNo(recipientCert));
    if (ri == null)
      ri = (CMSKeyTransRecipientInfo) recipientInfos.get(Utils.toHexString(CMSUtils.generateSPKI64(recipientCert)));
    if (ri == null)
      ri = (CMSKeyTransRecipientInfo) recipientInfos.get(Utils.toHexString(CMSUtils.generateSPKI160(recipientCert)));
    if (ri == null) throw new UnknownRecipientException("No matching RecipientInfo found");
    // As in the KEK variant, the recovered key replaces contentKey before the MAC is compared.
    contentKey = ((CMSKeyTransRecipientInfo) ri).getContentEncryptionKey(recipientPrivKey);
    byte[] computedMac = computeMac();
    if (!Utils.areEqual(mac, computedMac))
      throw new AuthenticationException("MAC Verification Failed");
  }

  /** Get the MAC bits in this object */
  public byte[] getMAC() { return mac; }

  /**
   * Computes the HMAC under contentKey. With a digest algorithm and authenticated attributes, the
   * attributes must hold exactly one contentType equal to the enclosed type and exactly one
   * messageDigest equal to the content digest. The MAC input is then a digest of the DER of the
   * attributes. With no digest algorithm, the MAC input is the enclosed content's encoding.
   */
  private byte[] computeMac() throws AlgorithmIdentifierException,
    AuthenticationException {
    byte dataToBeMAC[];
    if (digestAlgorithm != null) {
      MessageDigest digest = MessageDigest.getInstance(digestAlgorithm);
      byte[] computedDigest = enclosedContent.computeDigest(digest);
      // With no attributes, the MAC input is just the content digest.
      if (authenticatedAttributes == null) dataToBeMAC = digest.getDigestBits();
      else { // verify that digest has matching value
	try {
	  Vector v =
	    authenticatedAttributes.getAttributeValues(CMS.id_contentType);
	  if (v == null)
	    throw new AuthenticationException("The 'contentType' attribute is missing");
	  if (v.size() != 1)
	    throw new AuthenticationException("The 'contentType' attribute is not single valued");
	  ASN1ObjectID contentType = (ASN1ObjectID) v.elementAt(0);
	  if (!contentType.equals(enclosedContent.getContentType()))
	    throw new AuthenticationException("The value of the 'contentType' attribute is incorrect");
	} catch (ClassCastException cce) {
	  throw new AuthenticationException("The value of the 'contentType' attribute has the wrong type");
	}
	byte[] messDigest;
	try {
	  Vector v2 =
	    authenticatedAttributes.getAttributeValues(CMS.id_messageDigest);
	  if (v2 == null)
	    throw new AuthenticationException("The 'messageDigest' attribute is missing");
	  if (v2.size() != 1)
	    throw new AuthenticationException("The 'messageDigest' attribute is not single valued");
	  ASN1OctetString os = (ASN1OctetString) v2.elementAt(0);
	  messDigest = os.getValue();
	} catch (ClassCastException cce) {
	  throw new AuthenticationException("The value of the 'messageDigest' attribute has the wrong type");
	}
        
	if (!Utils.areEqual(computedDigest, messDigest))
	  throw new AuthenticationException("The value of the 'messageDigest' attribute is incorrect");
        // A fresh instance is needed because the previous one has already absorbed the content.
        digest = MessageDigest.getInstance(digestAlgorithm);
	dataToBeMAC = digest.computeDigest(Utils.toBytes(authenticatedAttributes));
      }
    } else { // digest algorithm not there; use content directly
      dataToBeMAC = enclosedContent.getExposedContent();
      // With no content encoding, the MAC covers an empty input instead of failing.
      if (dataToBeMAC == null) dataToBeMAC = new byte[0];
    }
    AlgorithmIdentifier hashAlgID = null;
    // Only hmac_SHA_1 is accepted, and it maps to SHA-1 as the inner hash. Any other MAC algorithm
    // throws.
    if (macAlgorithm.equals(CMS.hmac_SHA_1)) hashAlgID = AlgID.sha_1;
    else throw new AlgorithmIdentifierException("unsupported HMAC Algorithm: " + macAlgorithm);
    MessageDigest digest = new HMAC(hashAlgID, contentKey.getBytes());
    return digest.computeDigest(dataToBeMAC);
  }

  /** Get the authenticated attributes */
  public AttributeSet getAuthenticatedAttributes()
  { return authenticatedAttributes; }

  /** Get the MAC Algorithm ID */
  public AlgorithmIdentifier getMACAlgID() { return macAlgorithm; }

  /** Get a list of recipients of this CMS 'authenticatedData' object,
      each as instances of the CMSRecipientInfo class. It is necessary
      to use 'instanceof' to determine the actual class of the object
      and to take the appropriate action.
  */

  public Enumeration recipients() { return recipientInfos.elements(); }

  /**
     Add an intended recipient of the enclosed content. The recipient
     will be identified by a hash of the SubjectPublicKeyInfo.
     If 'hash' is true, then a 64-bit identifier derived from the
     SubjectPublicKeyInfo is used to identify the recipient.
     Otherwise a 160-bit identifier is used.

     @param cert The recipient's certificate.

     @param keyAlgID The identifier of the encryption algorithm

     @param hash Whether to use the 64-bit or the 160-bit identifier.
  */

  public void addRecipient(X509 cert, AlgorithmIdentifier keyAlgID, boolean hash)
    throws AlgorithmIdentifierException, CipherException, InvalidKeyException
  {
    // hash true selects the 64-bit identifier, false the 160-bit one. Either is keyed by its hex
    // string, matching the verifyMAC lookups.
    if (cert == null) throw new IllegalArgumentException("Null Recipient Certificate");
    byte[] spki;
    if (hash) spki = CMSUtils.generateSPKI64(cert);
    else spki = CMSUtils.generateSPKI160(cert);
    recipientInfos.put(Utils.toHexString(spki), new CMSKeyTransRecipientInfo(contentKey, cert.getPublicKey(), spki, keyAlgID));
    update();
  }

  /**
     Sets the authenticatedAttributes and digestAlgID for this CMS 'authenticatedData'
     object.
     @param authenticatedAttributes Attributes that are to be authenticated.
     @param digestAlgID             Algorithm for digesting the enclosed content
            and these attributes.
  */

  public void setAuthenticatedAttributes(
          AttributeSet authenticatedAttributes,
	  AlgorithmIdentifier digestAlgID) throws InvalidInputException {
    // The fields are assigned before the checks, so when an exception is thrown they already hold
    // the rejected values.
    this.authenticatedAttributes = authenticatedAttributes;
    this.digestAlgorithm = digestAlgID;
    if ((this.digestAlgorithm != null && this.authenticatedAttributes == null) ||
	(this.authenticatedAttributes != null && digestAlgorithm == null)) 
      throw new InvalidInputException("Expected both Digest Algorithm and AuthenticatedAttributes");
    // enclosedContent must be set, since its type is read here.
    if (!enclosedContent.getContentType().equals(CMS.id_data) &&
        this.authenticatedAttributes == null)
      throw new InvalidInputException("Authenticated Content is not id-data: AuthenticatedAttributes MUST be present");
    try {
      if (this.authenticatedAttributes != null) { /* digest the content */
        MessageDigest digest = MessageDigest.getInstance(digestAlgorithm);
        enclosedContent.computeDigest(digest);
        this.authenticatedAttributes.addAttribute(CMS.id_contentType, enclosedContent.getContentType());
        this.authenticatedAttributes.addAttribute(CMS.id_messageDigest,
                                                  new ASN1OctetString(digest.getDigestBits()));
      }
      mac = computeMac();
    } catch (AuthenticationException ae) {
      throw new InvalidInputException(ae.toString());
    } catch (AlgorithmIdentifierException aie) {
      throw new InvalidInputException(aie.toString());
    }
    update();
  }

}
