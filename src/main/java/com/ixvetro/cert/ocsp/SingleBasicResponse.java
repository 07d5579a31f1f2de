package com.ixvetro.cert.ocsp;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Date;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1GenericPrimitive;
import com.ixvetro.ASN1.ASN1Null;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.CRLReason;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.cert.X509ExtensionSet;
import com.ixvetro.utils.InvalidFormatException;
import com.ixvetro.utils.InvalidInputException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * An individual response to a request for the status of a certificate,
 * containing information such as the certificate ID, the certificate status,
 * and others. One or more of these responses are part of a basic OCSP response.
 */
public class SingleBasicResponse implements ASN1Object {

    /**
     * Held by reference, so switching between these shared constants never copies state; the
     * status setters compare values through getValue.
     */
    private CertStatus status;
    private static final OCSP.OIDRegistrar oidRegistrar = new OCSP.OIDRegistrar();
    private CertID certID;
    private X509ExtensionSet singleRespExtensions;
    private CRLReason revocationReason;
    private Date revocationTime = null;
    private ASN1Sequence cachedSequence;
    private Date nextUpdate;
    private Date thisUpdate;

    /**
     * Every setter and input must call this, or output and length keep returning the encoding
     * built before the change.
     */
    private void invalidateCache() {
    	cachedSequence = null;
    }

	/**
	 * Returns a text description of the SingleBasicResponse.
	 */
    public String toString() {
	    return "Single basic response: certID = " + certID + 
	    	"; status = " + status + 
	    	(status.getValue() == CertStatus.REVOKED.getValue() ?
	    	 "; revocation time = " + revocationTime : "") +
	    	(status.getValue() == CertStatus.REVOKED.getValue() &&
	    	 revocationReason != null ?
	    	 "; revocation reason = " + revocationReason : "") +
	    	"; thisUpdate = " + thisUpdate + 
	    	(nextUpdate != null ?
	    	 "; nextUpdate = " + nextUpdate : "") +
	    	"; responseExtensions = " + singleRespExtensions;
	}	

	/**
	 * Gets the revocation time for the certificate being checked.
	 *
	 * @return a <code>Date</code> object containing the revocation time 
	 * for the certificate
	 */
    public Date getRevocationTime() {
		return(revocationTime);
	}

    /**
     * Builds the encoding once and reuses it until the cache is invalidated; output and length
     * both go through here, so they always agree.
     */
    private ASN1Sequence encodeSequence() {
	if (cachedSequence != null)
	    return(cachedSequence);
	
	cachedSequence = new ASN1Sequence();
	cachedSequence.addElement(certID);
	// The status is a tagged choice whose tag is the status value: GOOD gives [0] NULL, UNKNOWN
	// gives [2] NULL, REVOKED gives a [1] constructed element.
	if ((status.getValue() == CertStatus.GOOD.getValue()) ||
	    (status.getValue() == CertStatus.UNKNOWN.getValue()))
	    cachedSequence.addElement(new ASN1GenericPrimitive(new ASN1Null(), 
							       status.getValue())); // choice
	// good and unknown are encoded as a NULL tagged with the status value
	else if (status.getValue() == CertStatus.REVOKED.getValue()) {
	    ASN1GenericConstructed revokedInfo = 
			new ASN1GenericConstructed(status.getValue());
  	    // A revoked status cannot be encoded without a time, so output or length fails here rather
  	    // than writing an incomplete element.
  	    if (revocationTime == null)
			throw new InvalidFormatException("The revocation date is missing");
	    // The revocation reason is optional and written as [0] only when set.
	    revokedInfo.addElement(new ASN1Date(revocationTime, true));
	    if (revocationReason != null)
			revokedInfo.addElement(new ASN1GenericConstructed(revocationReason, 0));
	    cachedSequence.addElement(revokedInfo);
	}
	// and now to the rest
	cachedSequence.addElement(new ASN1Date(thisUpdate, true));
	// nextUpdate goes under [0] and extensions under [1]; both are left out when null, and the
	// order must match the read order in input.
	if (nextUpdate != null)
	    cachedSequence.addElement(new ASN1GenericConstructed(
							     new ASN1Date(nextUpdate, true), 0));
	if (singleRespExtensions != null)
	    cachedSequence.addElement(new ASN1GenericConstructed(
							singleRespExtensions, 1));
	return(cachedSequence);
    }
	
	/**
	 * Gets the status of the certificate being checked.
	 *
	 * @return the certificate status
	 */
    public CertStatus getCertStatus() {
		return(status);	
	}

