package com.ixvetro.cert.cmp;

import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.cert.GeneralName;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.InvalidMACException;
import com.ixvetro.crypto.PasswordBasedMAC;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.PublicKey;
import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.crypto.SignatureException;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Represents a signature-based Proof of Possession in a certificate request.
 */
public class SignaturePOP 
	extends ProofOfPossession
{
	/**
	 * Null only after the no-argument constructor. Every method except toString needs it set.
	 */
	private POPOSigningKey signature;	

	/**
	 * java.lang.Object method.
	 */
	public String toString()
	{
		return new StringBuffer().
			append(type).
			append(" ").
			append(signature != null ? signature.toString() : "= null").
			toString();
	}

	
	/**
	 * Clear a previously cached encoded value.
	 * <code>Streamable</code> method.
	 */
	void clearEncoded() 
	{
		encoded = null;
	}
	
	
	private static final Type type = Type.SIGNATURE;
	/** 
	 * Returns the type of this SignaturePOP, i.e. ProofOfPossession.Type.SIGNATURE.
	 */
	public Type getType()
	{
		return type;
	}

	/**
	 * Instantiates a SignaturePOP from the given input stream.
	 */
	public SignaturePOP(InputStream is)
		throws IOException
	{
		input(is);
	}


	/**
	 * Instantiates a signature-based POPO object with a MAC calculated with
	 * the given public key.
	 */
	public SignaturePOP(AlgorithmIdentifier macAlgID,
											PublicKey pub,
											byte[] passwd,
											RandomBitsSource rbs) 
		throws AlgorithmIdentifierException
	{
		// The MAC is computed over the public key with the password. This lets the receiver tie
		// the key to the shared secret.
		signature = new POPOSigningKey(macAlgID, pub, passwd, rbs);
	}

	/**
	 * Instantiates a signature-based POPO object with a MAC calculated with
	 * the given public key.
	 */
	public SignaturePOP(AlgorithmIdentifier macAlgID,
											PublicKey pub,
											byte[] passwd) 
		throws AlgorithmIdentifierException
	{
		// Uses the default random source.
		this(macAlgID, pub, passwd, RandomBitsSource.getDefault());
	}

	/**
         * Creates a simple signature-based POPO object in which only the
	 * signature algorithm is set.
	 * <p>
	 * The signature value is filled in when either
	 * {@link SignaturePOP#sign(PrivateKey, RandomBitsSource) sign (PrivateKey, RandomBitsSource)}
  	 * or {@link SignaturePOP#sign(CertRequest, PrivateKey, RandomBitsSource) sign (CertRequest, PrivateKey, RandomBitsSource)}
	 * is called on this signature-based POPO object.
	 *
	 * @param signingAlg Signature algorithm (required)
	 */
	public SignaturePOP(AlgorithmIdentifier signingAlg) 
	{
		// Only the algorithm is set. The signature value is filled in by one of the sign methods.
		signature = new POPOSigningKey(signingAlg);
	}
	
	/**
	 * Instantiates a SignaturePOP <code>(ProofOfPossession)</code> object from the given input stream.
	 */
	public void input(InputStream is)
		throws IOException
	{
		// The parsed POPOSigningKey also serves as the cached encoding.
		signature = new POPOSigningKey(is);
		markChanged();
		encoded = signature;
	}
	
	/**
         * Creates a new signature-based POPO object.
	 * @param signingAlg Signature algorithm to use in this POPO (required)
	 * @param pub Public key to use in this POPO (optional)
	 * @param senderName Alternate choice to using a publickey
	 *		field for key identification at the
	 * 	recipient's end. Optional.
	 */
	public SignaturePOP(AlgorithmIdentifier signingAlg,
											PublicKey pub,
											GeneralName senderName)
	{
		signature = new POPOSigningKey(signingAlg, pub, senderName);
	}

	/**
	 * Returns the public key of this POP.
	 */
	public PublicKey getPublicKey()
	{
		return signature.getPublicKey();
	}

	/**
	 * Returns the AlgorithmIdentifer associated with the MAC
	 * used to authenticate a public key.
	 */
	public AlgorithmIdentifier getMacAlgID()
	{
		return signature.getMacAlgID();
	}
    
	/**
	 * Returns the MAC associated with this POP.
	 */
	public byte[] getMacBytes()
	{
		return signature.getMacBytes();
	}

	/**
	 * Returns the sender name (to help the server pick the right public key)
	 */
	public GeneralName getSenderName()
	{
		return signature.getSenderName();
	}
	
	/**
	 * Verify this signature using the signer's public key and the
	 * CertRequest that it was computed over.
	 */
	public boolean verify(PublicKey signerPub, CertRequest cr) 
		throws SignatureException
	{
		// The signature is checked over the given CertRequest.
		return signature.verifySignature(signerPub, cr);
	
	}

	/**
	 * Checks the MAC over the given public key, computed with the given
	 * password, and then verifies the signature with that public key.
	 */
	public boolean verify(PublicKey pub, byte[] passwd) 
		throws SignatureException, InvalidMACException
	{
		try {
		// The MAC is recomputed over the DER form of the key's SubjectPublicKeyInfo, using the
		// stored MAC algorithm and the given password.
		ASN1Object subjectPublicKeyInfo = CryptoUtils.subjectPublicKeyInfo(pub);
		PasswordBasedMAC hmac = new PasswordBasedMAC(signature.getMacAlgID(), passwd);
		byte[] macBytes = hmac.computeDigest(Utils.toBytes(subjectPublicKeyInfo));
		// A MAC mismatch returns false before any signature check is made.
		if (!Utils.areEqual(macBytes, signature.getMacBytes())) {
			return false;
		}
		} catch (AlgorithmIdentifierException aex) {
			// Algorithm errors in building the MAC are reported as InvalidMACException.
			throw new InvalidMACException(aex.toString());
		}
		// Only reached when the MAC matches.
		return signature.verifySignature(pub);
		
	}

	/*
	  This comparatively fast method will compare the
	  senderName against the passed in name, then verify.
	 */
	public boolean verify(PublicKey pub, GeneralName name)
		throws SignatureException
	{
		// name must not be null. If it does not equal the stored sender name, the result is false
		// without a signature check.
		if (name.equals(signature.getSenderName())) {
				return signature.verifySignature(pub);
		} else {
			return false;
		}
	}

	private transient ASN1Object encoded;

	/**
	 * Returns encoded DER version of this ProofOfPossession.
	 */
	ASN1Object encode()
	{
	    if (encoded == null) {
	        // POPOSigningKey is its own ASN.1 form. The cache is the same object, not a snapshot.
	        encoded = signature; // already ASN1Object
	    }
	    return encoded;
	}

    /**
     * Signs this POP using the provided PrivateKey
     */
    public void sign(PrivateKey priv, RandomBitsSource rbs) throws SignatureException {
        // A null random source falls back to the default.
        if (rbs == null) {
            rbs = RandomBitsSource.getDefault();
        }
        signature.sign(priv, rbs);
    }
    
    /**
	 * Sign an unsigned SignaturePop.
	 */
	public void sign(CertRequest cr, PrivateKey priv, RandomBitsSource rbs) throws SignatureException {
		// A null random source falls back to the default.
		if (rbs == null) {
			rbs = RandomBitsSource.getDefault();
		}
		signature.sign(cr, priv, rbs);
	} 
	
	public byte[] getSignatureBytes() {
		return signature.getSignatureBytes();
	}
	
	public AlgorithmIdentifier getSignatureAlgID(){
		return signature.getSignatureAlgID();
	}
	
	/// Instantiates an empty SignaturePOP
	public SignaturePOP(){
		// empty;
	}

}
