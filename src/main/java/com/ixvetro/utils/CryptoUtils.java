package com.ixvetro.utils;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Null;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.AuthenticationException;
import com.ixvetro.crypto.DSA;
import com.ixvetro.crypto.DSAParams;
import com.ixvetro.crypto.DSAPrivateKey;
import com.ixvetro.crypto.DSAPublicKey;
import com.ixvetro.crypto.InvalidKeyException;
import com.ixvetro.crypto.KeyPair;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.PublicKey;
import com.ixvetro.crypto.RSAPrivateKey;
import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.crypto.SHA;
import com.ixvetro.crypto.Signature;
import com.ixvetro.crypto.SignatureException;
import com.ixvetro.crypto.SymmetricKey;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** This class groups together useful cryptogrpahic functions.
    @see Utils
*/
public class CryptoUtils {

    /** Inputs a SubjectPublicKey from its serialized bytes.
     * @param bytes the serialized SubjectPublicKey
     * @return a PublicKey instance
     * @exception IOException if reading fails
     */
    public static PublicKey inputSPKI(byte[] bytes) throws IOException {
	return inputSPKI(new UnsyncByteArrayInputStream(bytes));
    }
    

    /** Inputs a SubjectPublicKey from a stream
     * @param input the serilaized SubjectPublicKey
     * @return a PublicKey instance
     * @exception IOException if reading fails
     */
    public static PublicKey inputSPKI(InputStream input) throws IOException {
	 // extract all values
	ASN1SequenceInputStream seqInput;
	// The AlgorithmIdentifier and then the key BIT STRING are read from this sequence, in that
	// order.
	seqInput=new ASN1SequenceInputStream(input);
	AlgorithmIdentifier algid;
	algid=new AlgorithmIdentifier(seqInput);
	// The algorithm OID is mapped to the name of a PublicKey class. That class is created by
	// reflection, so it needs a public no-argument constructor.
	String pubkeyClass=OIDManager.getOIDManager().getProperty(algid.getOID(),
								  "publicKey");
	if (pubkeyClass == null)
	    throw new IOException("Unrecognized algorithm identifier.");
	
	PublicKey pubkey;
	try {
	    pubkey=(PublicKey) Class.forName(pubkeyClass).newInstance();
	}
	catch (IllegalAccessException e) {
	    throw new IOException("Unable to instantiate "+pubkeyClass+":"+e.toString());
	}
	catch (InstantiationException e) {
	    throw new IOException("Unable to instantiate "+pubkeyClass+":"+e.toString());
	} catch (ClassNotFoundException e) {
	    throw new IOException("Class "+pubkeyClass+" not found.");
	} catch (ClassCastException e) {
	    throw new IOException("Class does not implement PublicKey.");
	}
	
	// have the publickey instance be initialized from the rest of input
	// as the sequence as an ASNObject
	ASN1Object encodedKey;
	// The BIT STRING content is itself an encoded key, so it is parsed a second time before the
	// key initializes from it.
	encodedKey=ASN1Utils.inputASN1Object(new UnsyncByteArrayInputStream(ASN1BitString.inputValue(seqInput)));
	try {
	    pubkey.initialize(algid, encodedKey);
	}
	catch (AlgorithmIdentifierException e) {
	    throw new IOException(e.toString());
	}
	return pubkey;
    }

    /** Inputs a SubjectPublicKey from its ASN.1 object
     * @param seq an ASN.1 Sequence
     * @return a PublicKey instance
     * @exception IOException if reading fails
     */
    public static PublicKey inputSPKI(ASN1Sequence seq) throws IOException {
	return inputSPKI(new UnsyncByteArrayInputStream(Utils.toBytes(seq)));
    }


    /** Inputs a PrivateKey from a file
	Unencrypted PrivateKeyInfo is assumed.
	@param input File containing the PrivateKeyInfo
        @return a PrivateKey instance
	@exception IOException if reading fails
    */
    public static PrivateKey inputPrivateKey(File input) throws IOException{
	FileInputStream fis = new FileInputStream(input);
	try {
	    return inputPrivateKey(fis);
	} finally {
	    fis.close();
	}
    }

