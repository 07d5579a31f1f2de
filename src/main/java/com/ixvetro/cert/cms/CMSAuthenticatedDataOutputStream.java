/*
 * Streams a CMS AuthenticatedData message. Content passed to the write methods is fed to a digest,
 * or kept in a memory buffer when there is no digest algorithm, and is also handed to a
 * CMSContentEncryptor. terminate or close then appends the HMAC and the attributes. The header
 * (optional ContentInfo wrapper, version, originator info, recipient infos and algorithm
 * identifiers) is written lazily, on the first write or at termination, and headerWritten guards
 * it. Constructors check the digest and attribute combination up front. Callers write content and
 * then call terminate or close; the terminated flag turns repeated calls into no-ops.
 */
package com.ixvetro.cert.cms;

import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.cert.AttributeSet;
import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.CipherException;
import com.ixvetro.crypto.HMAC;
import com.ixvetro.crypto.InvalidKeyException;
import com.ixvetro.crypto.MessageDigest;
import com.ixvetro.crypto.SymmetricKey;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.OutputGenerationException;
import com.ixvetro.utils.Streamable;
import com.ixvetro.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A public interface for generating CMS messages of type AuthenticatedData
 **/
public class CMSAuthenticatedDataOutputStream extends CMSOutputStream {

    //////////////
    // fields //
    //////////////

    private byte[] mac;
    /**
     * The caller's authenticated attributes. writeMac adds its two extra attributes to a clone of
     * this set, not to this field.
     */
    private AttributeSet authAttributes;
    private AttributeSet unauthAttributes;
    /**
     * Used both to build every recipient info and directly as the HMAC key in writeMac.
     */
    private SymmetricKey contentKey;
    /**
     * True for the connector-based constructors. Then no ContentInfo wrapper is written, and the
     * underlying stream is terminated at the end instead.
     */
    private boolean nested;
    private CMSContentEncryptor encryptor;
    private ASN1ObjectID contentType;

    private AlgorithmIdentifier macAlgorithm;
    private AlgorithmIdentifier digestAlgorithm;

    private boolean terminated=false;
    private boolean headerWritten=false;
    private boolean indefiniteLength = false;

    private Vector recipientInfos;
    private OriginatorInfo originatorInfo;
    private AlgorithmIdentifier contentEncryptionAlgorithm;
    /**
     * Non-null only when a digest algorithm was supplied; it then takes the content in place of
     * buffer.
     */
    private MessageDigest digest;
    /**
     * Holds the raw content when digest is null; those bytes become the HMAC input.
     */
    private ByteArrayOutputStream buffer;

