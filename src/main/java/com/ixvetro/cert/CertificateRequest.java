package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.AuthenticationException;
import com.ixvetro.crypto.InvalidKeyException;
import com.ixvetro.crypto.KeyPair;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.PublicKey;
import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.crypto.Signature;
import com.ixvetro.crypto.SignatureException;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.OutputGenerationException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Encodes a certificate request as SEQUENCE { certReqInfo, sigAlgID, signature BIT STRING }.
 * certReqInfo and the outer sequence are cached. Any change to signed content clears both caches
 * and the signature, so the next output signs again with privKey.
 */
public class CertificateRequest implements ASN1Object {
	
	private X500Name subject;
	private PublicKey pubKey;
	private AttributeSet attributes;		// optional
								// signature-related stuff
	private PrivateKey privKey;
	private AlgorithmIdentifier sigAlgID;
	private byte[] sigBytes;

	private boolean useWrongFormat;
	
	private ASN1Sequence contents = null;
	private ASN1Sequence certReqInfo;

	/**
	   Constructs an empty Certificate Request.
	   The subject and public key of the CertificateRequest need to be set
	   before it can be signed.
	 */
	public CertificateRequest() {}

	/**
	   Constructs a Certificate Request
	   @param subject DN of the subject for whom the request is being made
	   @param keys key to authenticate the subject
	 */
	public CertificateRequest(X500Name subject, KeyPair keys) {
		this(subject, keys, false);
	}

	/**
	   Constructs a Certificate Request
	   @param subject DN of the subject for whom the request is being made
	   @param keys key to authenticate the subject
	   @param useWrongFormat omit the empty attribute set from the encoding when there are no attributes
	 */
	public CertificateRequest(X500Name subject, KeyPair keys, boolean useWrongFormat) {
		this.subject = subject;
		pubKey = keys.getPublic();
		privKey = keys.getPrivate();
		this.useWrongFormat = useWrongFormat;
	}

	/**
	   Constructs a Certificate Request
	   @param in InputStream from which a CertificateRequest is read
	*/
	public CertificateRequest(InputStream in) throws IOException {
		input(in);
	}

	public CertificateRequest(byte[] certReqBytes) throws IOException {
		this(new UnsyncByteArrayInputStream(certReqBytes));
	}


	/**
	   Sign the contents of this CertificateRequest.
	*/
	public void sign() throws SignatureException {
		sign(RandomBitsSource.getDefault());
	}
		
	/**
	   Sign the contents of this CertificateRequest.
	   @param randomBitsSource Source of randomness to be used for signature.
	*/
	public void sign(RandomBitsSource randomBitsSource) throws SignatureException {

		// Builds certReqInfo before signing, so the bytes signed are the same cached sequence that
		// toASN1Sequence later emits.
		getCertReqInfo();
		try {
			Signature signature = Signature.getInstance(privKey);
			// use sigAlgID, if available.
			if (sigAlgID != null) {
				signature.setAlgID(sigAlgID);
			} else {
				// Stores the algorithm the signature picked for the key, so the outer encoding
				// names the algorithm that was used.
				sigAlgID = signature.getAlgID();
			}
			signature.setRandomBitsSource(randomBitsSource);
			signature.setDocument(Utils.toBytes(certReqInfo));
			sigBytes = signature.sign();
		} catch (AlgorithmIdentifierException e) {
			throw new SignatureException(e.toString());
		} 

		// Only the outer sequence is dropped. certReqInfo stays, because the new signature covers
		// exactly those bytes.
		reset();
	}