    /** Inputs a PrivateKey from a stream
	Unencrypted PrivateKeyInfo is assumed.
	@param input InputStream containing the PrivateKeyInfo
        @return a PrivateKey instance
	@exception IOException if reading fails
    */
    public static PrivateKey inputPrivateKey(InputStream input) throws IOException {
	PrivateKey pk=null;
	// The layout is told apart by element count: 9 is a bare RSA key, 5 a bare DSA key, and any
	// other count is read as PrivateKeyInfo. All three start with INTEGER 0, and any other version
	// throws VersionException.
	ASN1Sequence seq=new ASN1Sequence(input);
	ASN1Integer version=(ASN1Integer) seq.elementAt(0);
	if (!version.equals(0))
	    throw new VersionException(version.getValue(), 0);
	AlgorithmIdentifier algid=null;
	ASN1Object encodedKey=null;
	if (seq.size() == 9) {
	    // RSA plain SEQ format
	    algid=AlgID.rsaEncryption;
	    encodedKey=seq;
	}
	else if (seq.size() == 5) {
	    // DSA plain SEQ format, assumed to be DSA with SHA-1
	    algid=AlgID.dsaWithSHA1;
	    encodedKey=seq;
	} 
	else {
	    // PrivateKeyInfo: version, algorithm identifier, key contents
	    ASN1Sequence algidSeq=(ASN1Sequence)seq.elementAt(1);
	    algid=new AlgorithmIdentifier(algidSeq);
	    ASN1Object valueParsed=(ASN1Object)seq.elementAt(2);
	    // The key may arrive as an OCTET STRING holding its encoding, or directly as a SEQUENCE.
	    if (valueParsed instanceof ASN1OctetString) {
		ASN1OctetString valueOctets=(ASN1OctetString)valueParsed;
		// have to parse again
		encodedKey=ASN1Utils.inputASN1Object(new UnsyncByteArrayInputStream(valueOctets.getValue()));
	    } 
	    else if (valueParsed instanceof ASN1Sequence) {
		encodedKey=valueParsed;
	    }
	    else
		throw new IOException("Invalid private key contents");
	}


	// This is the same reflective lookup as for public keys, under the "privateKey" property.
	String pKClass=OIDManager.getOIDManager().getProperty(algid.getOID(),
							      "privateKey");
	if (pKClass == null)
		throw new IOException("Unrecognized algorithm identifier.");

	try {
	    pk=(PrivateKey) Class.forName(pKClass).newInstance(); 
	}
	catch (IllegalAccessException e) {
		throw new IOException("Unable to instantiate "+pKClass+":"+e.toString());
	}
	catch (InstantiationException e) {
		throw new IOException("Unable to instantiate "+pKClass+":"+e.toString());
	} catch (ClassNotFoundException e) {
		throw new IOException("Class "+pKClass+" not found.");
	} catch (ClassCastException e) {
		throw new IOException("Class does not implement PrivateKey.");
	}

	try {
	   pk.initialize(algid, encodedKey);
	} catch (AlgorithmIdentifierException e) {
		throw new IOException(e.toString());
		}

	return pk;
    }


