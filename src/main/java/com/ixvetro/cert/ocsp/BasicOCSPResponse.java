/*
 * Builds, signs, encodes and parses a basic OCSP response. The response is a to-be-signed block
 * (an optional version, a responder name or key hash, the produced-at time, the single responses
 * and optional extensions), followed by the signature algorithm, the signature bits and an
 * optional list of certificates for checking the signature. Two caches share state:
 * tbsResponseData holds the encoded signed block, and encodedResponse holds the whole response
 * built around it. Mutators that change signed content drop both caches, while signing drops only
 * the outer one. Encoding needs a prior sign or input call.
 */
package com.ixvetro.cert.ocsp;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Date;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.X500Name;
import com.ixvetro.cert.X509;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.cert.X509ExtensionSet;
import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.AuthenticationException;
import com.ixvetro.crypto.InvalidKeyException;
import com.ixvetro.crypto.MessageDigest;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.PublicKey;
import com.ixvetro.crypto.Signature;
import com.ixvetro.crypto.SignatureException;
import com.ixvetro.utils.Utils;
import com.ixvetro.utils.VersionException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Represents the basic response type in OCSP responses.
 */
public class BasicOCSPResponse extends ResponseInfo {
	
	/**
	 * Constructs a basic OCSP response information with a responder name.
     *
	 * @param pResponder -- the OCSP responder's name
	 */
	public BasicOCSPResponse(X500Name pResponder) {
		// Only the name is set, so getResponseData emits the [1] responder choice;
		// responderKeyHash stays null.
		responderName = pResponder;
	}

	
	public BasicOCSPResponse(PublicKey pResponderPublicKey) throws AlgorithmIdentifierException {
		// The responder is identified by the 20-byte SHA-1 digest of the encoded key contents,
		// which getResponseData emits as the [2] octet-string choice.
		responderKeyHash = MessageDigest.getInstance(AlgID.sha_1).computeDigest(Utils.toBytes(pResponderPublicKey.getContents()));
	}

	
	public X509ExtensionSet getRespExtensions() {
		return this.responseExtensions;
	}
	
	public void setRespExtensions(X509ExtensionSet pRespExtensions) {
		responseExtensions = pRespExtensions;
		// Extensions are part of the signed block, so both cached encodings must be rebuilt; the
		// stored signature was computed over the old content until sign runs again.
		invalidateCaches();
	}
	
	public void addRespExtension(X509Extension pExtension) {
		if (responseExtensions == null) {
			responseExtensions = new X509ExtensionSet();
		}
		responseExtensions.addExtension(pExtension);
		invalidateCaches();
	}
	
	public X509Extension getRespExtension(ASN1ObjectID pExtensionID) {
		if (responseExtensions != null) {
			return responseExtensions.getExtension(pExtensionID);
		} else return null;
	}

	
	/**
	 * These certificates sit outside the signed block, in the optional [0] field that
	 * getEncodedResponse appends.
	 */
	public void addSigVerifyCert(X509 pCert) {
		if (sigVerifyCerts == null) {
			sigVerifyCerts = new Vector();
		}
		sigVerifyCerts.addElement(pCert);
	}

	public Vector getSigVerifyCerts() {
		return sigVerifyCerts;
	}


	/**
     * Verifies the OCSP response signature.
     *
     * @param pResponderPublicKey -- the public key to use in this verification
	 * @return true if the signature verified, otherwise false.
	 */

	public boolean verifySignature(PublicKey pResponderPublicKey) throws AuthenticationException  {
		try {
			com.ixvetro.crypto.Signature verifier;
			// The algorithm comes from the last sign or input call, and the document is the
			// to-be-signed block as encoded from the current fields. Algorithm or key errors
			// become AuthenticationException; otherwise the result of verify is returned.
			verifier = com.ixvetro.crypto.Signature.getInstance(sigAlgID);
			verifier.setPublicKey(pResponderPublicKey);
			verifier.setDocument(Utils.toBytes(this.getResponseData()));
			verifier.setSigBytes(signature);
			return verifier.verify();			
		} catch (AlgorithmIdentifierException e) {
			throw new AuthenticationException(e.toString());
		} catch (InvalidKeyException e) {
			throw new AuthenticationException(e.toString());
		}
	}

