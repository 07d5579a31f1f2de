package com.ixvetro.cert.cms;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.cert.Attribute;
import com.ixvetro.cert.AttributeSet;
import com.ixvetro.cert.IssuerAndSerialNo;
import com.ixvetro.cert.X500Name;
import com.ixvetro.cert.X509;
import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.AuthenticationException;
import com.ixvetro.crypto.Cipher;
import com.ixvetro.crypto.CipherException;
import com.ixvetro.crypto.DigestInfo;
import com.ixvetro.crypto.InvalidKeyException;
import com.ixvetro.crypto.MessageDigest;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.PublicKey;
import com.ixvetro.crypto.Signature;
import com.ixvetro.crypto.SignatureException;
import com.ixvetro.crypto.SymmetricKey;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.UnsyncByteArrayOutputStream;
import com.ixvetro.utils.Utils;
import com.ixvetro.utils.VersionException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Vector;

/**
 * The CMS SignerInfo structure.
 */
public final class CMSSignerInfo implements ASN1Object {
  private AlgorithmIdentifier
    digestAlgID,
    digestEncryptionAlgID;
  
  /**
   * The signed (authenticated) and unsigned (unauthenticated) attributes
   * of this SignerInfo.
   */
  private AttributeSet
    authenticatedAttributes,
    unauthenticatedAttributes;

  private byte[]
    encryptedDigest,
    spki;

  private ASN1Integer version;
  private IssuerAndSerialNo issuerAndSerialNo;

  private ASN1Sequence cachedSequence = null;

  /**
   * Encodes the SignerInfo as version, signer identifier, digest algorithm, optional [0] signed
   * attributes, signature algorithm, signature and optional [1] unsigned attributes, in that fixed
   * order. The result is cached until the next input call clears it.
   */
  private ASN1Sequence buildSequence (){

    if (cachedSequence != null)
      return cachedSequence;

    ASN1Sequence s = new ASN1Sequence();

    // A non-null spki selects version 3 with an implicit [0] octet string as the identifier;
    // otherwise version 1 with issuer and serial number. The version written is derived from spki
    // here, not taken from the version field.
    if (spki != null){
      s.addElement(new ASN1Integer(3L));
      s.addElement(ASN1Utils.addImplicitTag(new ASN1OctetString(spki), 0));
    }
    else {
      s.addElement(new ASN1Integer(1L));
      s.addElement(issuerAndSerialNo);
    }

    s.addElement(digestAlgID);
    if (authenticatedAttributes != null){
      ASN1GenericConstructed g =
        new ASN1GenericConstructed(authenticatedAttributes.toASN1Set().elements(),
                                   0);
      // The signed attributes are given encoding type 2 before being added; verification digests
      // the attributes through Utils.toBytes, so the bytes written here and the bytes digested
      // must agree for signatures to check.
      g.setEncodingType(2);
      s.addElement(g);
    }

    s.addElement(digestEncryptionAlgID);
    s.addElement(new ASN1OctetString(encryptedDigest));

    // Unsigned attributes are wrapped in [1] without the encoding-type call used for the signed
    // set.
    if (unauthenticatedAttributes != null){
      ASN1GenericConstructed g =
        new ASN1GenericConstructed(unauthenticatedAttributes.toASN1Set().elements(),
                                   1);
      s.addElement(g);
    }
    
    // The cache is cleared by addUnsignedAttribute, so an attribute added after the first
    // output, length or hashCode call appears in later encodings.
    cachedSequence = s;
    return s;
  }

  private void clearCachedSequence(){
    cachedSequence = null;
  }

  /**
   * Package-level constructor for an already computed signature; always version 3 with the signer
   * named by spki. Attribute sets are cloned so later changes by the caller do not alter this
   * object, while spki and encryptedDigest arrays are kept as given.
   */
  CMSSignerInfo(byte[] spki,
                AlgorithmIdentifier digestAlgID,
                AlgorithmIdentifier digestEncryptionAlgID,
                AttributeSet authenticatedAttributes,
                AttributeSet unauthenticatedAttributes,
                byte [] encryptedDigest)
  {
    version = new ASN1Integer(3L);
    this.spki = spki;
    this.digestAlgID = digestAlgID;
    this.digestEncryptionAlgID = digestEncryptionAlgID;
    if (authenticatedAttributes != null)
      this.authenticatedAttributes = (AttributeSet) authenticatedAttributes.clone();
    if (unauthenticatedAttributes != null)
      this.unauthenticatedAttributes = (AttributeSet) unauthenticatedAttributes.clone();
    this.encryptedDigest = encryptedDigest;
  }