    /** Inputs a <code>KeyPair</code> from an InputStream containing<br>
	 either the ASN.1 RSA PrivateKey -or- the DSA variant :<br>
	 <b>DSAKeyPair ::= SEQUENCE {<br>
	 version INTEGER (0)<br>
	 params DSAParameters<br>
	 publicValue INTEGER,<br>
	 privateValue INTEGER }	 
    */
    public static KeyPair inputKeyPair(InputStream input) throws IOException {
	ASN1Sequence seq=new ASN1Sequence(input);

	// A 9-element sequence is an RSA private key, and its public half is taken from it. A
	// 6-element sequence is the DSAKeyPair layout: elements 1 to 3 are the parameters in the order
	// DSAParams takes them, 4 is the public value and 5 the private value.
	if (seq.size() == 9) {  // assume RSA
	    RSAPrivateKey priv=new RSAPrivateKey();
	   try {
		priv.initialize(AlgID.rsaEncryption, seq);
	    }
	   catch (AlgorithmIdentifierException e) {
		throw new IOException(e.toString());
	    }
	    return new KeyPair(priv.getPublicKey(), priv);
	}
	else if (seq.size() == 6) { // assume DSA
	    int version=((ASN1Integer)seq.elementAt(0)).getValue().intValue();
	    if (version != 0)
			throw new ASN1FormatException("Invalid key pair format");
	    DSAParams params=
		new DSAParams(((ASN1Integer)seq.elementAt(1)).getValue(),
			      ((ASN1Integer)seq.elementAt(2)).getValue(),
			      ((ASN1Integer)seq.elementAt(3)).getValue());
	    DSAPublicKey pub=new DSAPublicKey(((ASN1Integer)seq.elementAt(4)).getValue(), params);
	    DSAPrivateKey priv=new DSAPrivateKey(((ASN1Integer)seq.elementAt(5)).getValue(), params);
	    return new KeyPair(pub, priv);
	} else 
	    throw new ASN1FormatException("Unknown key pair format");
    }
    
    /**
     * Generates a keyID from a public key.  The keyID is an SHA hash of
     * the public key's contents.
     *
     * @param pub the key
     */
    public static byte[] generateKeyID(PublicKey pub) {
	// Only the encoding of getContents() is hashed, not the full SubjectPublicKeyInfo.
	SHA sha=new SHA();
	sha.update(Utils.toBytes(pub.getContents()));
	sha.computeCurrent();
	return sha.digestBits;
    }

    /**
     * Return an ASN1Sequence representation of PublicKey
     */
    public static ASN1Sequence subjectPublicKeyInfo(PublicKey pub) {
	// The result is SEQUENCE { algorithm, BIT STRING of the encoded key }, the form inputSPKI
	// reads back.
	ASN1Sequence spki=new ASN1Sequence();
	spki.addElement(pub.getAlgID());
	spki.addElement(new ASN1BitString(Utils.toBytes(pub.getContents())));
	return spki;
    }

    /** Returns an ASN1Sequence representation of a PrivateKey.
     */
    public static ASN1Sequence privateKeyInfo(PrivateKey priv) {
	// The result is SEQUENCE { INTEGER 0, algorithm, OCTET STRING of the encoded key }, which
	// inputPrivateKey reads through its OCTET STRING branch.
	ASN1Sequence pki=new ASN1Sequence(); 
	pki.addElement(new ASN1Integer(0L));
	pki.addElement(priv.getAlgID());
	pki.addElement(new ASN1OctetString(Utils.toBytes(priv.getContents())));
	return pki;
    }

    /**
     * Creates an AlgorithmIdentifier from an object ID.
     * This method will make a NULL the parameters if it is not
     * a DSA signature algorithm.
     */
    public static ASN1Sequence makeAlgID(ASN1ObjectID oid) {
	ASN1Sequence algid;
	algid=new ASN1Sequence();
	algid.addElement(oid);
	// A DSA signature OID gets no parameters; every other OID gets an explicit NULL.
	if (!oid.equals(DSA.dsaSigOID))
	    algid.addElement(new ASN1Null());
	return algid;
    }	 

    /**
     * Intpus signature algorithm identifier from the private key
     *
     * @param priv the private key
     * @return an ASN1 Sequence representing signature parameters
     */
     public static ASN1Sequence signatureAlgID(PrivateKey priv) throws IOException {
	AlgorithmIdentifier sigAlgid;
	try {
	    sigAlgid=Signature.getInstance(priv).getAlgID();
	} catch (SignatureException e) {
	     throw new IOException(e.toString());
	}
	// The buffer is sized to the exact encoded length, and getBytes throws unless the output fills
	// it.
	FixedByteArrayOutputStream b=new FixedByteArrayOutputStream(sigAlgid.length());
	sigAlgid.output(b);
	return (new ASN1Sequence(new UnsyncByteArrayInputStream(b.getBytes())));
    }