    /**
     * Signs the OCSP response using the private key using the specified signature algorithm.
     * The produced at date is set to the time at which the signature occured.
	 */

	public void sign(PrivateKey pKey, AlgorithmIdentifier pAlg) throws SignatureException {
		// The signing time is stamped first; sigAlgID then records the algorithm the signer
		// reports.
		producedAt = new Date();
		try {
			com.ixvetro.crypto.Signature signer = com.ixvetro.crypto.Signature.getInstance(pAlg);
			signer.setPrivateKey(pKey);
			signer.setDocument(Utils.toBytes(this.getResponseData()));
			sigAlgID = signer.getAlgID();
			signature = signer.sign();
		} catch (AlgorithmIdentifierException e) {
			throw new SignatureException(e.toString());
		} catch (InvalidKeyException e) {
			throw new SignatureException(e.toString());			
		}
		// Only the outer encoding is dropped, because it embeds the old signature, while the
		// cached to-be-signed block is exactly what was just signed.
		clearEncodedCache();
	}
    
	
    /**
     * Signs the OCSP response using the private key using a default signature algorithm.
     * The produced at date is set to the time at which the signature occured.
	 */
	public void sign(PrivateKey pKey) throws SignatureException {
		producedAt = new Date();
		// Here the algorithm is chosen from the key by Signature.getInstance; the remaining steps
		// match the other sign overload.
		Signature signer = Signature.getInstance(pKey);
		signer.setDocument(Utils.toBytes(this.getResponseData()));
		sigAlgID = signer.getAlgID();
		signature = signer.sign();
		clearEncodedCache();
	}

    public Enumeration responses() {
		return responses.elements();
	}

	public byte [] getSigBytes() {
		return signature;
	}

	/**
	 * Goes through getEncodedResponse, so it throws IllegalStateException when the response has
	 * neither been signed nor read from a stream.
	 */
	public void output(OutputStream pStream) throws IOException {
		this.getEncodedResponse().output(pStream);
	}

    public AlgorithmIdentifier getSigAlgID() {
		return sigAlgID;
	}

	public ASN1ObjectID getResponseType() {
		return RESPONSE_TYPE;
	}
	
	/**
	 * @return the responder name, or null if the responder information is a public key hash.
	 */
	public X500Name getResponder() {
		return responderName;
	}

	
	/**
	 * @return the responder key hash, or null if the responder information is a name.
	 */
	public byte[] getResponderKeyHash() {
		return responderKeyHash;
	}

	public Date getProducedAt() {
        return producedAt;
    }
	
    public void addResponse(SingleBasicResponse pResponse) {
        responses.addElement(pResponse);
        // Each single response is part of the signed block, so both caches are dropped.
        invalidateCaches();
    }


    /**
     * Measures the full encoded response, so, like output, it needs a signature first.
     */
    public int length() {
        ASN1Sequence aSeq = getEncodedResponse();
        int length = aSeq.length();
        return length;
    }

	public String toString() {
		StringBuffer aBuff = new StringBuffer("Basic OCSP Response: ");
		Enumeration aEnumeration = responses.elements();
		while (aEnumeration.hasMoreElements()) {
			aBuff.append(aEnumeration.nextElement());
			aBuff.append("; ");
		}
		
		if (responderName != null) {
			aBuff.append("responder = " + responderName + ";");
		} else {
			// With no name, the key hash is printed in hex; a 20-byte SHA-1 hash gives 40 hex
			// characters.
			aBuff.append("key hash = " + Utils.toHexString(responderKeyHash));
		}
		aBuff.append("produced at = " + producedAt + ";");
		if (responseExtensions != null) {
			aBuff.append("basic response extensions = " + responseExtensions);
		}
		return aBuff.toString();
	}
	
