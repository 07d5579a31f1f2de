package com.ixvetro.cert.ocsp;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.GeneralName;
import com.ixvetro.cert.X509;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.cert.X509ExtensionSet;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.AuthenticationException;
import com.ixvetro.crypto.InvalidKeyException;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.PublicKey;
import com.ixvetro.crypto.Signature;
import com.ixvetro.crypto.SignatureException;
import com.ixvetro.utils.Utils;
import com.ixvetro.utils.VersionException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * OCSPRequest represents the <tt>OcspRequest</tt> type in OCSP,
 * defined as follows:
 *<pre>
 *   OcspRequest     ::=     SEQUENCE {
 *       tbsRequest                  TBSRequest,
 *       optionalSignature   [0]     EXPLICIT Signature OPTIONAL }
 *
 *   TBSRequest      ::=     SEQUENCE {
 *       version             [0]     EXPLICIT Version DEFAULT v1,
 *       requestorName       [1]     EXPLICIT GeneralName OPTIONAL,
 *       requestList                 SEQUENCE OF Request,
 *       requestExtensions   [2]     EXPLICIT Extensions OPTIONAL }
 *
 *   Signature       ::=     SEQUENCE {
 *       signatureAlgorithm      AlgorithmIdentifier,
 *       signature               BIT STRING,
 *       certs               [0] EXPLICIT SEQUENCE OF Certificate OPTIONAL}
 *
 *   Version         ::=             INTEGER  {  v1(0) }
 *
 *   Request         ::=     SEQUENCE {
 *       reqCert                     CertID,
 *       singleRequestExtensions     [0] EXPLICIT Extensions OPTIONAL }
 *
</pre>
 */
public class OCSPRequest implements ASN1Object {
	private static final OCSP.OIDRegistrar oidRegistrar = new OCSP.OIDRegistrar();

	// note that all the following instance variables are given their defaults,
	// indicating no optional components present
	private GeneralName requestor = null;
	/**
	 * Starts empty, so a request built with the no-argument constructor encodes an empty
	 * requestList until addRequest is called. input replaces this vector rather than appending to
	 * it.
	 */
	private Vector requests = new Vector();
	private X509ExtensionSet reqExtensions = null;

	/**
	 * @return     the requestor name of this request; <code>null</code> if not set
	 */
	public GeneralName getRequestor() {
		return requestor;
	}

	/**
	 * The signature algorithm of the request; <code>null</code> if unsigned.
	 */
	private AlgorithmIdentifier sigAlgID = null;

	/**
	 * The signature of the request.  Must be <code>null</code> if the
	 * <CODE>sigAlgID</CODE> is <code>null</code>.
	 */
	private byte[] sigBytes = null;

	/**
	 * An optional set of certificates needed to verify the signature on
	 * this request
	 *
	 */
	private Vector sigVerifyCerts = null;

	/**
	 * @return  the certificates needed to verify the signature on this request;
	 *          <code>null</code> if none are present
	 */
	public Vector getSigVerifyCerts() {
		return sigVerifyCerts;
	}

	/**
	 * Creates an unsigned OCSP request for a single certificate.
	 *
	 * @param   cert          the certificate whose status is to be verified
	 * @param   issuerCert    the X.509 certificate of the CA that issued
	 *                        <code>cert</code>
	 * @exception   AlgorithmIdentifierException   if there is a problem with the <code>AlgorithmIdentifier</code> </exception>
	 * @exception   IOException   if there is a problem in
	 *                            constructing an input stream to encode the certificate </exception>
	 */
	public OCSPRequest(X509 cert, X509 issuerCert) throws
		AlgorithmIdentifierException, IOException {
		addRequest(cert, issuerCert);
	}

	/**
	 * Sets a value for <i>requestor</i>.
	 * For unsigned requests, setting a value for <i>requestor</i>
	 * is optional.
	 */
	public void setRequestor(GeneralName n) {
		requestor = n;
		invalidateEncoding();
	}