  /**
   * Version 1 counterpart of the spki constructor, naming the signer by issuer and serial number.
   */
  CMSSignerInfo(IssuerAndSerialNo ias,
                AlgorithmIdentifier digestAlgID,
                AlgorithmIdentifier digestEncryptionAlgID,
                AttributeSet authenticatedAttributes,
                AttributeSet unauthenticatedAttributes,
                byte [] encryptedDigest)
  {
    version = new ASN1Integer(1L);
    this.issuerAndSerialNo = ias;
    this.digestAlgID = digestAlgID;
    this.digestEncryptionAlgID = digestEncryptionAlgID;
    if (authenticatedAttributes != null)
      this.authenticatedAttributes = (AttributeSet) authenticatedAttributes.clone();
    if (unauthenticatedAttributes != null)
      this.unauthenticatedAttributes = (AttributeSet) unauthenticatedAttributes.clone();
    this.encryptedDigest = encryptedDigest;
  }
  
  IssuerAndSerialNo getIssuerAndSerialNo() { return issuerAndSerialNo; }

  /**
   * Returns null for version 3 signers, which carry only an spki.
   */
  public X500Name getIssuer() {
    if (issuerAndSerialNo != null)
      return issuerAndSerialNo.getIssuer();
    return null;
  }

  public BigInteger getSerialNo() {
    if (issuerAndSerialNo!= null)
      return issuerAndSerialNo.getSerialNo();
    return null;
  }
  
  /**
   * Returns the SPKI identifier of the signer, or null when the signer
   * is identified by issuer and serial number.
   */
  byte [] getSPKI(){
    return spki;
  }

  /**
   * Retrieve the signer certificate SPKI fingerprint.
   * @return a boolean value showing if the signer certificate SPKI
   * fingerprint has been used.
   */
  public boolean isSPKI(){
    return (spki != null);
  }

  /**
   * Only 1 or 3 are produced by the constructors and accepted by input.
   */
  public BigInteger getVersionNumber(){
    return version.getValue();
  }
  
  /**
   * Retrieve the version number present in the CMSSignerInfo block.
   * @return the version number present in this block. 1 will be returned for
   * version 1 and version 3 will be returned for version 3.
   */
  public ASN1Integer getVersion() {
    return version;
  }
  
  /**
   * Returns the authenticated (signed) attributes, or null if there are none.
   */
  public AttributeSet getAuthenticatedAttributes(){
    return authenticatedAttributes;
  }

  /**
   * Same set as getAuthenticatedAttributes; both names return the one field.
   */
  public AttributeSet getSignedAttributes() {
    return authenticatedAttributes;
  }

  /**
   * Returns the unsigned attributes, which are not covered by the
   * signature, or null if there are none.
   */
  public AttributeSet getUnsignedAttributes() {
    return unauthenticatedAttributes;
  }

  /**
   * A null attribute is ignored; the unsigned set is created on first use. Unsigned attributes are
   * not covered by the signature, so adding one leaves the signature valid.
   */
  public void addUnsignedAttribute(Attribute a){
    if (a != null){
      if (unauthenticatedAttributes == null)
	unauthenticatedAttributes = new AttributeSet();
      unauthenticatedAttributes.addAttribute(a);
      clearCachedSequence();
    }

  }

  public AttributeSet getUnauthenticatedAttributes(){
    return unauthenticatedAttributes;
  }
  
  /**
   * Call getDigestAlgID to get the digest algorithm identifier that was
   * used to compute the message digest.
   */
  public AlgorithmIdentifier getDigestAlgID(){
    return digestAlgID;
  }

  /**
   * Call getDigestEncryptionAlgID to get the algorithm identifier that
   * was used to digitally sign the digest.
   */
  public AlgorithmIdentifier getDigestEncryptionAlgID(){
    return digestEncryptionAlgID;
  }

  public byte [] getEncryptedDigest(){
    return encryptedDigest;
  }

  public void output(OutputStream out) throws IOException{
    buildSequence().output(out);
  }