	private void clearEncodedCache() {
		encodedResponse = null;
	}
	
	/**
	 * Clearing only tbsResponseData would leave a stale outer encoding that still embeds the old
	 * block, so both caches are cleared together.
	 */
	private void invalidateCaches() {
		tbsResponseData = null;
		clearEncodedCache();
	}

	public void input(InputStream pStream) throws IOException {
		try {
			// Clearing first means later encodings come from the newly parsed fields, not from
			// anything cached before.
			invalidateCaches();
			ASN1ConstructedInputStream aSeq = new ASN1SequenceInputStream(pStream);
			parseResponseData(aSeq);
			sigAlgID = new AlgorithmIdentifier(aSeq);
			signature = ASN1BitString.inputValue(aSeq);
			// Anything after the signature is read as the explicit [0] wrapper around a SEQUENCE
			// of certificates.
			if (aSeq.hasMoreData()) {
				//then there should be an optional certification path here.
				ASN1ConstructedInputStream aConstr = new ASN1ConstructedInputStream(aSeq, 0);
				ASN1ConstructedInputStream aPath = new ASN1SequenceInputStream(aConstr);
				sigVerifyCerts = new Vector();
				while (aPath.hasMoreData()) {
					X509 aCert = new X509(aPath);
					sigVerifyCerts.addElement(aCert);
				}
				aPath.terminate();
				aConstr.terminate();
			} else {
				// With no certificate field, earlier certificates are dropped so the object
				// mirrors the stream.
				this.sigVerifyCerts = null;
			}
			aSeq.terminate();
		} catch (ClassCastException e) {
			throw new ASN1FormatException(e.toString());
		} catch (IndexOutOfBoundsException e) {
			throw new ASN1FormatException(e.toString());
		}
	}

    private void parseResponseData(InputStream pStream) throws IOException {
		try {
			invalidateCaches();
			ASN1ConstructedInputStream aSeq = new ASN1SequenceInputStream(pStream);
			// The version is optional and explicitly tagged [0]; only 0 is accepted, so a value of
			// 1 raises VersionException.
			if (aSeq.getCurrentTag() == 0) {
				ASN1ConstructedInputStream aConstr = new ASN1ConstructedInputStream(aSeq,0);
				version = ASN1Integer.inputValue(aConstr).intValue();
				if (version != 0) {
					throw new VersionException("Invalid version number");
				}
				aConstr.terminate();
			}

			// The responder is a choice: [1] holds a name and [2] holds a key hash. Whichever is
			// read clears the other, so getResponseData finds exactly one set.
			if (aSeq.getCurrentTag() == 1) {
				ASN1ConstructedInputStream aConstr = new ASN1ConstructedInputStream(aSeq, 1);
				responderName = new X500Name(aConstr);
				aConstr.terminate();
				responderKeyHash = null;
			} else if (aSeq.getCurrentTag() == 2) {
				ASN1ConstructedInputStream aConstr = new ASN1ConstructedInputStream(aSeq, 2);
				responderKeyHash = ASN1OctetString.inputValue(aConstr);
				aConstr.terminate();
				responderName = null;
			}
			
			// Next come the produced-at time and a SEQUENCE of single responses read until it runs
			// out; the old list is replaced, not appended to.
			this.producedAt = ASN1Date.inputValue(aSeq);
			ASN1ConstructedInputStream aCosntr = new ASN1SequenceInputStream(aSeq);
			responses = new Vector();
			while(aCosntr.hasMoreData()) {
				responses.addElement(new SingleBasicResponse(aCosntr));
			}
			aCosntr.terminate();
			
			// Tag [1] is used again here for the optional extensions; it cannot be confused with
			// the responder name, because that field has already been consumed.
			if (aSeq.getCurrentTag() == 1) {
				ASN1ConstructedInputStream aConstr = new ASN1ConstructedInputStream(aSeq, 1);
				responseExtensions = new X509ExtensionSet(aConstr);
				aConstr.terminate();
			} else {
				responseExtensions = null;
			}		
			aSeq.terminate();
		} catch (ClassCastException e) {
			throw new ASN1FormatException(e.toString());
		} catch (IndexOutOfBoundsException e) {
			throw new ASN1FormatException(e.toString());
		}
	}

