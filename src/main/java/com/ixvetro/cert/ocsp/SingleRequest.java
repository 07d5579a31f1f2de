package com.ixvetro.cert.ocsp;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.X509;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.cert.X509ExtensionSet;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An individual request for a status of a certificate. One or more of
 * these requests are part of an OCSPReq.
 *
 * <p> The ASN.1 structure is:
 * <pre>
 *     Single Request ::= SEQUENCE {
 *          reqCert                    CertID,
 *          singleRequestExtensions    [0] EXPLICIT Extensions OPTIONAL }
 * </pre>
 */

public class SingleRequest implements ASN1Object
{
    public int length()
    {
        return encodeSequence().length();
    }

	/**
	 * Package-private, so only this package builds requests from a stream.
	 */
	SingleRequest(InputStream _is) throws IOException {
	    input(_is);
	}
	
	private X509ExtensionSet singleReqExtensions = null;

	/**
	* Sets 'single request extensions' - optional extensions for the request.
	*/
	public void setSingleReqExtensions(X509ExtensionSet _singleReqExtensions) {
	    singleReqExtensions = _singleReqExtensions;
	    invalidateCache();
	}

	/**
	 * Gets optional 'single request extensions' - extensions for the request.
	 * The set is null if no extensions are available.
	 */
	public X509ExtensionSet getSingleReqExtensions() {
	    return singleReqExtensions;
	}

	/**
	* Outputs (sends, writes) the SingleRequest to a stream.
	*/
    public void output(OutputStream _os) throws IOException {
        encodeSequence().output(_os);
    }

	/**
	 * Reads a SingleRequest from an existing stream.
	 * The fields of the SingleRequest will contain the values
	 * read from the input stream. 
	 */
	public void input(InputStream _is) throws IOException {
        // Cleared first so that a failed parse cannot leave an old encoding in place.
        invalidateCache();
        singleReqExtensions = null;
		try {
            ASN1ConstructedInputStream baseSeq = new ASN1SequenceInputStream(_is);
            certID = new CertID(baseSeq);
			// Any data after the CertID must be the optional [0] extensions; any other tag fails
			// inside the stream constructor.
			if (baseSeq.hasMoreData()) {
				// parse the [0] tagged extensions
				   ASN1ConstructedInputStream singleReqExtensionsStream =
					  new ASN1ConstructedInputStream(baseSeq, 0);

					// The extensions field was cleared above, so it stays null when no
					// extensions are present.
					singleReqExtensions =
				  new X509ExtensionSet(singleReqExtensionsStream);
					singleReqExtensionsStream.terminate();
			}
            baseSeq.terminate();
		} catch(ClassCastException e) {
			throw new ASN1FormatException(e.toString());
		} catch (IndexOutOfBoundsException ae) {
			throw new ASN1FormatException(ae.toString());
		}
	}

	/**
	 * The certificate whose status is to be checked.
	 */
	private CertID certID;
    
	/**
	 * Constructs a new unsigned request to check the status 
     *  of a certificate.
	 *
	 * @param _subjectCert The X509 cert for the subject
	 * @param _issuerCert The X509 cert for the issuer
	 * @throws com.ixvetro.crypto.AlgorithmIdentifierException if there is no hash
	 *        algorithm available
	 * @throws IOException on stream exceptions.
	 */
	public SingleRequest(X509 _subjectCert, X509 _issuerCert)
                      throws
                      AlgorithmIdentifierException,
                      IOException {
		certID = new CertID(_subjectCert, _issuerCert);
	}	

	/**
	 * Adds a SingleRequestExtension to the SingleRequest. The extension object
	 * must implement the X509Extension interface.
	 */
	public void addSingleReqExtension(X509Extension newExtension) {	
		// Created lazily, so getSingleReqExtensions stays null until an extension is added.
		if (singleReqExtensions == null)
			singleReqExtensions = new X509ExtensionSet();
		singleReqExtensions.addExtension(newExtension);
		invalidateCache();
	}

	/**
	 * Gets a specific extension for the request.
	 *
	 * @return an X509Extension for the given object ID, or null if there is
	 * no such extension associated with this request
	 */
	public X509Extension getSingleReqExtension(ASN1ObjectID extnId) {
		return(singleReqExtensions != null ?
			   singleReqExtensions.getExtension(extnId) : null);
	}	

	/**
	 * Cached encoded sequence.
	 */
	private ASN1Sequence cachedSequence;

	/**
	 * Cached until a setter or input invalidates it; output and length share this encoding.
	 */
	private ASN1Sequence encodeSequence() {
	    if (cachedSequence != null)
		return cachedSequence;

	    cachedSequence = new ASN1Sequence();
	    cachedSequence.addElement(certID);
	    // Extensions are omitted entirely when null, rather than written as an empty [0].
	    if(singleReqExtensions != null) {
			// context-specific constructed tag [0]
		    cachedSequence.addElement(new ASN1GenericConstructed(singleReqExtensions, 0));
	    }
	    return cachedSequence;
	}

	/**
	* Gets the ID of the certificate being checked.
	*/
	public CertID getCertID() {
		return(certID);
	}	

    private void invalidateCache() {
	cachedSequence = null;
    }

	/**
	 * Constructs a new unsigned request to check the status 
     * of a certificate.
	 *
	 * @param _subjectCert The X509 cert for the subject
	 * @param _issuerCert The X509 cert for the issuer
	 * @param _hashAlgID An algorithm for hashing the issuer name
	 * and issuer key
	 * hash.
	 * @throws com.ixvetro.crypto.AlgorithmIdentifierException if there is no hash
	 *        algorithm available
	 * @throws IOException on stream exceptions.
	 */
	public SingleRequest(X509 _subjectCert, X509 _issuerCert,
                      AlgorithmIdentifier _hashAlgID)
			throws AlgorithmIdentifierException, IOException {
		certID = new CertID(_subjectCert, _issuerCert, _hashAlgID);
	}


	/**
	 * Gets a text representation of this request
	 */
	public String toString() {
	    return "Single request: certID = " + certID +
		"; singleRequestExtensions = " + singleReqExtensions;
	}
}