    ////////////////////////////////////
    // protected and private methods //
    ////////////////////////////////////
    private void writeHeader() throws IOException {

	// Both write methods call this on every write, and terminate calls it too. The guard keeps the
	// header single while still producing one for empty content.
	if (headerWritten)
	    return;

	// When not nested, opens the outer ContentInfo: a SEQUENCE, the AuthenticatedData type OID and
	// the explicit [0] context tag.
	if(!nested) {
	    // compute the Content headers.
	    // write out the CMS header
	    ASN1Utils.outputHeader(out,16,0);

	    // write Content Type
	    CMS.id_ct_authData.output(out);

	    // write the explicit[0] header
	    ASN1Utils.outputHeader(out,0,128);

	}

	// write the Version
	ASN1Utils.outputHeader(out,16,0);
	// The SEQUENCE header just written opens the AuthenticatedData body itself; the version inside
	// it is fixed at 0.
	ASN1Integer.outputValue(out, 0);

	// write out the originator info
	if(originatorInfo != null ) {
	    ((ASN1GenericConstructed)ASN1Utils.addImplicitTag(originatorInfo,0)).output(out);
	}

	// write the recipient info now.
	ASN1Utils.outputHeader(out,17,0);
	// Each recipient spec wraps the same contentKey for one recipient, inside a SET that the
	// end-of-contents marker after the loop closes.
	try{
	    Enumeration e = recipientInfos.elements();
	    while ((e != null) && e.hasMoreElements()) {
		CMSRecipientInfoSpec spec = (CMSRecipientInfoSpec)e.nextElement();

		// Find Out the nature of the tag info
		if (spec instanceof CMSKeyTransRecipientInfoSpec) {
		    CMSKeyTransRecipientInfoSpec kSpec = (CMSKeyTransRecipientInfoSpec)spec;
		    // A key-transport recipient is identified by the value from getIASN, unless an SPKI is
		    // given, in which case the SPKI is used.
		    if (kSpec.getSPKI() == null) {
			CMSKeyTransRecipientInfo kInfo = new CMSKeyTransRecipientInfo(contentKey,
										      kSpec.getRecipientKey(),
										      kSpec.getIASN(),
										      kSpec.getKeyEncryptionAlgID());
			kInfo.output(out);
		    }
		    else {
			CMSKeyTransRecipientInfo kInfo = new CMSKeyTransRecipientInfo(contentKey,
										      kSpec.getRecipientKey(),
										      kSpec.getSPKI(),
										      kSpec.getKeyEncryptionAlgID());
			kInfo.output(out);
		    }
		}
		else if (spec instanceof CMSKEKRecipientInfoSpec) {
		    // A KEK recipient is written with implicit tag [2]. Any other spec type throws an
		    // IOException after part of the header has already reached the stream.
		    CMSKEKRecipientInfoSpec kSpec = (CMSKEKRecipientInfoSpec)spec;

		    CMSKEKRecipientInfo kekInfo = new CMSKEKRecipientInfo(contentKey,kSpec);

		    // add the implicit tag 2 to this.
		    ((ASN1GenericConstructed)ASN1Utils.addImplicitTag(kekInfo,2)).output(out);
		}
		else
		    throw new IOException("unknown CMSRecipientInfo ");
	    }
	}
	catch (CipherException ce) {
	    throw new OutputGenerationException(ce);
	}
	catch (InvalidKeyException ie) {
	    throw new OutputGenerationException(ie);
	}
	catch ( AlgorithmIdentifierException e) {
	    throw new OutputGenerationException(e);
	}
	ASN1Utils.outputEndOfContents(out);


	// Now write the mac algorithm identifier;
	macAlgorithm.output(out);

	// Write the implicit tag [1] of digestAlgorithm if not null.
	if( digestAlgorithm != null )
	    ((ASN1GenericConstructed)ASN1Utils.addImplicitTag(digestAlgorithm,1)).output(out);


	// start the encapsulated content
	this.encryptor = new CMSContentEncryptor(this.out,this.contentType,indefiniteLength);
	// All header fields come before the encryptor is initialised, so the encapsulated content
	// follows the algorithm identifiers. write and terminate rely on encryptor being set once this
	// has run.
	encryptor.initialize();

	headerWritten = true;
    }


