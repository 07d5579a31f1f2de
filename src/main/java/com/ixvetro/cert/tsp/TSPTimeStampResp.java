package com.ixvetro.cert.tsp;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.AttributeSet;
import com.ixvetro.cert.X509;
import com.ixvetro.cert.cmp.PKIStatusInfo;
import com.ixvetro.cert.cms.CMSSignedDataContentInfo;
import com.ixvetro.cert.cms.CMSSignerInfo;
import com.ixvetro.cert.cms.TSTInfo;
import com.ixvetro.cert.cms.UnknownSignerException;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.InvalidKeyException;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.SignatureException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

//========================================================================
/** 
 * This class represents a TimeStampResponse message. It holds the
 * PKIStatusInfo status and, optionally, a time stamp token: a CMS
 * signed data object enclosing a TSTInfo. The token is either parsed
 * from an encoded response or created by signing the TSTInfo with the
 * given signing parameters.
 * 
 * When a response is parsed, the MessageImprint value is taken from
 * the enclosed TSTInfo.
 * 
 * @see MessageImprint 
 * @see TSTInfo 
 */ 
public class TSPTimeStampResp extends TSPMessage {

   /********************
    * FIELDS
    ********************/

    private PKIStatusInfo status; 
    /**
     * The signer certificate and the fields down to signingKey are signing inputs. They are used
     * only when the token is built from tstInfo. After parsing, signingKey stays null.
     */
    private X509 signerCert;
    private TSTInfo tstInfo;
    private CMSSignedDataContentInfo timeStampToken;
    private AlgorithmIdentifier digestAlgorithm;
    private AlgorithmIdentifier signatureAlgorithm;
    private AttributeSet unsignedAttributes;
    private AttributeSet signedAttributes;
    boolean spki;
    private PrivateKey signingKey;
    private boolean includeCert;
    private MessageImprint messageImprint;

    /**
     * Cleared by setStatus, setIncludeCert, setTSTInfo and setSigningParameters. The token is
     * cached separately in timeStampToken.
     */
    private byte[] cachedEncoding;

    /**
     * Set the value of the status field.
     * @param status the new value for status.
     * @see PKIStatusInfo
     */
    public void setStatus(PKIStatusInfo status) {
        this.status = status;
        clearCachedEncoding();
    }

    /**
     * This builds and signs the token if tstInfo is set and no token exists yet. It returns null
     * when there is no tstInfo. Only the first signer is returned.
     */
    public CMSSignerInfo getSignerInfo() throws TSPException {
        if ((timeStampToken == null && 
            (timeStampToken = createTimeStampToken()) == null))
            return null;
        Enumeration e = timeStampToken.signers();
        return (CMSSignerInfo)e.nextElement();
    }

    public X509 getSignerCert() { 
        return signerCert; 
    }

    /**
     * status is mandatory. The token is added only when it already exists or can be built from
     * tstInfo.
     */
    protected byte[] getEncoded() throws IOException { 
	if (cachedEncoding != null)
	    return (byte[])cachedEncoding.clone();
	ASN1Sequence asn1Form = new ASN1Sequence();

	if (status == null)
	    throw new TSPFormatException("status field not set");
	asn1Form.addElement(status);
	
	try {
	    if (timeStampToken != null || 
		(timeStampToken = createTimeStampToken()) != null)
		asn1Form.addElement(timeStampToken);
	} catch (TSPException e) {
	    // Only the message of the TSPException survives the wrap into IOException.
	    throw new IOException(e.getMessage());
	}
	cachedEncoding = Utils.toBytes(asn1Form);
	return (byte[]) cachedEncoding.clone();
    }

    public MessageImprint getMessageImprint() { 
	return messageImprint;
    }

   /*****************************
    * Methods to extend Object
    *****************************/