	/**
	 * Signs on first use with the default random source if no signature is held yet.
	 */
	public byte[] getSigBytes() throws SignatureException {
		if (sigBytes == null)
			sign();
		return sigBytes;
	}

	
	/**
	 * Builds SEQUENCE { version 0, subject, SubjectPublicKeyInfo, [0] attributes }. The result is
	 * kept until resetAll, so the fields must be set before the first call.
	 */
	private ASN1Sequence getCertReqInfo() {

		if (certReqInfo == null) {
			certReqInfo = new ASN1Sequence();
			certReqInfo.addElement(new ASN1Integer(0L));
			certReqInfo.addElement(subject);
			certReqInfo.addElement(CryptoUtils.subjectPublicKeyInfo(pubKey));
			// attributes are tagged [0]; the wrong format leaves out an empty attribute set
			if (attributes != null) {
				certReqInfo.addElement(new ASN1GenericConstructed(attributes.toASN1Set().elements(), 0));
			} else {
				if (!useWrongFormat)
					certReqInfo.addElement(new ASN1GenericConstructed(new Vector(), 0)); 
			}
		}
		return certReqInfo;
	}

		
	/**
	   Read an ASN.1 Encoding of a CertificateRequest
	   @param in stream of ASN.1 bytes from which a CertificateRequest is
	   read
	 */
	public void input(InputStream in) throws IOException {
		// Clears the cached encodings and the signature first, so nothing from an earlier request
		// survives into this one.
		resetAll();
		
		// CertificationRequest (outermost sequence)
		ASN1ConstructedInputStream input = new ASN1SequenceInputStream(in);
		// The info sequence is kept as read. The signature check below runs over it, not over one
		// rebuilt from the parsed fields.
		certReqInfo = new ASN1Sequence(input);
		sigAlgID = new AlgorithmIdentifier(input);
		sigBytes = ASN1BitString.inputValue(input);
		input.terminate();

		// CertificationRequestInfo sequence
		input = new ASN1SequenceInputStream(Utils.toStream(certReqInfo));
		// Only version 0 is accepted. Any other value fails the whole read.
		int version = ASN1Integer.inputValue(input).intValue();
		if (version != 0) {
			throw new ASN1FormatException("Expected version 0, got " + version); 
		}
		subject = new X500Name(input);
		pubKey = CryptoUtils.inputSPKI(input);

		// The attributes element is optional. A request without it is accepted.
		if (input.hasMoreData()) {
			if (input.getCurrentTag() != 0) {
				throw new ASN1FormatException("Expected tag 0, got " + input.getCurrentTag());
			}

            // replace the implicit [0] tag with the universal SET tag (17)
            // so the attributes can be read as an AttributeSet.
            input.setCurrentTag(17);
            attributes = new AttributeSet(input);
        }
		input.terminate();
		
		// A read succeeds only if the request's signature verifies under its own public key.
		// Algorithm or key errors also surface as IOException.
		boolean verified;
		try {
			verified = verifySignature();
		} catch (AuthenticationException e) {
			throw new IOException(e.toString());
		};
		if (!verified) {
			throw new IOException("CertificateRequest signature does not verify");
		}
		
		
	}

	/**
	   Verify the signature of this CertificateRequest.
	   Requires that this ASN1Data object has been initialized
	   through either the constructor or the input() method.
	   @return true if signature is verified
	 */
	public boolean verifySignature() throws AuthenticationException {

		// Checks the signature against the public key carried in the request, using the stored
		// sigAlgID, certReqInfo and sigBytes.
		try {
			Signature signature = Signature.getInstance(sigAlgID);
			signature.setPublicKey(pubKey);
			signature.setDocument(Utils.toBytes(certReqInfo));
			signature.setSigBytes(sigBytes);
			return signature.verify();
		} catch (AlgorithmIdentifierException e) {
			throw new AuthenticationException(e.toString());
		} catch (InvalidKeyException e) {
			throw new AuthenticationException(e.toString());
		}
	}
	

	
	/**
	   Write ASN.1 encoding of a CertificateRequest
	   @param out stream to which CertificateRequest is written
	 */
	public void output(OutputStream out) throws IOException {
		// Signs on demand. A signing failure is reported as OutputGenerationException.
		try {
			toASN1Sequence().output(out);
		} catch (SignatureException e) {
			throw new OutputGenerationException(e.toString());
		}
	}

	/**
	   Return the length of the ASN.1 encoding of the CertificateRequest.
	 */
	public int length() {
		try {
			// When signing fails this returns 0 rather than throwing, so a caller cannot tell a
			// failure from an empty encoding.
			return toASN1Sequence().length();
		} catch (SignatureException e) {
			return 0;
		}
	}

	ASN1Sequence toASN1Sequence() throws SignatureException {
		if (contents == null) {
			// Must run before the elements are added. It may sign, which fills in certReqInfo,
			// sigAlgID and sigBytes.
			getSigBytes(); 
			final ASN1Sequence seq = new ASN1Sequence();
			seq.addElement(certReqInfo);
			seq.addElement(sigAlgID);
			seq.addElement(new ASN1BitString(sigBytes));
			contents = seq;
		}
		return contents;
	}

	/**
	   Set subject
	   @param subject specific subject for intended certificate
	 */
	public void setSubject(X500Name subject) {
		this.subject = subject;
		resetAll();
	}
	
	/**
	   Returns the subject of this CertificateRequest
	   @return subject specific subject for intended certificate
	 */
	public X500Name getSubject() {
		return subject;
	}


	/**
	   Stores a public key with this CertificateRequest; certificate will
	   bind this key to the subject of the certificate
	*/
	public void setPublicKey(PublicKey pubKey) {
		this.pubKey = pubKey;
		resetAll();
	}

	/**
	   Returns the public key in this CertificateRequest
	*/
	public PublicKey getPublicKey()  {
		return pubKey;
	}

	/**
		Set private key to be used to sign the certificate request.
		@param privKey Private key used for signing.
	 **/
	public void setPrivateKey(PrivateKey privKey) {
		// A null algorithm lets the next sign() choose one for the key.
		setPrivateKey(privKey, null);
	}