	/**
	 * Adds a <code>SingleRequest</code> to this request's request list.
	 *
	 * @param   cert          the certificate whose status is to be verified
	 * @param   issuerCert    the X.509 certificate of the CA that issued
	 *                        <code>cert</code>
	 * @param   alg           the cryptographic algorithm used to hash
	 *                        the necessary name and key values in computing
	 *                        the identity of <code>cert</code>
	 * @exception   AlgorithmIdentifierException   if there is a problem with the <code>AlgorithmIdentifier</code> </exception>
	 * @exception   IOException   if there is a problem in
	 *                            constructing an input stream to encode the certificate </exception>
	 */
	public void addRequest(X509 cert, X509 issuerCert, AlgorithmIdentifier alg)
		throws AlgorithmIdentifierException, IOException {
		requests.addElement(new SingleRequest(cert, issuerCert, alg));
		invalidateEncoding();
	}

	/**
	 * Creates an unsigned OCSP request for a single certificate.
	 *
	 * @param   cert          the certificate whose status is to be verified
	 * @param   issuerCert    the X.509 certificate of the CA that issued
	 *                        <code>cert</code>
	 * @param   alg           the cryptographic algorithm used to hash
	 *                        the necessary name and key values in computing
	 *                        the identity of <code>cert</code>
	 * @exception   AlgorithmIdentifierException   if there is a problem with the <code>AlgorithmIdentifier</code> </exception>
	 * @exception   IOException   if there is a problem in
	 *                            constructing an input stream to encode the certificate </exception>
	 */
	public OCSPRequest(X509 cert, X509 issuerCert, AlgorithmIdentifier alg)
		throws AlgorithmIdentifierException, IOException {
		addRequest(cert, issuerCert, alg);
	}

	/**
	 * Creates an unsigned OCSP request from an existing <code>SingleRequest</code>.
	 *
	 * @param   singleR   a <code>SingleRequest</code> request to include in the OCSP
	 *                    OCSP Request to be created
	 */
	public OCSPRequest(SingleRequest singleR) {
		addRequest(singleR);
	}

	/**
	 * Adds a <code>SingleRequest</code> to this request's request list.
	 * @param  r  the request to add
	 */
	public void addRequest(SingleRequest r) {
		requests.addElement(r);
		invalidateEncoding();
	}

	/**
	 * @return  the request extensions of this request
	 */
	public X509ExtensionSet getReqExtensions() {
		return reqExtensions;
	}

	/*
	 * Indicate that the old cached DER encoded data corresponding to
	 * this <code>OCSPRequest</code> is no longer valid.
	 */
	private void clearEncoding() {
		cachedFullSequence = null;
	}

	/**
	 * Clears both cached encodings. Every change to a tbsRequest field must come through here,
	 * because the outer encoding embeds the tbsRequest. clearEncoding alone is for changes to the
	 * signature part only, as in sign.
	 */
	private void invalidateEncoding() {
		cachedTbsRequest = null;
		clearEncoding();
	}

	/**
	 * @return     this request as a String
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer("OCSP Request: ");
		Enumeration en = requests.elements();

		while (en.hasMoreElements()) {
			buffer.append(en.nextElement()).append("; ");
		}
		if (requestor != null) {
			buffer.append("requestor = " + requestor + ";");
		}
		if (reqExtensions != null) {
			buffer.append("request extensions : " + reqExtensions);
		}

		return buffer.toString();
	}

	/**
	 * Adds a request extension to this OCSP request; note that this
	 * adds the extension to the whole request, not to a single-certificate
	 * request.
	 * @param   ext    the extension to add
	 */
	public void addReqExtension(X509Extension ext) {
		// The set is created on first use so that null keeps meaning no requestExtensions, which
		// leaves the [2] field out of the encoding.
		if (reqExtensions == null) {
			reqExtensions = new X509ExtensionSet();
		}
		reqExtensions.addExtension(ext);
		invalidateEncoding();
	}