    /**
    * A string representation of the TSPTimeStampResp.
    * @return String a String representation of the data.
    */
    public String toString() {
	StringBuffer result = new StringBuffer();
	result.append("status = ");
	result.append((status != null ? status.toString() : "null"));
	result.append(", ");
	result.append("timeStampToken = ");
	result.append((timeStampToken != null ? timeStampToken.toString() : "null"));
	return result.toString();
    }

    private void clearCachedEncoding() {
	cachedEncoding = null;
    }

    public TSPTimeStampResp() {
    }

    /**
     * Calling this may build and sign the token as a side effect.
     */
    public CMSSignedDataContentInfo getTimeStampToken() {
	if (timeStampToken == null)
	    timeStampToken = createTimeStampToken();
	return timeStampToken;
    }

    /**
    * Compares the encodings of the two responses.
    * @return Boolean true if the encodings are equal, false otherwise.
    */
    public boolean equals(Object obj) {	
	if (this == obj)
	    return true;
	if (obj == null || obj.getClass() != getClass())
	    return false;

        TSPTimeStampResp test = (TSPTimeStampResp) obj;
        if (!Utils.areEqual(Utils.toBytes(this), Utils.toBytes(test))) 
            return false;        
        return true;
    }

    /**
     * Each call makes a fresh signature with the current parameters. Callers keep the result in
     * timeStampToken so that repeated encodings do not re-sign.
     */
    private CMSSignedDataContentInfo createTimeStampToken()
	throws TSPException {

        if (tstInfo == null) {
            // Without tstInfo no token can exist, so the certificate flag is reset as well.
            includeCert= false; 
	    return null;
	}

	CMSSignedDataContentInfo cmsSignedData;
	
	try {
	    cmsSignedData = new CMSSignedDataContentInfo(tstInfo);
	    // spki names the signer by the 160-bit SPKI (the boolean of addSignature only picks the
	    // 64-bit form); otherwise by issuer and serial number, the form OpenSSL reads.
	    if (spki)
		cmsSignedData.addSignature(signedAttributes, signingKey, signerCert, digestAlgorithm,
					   signatureAlgorithm, unsignedAttributes, false);
	    else
		cmsSignedData.addSignature(signedAttributes, signingKey, signerCert, digestAlgorithm,
					   signatureAlgorithm, unsignedAttributes);
	    if (includeCert)
	        cmsSignedData.addCertificate(signerCert);
	    return cmsSignedData;
	} catch (AlgorithmIdentifierException e) {
	    throw new TSPException ("Digest algorithm not supported");
	} catch (InvalidKeyException e) {
	    throw new TSPException ("Private key is not valid");
	} catch (SignatureException e) {
	    throw new TSPException ("Signature algorithm not supported");
	}
    }

    public void setIncludeCert(boolean includeCert) throws TSPException {
	this.includeCert = includeCert;
	clearCachedEncoding();
	// The built token contains the certificate or not, so it must be rebuilt after the flag
	// changes.
	clearTimeStampToken();                 
    }

    private void clearTimeStampToken() {
        timeStampToken = null;
    }

    public boolean getIncludeCert() { 
        return includeCert; 
    }

    public PKIStatusInfo getStatus() {
        return status;
    }

    /** 
     * Creates instance of TimeStampResp by reading in data
     * from given input stream.
     */
    public TSPTimeStampResp (InputStream in) throws IOException {
          input(in);
    }

    public void setTSTInfo(TSTInfo tstInfo) throws TSPException {
	this.tstInfo = tstInfo;
	clearCachedEncoding();
	// The token encloses tstInfo, so the old token and its encoding are dropped.
	clearTimeStampToken();
    }
    
    public TSTInfo getTSTInfo() { 
	return tstInfo; 
    }