	/**
	 * Generates a new ASN1Sequence from the supplied tbs data
     * and signature.
	 */
	private ASN1Sequence getEncodedResponse() {
		if (encodedResponse != null) {return encodedResponse;}
		// The signature and sigAlgID come from sign or input, so without them there is nothing
		// complete to encode.
		if (signature == null) {throw new IllegalStateException("OCSP response must be signed");}
		encodedResponse = new ASN1Sequence();
		encodedResponse.addElement(getResponseData());
		encodedResponse.addElement(sigAlgID);
		encodedResponse.addElement(new ASN1BitString(signature));
		// An empty list is treated like null and the [0] field is left out, so a response read
		// back from this encoding has a null certificate list.
		if (sigVerifyCerts != null && sigVerifyCerts.size() > 0) {
			ASN1Sequence aCerts = new ASN1Sequence();
			Enumeration aEnumeration = sigVerifyCerts.elements();
			while (aEnumeration.hasMoreElements()) {
				aCerts.addElement((X509)aEnumeration.nextElement());
			}
			encodedResponse.addElement(new ASN1GenericConstructed(aCerts, 0));
		}
		return encodedResponse;
	}
		
	/**
	 *  Generates a new ASN1 sequence from the supplied basic response.
	 */
	private ASN1Sequence getResponseData() {
		// The block stays cached until invalidateCaches runs, so the bytes signed in sign are the
		// same bytes later placed in encodedResponse.
		if (tbsResponseData != null) {return tbsResponseData;}

		tbsResponseData = new ASN1Sequence();
		// Version 0 is the default and is left out, matching parseResponseData, which keeps the
		// field's initial 0 when no [0] field is present.
		if (version != 0) {
			tbsResponseData.addElement(new ASN1Integer(version));
		}
		/*
		 * Must have either name or key hash, but not both.
		 */
		if (responderName != null && responderKeyHash == null) {
			// This throws when both are set and also when neither is set.
			tbsResponseData.addElement(new ASN1GenericConstructed(responderName,1));
		} else if (responderKeyHash != null && responderName == null) {
			tbsResponseData.addElement(new ASN1GenericConstructed(new ASN1OctetString(responderKeyHash), 2));
		} else {
			throw new IllegalStateException("Both responder name and public key hash may not be present");
		}
		tbsResponseData.addElement(new ASN1Date(producedAt, true));
		ASN1Sequence aResponses = new ASN1Sequence();
		Enumeration aEnumeration = responses.elements();
		while (aEnumeration.hasMoreElements()) {
			aResponses.addElement((SingleBasicResponse)aEnumeration.nextElement());
		}
		tbsResponseData.addElement(aResponses);
		if (responseExtensions != null) {
			tbsResponseData.addElement(new ASN1GenericConstructed(responseExtensions, 1));
		}
		return tbsResponseData;
	}


    /**
     *  Reads an OCSP basic response from an input stream.
	 */
	public BasicOCSPResponse(InputStream pStream) throws IOException {
		// All fields are filled by input after the field initializers have run.
		input(pStream);
	}


	private int version = 0;
	private X500Name responderName = null;
	private byte [] responderKeyHash = null;
	private Date producedAt;
	private Vector responses = new Vector();
	private X509ExtensionSet responseExtensions = null;

	private Vector sigVerifyCerts = null;
	private AlgorithmIdentifier sigAlgID;
	private byte [] signature;

	/**
	 * tbsResponseData caches the encoded signed block, and encodedResponse caches the full
	 * response that contains it; each is null when stale.
	 */
	private ASN1Sequence tbsResponseData, encodedResponse;
	
	private static final ASN1ObjectID RESPONSE_TYPE = OCSP.id_pkix_ocsp_basic;

}