	/**
	 * Populates this <code>OCSPRequest</code> from data read from
	 * <code>is</code>.
	 *
	 * @param  is    an input stream containing the data to read
	 * @exception IOException       on any input error </exception>
	 * @exception MalformedRequestException   if there is an inappropriate value for one of the fields </exception>
	 */
	public void input(InputStream is) throws IOException {
		// Caches are dropped before parsing. Every field is then overwritten, and the signature
		// fields are reset to null when no [0] signature follows, so a reused instance keeps
		// nothing from before. If parsing fails part way, the fields read so far stay replaced.
		invalidateEncoding();
		try {
			ASN1ConstructedInputStream cis = new ASN1SequenceInputStream(is);

			parseTbsRequest(cis);
			// After tbsRequest, a context tag 0 marks the explicit optionalSignature. It holds the
			// algorithm, then the BIT STRING, then an optional [0] list of certificates, read in
			// that order.
			if (cis.getCurrentTag() == 0) {
				ASN1ConstructedInputStream sis =
					new ASN1ConstructedInputStream(cis, 0);
				ASN1ConstructedInputStream sis2 =
					new ASN1SequenceInputStream(sis);

				sigAlgID = new AlgorithmIdentifier(sis2);
				sigBytes = ASN1BitString.inputValue(sis2);
				if (sis2.getCurrentTag() == 0) {
					ASN1ConstructedInputStream sis3 =
						new ASN1ConstructedInputStream(sis2, 0);
					ASN1ConstructedInputStream sis4 =
						new ASN1SequenceInputStream(sis3);

					// A present but empty certificate list gives an empty vector here, not null.
					// The list is written on output only when it is non-empty, so an empty one is
					// omitted.
					sigVerifyCerts = new Vector();

					// now read all optional certs
					while (sis4.hasMoreData()) {
						sigVerifyCerts.addElement(new X509(sis4));
					}
					// Inner streams are terminated innermost first, each before the stream that
					// encloses it.
					sis4.terminate();
					sis3.terminate();
				}
				sis2.terminate();
				sis.terminate();
			} else {
				sigAlgID = null;
				sigBytes = null;
				sigVerifyCerts = null;
			}
			cis.terminate();
		} catch (ASN1FormatException asn) {
			// Only ASN.1 format errors become MalformedRequestException; other IOExceptions from
			// the stream pass through unchanged.
			throw new MalformedRequestException(asn.toString());
		}
	}

	private ASN1Sequence encodeSignedRequest() {
		if (cachedFullSequence != null) {
			return cachedFullSequence;
		}

		ASN1Sequence seq = new ASN1Sequence();
		seq.addElement(encodeTbsRequest());
		// The signature block is written only when sigBytes is set, and sigAlgID is written with
		// it. The two must therefore be set together, as sign and input do.
		if (sigBytes != null) {
			ASN1Sequence sigSeq = new ASN1Sequence();
			sigSeq.addElement(sigAlgID);
			sigSeq.addElement(new ASN1BitString(sigBytes));
			if (sigVerifyCerts != null && sigVerifyCerts.size() > 0) {
				ASN1Sequence vcs = new ASN1Sequence();
				Enumeration e = sigVerifyCerts.elements();
				while (e.hasMoreElements()) {
					vcs.addElement((X509) e.nextElement());
				}
				sigSeq.addElement(new ASN1GenericConstructed(vcs, 0));
			}
			seq.addElement(new ASN1GenericConstructed(sigSeq, 0));
		}

		return seq;
	}

	private void parseTbsRequest(InputStream is) throws IOException {
		ASN1ConstructedInputStream cis = new ASN1SequenceInputStream(is);
		// Version is EXPLICIT [0] with DEFAULT v1. When the tag is absent the version is taken as
		// 0, and any value other than 0 is rejected with a VersionException.
		if (cis.getCurrentTag() == 0) {
			ASN1ConstructedInputStream sis =
				new ASN1ConstructedInputStream(cis, 0);
			version = (ASN1Integer.inputValue(sis)).intValue();
			if (version != 0) {
				throw new VersionException("Invalid version number");
			}
			sis.terminate();
		} else {
			version = 0;
		}

		if (cis.getCurrentTag() == 1) {
			ASN1ConstructedInputStream sis =
				new ASN1ConstructedInputStream(cis, 1);
			requestor = new GeneralName(sis);
			sis.terminate();
		} else {
			requestor = null;
		}

		// requestList is untagged and required. It is read until its content runs out, so an empty
		// SEQUENCE OF yields an empty request vector.
		ASN1ConstructedInputStream cis2 = new ASN1SequenceInputStream(cis);
		requests = new Vector();
		while (cis2.hasMoreData()) {
			requests.addElement(new SingleRequest(cis2));
		}
		cis2.terminate();

		// Extensions, if present, follow the request list under explicit [2]; otherwise any
		// earlier set is cleared.
		if (cis.getCurrentTag() == 2) {
			ASN1ConstructedInputStream sis =
				new ASN1ConstructedInputStream(cis, 2);
			reqExtensions = new X509ExtensionSet(sis);
			sis.terminate();
		} else {
			reqExtensions = null;
		}

		cis.terminate();
	}