    /**
     * Create a new instance of the Signature engine appropriate
     * for this key.
     *
     * @param priv the private key
     * @exception SignatureException if error
     */
    public static Signature makeSignature(PrivateKey priv) throws SignatureException{
	// The key's OID is mapped to a Signature class through the "useSignature" property. The class
	// is created by reflection and needs a public no-argument constructor.
	String sigClass=OIDManager.getOIDManager().getProperty(priv.getAlgID().getOID(),
							       "useSignature");
	if (sigClass == null)
	    throw new SignatureException("Can not find a signature algorithm for this key.");
	Signature sig;
	try {
	    sig=(Signature) Class.forName(sigClass).newInstance();
	    sig.setPrivateKey(priv);
	}
	catch (IllegalAccessException e) {
	    throw new SignatureException("Unable to instantiate "+sigClass+":"+e.toString());
	}
	catch (InstantiationException e) {
	    throw new SignatureException("Unable to instantiate "+sigClass+":"+e.toString());
	} catch (ClassNotFoundException e) {
	    throw new SignatureException(e.toString());
	} catch (ClassCastException e) {
	    throw new SignatureException(e.toString());
	} catch (InvalidKeyException e) {
	    throw new SignatureException(e.toString());
	}
	return sig;
    }

    /**
     * This mirrors the private-key version, but failures are reported as AuthenticationException.
     */
    public static Signature makeSignature(PublicKey pub) throws AuthenticationException {
	String sigClass=OIDManager.getOIDManager().getProperty(pub.getAlgID().getOID(),
							       "useSignature");
	if (sigClass == null)
	    throw new AuthenticationException("Can not find a signature algorithm for this key.");
	Signature sig;
	try {
	    sig=(Signature) Class.forName(sigClass).newInstance();
	    sig.setPublicKey(pub);
	}
	catch (IllegalAccessException e) {
	    throw new AuthenticationException("Unable to instantiate "+sigClass+":"+e.toString());
	}
	catch (InstantiationException e) {
	    throw new AuthenticationException("Unable to instantiate "+sigClass+":"+e.toString());
	} catch (ClassNotFoundException e) {
	    throw new AuthenticationException(e.toString());
	} catch (ClassCastException e) {
	    throw new AuthenticationException(e.toString());
	} catch (InvalidKeyException e) {
	    throw new AuthenticationException(e.toString());
	}
	return sig;
    }


    /**
     * Sets the parity of each byte of the key, in place: bit 0 is set so that the
     * byte has an odd number of one bits when parity is 1 (as DES keys want), or an
     * even number when parity is 0.
     *
     * @param key the key whose bytes are changed
     * @param parity 1 for odd, 0 for even parity
     */
    public static void setKeyParity(SymmetricKey key, int parity) {
	byte[] b=key.getBytes();
	for (int i=0; i<b.length; i++) {
	    int upper=b[i] & 0xfe;
	    int bit=(Integer.bitCount(upper) + parity) & 1;
	    b[i]=(byte)(upper | bit);
	}
    }

    /**
     * Checks the parity of each byte of the key.
     *
     * @param key the key
     * @param parity 1 for odd, 0 for even parity
     * @return true if every byte has that parity
     */
    public static boolean checkKeyParity(SymmetricKey key, int parity) {
	byte[] b=key.getBytes();
	for (int i=0; i<b.length; i++) {
	    if ((Integer.bitCount(b[i] & 0xff) & 1) != parity)
		return false;
	}
	return true;
    }