	/**
	 * Sets optional extensions for the response.
	 */
    public void setSingleRespExtensions(X509ExtensionSet singleRespExtensions) {
		this.singleRespExtensions = singleRespExtensions;
		invalidateCache();
	}

	/**
	 * Sets the next update time for the certificate, if any.
	 *
	 * @param nextUpdate the new next update time, or null to indicate the
	 * next update time is not to be used
	 */
    public void setNextUpdate(Date nextUpdate) {
		this.nextUpdate = nextUpdate;
		invalidateCache();
	}

	/**
	 * Gets a specific extension for the response.
	 *
	 * @return an X509Extension for the given object ID, or null if there is
	 * no such extension associated with this request
	 */
    public X509Extension getSingleRespExtension(ASN1ObjectID extnId) {
		return(singleRespExtensions != null ?
			   singleRespExtensions.getExtension(extnId) : null);
	}

	/**
	 * Sets the revocation time for the certificate being checked. Does
	 * nothing if the status of the certificate is not revoked.
	 *
	 * @param newRevocationTime the new revocation time
	 */
    public void setRevocationTime(Date newRevocationTime) {
		// The time is ignored unless the status is already REVOKED, so the status must be set
		// first through the constructor.
		if (status.getValue() == CertStatus.REVOKED.getValue()) {
			revocationTime = newRevocationTime;
			invalidateCache();
		}
	}	

	/**
	 * Gets the thisUpdate time of the response.
	 *
	 * @return a <code>Date</code> object containing the thisUpdate time
	 * of the response
	 */
    public Date getThisUpdate() {
		return(thisUpdate);
	}
	
	/**
	 * Constructs a new SingleBasicResponse from an existing stream.
	 * The fields of the new SingleBasicResponse will contain the values
	 * read from the input stream.
	 *
	 * @param _is The stream to read the SingleBasicResponse from.
	 */
    public SingleBasicResponse(InputStream _is) throws IOException {
		// Clears the optional fields before parsing; input also resets every one of them on each
		// branch.
		revocationReason = null;
		nextUpdate = null;
		singleRespExtensions = null;
		input(_is);
	}	

	/**
	 * Outputs (sends, writes) the SingleBasicResponse to a stream.
	 *
	 * @param _os The stream to write the SingleBasicResponse to.
	 */
    public void output(OutputStream _os) throws IOException {
    	encodeSequence().output(_os);
	}	

	/**
	 * Gets the response extensions (if any) for this response.
	 *
	 * @return an X509ExtensionSet containing single response extensions,
	 * or null if this SingleBasicResponse does not include such
	 * extensions
	 */
    public X509ExtensionSet getSingleRespExtensions() {
		return(singleRespExtensions);
	}

	/**
	 * Gets the next update time for the certificate, if any.
	 *
	 * @return a <code>Date</code> object containing the next update time
	 * for the certificate, or null if there is no value for
	 * this optional field
	 */
    public Date getNextUpdate() {
		return(nextUpdate);
	}

	/**
	 * Gets the revocation reason for the certificate, if any.
	 *
	 * @return the revocation reason for the certificate, or null if there is
	 * no value for this optional field
	 */
    public CRLReason getRevocationReason() {
		return(revocationReason);
	}

	/**
	 * Gets the certificate ID being checked.
	 *
	 * @return the ID of the certificate being checked.
	 */
    public CertID getCertID() {
		return(certID);
	}	
	
	/** 
	 * Sets the revocation reason for the certificate being checked. Does
	 * nothing if the status of the certificate is not revoked.
	 *
	 * @param newRevocationReason the new revocation reason
	 */
    public void setRevocationReason(CRLReason newRevocationReason) {
		// Like setRevocationTime, this has no effect unless the status is REVOKED.
		if (status.getValue() == CertStatus.REVOKED.getValue()) {
			revocationReason = newRevocationReason;
			invalidateCache();
		}	
	}

	/**
	 * Creates a new SingleBasicResponse 
	 *
	 * @param _certID the CertID being checked
	 * @param _status the status of the certificate being checked
	 * @param _thisUpdate the thisUpdate time of this response
	 */
    public SingleBasicResponse(CertID _certID, CertStatus _status, 
							   Date _thisUpdate) {
		// No revocation time is set here; a REVOKED response still needs setRevocationTime before
		// it can be encoded.
		revocationReason = null;
		nextUpdate = null;
		singleRespExtensions = null;
		certID = _certID;
		status = _status;
		thisUpdate=_thisUpdate;
	}	