	private ASN1Sequence cachedFullSequence;
	private ASN1Sequence cachedTbsRequest;
	// currently just 0
	private int version;

	/**
	 * Signs this request with <code>key</code>, using the signature
	 * algorithm that matches the key.
	 *
	 * @param key   the signing key
	 * @exception SignatureException         if the signature algorithm
	 *                                       for <code>key</code> is not supported
	 */
	public void sign(PrivateKey key) throws SignatureException {
		// The signature covers the tbsRequest encoding as it stands now. Only the outer encoding
		// is cleared, since tbsRequest is unchanged. Any later setter or addRequest call changes
		// the signed content, so the request must then be signed again.
		Signature s = Signature.getInstance(key);

		s.setDocument(Utils.toBytes(encodeTbsRequest()));
		sigAlgID = s.getAlgID();
		sigBytes = s.sign();

		clearEncoding();
	}

	/**
	 * @return  a <code>byte[]</code> holding the signature on this request,
	 *          <code>null</code> if the request is unsigned
	 */
	public byte[] getSigBytes() {
		return sigBytes;
	}

	/**
	 * Verifies this signature bytes of this request.
	 * @param  key    the public key used to verify the signature
	 * @return <code>true</code> if the signature validates; <code>false</code> otherwise
	 * @exception AuthenticationException on any problem with the format
	 *                                    or content of the signature bytes
	 */
	public boolean verifySignature(PublicKey key)
		throws AuthenticationException {
		try {
			Signature s = Signature.getInstance(sigAlgID);
			s.setPublicKey(key);
			// The check runs over a fresh encoding of the parsed fields, not over the bytes that
			// were read. It succeeds only if that encoding reproduces the signed bytes exactly.
			s.setDocument(Utils.toBytes(encodeTbsRequest()));
			s.setSigBytes(sigBytes);
			return s.verify();
		} catch (AlgorithmIdentifierException algID) {
			throw new AuthenticationException(algID.toString());
		} catch (InvalidKeyException invK) {
			throw new AuthenticationException(invK.toString());
		}
	}


	/**
	 * @param os the output stream to use in writing this OCSP request
	 * @exception IOException on any IO error writing to <tt>os</tt>
	 */
	public void output(OutputStream os) throws IOException {
		encodeSignedRequest().output(os);
	}

	/**
	 * Adds a certificate to the optional set of certificates that
	 * may be needed to verify the signature on this request.
	 * @param cert the certificate to add
	 */
	public void addSigVerifyCert(X509 cert) {
		// Created lazily so that null keeps meaning no certificates were given.
		if (sigVerifyCerts == null) {
			sigVerifyCerts = new Vector();
		}
		sigVerifyCerts.addElement(cert);
	}

	/**
	 * Signs this request using the specified algorithm.
	 *
	 * @param   key the signing key
	 * @param   alg the signature algorithm
	 * @exception SignatureException if the signature algorithm specified by
	 *                               <code>key</code> and <code>alg</code> is not supported
	 */
	public void sign(PrivateKey key, AlgorithmIdentifier alg)
		throws SignatureException {
		try {
			// Errors from the algorithm or the key are rethrown as SignatureException. sigBytes is
			// replaced only once sign returns.
			Signature s = Signature.getInstance(alg);
			s.setPrivateKey(key);
			s.setDocument(Utils.toBytes(encodeTbsRequest()));
			sigAlgID = s.getAlgID();
			sigBytes = s.sign();
		} catch (AlgorithmIdentifierException algID) {
			throw new SignatureException(algID.toString());
		} catch (InvalidKeyException invK) {
			throw new SignatureException(invK.toString());
		}

		clearEncoding();
	}