    /**
     * Called by terminate after finishContent, so the authenticated attributes, the MAC and the
     * unauthenticated attributes follow the encapsulated content, in that order.
     */
    private void writeMac() throws IOException {
	byte[] authAttributeDigest = null;
	byte[] contentDigestBytes = null;
	AttributeSet authAttributes = this.authAttributes;

	// With a digest, the MAC input is the digest of the encoded authenticated attributes, which by
	// then carry the content type and the content digest. Without a digest, it is the raw buffered
	// content.
	if (digest != null) {
	    contentDigestBytes = digest.getDigestBits();

	    if(authAttributes == null)
		authAttributeDigest = contentDigestBytes;
	    else
	     {
		 AttributeSet authenticatedAttributes = (AttributeSet)authAttributes.clone();
		 /*
		  * first add the content type Attribute
		  */
		 authenticatedAttributes.addAttribute(CMS.id_contentType,contentType);
		 /*
		  * now add the Message Digest Attribute
		  */
		 authenticatedAttributes.addAttribute(CMS.id_messageDigest, new ASN1OctetString(contentDigestBytes));

		 /*
		  * now compute the digest of the set
		  */
		 MessageDigest md;
		 try {
		     // The same digestAlgorithm hashes both the content and the encoding of the attribute
		     // set.
		     md = MessageDigest.getInstance(this.digestAlgorithm);
		     authAttributeDigest = md.computeDigest(Utils.toBytes(authenticatedAttributes));
		 }
		 catch(AlgorithmIdentifierException algex) {
		     throw new IOException(algex.toString());
		 }

		 (((ASN1GenericConstructed)ASN1Utils.addImplicitTag(authenticatedAttributes,2))).output(out);
	     }
	}
	else {
	    // The buffered content is used whole, so in this mode the full message body stays in
	    // memory until terminate.
	    byte[] contentBits = buffer.toByteArray();
	    buffer.close();

	    authAttributeDigest = contentBits;
	}

	try {
	    MessageDigest mac;

	    AlgorithmIdentifier hmacWrapper =  null;
	    byte[] macBits=null;

	    // Only hmac_SHA_1 is accepted, and it selects SHA-1 as the HMAC hash. Any other MAC
	    // algorithm fails only here, after all the content has been written.
	    if(this.macAlgorithm.equals(CMS.hmac_SHA_1)) {
		hmacWrapper = AlgID.sha_1;
	    }
	    else {
		throw new IOException("unsupported HMAC Algorithm");
	    }

	    // The content key's bytes serve directly as the HMAC key. The result is kept in the mac
	    // field and written as an OCTET STRING.
	    mac = new HMAC(hmacWrapper,contentKey.getBytes());

	    macBits = mac.computeDigest(authAttributeDigest);
	    this.mac = macBits;

	    // Now dump the Mac onto the stream.
	    new ASN1OctetString(macBits).output(out);
	}
	catch (AlgorithmIdentifierException ae) {
	    throw new IOException(ae.toString());
	}

	//write out the unAuthenticatedAttributeBlob
	if (this.unauthAttributes != null)
	    ((Streamable)ASN1Utils.addImplicitTag(unauthAttributes,3)).output(out);

    }


    /**
     * Enforces two rules: non-data content needs authenticated attributes, and digestAlgorithm and
     * authAttributes must both be set or both be null. Example: id_data with neither gives digest
     * = null and buffered content; a digest algorithm with no attributes throws
     * InvalidInputException.
     */
    private void initDigest() throws InvalidInputException, AlgorithmIdentifierException {

	if (!contentType.equals(CMS.id_data) &&
	    (this.authAttributes == null)) {
	    throw new InvalidInputException("Authenticated Attributes MUST be present when the Content-Type is not "
					     + CMS.id_data);

	}

	if( ( (this.digestAlgorithm == null) && (this.authAttributes == null))  ||
	    ( (this.digestAlgorithm != null) && (this.authAttributes != null) ) ) {

	    if(this.digestAlgorithm != null) {
		this.digest = MessageDigest.getInstance(digestAlgorithm);
	    }
	    else {
		this.digest = null;
	    }
	}
	else
	    throw new InvalidInputException("Digest Algorithm and " +
				  "AuthenticatedAttributes  MUST Both be present or Not at all");

    }


    //////////////////////
    // public methods //
    //////////////////////