  /**
   * Decodes a SignerInfo, replacing every field. Versions other than 1 and 3 are rejected with a
   * VersionException.
   */
  public void input(InputStream in) throws IOException{
    ASN1ConstructedInputStream cin = new ASN1SequenceInputStream(in);

    version = new ASN1Integer(cin);
    if (!version.equals(1) && !version.equals(3))
      throw new VersionException(version.getValue(), 1);
    

    if (version.equals(3)){
      // In version 3 the identifier must carry tag [0]; retagging it to 4, the octet string tag,
      // lets the implicit value be read as a plain octet string.
      if (cin.getCurrentTag() != 0)
        throw new IOException("Version 3 SignerInfo Expected Tag [0]");
      else {
        cin.setCurrentTag(4);
        ASN1OctetString os = new ASN1OctetString(cin);
        spki = os.getValue();
      }
    }
    else
      issuerAndSerialNo = new IssuerAndSerialNo(cin);

    digestAlgID = new AlgorithmIdentifier(cin);
    // Signed attributes are optional and recognised only by tag [0]; retagging to 17, the set tag,
    // reads the implicit set as an ordinary SET. Without the tag the field is reset to null.
    if (cin.getCurrentTag() == 0){
      cin.setCurrentTag(17);
      authenticatedAttributes = new AttributeSet(cin);
    }
    else authenticatedAttributes = null;

    digestEncryptionAlgID = new AlgorithmIdentifier(cin);

    ASN1OctetString encDg = new ASN1OctetString(cin);
    encryptedDigest = encDg.getValue();

    // Anything after the signature must be the [1] unsigned attribute set; any other tag is a
    // format error.
    if (cin.hasMoreData()){
      if (cin.getCurrentTag() != 1)
        throw new ASN1FormatException("unauthenticatedAttributes with Tag [1] expected");
      cin.setCurrentTag(17);
      unauthenticatedAttributes = new AttributeSet(cin);
    }
    else unauthenticatedAttributes = null;
    // The cached encoding is dropped after decoding so output reflects the newly read fields.
    cin.terminate();
    
    clearCachedSequence();
  }

  public CMSSignerInfo(InputStream in) throws IOException{
    input(in);
  }

  /**
   * Creates an instance of CMSSignerInfo that identifies the signer by
   * issuer and serial number.
   * @param authenticatedAttributes the attributes to sign along with the
   * content. When they are present, or the content type is not id-data,
   * the content type and message digest attributes are added and the
   * attributes are signed instead of the content digest.
   * @param signerKey the key to sign the specified digest
   */
  public CMSSignerInfo(CMSContentInfo cinfo,
                       AttributeSet authenticatedAttributes,
                       PrivateKey signerKey,
                       X509 signingCert,
                       AlgorithmIdentifier digestAlgID,
                       AlgorithmIdentifier digestEncryptionAlgID,
                       AttributeSet unauthenticatedAttributes)
    throws InvalidKeyException, SignatureException, AlgorithmIdentifierException
  {
    version = new ASN1Integer(1L);
    if (signingCert == null)
      throw new IllegalArgumentException("Null Signer Certificate");
    issuerAndSerialNo = new IssuerAndSerialNo(signingCert);
    this.digestAlgID = digestAlgID;
    this.digestEncryptionAlgID = digestEncryptionAlgID;
    if (authenticatedAttributes != null)
      this.authenticatedAttributes = (AttributeSet)
        authenticatedAttributes.clone();
    if (unauthenticatedAttributes != null)
      this.unauthenticatedAttributes = (AttributeSet)
        unauthenticatedAttributes.clone();

    MessageDigest md = MessageDigest.getInstance(digestAlgID);

    if (cinfo == null)
      throw new IllegalArgumentException("Null Content Info");
    // Detached content is permitted only for id-data; other types must be present to be digested.
    if ((cinfo.getExposedContent() == null)
        && !cinfo.getContentType().equals(CMS.id_data) )
      throw new SignatureException(
      "Content type is not id-data and content is NULL");

    byte [] data = cinfo.getExposedContent();
    if (data == null)
      data = new byte[0];
    // A copy: computeDigest returns md's own buffer, which the attribute digest below overwrites.
    byte [] contentDigest = (byte []) md.computeDigest(data).clone();

    // When the content is not id-data or attributes were supplied, contentType and messageDigest
    // attributes are appended to this object's copy and the signature covers the digest of the
    // encoded attributes instead of the content. The caller's set is untouched because of the
    // clone above.
    if (!cinfo.getContentType().equals(CMS.id_data)
        || (authenticatedAttributes != null) ){
      if (authenticatedAttributes == null)
        this.authenticatedAttributes = new AttributeSet();
      this.authenticatedAttributes.addAttribute(
        CMS.id_contentType,
        cinfo.getContentType());
      this.authenticatedAttributes.addAttribute(
	CMS.id_messageDigest,
	new ASN1OctetString(contentDigest));
      contentDigest = md.computeDigest(Utils.toBytes(this.authenticatedAttributes));
    }

    // RSA signs the encoded DigestInfo rather than the bare digest
    if (digestEncryptionAlgID.equals(AlgID.rsaEncryption) )
      contentDigest = Utils.toBytes(
        new DigestInfo(digestAlgID, contentDigest));
    
    // The signature is computed on the final hash bytes; the private key alone picks the signature
    // algorithm, so digestEncryptionAlgID must match the key for verifiers.
    Signature s = Signature.getInstance(signerKey);
    s.setHash(contentDigest);
    this.encryptedDigest = s.sign();
  }