	/**
		Set private key and signature algorithm to be used to sign the certificate request.

		<P> AlgorithmIdentifier identifies the signing algorithm to be used. If no AlgorithmIdentifier is set, the
		one chosen by the signature for the private key is used.
			
		@param privKey Private key used for signing.
		@param sigAlgID AlgorithmIdentifier identifying algorithm to sign the certificate request
	 **/
	public void setPrivateKey(PrivateKey privKey, AlgorithmIdentifier sigAlgID) {
		this.privKey = privKey;
		setSigAlgID(sigAlgID);
	}
			
	/**
	   Set AlgorithmIdentifier to be used to sign the certificate request.
			
	   <p> Normally the AlgorithmIdentifier is chosen during signing.
	   If the user wants to explicitly use a particular AlgorithmIdentifier, e.g. one associated with
	   a particular algorithm or token, the user should create the AlgorithmIdentifier explicitly.
	   @param sigAlgID identifying algorithm to use to sign this CertificateRequest
	 **/
	public void setSigAlgID(AlgorithmIdentifier sigAlgID) {
		this.sigAlgID = sigAlgID;
		// The stored signature may have used another algorithm, so it is discarded.
		resetAll();
	}

	/**
	   Add information to the CertificateRequest.
	   @param type Type of the Attribute to be added.
	   @param value Value of the Attribute to be added.
	   @return Original Attribute, if there was one, null otherwise
	 **/
	public Attribute addAttribute(ASN1ObjectID type, ASN1Object value) {
		return addAttribute(new Attribute(type, value));
	}
			       
	/**
	   Add information to the CertificateRequest.
	   @param adding Attribute to be added.
	   @return Original Attribute stored, null if there was none
	 **/
	public Attribute addAttribute(Attribute adding) {
		// Caches are cleared before the set changes. The returned value is the attribute this one
		// replaced, or null.
		resetAll();
		if (attributes == null)
			attributes = new AttributeSet();

		return attributes.addAttribute(adding);
	}

	/**
	   Get an Attribute from a CertificateRequest.
	   @param type Type of the Attribute to be fetched.
	 **/
	public Attribute getAttribute(ASN1ObjectID type) {
		return (attributes != null) ? attributes.getAttribute(type) : null;
	}

	/**
	   Get the AttributeSet stored in the CertificateRequest.
	 **/
	public AttributeSet getAttributes() { 
		return attributes;
	}
	   
	/**
	   Add an X509Extension to the current set of extensions. If an extension with the same oid exists in the
	   set of extensions its value is replaced and the old extension instance returned.
	   @return X509Extension replaced in the set or null  
	 **/
	public X509Extension addExtension(X509Extension ext) {
		// Read-modify-write of the extensionRequest attribute. The extension being replaced is
		// looked up before the set is changed, so it can be returned.
		X509ExtensionSet exts = getExtensions();
		if (exts == null)
			exts = new X509ExtensionSet();
		X509Extension old = exts.getExtension(ext.getType());
		exts.addExtension(ext);
		setExtensions(exts);
		return old;
	}

	/**
	   Adds the provided ExtensionSet as extensionRequest attribute
	   to this PKCS10.
	   @param exts ExtensionSet to add.
	   @return ExtensionSet that was replaced, or null if there was none.
	   @see #getExtensions
	*/
	public X509ExtensionSet setExtensions(X509ExtensionSet exts) {
		Attribute extReqAttr = addAttribute(PKIX.extensionRequest, exts);
		if (extReqAttr != null) {
			try {
				Vector values = extReqAttr.getValues();
				// The replaced attribute's first value is parsed as an extension set. A parse
				// failure becomes an unchecked RuntimeException.
				return new X509ExtensionSet(Utils.toStream((ASN1Object)values.elementAt(0)));
			} catch (IOException ioe) {
				throw new RuntimeException(ioe.toString());
			}
		}
		return null;
	}

	/**
	   Returns an X509ExtensionSet object for the CSR or null if no
	   extensionRequest attribute is present.

	   
	   @see #setExtensions
	 **/
	public X509ExtensionSet getExtensions() {
		Attribute extReqAttr = getAttribute(PKIX.extensionRequest);
		if (extReqAttr != null) {
			try {
				Vector values = extReqAttr.getValues();
				return new X509ExtensionSet(Utils.toStream((ASN1Object)values.elementAt(0)));
			} catch (IOException ioe) {
				throw new RuntimeException(ioe.toString());
			}
		}
		return null;
	}


	public void setUseWrongFormat(boolean useWrongFormat) {
		// The flag changes whether an empty [0] is encoded, so the signed info and signature are
		// dropped.
		this.useWrongFormat = useWrongFormat;
		resetAll();
	}

	public boolean getUseWrongFormat() {
		return useWrongFormat;
	}


	/**
	 * Drops only the outer encoding, leaving the signature valid.
	 */
	private void reset() {
		contents = null;
	}

	/**
	 * Drops everything derived from the signed fields, including the signature.
	 */
	private void resetAll() {
		reset();
		certReqInfo = null;
		sigBytes = null;
	}
		
	public String toString() {
		return "subject = " + subject + ", " + "pubKey = " + pubKey;
	}
}