   /**
    * Required method for creation of a TimeStampResp object from
    * supplied byte array of data. This method is not 
    * intended for the users of this class.
    * See <code>input</code> methods. 
    * @param inBytes array of TimeStampResp octets.
    */
    protected void parseMessage(byte[] inBytes) 
                                   throws IOException {
	ASN1ConstructedInputStream cin = 
	    new ASN1SequenceInputStream
	    (new UnsyncByteArrayInputStream(inBytes));
        // status always comes first. The token is optional and is present only if bytes remain.
        status = new PKIStatusInfo(cin);

        if (cin.available() > 0) {
	    timeStampToken = new CMSSignedDataContentInfo(cin);
	    // The message imprint is taken from the TSTInfo enclosed in the token, not from a separate
	    // field.
	    tstInfo = new TSTInfo(Utils.toStream(timeStampToken.getEnclosed()));
	    try {
		messageImprint = new MessageImprint(tstInfo.getMessageImprintHashAlgID(), tstInfo.getMessageImprintHashMsg(), false);
	    } catch (AlgorithmIdentifierException e) {
		throw new TSPFormatException(e);
	    }

	    // signerCert becomes the first embedded certificate that matches a signer. includeCert is
	    // set true only when such a certificate is found.
	    Vector certs = timeStampToken.getCertificates();
	    if (certs != null) {
		int size = certs.size();
		for (int i = 0; i < size; i++) {
		    X509 cert = (X509)certs.elementAt(i);
		    try {
			// An UnknownSignerException only means this certificate signed nothing, so the next
			// one is tried.
			if (timeStampToken.getSignerInfo(cert) != null) {
			    signerCert = cert;
			    includeCert = true;
			    break;
			}
		    } catch (UnknownSignerException e) {
			// ignore
		    } catch (AlgorithmIdentifierException e) {
			throw new TSPFormatException(e);
		    }
		}
	    }
		
	    // Signing parameters are copied from the first signer only, so the token could be rebuilt
	    // later. A key cannot be recovered by parsing.
	    Enumeration signers = timeStampToken.signers();
	    CMSSignerInfo signerInfo = (CMSSignerInfo)signers.nextElement();
	    digestAlgorithm = signerInfo.getDigestAlgID();
	    signatureAlgorithm = signerInfo.getDigestEncryptionAlgID();
	    signedAttributes = signerInfo.getSignedAttributes();
	    unsignedAttributes = signerInfo.getUnsignedAttributes();
	    spki = signerInfo.isSPKI();
	}

	// The received bytes are kept, so re-encoding returns the input unchanged.
	cachedEncoding = (byte[]) inBytes.clone();
    }

    public TSPTimeStampResp(PrivateKey key, X509 signerCert, 
                             AlgorithmIdentifier digestAlgorithm,
                             AlgorithmIdentifier signatureAlgorithm, 
                             AttributeSet signedAttributes,
                             AttributeSet unsignedAttributes,
                             boolean spki,
                             PKIStatusInfo status,
                             TSTInfo tstInfo,
                             boolean includeCert) 
                             throws TSPException {
	this.status = status;
	this.tstInfo = tstInfo;
	this.includeCert = includeCert;
	// The status and tstInfo fields are set first. This call then records the signing inputs and
	// drops any previously built token.
	setSigningParameters(key, signerCert, digestAlgorithm, 
			     signatureAlgorithm,
			     signedAttributes, unsignedAttributes,
			     spki);
    }

    public void setSigningParameters(PrivateKey key, X509 signerCert, 
				     AlgorithmIdentifier digestAlgorithm,
				     AlgorithmIdentifier signatureAlgorithm, 
				     AttributeSet signedAttributes,
				     AttributeSet unsignedAttributes,
				     boolean spki) {
        this.signingKey = key;
        this.signerCert = signerCert;
        this.digestAlgorithm = digestAlgorithm;
        this.signatureAlgorithm = signatureAlgorithm;
        this.signedAttributes = signedAttributes;
        this.unsignedAttributes = unsignedAttributes;
        this.spki = spki;
	// Any existing token was signed with the old parameters, so it is discarded and rebuilt on
	// next access.
	clearTimeStampToken();                 
	clearCachedEncoding();
    }

};
