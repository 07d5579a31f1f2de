package com.ixvetro.crypto;

import com.ixvetro.utils.OIDManager;

/**
 * Signing and authenticating data.
 *
 * Digital signatures can serve to authenticate, to ensure integrity
 * of data, and to bind an object to a private key.
 *
 * The signature operations take the document to be signed or
 * verified in the form of a byte array, set with setDocument(), and a
 * PrivateKey (for signing) or a PublicKey (for verifying).
 *
 * The actual details of the signature mechanism depend on the
 * algorithm used for signing.  Thus the <code>Signature</code>
 * objects contain <code>AlgorithmIdentifier</code> objects that
 * define the information about what signing algorithms to use.
 */
public abstract class Signature {
    protected byte[] signatureBytes;
    protected byte[] document;

    /** 
     * Sets signature parameters.
     * Sets any parameters for the signature algorithm.
     * @param ais the parameters in an <code>AlgorithmIdentifier</code>
     * @exception com.ixvetro.crypto.AlgorithmIdentifierException if something is wrong with ais
     */
    public abstract void setAlgID(AlgorithmIdentifier ais)
        throws AlgorithmIdentifierException;

    /**
     * Gets the signature's algorithm identifier which it was set with, 
     * as a reference.
     * If setAlgID has not yet been used, the
     * default AlgorithmIdentifier for the signature algorithm is returned.
     */
    public abstract AlgorithmIdentifier getAlgID();

    /**
     * Gets the algorithm identifier for the digest encryption algorithm.
     * This implementation is not valid for this class.
     * @return An AlgorithmIdentifier for the signature
     * @exception java.lang.IllegalStateException always
     */
   public AlgorithmIdentifier getDigestEncryptionAlgID() {
       // Throws for every subclass that does not override it.
       throw new IllegalStateException("Method not valid for " +
				       this.getClass().getName());
   }

    /**
     * Returns a Signature derived from the AlgorithmIdentifier.
     * @param ai The AlgorithmIdentifier to identify the signature
     * @return an <code>Signature</code> of the proper superclass
     * configured for use with <code>ai</code>.
     * @exception com.ixvetro.crypto.AlgorithmIdentifierException if ai
     * cannot be recognized
     */
    public static Signature getInstance(AlgorithmIdentifier ai)
        throws AlgorithmIdentifierException {
        // The implementation class name is looked up by the signature algorithm OID under the
        // "signature" property. A missing entry means the algorithm is unknown.
        OIDManager oidm = OIDManager.getOIDManager();
        String className = 
            oidm.getProperty(ai.getOID(), "signature");
        if (className == null) {
	    throw new AlgorithmIdentifierException();
	}
        Signature retSig = null;
        try {
            // The mapped class needs an accessible no-argument constructor.
            retSig = (Signature) Class.forName(className).newInstance();
        } catch (IllegalAccessException iae) {
            throw new AlgorithmIdentifierException("Unable to instantiate "
						   + className + ":" + iae.toString());
        } catch (InstantiationException ie) {
            throw new AlgorithmIdentifierException("Unable to instantiate "
						   + className + ":" + ie.toString());
        } catch (ClassNotFoundException cnfe) {
            throw new AlgorithmIdentifierException("Class " + className + 
                                                   " not found.");
        } catch (ClassCastException cce) {
            // Raised when the mapped class exists but is not a Signature subclass.
            throw new AlgorithmIdentifierException("Class does not implement Signature.");
        }
        // Applied after construction so the instance carries ai's parameters. An
        // AlgorithmIdentifierException from here propagates unchanged.
        retSig.setAlgID(ai);
        return retSig;
    }