  /**
   * Creates an instance of CMSSignerInfo that identifies the signer by
   * the SPKI of its certificate.
   * @param authenticatedAttributes the attributes to sign along with the
   * content. When they are present, or the content type is not id-data,
   * the content type and message digest attributes are added and the
   * attributes are signed instead of the content digest.
   * @param signerKey the key to sign the specified digest
   * @param useSPKI64 true to use the 64 bit SPKI, false for the 160 bit one
   */
  public CMSSignerInfo(CMSContentInfo cinfo,
                       AttributeSet authenticatedAttributes,
                       PrivateKey signerKey,
                       X509 signingCert,
                       AlgorithmIdentifier digestAlgID,
                       AlgorithmIdentifier digestEncryptionAlgID,
                       AttributeSet unauthenticatedAttributes,
                       boolean useSPKI64)
    throws InvalidKeyException, SignatureException, AlgorithmIdentifierException
  {
    // Signs like the issuer and serial constructor but names the signer by the 8-byte or 20-byte
    // spki. Unlike that constructor, a null certificate is not checked here.
    version = new ASN1Integer(3L);
    if (useSPKI64)
      spki = CMSUtils.generateSPKI64(signingCert);
    else
      spki = CMSUtils.generateSPKI160(signingCert);

    this.digestAlgID = digestAlgID;
    this.digestEncryptionAlgID = digestEncryptionAlgID;
    if (authenticatedAttributes != null)
      this.authenticatedAttributes = (AttributeSet)
        authenticatedAttributes.clone();
    if (unauthenticatedAttributes != null)
      this.unauthenticatedAttributes = (AttributeSet)
        unauthenticatedAttributes.clone();

    MessageDigest md = MessageDigest.getInstance(digestAlgID);

    if (cinfo == null)
      throw new IllegalArgumentException("Null Content Info");

    byte [] data = cinfo.getExposedContent();
    if (data == null)
      data = new byte[0];
    // A copy: computeDigest returns md's own buffer, which the attribute digest below overwrites.
    byte [] contentDigest = (byte []) md.computeDigest(data).clone();

    if (!cinfo.getContentType().equals(CMS.id_data)
        || (authenticatedAttributes != null) ){
      if (authenticatedAttributes == null)
        this.authenticatedAttributes = new AttributeSet();
      this.authenticatedAttributes.addAttribute(
        CMS.id_contentType,
        cinfo.getContentType());
      this.authenticatedAttributes.addAttribute(
	CMS.id_messageDigest,
	new ASN1OctetString(contentDigest));
      contentDigest = md.computeDigest(Utils.toBytes(this.authenticatedAttributes));
    }

    // RSA signs the encoded DigestInfo rather than the bare digest
    if (digestEncryptionAlgID.equals(AlgID.rsaEncryption) )
      contentDigest = Utils.toBytes(
        new DigestInfo(digestAlgID, contentDigest));
    
    Signature s = Signature.getInstance(signerKey);
    s.setHash(contentDigest);
    this.encryptedDigest = s.sign();
  }