    /**
     * Create a signature for the specified data using the specified algorithm.
     *
     * @param data the document being signed
     * @param priv the private key
     * @return the signed data
     * @exception SignatureException if the Signature could not be generated
     */
    public static byte[] sign(byte[] data, PrivateKey priv) throws SignatureException {
	return sign(data, priv, RandomBitsSource.getDefault());
    }
	/**
     * Create a signature for the specified data using the specified algorithm.
     *
     * @param data the document being signed
     * @param priv the private key
     * @param rand the source of random bits for the signature
     * @return the signed data
     * @exception SignatureException if the Signature could not be generated
     */
    public static byte[] sign(byte[] data, PrivateKey priv, RandomBitsSource rand) throws SignatureException {
	Signature sig=Signature.getInstance(priv);
	sig.setDocument(data);
	// The random source is set before sign() so that the signature uses the caller's
	// randomness.
	sig.setRandomBitsSource(rand);
	sig.sign();
	return sig.getSigBytes();
    }

    /**
     * Sign an asn.1 object.  The object is output
     * to bytes and signed
     * A Sequence with the following elements is returned:
     * {document algid signature-bits}
     */
    public static ASN1Sequence signASN1(ASN1Object o, PrivateKey priv) throws SignatureException {
    	return signASN1(o,priv,RandomBitsSource.getDefault());
    }
	/**
     * Sign an asn.1 object.  The object is output
     * to bytes and signed
     * A Sequence with the following elements is returned:
     * {document, algid, signature-bits}
     */
    public static ASN1Sequence signASN1(ASN1Object o, PrivateKey priv, RandomBitsSource rand) throws SignatureException {
	// Element 0 holds o itself and the signature covers its encoding, so verifySignedASN1
	// re-encodes it to check. That encoding must come out byte for byte the same.
	Signature sig=Signature.getInstance(priv);
	sig.setDocument(Utils.toBytes(o));
	sig.setRandomBitsSource(rand);
	ASN1Sequence result=new ASN1Sequence();
	result.addElement(o);
	result.addElement(sig.getAlgID());
	result.addElement(new ASN1BitString(sig.sign()));
	return result;
    }

     /**
      * Verify that the signature on data block is valid
      * @param pub the public key of the signer
      * @param data the document
      * @param sig the signature
      * @return true if signature is valid
      * @exception AuthenticationException if authentication cannot be performed
      */
    public static boolean verifySignature(PublicKey pub, byte[] data, byte[] sig)
        throws AuthenticationException {
      Signature crypto=Signature.getInstance(pub);
	  crypto.setDocument(data);
	  crypto.setSigBytes(sig);
	  return crypto.verify();
    }

    /**
     * Verifies a signature on signed Asn1 objects.
     * The signature is assumed to have the following elements
     * in order:
     * <ul>
     * <li>0 ASN1Object : signed document
     * <li>1 ASN1Object : signature algorithm identifier
     * <li>2 ASN1BitString : signature bits
     * </ul>
     * The data is assumed to have been encoded to BER format.
     * @param signedBlock the signed block
     * @param pub the public key to verify the block
     * @return <code>true if signature is valid</code>
     */
    public static boolean verifySignedASN1(ASN1Sequence signedBlock, PublicKey pub) {
	// Any failure to decode or verify returns false rather than throwing, so callers cannot tell a
	// malformed block from a bad signature.
	try {
	    byte[] document=Utils.toBytes(signedBlock.elementAt(0));
	    byte[] signWrapped=((ASN1BitString) signedBlock.elementAt(2)).getValue();
	    // The algorithm is read from the block itself; the key is supplied separately.
	    AlgorithmIdentifier algid=new AlgorithmIdentifier(Utils.toStream(signedBlock.elementAt(1)));
	    Signature crypto=Signature.getInstance(algid);
	    crypto.setPublicKey(pub);
	    crypto.setDocument(document);
	    crypto.setSigBytes(signWrapped);
	    return crypto.verify();
	} catch (AlgorithmIdentifierException e) {
	    return false;
	} catch (AuthenticationException e) {
	    return false;
	} catch (InvalidKeyException e) {
		return false;
	} catch (IOException e) {
		return false;
	    }
     }
}
