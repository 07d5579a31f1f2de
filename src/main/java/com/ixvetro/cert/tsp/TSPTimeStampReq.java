package com.ixvetro.cert.tsp;

import com.ixvetro.ASN1.ASN1Boolean;
import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.cert.X509ExtensionSet;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Arrays;

//========================================================================
/**
* <p>This class represents a Time Stamp Protocol request message. 
* The <code>getEncoded()</code> and <code>input()</code> methods 
* convert between an instance and its encoded form.</p>
* 
* <p>The request is built by setting the fields using the 'set methods'
* or the constructors.</p>
* 
* <p>On the receiving side, the input stream carrying an encoded time 
* stamp request message can be wrapped in an instance of this class. 
* The fields can then be examined for further processing, for instance
* using the {@link MessageImprint} field.</p>
* 
*/ 
public class TSPTimeStampReq extends TSPMessage {

    /**
     * Holds the last encoding. Every setter clears it so the next getEncoded rebuilds it, and it
     * is only ever handed out as a copy, so callers cannot alter it.
     */
    private byte[] cachedEncoding;
    private MessageImprint messageImprint;
    private TSAPolicyID reqPolicy;
    private byte[] nonce;
    private boolean certReq = false;
    private X509ExtensionSet extensions;

    /**
     * Always 1. parseMessage rejects any other version number.
     */
    private final int version = 1;

    /**
     * Get the value of the nonce field. 
     * @return the nonce.
     */
    public byte[] getNonce() {
	return nonce;
    }

    /**
     * Get the value of the reqPolicy field. 
     * @return the reqPolicy.
     */
    public TSAPolicyID getReqPolicy() {
	return reqPolicy;
    }

    /**
     * Set the value of the nonce field.
     * @param nonce the new value for nonce.
     */
    public void setNonce(byte[] nonce) {
	// The array is copied, so later changes by the caller do not reach this request. A null
	// argument throws NullPointerException here, unlike the constructor, which accepts null.
	this.nonce = (byte[]) nonce.clone();
	clearCachedEncoding();
    }

    private void clearCachedEncoding() {
	cachedEncoding = null;
    }

    /**
     * Only the nonce is copied. The other arguments are stored as given, and messageImprint may be
     * null until getEncoded is called.
     */
    public TSPTimeStampReq(MessageImprint messImprint,
			   TSAPolicyID reqPolicy,
			   byte[] nonce, boolean certReq,
			   X509ExtensionSet extensions) {
	messageImprint = messImprint;
	this.reqPolicy = reqPolicy;
	if (nonce != null)
	    this.nonce = (byte[]) nonce.clone();
	this.certReq = certReq;
	this.extensions = extensions;
    }

    /**
     * Set the value of the messageImprint field.
     * @param messageImprint the new value for messageImprint.
     */
    public void setMessageImprint(MessageImprint messageImprint) {
	this.messageImprint = messageImprint;
	clearCachedEncoding();
    }

    /**
     * Get the value of the certReq field. 
     * @return the certReq.
     */
    public boolean getCertReq() {
	return certReq;
    }

    /**
     * Constructs a new TimeStampReq messages with given MessageImprint. 
     */
    public TSPTimeStampReq(MessageImprint messImprint) {
	this(messImprint, null, null, false, null);
    }

    /**
    * A string representation of the request TSPTimeStampReq.
    * @return String a String representation of the data.
    */
    public String toString() {
	StringBuffer result = new StringBuffer();
	result.append("version = ");
	result.append(version);
	result.append(", ");
	result.append("messageImprint = ");
	result.append
	    (messageImprint != null ? messageImprint.toString() : "null");
	result.append(", ");
	result.append("reqPolicy = ");
	result.append
	    (reqPolicy != null ? reqPolicy.toString() : "null");
	result.append(", ");
	result.append("nonce = ");
	result.append((nonce != null ? Utils.toHexString(nonce) : "null"));
	result.append(", ");
	result.append("certReq = ");
	result.append(certReq);
	result.append(", ");
	result.append("extensions = ");
	result.append((extensions != null ? extensions.toString() : "null"));
	return result.toString();
    }

    /**
     * Get the value of the messageImprint field. 
     * @see MessageImprint
     */
    public MessageImprint getMessageImprint() {
	return messageImprint;
    }