  /**
   * Creates an instance of CMSSignerInfo.
   * @param issuer The issuer distinguished name of the certificate
   * @param serialNumber The serial number of the certificate
   */
  public CMSSignerInfo(X500Name issuer,
                       BigInteger serialNumber,
                       AlgorithmIdentifier digestAlgID,
                       AlgorithmIdentifier digestEncryptionAlgID,
                       AttributeSet authenticatedAttributes,
                       AttributeSet unauthenticatedAttributes,
                       byte [] encryptedDigest)
  {
    this(new IssuerAndSerialNo(issuer, serialNumber),
         digestAlgID,
         digestEncryptionAlgID,
         authenticatedAttributes,
         unauthenticatedAttributes,
         encryptedDigest);
  }

  public CMSSignerInfo(X509 signingCert,
                       AlgorithmIdentifier digestAlgID,
                       AlgorithmIdentifier digestEncryptionAlgID,
                       AttributeSet authenticatedAttributes,
                       AttributeSet unauthenticatedAttributes,
                       byte [] encryptedDigest)
  {
    this(new IssuerAndSerialNo(signingCert),
         digestAlgID,
         digestEncryptionAlgID,
         authenticatedAttributes,
         unauthenticatedAttributes,
         encryptedDigest);
  }
  
  /**
   * Version 3 signers print a null issuer and serial; getSPKI is null for version 1.
   */
  public String toString(){

    StringBuffer sb = new StringBuffer();
    sb.append("issuer = \"");
    sb.append(getIssuer());
    sb.append("\", serial number = ");
    sb.append(getSerialNo());
    sb.append("spki = \"" + Utils.toHexString(getSPKI()) + "\"");
    if (authenticatedAttributes != null)
      sb.append(", " + Utils.plural(authenticatedAttributes.size(),
                                     "authenticated attribute"));

    if (unauthenticatedAttributes != null)
      sb.append(", " + Utils.plural(unauthenticatedAttributes.size(),
                                     "unauthenticated attribute"));


    sb.append(", digest alg OID = " + digestAlgID.getOID());
    sb.append(", digest encryption alg OID = " + digestEncryptionAlgID.getOID());
    sb.append(", encrypted digest = " + Utils.toHexString(encryptedDigest));
    return sb.toString();
  }

  /**
   * The equals operation compares the object's hashCode() operation's
   * results.
   * @param other the object against which 'this' here is compared.
   */
  public boolean equals(Object other){
    if (!(other instanceof CMSSignerInfo))
      return false;
    return (hashCode() == other.hashCode());
  }

  public int length(){
    return buildSequence().length();
  }
  
  /**
   * The hash code is the hash code of the DER encoding of this block,
   * read as a String.
   */
  public int hashCode(){
    try {
      UnsyncByteArrayOutputStream bos = new UnsyncByteArrayOutputStream();
      output(bos);
      byte [] data = bos.toByteArray();
      return new String(data).hashCode();
    }
    catch (IOException ioe){
      throw new StreamableOutputException(ioe.toString());
    }
  }