    public void close() throws IOException{
	// The trailer must be written before the underlying stream is closed; otherwise the structure
	// would be left unterminated.
	if (!this.terminated)
	    terminate();
	super.close();
    }


    
    /**
     * Nested form: writes to the connector's stream with no ContentInfo wrapper. terminate later
     * casts that stream to CMSOutputStream and terminates it, so the connector must return one.
     */
    public CMSAuthenticatedDataOutputStream(CMSOutputConnector conn, 			       
					    OriginatorInfo originatorInfo,
					    Vector recipientInfos,
					    AlgorithmIdentifier macAlgorithm,
					    AlgorithmIdentifier digestAlgorithm,
					    ASN1ObjectID contentType,
					    AttributeSet authAttributes,
					    AttributeSet unauthAttributes,
					    SymmetricKey contentKey,
					    AlgorithmIdentifier contentEncryptionAlgID,
					    boolean indefiniteLength) throws InvalidInputException, AlgorithmIdentifierException
    {

	super(conn.getOutputStream());
	this.originatorInfo = originatorInfo;
	this.recipientInfos = recipientInfos;

	this.macAlgorithm = macAlgorithm;
	this.digestAlgorithm = digestAlgorithm;
	this.contentType = contentType;
	this.authAttributes = authAttributes;
	this.unauthAttributes = unauthAttributes;
	this.indefiniteLength = indefiniteLength;

	nested = true;
	this.contentEncryptionAlgorithm = contentEncryptionAlgID;
	// Only for triple-DES CBC is the key passed to the parity routine, before it is stored for
	// recipient wrapping and the HMAC.
	if (contentEncryptionAlgID.equals(CMS.des_ede3_cbc)) {
	    // set the key parity bits
	    CryptoUtils.setKeyParity(contentKey,1);
	}
	this.contentKey = contentKey;

	// Validation runs in the constructor, so an invalid combination fails before any bytes are
	// written.
	initDigest();

	buffer = new ByteArrayOutputStream();

    }




    public CMSAuthenticatedDataOutputStream(CMSOutputConnector conn,
						OriginatorInfo originatorInfo,
						Vector recipientInfos,
						AlgorithmIdentifier macAlgorithm,
						AlgorithmIdentifier digestAlgorithm,
						ASN1ObjectID contentType,
						AttributeSet authAttributes,
						AttributeSet unauthAttributes,
						SymmetricKey contentKey,
					    boolean indefiniteLength) throws InvalidInputException, AlgorithmIdentifierException
    {
	// The content-encryption algorithm defaults to the key's own algorithm identifier.
	this(conn, originatorInfo, recipientInfos, macAlgorithm, digestAlgorithm,contentType,authAttributes,unauthAttributes,contentKey, contentKey.getAlgID(), indefiniteLength);
    }


    public CMSAuthenticatedDataOutputStream(OutputStream str, 			       
					    OriginatorInfo originatorInfo,
					    Vector recipientInfos,
					    AlgorithmIdentifier macAlgorithm,
					    AlgorithmIdentifier digestAlgorithm,
					    ASN1ObjectID contentType,
					    AttributeSet authAttributes,
					    AttributeSet unauthAttributes,
					    SymmetricKey contentKey,
					    AlgorithmIdentifier contentEncryptionAlgID,
					    boolean indefiniteLength) throws InvalidInputException, AlgorithmIdentifierException
    {

	super(str);
	this.originatorInfo = originatorInfo;
	this.recipientInfos = recipientInfos;

	this.macAlgorithm = macAlgorithm;
	this.digestAlgorithm = digestAlgorithm;
	this.contentType = contentType;
	this.authAttributes = authAttributes;
	this.unauthAttributes = unauthAttributes;
	this.indefiniteLength = indefiniteLength;

	nested = false;
	this.contentEncryptionAlgorithm = contentEncryptionAlgID;
	if (contentEncryptionAlgID.equals(CMS.des_ede3_cbc)) {
	    // set the key parity bits
	    CryptoUtils.setKeyParity(contentKey,1);
	}
	this.contentKey = contentKey;

	initDigest();

	buffer = new ByteArrayOutputStream();
    }