    /**
     * Fields are written in a fixed order: version, messageImprint, then reqPolicy and nonce if
     * set, then certReq, then extensions. certReq is written even when false. messageImprint is
     * mandatory.
     */
    protected byte[] getEncoded() throws IOException {
	if (cachedEncoding != null)
	    return (byte[]) cachedEncoding.clone();
	ASN1Sequence asn1Form = new ASN1Sequence();
	asn1Form.addElement(new ASN1Integer(version));
	if (messageImprint == null)
	    throw new TSPFormatException("messageImprint field not set");
	asn1Form.addElement(messageImprint);
	if (reqPolicy != null)
	    asn1Form.addElement(reqPolicy);
	if (nonce != null)
	    asn1Form.addElement(new ASN1Integer(new BigInteger((byte[]) nonce.clone())));
	asn1Form.addElement(new ASN1Boolean(certReq));
	if (extensions != null)
	    asn1Form.addElement(ASN1Utils.addImplicitTag(extensions, 0));
	cachedEncoding = Utils.toBytes(asn1Form);
	return (byte[]) cachedEncoding.clone();
    }

    /**
     * Equality is decided by the encoded bytes, so two requests are equal exactly when they encode
     * identically.
     */
    public boolean equals(Object obj) {
	if (this == obj)
	    return true;
	if (obj == null || obj.getClass() != getClass())
	    return false;

	TSPTimeStampReq test = (TSPTimeStampReq) obj;
        if (!Utils.areEqual(Utils.toBytes(this), Utils.toBytes(test))) 
            return false;        
        return true;
    }

    /**
     * Get the version number of the request. 
     */
    public int getVersion() {
	return version;
    }

    /**
     * Hash code of the encoded bytes, consistent with equals.
     */
    public int hashCode() {
	return Arrays.hashCode(Utils.toBytes(this));
    }

    /** 
     * Creates instance of TSPTimeStampReq by reading in data from given 
     * input stream.
     */
    public TSPTimeStampReq (InputStream in) throws IOException {
	input(in);
    }

    /**
     * Set the value of the extensions field.
     * @param extensions the new value for extensions.
     */
    public void setExtensions(X509ExtensionSet extensions) {
	this.extensions = extensions;
	clearCachedEncoding();
    }

   /**
    * The default constructor for TimeStampReq simply constructs 
    * a TimeStampReq, setting all object paramaters to null.
    */
    public TSPTimeStampReq() {
	this(null, null, null, false, null);
    }

    /**
     * Set the value of the reqPolicy field.
     * @param reqPolicy the new value for reqPolicy.
     */
    public void setReqPolicy(TSAPolicyID reqPolicy) {
	this.reqPolicy = reqPolicy;
	clearCachedEncoding();
    }

    /**
     * Set the value of the certReq field.
     * @param certReq the new value for certReq.  
     */
    public void setCertReq(boolean certReq) {
	this.certReq = certReq;
	clearCachedEncoding();
    }

    /**
     * Get the value of the extensions field. 
     * @return the extensions.
     * @see X509ExtensionSet
     */
    public X509ExtensionSet getExtensions() {
	return extensions;
    }

   /**
    * Required method for creation of a TimeStampReq object from
    * supplied byte array of data. This method is not 
    * intended for the users of this class.
    * See <code>input</code> methods. 
    * @param inBytes array of TimeStampReq octets.
    */
    protected void parseMessage(byte[] inBytes) 
                                   throws IOException {
	ASN1ConstructedInputStream cin = 
	    new ASN1SequenceInputStream
	    (new UnsyncByteArrayInputStream(inBytes));

        // The version must come first. The message imprint follows it and is not optional.
        int vno = new ASN1Integer(cin).intValue();
	if (vno != version) 
	    throw new TSPFormatException("Unsupported version: " + vno);
        messageImprint = new MessageImprint(cin);

	// Optional fields are picked by their tag, whatever their order. A repeated field overwrites
	// the earlier one, and any other tag rejects the whole message.
	while (cin.available() > 0) {
	    switch (cin.getCurrentTag()) {
	    case 1: // BOOLEAN
		certReq = ((new ASN1Boolean(cin)).getValue());
		break;
	    case 2: // INTEGER
		// toByteArray gives the minimal two's-complement form, so {0x00, 0x01} is stored as
		// {0x01}. The cached encoding still keeps the sender's bytes.
		nonce = 
		    (new ASN1Integer(cin)).getValue().toByteArray();
		break;
	    case 6: // OBJECT IDENTIFIER
		reqPolicy = new TSAPolicyID(cin);
		break;
	    case 0: // [0] extensions, read as a SEQUENCE
		// Tag 16 is SEQUENCE, which X509ExtensionSet expects in place of the [0] context tag.
		cin.setCurrentTag(16);
		extensions = new X509ExtensionSet(cin);
		break;
	    default:
		throw new TSPFormatException("Unrecognized field.");
	    }
	}
	// The received bytes are kept, so getEncoded returns them unchanged rather than a re-encoding.
	cachedEncoding = (byte[]) inBytes.clone();
    }

};