  /**
   * Checks a signature given the content digest already computed with digestAlgID. Without signed
   * attributes the digest is verified directly and only id-data is accepted; with them, both
   * contentType and messageDigest must be present, single valued and matching before the
   * attributes' own digest is verified.
   */
  void verifyAuthenticatedSignature(byte [] digest,
                                    ASN1ObjectID contentType,
                                    PublicKey pubKey)
    throws AuthenticationException
  {
    try {
      // Without authenticated attributes only 'data' content may be
      // signed directly. Otherwise the content type and message digest
      // attributes must match and the attributes themselves are signed.
      if (authenticatedAttributes == null){
        if (!contentType.equals(CMS.id_data))
          throw new AuthenticationException(
          "Content type is not 'data', but authenticated attributes are " +
                                            "missing.");
      }
      else {
        // validate the content type
        try {
          Vector v = authenticatedAttributes.getAttributeValues(
            CMS.id_contentType);
          if (v == null)
            throw new AuthenticationException(
              "The 'contentType' attribute is missing");
          if (v.size() != 1)
            throw new AuthenticationException(
              "The 'contentType' attribute is not single valued");
          ASN1ObjectID oid = (ASN1ObjectID) v.elementAt(0);
          if (!oid.equals(contentType))
            throw new AuthenticationException(
              "The value of the 'contentType' attribute is incorrect");
        }
        catch (ClassCastException cce){
          throw new AuthenticationException(
            "The value of the 'contentType' attribute has the wrong type");
        }
        try {
          Vector v = authenticatedAttributes.getAttributeValues(
            CMS.id_messageDigest);
          if (v == null)
            throw new AuthenticationException(
              "The 'messageDigest' attribute is missing");
          if (v.size() != 1)
            throw new AuthenticationException(
              "The 'messageDigest' attribute is not single valued");
          ASN1OctetString str = (ASN1OctetString) v.elementAt(0);
          byte [] rawData = str.getValue();
          if (!Utils.areEqual(digest, rawData))
            throw new AuthenticationException(
              "The value of the 'messageDigest' attribute is incorrect");
        }
        catch (ClassCastException cce){
          throw new AuthenticationException(
            "The value of the 'messageDigest' attribute has the wrong type");
        }
        // Replaces the content digest with the digest of the encoded signed attributes, which is
        // what the signer actually signed.
        MessageDigest md = MessageDigest.getInstance(digestAlgID);
        digest = md.computeDigest(Utils.toBytes(authenticatedAttributes));
      }
      // RSA signs the encoded DigestInfo rather than the bare digest. Its algorithm carries NULL
      // parameters (RFC 8017 9.2) even when the SignerInfo's digestAlgorithm omits them.
      if (digestEncryptionAlgID.equals(AlgID.rsaEncryption))
        digest = Utils.toBytes(new DigestInfo(new AlgorithmIdentifier(digestAlgID.getOID()), digest));
      // The signature bytes must be set along with the hash before verify is called.
      Signature sig = Signature.getInstance(pubKey);
      sig.setSigBytes(encryptedDigest);
      sig.setHash(digest);
      if (!sig.verify())
        throw new AuthenticationException("Signature is invalid");
    }
    catch (AlgorithmIdentifierException aie){
      throw new AuthenticationException(aie.toString());
    }
  }

  /**
   * Verify the signature of this block over the given content.
   * @param content the content info whose content and content type
   * were signed.
   * @param pubKey the public key to verify the signature with.
   */
  public void verifySignature(CMSContentInfo content,
                              PublicKey pubKey)
    throws AuthenticationException
  {
    if (content == null)
      throw new IllegalArgumentException("Null Content Info");
    // Missing content is treated as zero bytes, matching signing, but only for id-data.
    byte [] contentData = content.getExposedContent();
    if ( (contentData == null)
         && !content.getContentType().equals(CMS.id_data))
       throw new AuthenticationException("Content missing.");

    byte [] digest = null;
    try {
      MessageDigest md = MessageDigest.getInstance(digestAlgID);
      
      if (contentData == null)
        digest = md.computeDigest(new byte[0]);
      else 
        digest = md.computeDigest(contentData);
    }
    catch (AlgorithmIdentifierException aie){
      throw new AuthenticationException(aie.toString());
    }
    verifyAuthenticatedSignature(digest, content.getContentType(), pubKey);
  }

  /**
   * For a signature that is itself encrypted under a symmetric key: the encrypted digest is
   * decrypted with dea and then checked as a signature over messageDigest. The cipher is erased
   * right after decryption.
   */
  void verifyEncryptedDigest(byte[] messageDigest,
                             PublicKey signerKey,
                             SymmetricKey serverKey,
                             AlgorithmIdentifier dea)
    throws AuthenticationException
  {
    // Decrypts the encryptedDigest with the symmetric key and verifies
    // the resulting signature bytes against the message digest.
    try {
      Cipher c = Cipher.getInstance(dea, serverKey);
      byte [] decDigest = c.decrypt(encryptedDigest, true);
      c.erase();
      Signature signature = Signature.getInstance(signerKey);
      signature.setSigBytes(decDigest);
      signature.setHash(messageDigest);
      if (!signature.verify()){
        throw new AuthenticationException("Signature is invalid");
      }
    }
    catch (CipherException ce){
      throw new AuthenticationException(ce.toString());
    }
    catch (InvalidKeyException ike){
      throw new AuthenticationException(ike.toString());
    }
    catch (AlgorithmIdentifierException aie){
      throw new AuthenticationException(aie.toString());
    }
  }    

}