    /**
     * Returns a Signature for signing operations, set with a private key.
     */
    public static Signature getInstance(PrivateKey pk)
        throws SignatureException {  
        OIDManager oidm = OIDManager.getOIDManager();
        // Key-based lookup uses the key's algorithm OID under "useSignature", unlike the
        // signature-OID lookup above. No setAlgID call is made, so the instance keeps its default
        // identifier.
        String className = 
            oidm.getProperty(pk.getAlgID().getOID(), "useSignature");
	if (className == null)
	    throw new SignatureException("Cannot find a signature algorithm for this key.");
        Signature retSig = null;
        try {
            retSig = (Signature) Class.forName(className).newInstance();
            // Inside the try so that a rejected key is reported as SignatureException like the
            // other failures.
            retSig.setPrivateKey(pk);
	} catch (IllegalAccessException iae) {
            throw new SignatureException("Unable to instantiate "
						   + className + ":" + iae.toString());
        } catch (InstantiationException ie) {
            throw new SignatureException("Unable to instantiate "
						   + className + ":" + ie.toString());
        } catch (ClassNotFoundException cnfe) {
            throw new SignatureException(cnfe.toString());
        } catch (ClassCastException cce) {
            throw new SignatureException(cce.toString());
	} catch (InvalidKeyException ike) {
	    throw new SignatureException(ike.toString());
	}
        return retSig;
    }

    /**
     * Returns a Signature for authentication operations, set with a public key.
     */
    public static Signature getInstance(PublicKey pk)
        throws AuthenticationException {
        OIDManager oidm = OIDManager.getOIDManager();
        String className = 
            oidm.getProperty(pk.getAlgID().getOID(), "useSignature");
	if (className == null)
	    throw new AuthenticationException("Can not find a signature algorithm for this key.");
        Signature retSig = null;
	try {
            retSig = (Signature) Class.forName(className).newInstance();
            // Inside the try so that a rejected key is reported as AuthenticationException like
            // the other failures.
            retSig.setPublicKey(pk);
	} catch (IllegalAccessException iae) {
            throw new AuthenticationException("Unable to instantiate "
						   + className + ":" + iae.toString());
        } catch (InstantiationException ie) {
            throw new AuthenticationException("Unable to instantiate "
						   + className + ":" + ie.toString());
        } catch (ClassNotFoundException cnfe) {
            throw new AuthenticationException(cnfe.toString());
        } catch (ClassCastException cce) {
            throw new AuthenticationException(cce.toString());
	} catch (InvalidKeyException ike) {
	    throw new AuthenticationException(ike.toString());
	}
        return retSig;
    }
  
    /**
     * Sets the public key.
     */
    public abstract void setPublicKey(PublicKey pk) throws InvalidKeyException;

  /**
     * Sets the private key.
     */
    public abstract void setPrivateKey(PrivateKey pk) throws InvalidKeyException;

    /**
     * Random number source.
     * Some implementations of <code>Signature</code> 
     * may require a source of strong random numbers to perform the
     * signing operation securely.  Does nothing in this class.
     */
    public void setRandomBitsSource(RandomBitsSource rbs) { }


    /**
     * Prepares signature bytes from the document and the private key.
     * @return an array containing the bytes of the signature.
     */
    public abstract byte[] sign() throws SignatureException;

    /**
     * Determines the validity of the signature.
     * @return true if the document and public key validate the signature bytes, false otherwise
     */
    public abstract boolean verify() throws AuthenticationException;

    /**
     * Sets the document bytes to sign or verify.
     */
    public void setDocument(byte [] doc) {
        // The caller's array is kept, not copied, so changing it before sign or verify changes
        // what is used.
        document = doc;
    }	

    /**
     * Gets the document.
     */
    public byte [] getDocument() {
        return document;
    }

    /**
     * Gets the signature bytes; same as getSigBytes.
     */
    public byte[] getBytes() {
        // Alias kept for callers using the shorter name.
        return getSigBytes();
    }

    /**
     * Sets the signature bytes; same as setSigBytes.
     */
    public void setBytes(byte[] bytes) {
	setSigBytes(bytes);
    }

    /**
     * Gets signature bytes.
     */
    public byte [] getSigBytes() {
        // Returns the stored array itself, not a copy.
        return signatureBytes;
    }
    
    /**
     * Sets signature bytes.
     */
    public void setSigBytes(byte[] bytes) {
        signatureBytes = bytes;
    }

    /**
     * Sets the hash, if necessary.
     */
    public abstract void setHash(byte[] hash);
    
   /**
    * Returns a printable name specific to implementation algorithm.
    */
    public abstract String algName();
}
