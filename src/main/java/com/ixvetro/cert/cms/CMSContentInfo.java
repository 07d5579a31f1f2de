package com.ixvetro.cert.cms;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1Header;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.crypto.MessageDigest;
import com.ixvetro.utils.InvalidInputException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * CMS ContentInfo.  This is the outermost wrapping for CMS
 * objects.  Contents are of various content types, 
 * depending on the specific type of object created.
 *
 */
public abstract class CMSContentInfo implements ASN1Object {

    private ASN1Header contentHeader;
    private ASN1Header sequenceHeader;
    private ASN1Header octetHeader;
    private ASN1ObjectID contentType;

    protected abstract void inputContent(InputStream in)
	throws IOException;
    protected abstract byte[] getExposedContent();
    protected abstract void setExposedContent(byte[] content);

    /**
     * Headers are cached until update clears sequenceHeader; changing the content without calling
     * update leaves stale lengths.
     */
    private void prepareHeaders() {
	if (this.sequenceHeader == null) {
	    if (getExposedContent() != null) {
		int contentLen = getExposedContent().length;
		int len;
		// id-data content is wrapped in an OCTET STRING; other types are already encoded.
		if (contentType.equals(CMS.id_data)) {
		    this.octetHeader = ASN1OctetString.makeHeader(contentLen);
		    len = this.octetHeader.totalLength();
		} else
		    len = contentLen;
		// Explicit context tag [0], constructed, around the content.
		this.contentHeader =
		    new ASN1Header(0, 128,
				   1,
				   len);
		// Example: a 9-byte OID TLV plus a 12-byte [0] TLV gives a 21-byte SEQUENCE body.
		this.sequenceHeader =
		    ASN1Sequence.makeHeader(contentType.length() +
					    this.contentHeader.totalLength());
	    } else {
		// With no content, a detached object, only the content type is inside the SEQUENCE.
		this.sequenceHeader =
		    ASN1Sequence.makeHeader(this.contentType.length());
	    }
	}
    }

    public int length() {
	prepareHeaders();
	return this.sequenceHeader.totalLength();
    }

    public void output(OutputStream out) throws IOException {
	// Detached objects cannot be written; length still works for them.
	if (getExposedContent() == null)
	    throw new IOException("Content is NULL; CMS Object has not been properly initialized");
	prepareHeaders();
	this.sequenceHeader.output(out);
	this.contentType.output(out);
	this.contentHeader.output(out);
	if (this.contentType.equals(CMS.id_data))
	  this.octetHeader.output(out);
	out.write(getExposedContent());
    }

    protected void update() {
	this.sequenceHeader = null;
    }

    public void input(InputStream in) throws IOException {

	ASN1ConstructedInputStream sIn = new ASN1SequenceInputStream(in);
	ASN1ObjectID ct = new ASN1ObjectID(sIn);
	if (!ct.equals(this.contentType))
	   throw new ASN1FormatException("Content type '" + contentTypeName(this.contentType) + "' expected.");
	// A missing [0] element means detached content, and inputContent is skipped.
	if (sIn.hasMoreData()) {
	    ASN1ConstructedInputStream gIn = new ASN1ConstructedInputStream(sIn, 0);
	    inputContent(gIn);
	    gIn.terminate();
	}
	sIn.terminate();
	// Clears cached headers so lengths are recomputed from the freshly read content.
	update();
    }
    
    /**
     * @return the content type
     */
    public ASN1ObjectID getContentType() {
	return this.contentType;
    }

    /**
     * Is this a detached object?
     *
     * @return true if it is a detached object.
     */
    public abstract boolean isDetached();
    
    /**
     * Is this a degenerate case?  Mainly used for SignedData.
     *
     * @return true if it is a degenerate collection of certificates.
     */
    public boolean isDegenerate() {
	return false;
    }
    
    /**
     * Computes the digest for a given digest algorithm, for the
     * exposed part of the message.
     */
    public byte[] computeDigest(MessageDigest digest) {
	byte[] content = getExposedContent();
	// Detached content is digested as empty input.
	if (content == null)
	    return digest.computeDigest(new byte[0]);
	else
	    return digest.computeDigest(content);
    }
    
    /**
     * @return a textual representation of the content type.
     */
    public static String contentTypeName(ASN1ObjectID ct) {
	if (ct.equals(CMS.id_data))
	    return "data(" + ct.toString() + ")";
	else if (ct.equals(CMS.id_digestedData))
	    return "digested-data(" + ct.toString() + ")";
	else if (ct.equals(CMS.id_signedData))
	    return "signed-data(" + ct.toString() + ")";
	else if (ct.equals(CMS.id_encryptedData))
	    return "encrypted-data(" + ct.toString() + ")";
	else if (ct.equals(CMS.id_envelopedData))
	    return "enveloped-data(" + ct.toString() + ")";
	else if (ct.equals(CMS.id_ct_authData))
	    return "authenticated-data(" + ct.toString() + ")";
        else if (ct.equals(CMS.id_ct_receipt))
            return "ess-receipt(" + ct.toString() + ")";
        else if (ct.equals(CMS.id_ct_TSTInfo))
            return "tst-info(" + ct.toString() + ")";
	else
	    return ct.toString();
    }
    
    /**
     * Factory method for creating a CMS content info of a given, 
     * known type.
     */
    static CMSContentInfo createForContentType(ASN1ObjectID ct) {
	if (ct.equals(CMS.id_data))
	    return new CMSDataContentInfo();
	else if (ct.equals(CMS.id_digestedData))
	    return new CMSDigestedDataContentInfo();
	else if (ct.equals(CMS.id_signedData))
	    return new CMSSignedDataContentInfo();
	else if (ct.equals(CMS.id_encryptedData))
	    return new CMSEncryptedDataContentInfo();
	else if (ct.equals(CMS.id_envelopedData))
	    return new CMSEnvelopedDataContentInfo();
	else if (ct.equals(CMS.id_ct_authData))
	    return new CMSAuthenticatedDataContentInfo();
        else if (ct.equals(CMS.id_ct_receipt))
            return new ESSReceipt();
        else if (ct.equals(CMS.id_ct_TSTInfo))
            return new TSTInfo();
	// Unknown types give null; inputInstance turns that into an exception.
	return null;
    }

    protected CMSContentInfo(ASN1ObjectID ct) {
	this.contentType = ct;
    }
    
    /**
     * Create a CMS object from a stream.
     *
     * @return a CMSContentInfo of the correct type for the 
     *   object being input.
     */
    public static CMSContentInfo inputInstance(InputStream in)
	throws IOException {
	// Reads the type first so the right subclass parses the [0] content.
	ASN1ConstructedInputStream sIn =
	    new ASN1SequenceInputStream(in);
	ASN1ObjectID ct = new ASN1ObjectID(sIn);
	CMSContentInfo ci = createForContentType(ct);
	if (ci == null)
	    throw new InvalidInputException("Unknown/Unsupported content type.");
	if (sIn.hasMoreData()) {
	    ASN1ConstructedInputStream gIn =
		new ASN1ConstructedInputStream(sIn, 0);
	    ci.inputContent(gIn);
	    gIn.terminate();
	}
	sIn.terminate();
	return ci;
    }
}
