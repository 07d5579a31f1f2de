package com.ixvetro.cert.ocsp;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Date;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1String;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Date;

/**
 * An extension containing a reference to the CRL that can be used
 * to verify the status of the certificate being asked about.<p>
 *
 * The CRL reference may be expressed as a CRL URL, a CRL number
 * and a "crlTime", which indicates when the CRL was issued. Each of
 * these fields is optional.
 */

public class CRLReferenceExtension extends X509Extension {
    private String crlUrl=null; 
    private BigInteger crlNum;
    private Date crlTime;

    private static final ASN1ObjectID crlExtensionId=OCSP.id_pkix_ocsp_crl;

    /**
     * Builds the value as a SEQUENCE of explicitly tagged optional fields, in this order: URL
     * under [0], number under [1], time under [2]. Null fields are left out, so with all three
     * null the value is an empty SEQUENCE.
     */
    private byte[] encodeFields() {
	ASN1Sequence content=new ASN1Sequence();
	if (crlUrl!=null)
	    content.addElement(new ASN1GenericConstructed(new ASN1String(crlUrl,22),0));
	if (crlNum!=null)
	    content.addElement(new ASN1GenericConstructed(new ASN1Integer(crlNum),1));
	if (crlTime!=null) 
	    content.addElement(new ASN1GenericConstructed(new ASN1Date(crlTime,true),2));
	byte[] result=Utils.toBytes(content);
	// The fields now match the encoded value, so the getters must not parse it again.
	isDecoded=true;
	return result;
    }

    /**
     * Parses the value back into the three fields. Tags must come in the order 0, 1, 2, as
     * encodeFields writes them. Each absent tag leaves its field null.
     */
    private void decodeFields() {
	try {
	    ByteArrayInputStream in=new ByteArrayInputStream(getValue());
	    ASN1ConstructedInputStream s=new ASN1SequenceInputStream(in);		
	    if (s.getCurrentTag()==0) {
		ASN1ConstructedInputStream ps=new ASN1ConstructedInputStream(s,0);
		crlUrl=ASN1String.inputValue(ps);
		ps.terminate();
	    }
	    else
		crlUrl=null;
	    if (s.getCurrentTag()==1) {
		ASN1ConstructedInputStream ps=new ASN1ConstructedInputStream(s,1);
		crlNum=ASN1Integer.inputValue(ps);
		ps.terminate();
	    }
	    else
		crlNum=null;
	    if (s.getCurrentTag()==2) {
		ASN1ConstructedInputStream ps=new ASN1ConstructedInputStream(s,2);
		crlTime=ASN1Date.inputValue(ps);
		ps.terminate();
	    }
	    else
		crlTime=null;
	    s.terminate();
	}
	catch (IOException e) {
	    // The getters declare no checked exception, so a malformed value surfaces as this
	    // unchecked exception.
	    throw new IllegalStateException(e.toString());
	}
	isDecoded=true;
    }

    /**
     * Set the CRL's issue time (actually, "this update" time)
     */
    public void setCrlTime(Date time) {
	if (!isDecoded)
	    decodeFields();
	crlTime=time;
	// Every setter re-encodes the whole value from all three current fields.
	setValue(encodeFields());
    }

    /**
     * Get the CRL's issue time (actually, "this update" time)
     */
    public Date getCrlTime() {
	// An extension read from a stream is decoded on the first getter call, not when it is
	// constructed.
	if (!isDecoded)
	    decodeFields();
	return crlTime;
    }

    /**
     * @param in OCSPExtension data
     */
    public CRLReferenceExtension (InputStream in) throws IOException {
	// The fields stay null until a getter decodes the value read here.
	super(in);
	crlUrl=null;
	crlNum=null;
	crlTime=null;
    }

    /**
     * Build a CRL reference extension containing a CRL issue time.
     * @param time Time the CRL was issued (actually, "this update" time).
     * @see #getCrlTime
     */
    public CRLReferenceExtension(Date time) {
	super(crlExtensionId);
	crlNum=null;
	crlTime=null;
	crlTime=time;
	setValue(encodeFields());
    }

    /**
     * Set the CRL URL used as reference.
     * @see #getCrlUrl
     */
    public void setCrlUrl(String url) {
	if (!isDecoded)
	    decodeFields();
	crlUrl=url;
	setValue(encodeFields());
    }

    /**
     * Return URL to use as CRL reference, if any.
     * @see #setCrlUrl
     */
    public String getCrlUrl() {
	if (!isDecoded)
	    decodeFields();
	return crlUrl;
    }

    /**
     * Build a CRL reference extension with a CRL URL.
     * @see #getCrlUrl
     * @see #CRLReferenceExtension(java.math.BigInteger)
     * @see #CRLReferenceExtension(java.util.Date)
     */
    public CRLReferenceExtension(String url) {
	super(crlExtensionId);
	crlUrl=url;
	crlNum=null;
	crlTime=null;
	setValue(encodeFields());
    }

    /**
     * Set the CRL number (as contained in the CRL number extension).
     * @see #getCrlNum
     */
    public void setCrlNum(BigInteger num) {
	if (!isDecoded)
	    decodeFields();
	crlNum=num;
	setValue(encodeFields());
    }

    /**
     * Get the CRL number (as contained in the CRL number extension), if any.
     * @see #setCrlNum
     */
    public BigInteger getCrlNum() {
	if (!isDecoded)
	    decodeFields();
	return crlNum;
    }


    /**
     * Build a CRL reference extension with a CRL number.
     * @see #getCrlNum
     */
    public CRLReferenceExtension(BigInteger num) {
	super(crlExtensionId);
	crlUrl=null;
	crlNum=num;
	crlTime=null;
	setValue(encodeFields());
    }

    /**
     * Create an empty CRL reference extension with the given critical flag.
     */
    public CRLReferenceExtension(boolean criticalFlag) {
	super(crlExtensionId,criticalFlag);
	crlNum=null;
	crlTime=null;
	setValue(encodeFields());
    }

    /**
     * Create an empty CRL reference extension. Must call one of the "set" methods,
     * such as setCrlTime(), to put data into the extension.
     */
    public CRLReferenceExtension() {
	// Unlike the other constructors, this one encodes no value, so a setter must run before the
	// extension is used.
	super(crlExtensionId);
	crlUrl=null;
	crlNum=null;
	crlTime=null;
	isDecoded=true;
    }

    /**
     * Build a human-readable representation of the object.
     */
    public String toString() {
	// Reads the fields without decoding, so an extension read from a stream shows them only after
	// a getter has run.
	return "CRL reference extension: " +
	    (crlUrl!=null ? "crlURL = " + crlUrl : "") +
	    (crlNum!=null ? "crlNum = " + crlNum : "") +
	    (crlTime!=null ? "crlTime = " + crlTime : "");
    }
}