	/**
	 * Adds a <code>SingleRequest</code> to this request's request list,
	 * using the default hash algorithm.
	 *
	 * @param   cert          the certificate whose status is to be verified
	 * @param   issuerCert    the X.509 certificate of the CA that issued
	 *                        <code>cert</code>
	 * @exception AlgorithmIdentifierException    if there is a problem with the <code>AlgorithmIdentifier</code> </exception>
	 * @exception IOException    if there is a problem in
	 *                           constructing an input stream to encode the certificate </exception>
	 */
	public void addRequest(X509 cert, X509 issuerCert)
		throws AlgorithmIdentifierException, IOException {
		requests.addElement(new SingleRequest(cert, issuerCert));
		invalidateEncoding();
	}

	/**
	 * @return   <tt>Enumeration</tt> of the requests embedded in this
	 *           request
	 */
	public Enumeration requests() {
		return requests.elements();
	}

	/**
	 * Create an OCSP request with no request data
	 * @see #addRequest(X509 cert, X509 issuerCert)
	 */
	public OCSPRequest() {}

	/**
	 * Creates a request by reading <code>is</code>.
	 * @param is   the input stream from which to read
	 * @exception IOException    if there is a problem reading from <code>is</code>
	 *                           </exception>
	 * @exception MalformedRequestException see {@link #input input} </exception>
	 */
	public OCSPRequest(InputStream is) throws IOException {
		input(is);
	}

	/**
	 * The length of this request's DER encoding.
	 */
	public int length() {
		// Length of the complete OCSPRequest, including the signature block when the request is
		// signed.
		return encodeSignedRequest().length();
	}

	/**
	 * Cached until invalidateEncoding. Signing, verification and output all use this same
	 * encoding, which keeps the signed bytes and the written bytes identical while nothing
	 * changes.
	 */
	private ASN1Sequence encodeTbsRequest() {
		if (cachedTbsRequest != null) {
			return cachedTbsRequest;
		}

		cachedTbsRequest = new ASN1Sequence();

		// DER leaves out a value equal to its DEFAULT, so version 0 (v1) is never written.
		if (version != 0) {
			cachedTbsRequest.addElement(
				new ASN1GenericConstructed(new ASN1Integer(version), 0));
		}
		if (requestor != null) {
			cachedTbsRequest.addElement(
				new ASN1GenericConstructed(requestor, 1));
		}
		// The request list is written even when empty, since requestList is not optional.
		ASN1Sequence requestSeq = new ASN1Sequence();
		Enumeration en = requests.elements();
		while (en.hasMoreElements()) {
			SingleRequest singleReq = (SingleRequest) en.nextElement();
			requestSeq.addElement(singleReq);
		}
		cachedTbsRequest.addElement(requestSeq);
		if (reqExtensions != null) {
			cachedTbsRequest.addElement(
				new ASN1GenericConstructed(reqExtensions, 2));
		}

		return cachedTbsRequest;
	}

	/**
	 * @return The algorithm identifier of the signature algorithm;
	 *         <code>null</code> if this request is unsigned
	 */
	public AlgorithmIdentifier getSigAlgID() {
		return sigAlgID;
	}

	/**
	 * Sets the request extensions for this request.
	 * @param reqExtensions  the request extensions to be attached
	 *                       to this request
	 */
	public void setReqExtensions(X509ExtensionSet reqExtensions) {
		this.reqExtensions = reqExtensions;
		invalidateEncoding();
	}

	/**
	 * Returns the request extension identified by <code>oid</code>,
	 * or <code>null</code> if there is no such extension.
	 *
	 * @param oid the <code>ASN1ObjectID</code> of the desired request extension
	 * @return    the value of the object identified by <code>oid</code>;
	 *            null if there is no such extension
	 */
	public X509Extension getReqExtension(ASN1ObjectID oid) {
		// With no extension set, every oid has no extension.
		if (reqExtensions != null) {
			return reqExtensions.getExtension(oid);
		}
		return null;
	}
}