    public CMSAuthenticatedDataOutputStream(OutputStream str, 
						OriginatorInfo originatorInfo,
						Vector recipientInfos,
						AlgorithmIdentifier macAlgorithm,
						AlgorithmIdentifier digestAlgorithm,
						ASN1ObjectID contentType,
						AttributeSet authAttributes,
						AttributeSet unauthAttributes,
						SymmetricKey contentKey,
					    boolean indefiniteLength) throws InvalidInputException, AlgorithmIdentifierException
    {
	this(str, originatorInfo, recipientInfos, macAlgorithm, digestAlgorithm,contentType,authAttributes,unauthAttributes,contentKey, contentKey.getAlgID(), indefiniteLength);
    }

    public CMSAuthenticatedDataOutputStream(OutputStream str, 			       
					    Vector recipientInfos,
					    AlgorithmIdentifier macAlgorithm,
					    ASN1ObjectID contentType,
					    SymmetricKey contentKey,	
					    boolean indefiniteLength) throws InvalidInputException, AlgorithmIdentifierException {

	// Passes null for originator info, digest algorithm and both attribute sets, so initDigest
	// accepts only id_data as contentType here; the same holds for the connector variant.
	this(str,null,recipientInfos,macAlgorithm,null,contentType,null,null,contentKey, indefiniteLength);
    }


    public CMSAuthenticatedDataOutputStream(OutputStream str, 			       
					    Vector recipientInfos,
					    AlgorithmIdentifier macAlgorithm,
					    ASN1ObjectID contentType,
					    SymmetricKey contentKey,	
					    AlgorithmIdentifier contentEncryptionAlgorithm, 
					    boolean indefiniteLength) throws InvalidInputException, AlgorithmIdentifierException {
	this(str,null,recipientInfos,macAlgorithm,null,contentType,null,null,contentKey, contentEncryptionAlgorithm, indefiniteLength);
    }


    public CMSAuthenticatedDataOutputStream(CMSOutputConnector conn, 			       
					    Vector recipientInfos,
					    AlgorithmIdentifier macAlgorithm,
					    ASN1ObjectID contentType,
					    SymmetricKey contentKey,
					    boolean indefiniteLength) throws InvalidInputException, AlgorithmIdentifierException {

	this(conn,null,recipientInfos,macAlgorithm,null,contentType,null,null,contentKey, indefiniteLength);
    }


    /**
     * Reports the AuthenticatedData type, not the encapsulated contentType.
     */
    public ASN1ObjectID getExposedContentType() {
	return CMS.id_ct_authData;
    }


    public void terminate() throws IOException {
	if (!this.terminated) {

	    // Finalises the running content digest before writeMac reads its bits.
	    if(digest != null)
	    digest.computeCurrent();

	    // Makes sure the header and the encryptor exist even when no content was ever written.
	    writeHeader();
	    encryptor.finishContent();
	    writeMac();

	    // Closes the AuthenticatedData SEQUENCE opened in writeHeader.
	    ASN1Utils.outputEndOfContents(this.out);

	    // The two further markers close the explicit [0] tag and the outer ContentInfo SEQUENCE.
	    if (!nested) {
		ASN1Utils.outputEndOfContents(this.out);
		ASN1Utils.outputEndOfContents(this.out);
	    }
	    else
		((CMSOutputStream)out).terminate();

	    this.terminated = true;
	}
    }



    ////////////////////////////////
    // overridden OutputStream methods   //
    ////////////////////////////////

    public void write(int b) throws IOException{
	// The content is recorded for the MAC first. writeHeader must run before encryptor.write
	// because writeHeader creates the encryptor.
	if(this.digest != null)
	    digest.update((byte)b);
	else
	    this.buffer.write((byte)b);

	this.writeHeader();
	encryptor.write(b);
    }

    public void write(byte[] b, int off, int len) throws java.io.IOException {
	if(this.digest != null)
	    digest.update(b,off,len);
	else
	    this.buffer.write(b,off,len);

	this.writeHeader();
	encryptor.write(b,off,len);
    }

}