	/**
	 * Reads a SingleBasicResponse from an existing stream.
	 *
	 * The fields of the SingleBasicResponse will contain the values
	 * read from the input stream.
     *
	 * @param _is The stream to read the SingleBasicResponse from.
	 */
    public void input(InputStream _is) throws IOException {
 		// Malformed input appears as cast or index errors from the ASN.1 layer, and both are
 		// rethrown as ASN1FormatException.
 		try {
			invalidateCache();
			// read the top-level SequenceInputStream...
			ASN1ConstructedInputStream  baseSeq = new ASN1SequenceInputStream(_is);
			certID = new CertID(baseSeq);
			ASN1ConstructedInputStream inStream;

			// The tag of the element after the CertID selects the status: 0 good, 1 revoked, 2
			// unknown.
			switch(baseSeq.getCurrentTag())
			{
				case 0: // good
					status = CertStatus.GOOD;
					// The implicit tag replaces the universal NULL tag, so it is reset to 5 so
					// that ASN1Null accepts the element.
					baseSeq.setCurrentTag(5);
					new ASN1Null(baseSeq);	
					break;
				case 1: // revoked
					status = CertStatus.REVOKED;
					// The revoked info is an implicitly tagged SEQUENCE; the tag is reset to 16 so
					// that it parses as a sequence.
					baseSeq.setCurrentTag(16); // SEQUENCE
					inStream = new ASN1SequenceInputStream(baseSeq);
					revocationTime = ASN1Date.inputValue(inStream);
					// The reason is optional, so it is read only when bytes remain inside the
					// revoked info.
					if (inStream.hasMoreData())
					{
						ASN1ConstructedInputStream temp = new 
							ASN1ConstructedInputStream(inStream);
						revocationReason = new CRLReason(temp);
					} else revocationReason = null;
					// Closes the inner sequence so that baseSeq continues after the revoked info.
					inStream.terminate();
					break;
				case 2: // unknown
					status = CertStatus.UNKNOWN;
					baseSeq.setCurrentTag(5);
					new ASN1Null(baseSeq);	
					break;
				default:
					throw new InvalidInputException("unknown CHOICE tag");
			}
			// The optional fields are detected from the current tag in the same order that
			// encodeSequence writes them.
			thisUpdate = ASN1Date.inputValue(baseSeq);
			// check for nextUpdate
			if (baseSeq.getCurrentTag() == 0)
			{
				inStream = new ASN1ConstructedInputStream(baseSeq, 0);
				nextUpdate = ASN1Date.inputValue(inStream);
				inStream.terminate();
			} else nextUpdate = null;

			if (baseSeq.getCurrentTag() == 1)
			{
				inStream = new ASN1ConstructedInputStream(baseSeq, 1);
				singleRespExtensions = new X509ExtensionSet(inStream);
				inStream.terminate();
			} else singleRespExtensions = null;
			// Any unread trailing element in the sequence is left to terminate to handle.
			baseSeq.terminate();
 		} catch(ClassCastException e) {
 			throw new ASN1FormatException(e.toString());
 		} catch (IndexOutOfBoundsException ae) {
 			throw new ASN1FormatException(ae.toString());
 		}
	}	

	public int length() {
		return(encodeSequence().length());
	}

	/**
	 * Adds a response extension to the response. The extension object
	 * must implement the X509Extension interface.
	 */
	public void addSingleRespExtension(X509Extension newExtension) {	
		if (singleRespExtensions == null)
			singleRespExtensions = new X509ExtensionSet();
		singleRespExtensions.addExtension(newExtension);
		invalidateCache();
	}

	/**
	 * The class for query status of certificates.
	 */
    public static class CertStatus {
		private int value;

		/**
		 * Package-private, so GOOD, REVOKED and UNKNOWN are the only instances other packages can
		 * use.
		 */
		CertStatus(int _value) {
			value = _value;
		}

        /**
         * The status of the certificate.
         */
        public String toString() {
	    // Returns null for any value other than the three constants.
	    return(value == GOOD.getValue() ? "GOOD" : value == REVOKED.getValue() ? "REVOKED" :
		   value == UNKNOWN.getValue() ? "UNKNOWN" : null);
		}

		public int getValue() {
			return(value);
		}

		/**
		 * The certificate status "good".
		 */
        public static final CertStatus GOOD = new CertStatus(0);
		/**
		 * The certificate status "revoked".
		 */
        public static final CertStatus REVOKED = new CertStatus(1);
		/**
		 * The certificate status "unknown".
		 */
        public static final CertStatus UNKNOWN = new CertStatus(2);
	}
}
