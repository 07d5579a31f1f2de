package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;
import com.ixvetro.utils.VersionException;

import java.io.Externalizable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * Represents a DSA private key in PKCS#8 PrivateKeyInfo format:
 * <pre>
 * DSAPrivateKey : {
 *   version: int;
 *   privateKeyAlgorithm: algID { alg oid, params } ;
 *   privateKey: x;
 *   attributes: implicit[0] Attributes OPTIONAL;
 * }
 * </pre>
 * An object of this class can be output and input from
 * a stream.
 * <BR>
 * It also implements Externalizable and can be serialized.
 */
public class DSAPrivateKey implements PrivateKey, 
    ASN1Object,  Externalizable {
    private DSAParams params;
    private BigInteger x;
    /**
     * Cached encoding that outputASN1 returns as is; setKeyAlgOID clears it so the next output is
     * rebuilt.
     */
    private ASN1Sequence contents;

    private ASN1ObjectID algOID = DSA.dsaKeyOID; 

    public DSAPrivateKey() {}

    /**
     * Create the corresponding private key.
     * @param priv the private number x
     * @param p the DSA parameters
     */
    public DSAPrivateKey(BigInteger priv, DSAParams p) {
	x = priv;
	params = p;
    }

    /**
     * Construct from ASN.1 encoded bytes in InputStream s.
     * @param s input stream to read from
     * @exception IOException if a parse error occurs
     */
    public DSAPrivateKey(InputStream s) throws IOException {
	input(s);
    }

    /**
     * Construct from file.
     * @param f file to read from
     * @exception IOException if a parse error occurs
     */
    public DSAPrivateKey(File f) throws IOException {
	FileInputStream fis = new FileInputStream(f);
	try {
	    input(fis);
	} finally {
	    fis.close();
	}
    }

    /**
     * Construct from ASN.1 encoded bytes
     * @param b encoded bytes
     * @exception IOException if a parse error occurs
     */
    public DSAPrivateKey(byte b[]) throws IOException {
	this(new UnsyncByteArrayInputStream(b));
    }

    /**
     * Construct from ASN.1 sequence.
     * @param s the sequence read
     * @exception IOException if a parse error occurs
     */
    public DSAPrivateKey(ASN1Sequence s) throws IOException {
        input(s);
    }

    /**
     * Initialize with OID and contents.
     * @param algID the algorithm identifier
     * @param contents ASN.1 contained in the private key
     * @exception AlgorithmIdentifierException
     *                       if an invalid algorithm OID/parameter
     *                       is found
     * @exception InvalidInputException
     *                       if parameters are not passed in
     *                       and contents is a malformed value
     *                       for this algorithm
     */
    public void initialize(AlgorithmIdentifier algID, ASN1Object contents) 
    	throws AlgorithmIdentifierException,
	    InvalidInputException {
	this.algOID = algID.getOID();
	try {
	    // A missing or non-sequence parameter field only leaves params null here; whether that is
	    // an error is decided below from the OID and contents shape.
	    ASN1Object ap = algID.getParameters();
	    params = (ap instanceof ASN1Sequence) ? new DSAParams ((ASN1Sequence) ap) : null;
	} catch (IOException e) {
	    params = null;
        } catch (ClassCastException e) {
	    params = null;
	}
	// Parameters present in the AlgorithmIdentifier always take this branch; otherwise an old OID,
	// or dsaWithSHA1 with a five-element contents sequence, selects the layout that carries p, q,
	// g and x inside the contents.
	if (!(algOID.equals(AlgID.dsaOld.getOID())
		|| (algOID.equals(AlgID.dsaWithSHA1.getOID())
		    && contents instanceof ASN1Sequence
		    && ((ASN1Sequence) contents).size() == 5))
		|| (params != null)) {
	    if (params == null) throw new AlgorithmIdentifierException(
		    "DSA parameters missing.");

	    try {
		// In this branch the contents must be a bare INTEGER holding x.
		x = ((ASN1Integer) contents).getValue();
	    } catch (ClassCastException e) {
		throw new InvalidInputException("Contents invalid.");
	    }
	} else {	// OldStyle
	    // Old-style contents are a sequence whose first four elements are read as p, q, g and x in
	    // that order.
	    ASN1Sequence seq = (ASN1Sequence) contents;
	    try {
	    params = new DSAParams (
			((ASN1Integer) seq.elementAt(0)).getValue(),
			((ASN1Integer) seq.elementAt(1)).getValue(),
			((ASN1Integer) seq.elementAt(2)).getValue()
			);

	    x = ((ASN1Integer) seq.elementAt(3)).getValue();
	    } catch (ArrayIndexOutOfBoundsException e) {
		throw new AlgorithmIdentifierException(
			"CDSA contents invalid.");
	    } catch (ClassCastException e) {
		throw new AlgorithmIdentifierException(
			"CDSA contents invalid.");
	    }
	}
	this.contents = null;    // the cached encoding no longer matches
	algID = null;
    }

    /**
     * Get the corresponding algID.
     * @return algorithm identifier
     */
    public AlgorithmIdentifier getAlgID() {
	return new AlgorithmIdentifier(algOID, params);
    }

    /**
     * Get the ASN.1 private key octets as an contained in
     * the private key.
     * @return BigInteger as an ASN.1 encoding of the key
     */
    public ASN1Object getContents() {
	// Built fresh from x on each call, so changes to x are reflected here.
	return new ASN1Integer(x);
    }
    
    /**
     * Get the private key.
     * @return the private key as a BigInteger
     */
    public BigInteger getX() { return x; }

    /**
     * Get the DSA parameters associated with the key.
     * @return DSA parameters
     */
    public DSAParams getParams() { return params; }
   
    /**
     * Construct from the ASN.1 encoding read from an input stream.
     * @param input input stream to read from
     * @exception IOException if a parse error occurs
     */
	public void input(InputStream input) throws IOException {
	// Reads PKCS#8 PrivateKeyInfo in order: version, algorithm identifier, key, then optional
	// attributes.
	ASN1ConstructedInputStream in = 
		new ASN1SequenceInputStream(input);
	ASN1Integer version = new ASN1Integer(in);
	// Only version 0 is accepted; any other value raises VersionException.
	if (!(version.equals(0)))
	    throw new VersionException(version.getValue(), 0);
	AlgorithmIdentifier algID = new AlgorithmIdentifier(in);
	AlgorithmIdentifier params = null;
	ASN1Object tmp = ASN1Utils.inputASN1Object(in);
	ASN1Object contents;
	// The key is normally wrapped in an OCTET STRING and is parsed again from its bytes; a bare
	// SEQUENCE is accepted as is for the old-style layout.
	if (tmp instanceof ASN1OctetString) {
	    contents = ASN1Utils.inputASN1Object(
		    new UnsyncByteArrayInputStream(
			((ASN1OctetString) tmp).getValue()));
	} else if (tmp instanceof ASN1Sequence) {
	    contents = tmp;
	} else throw new IOException(
		"Invalid private key contents");
	// Attributes are read so the stream is consumed up to the end of the sequence, but their value
	// is not kept.
	if (in.hasMoreData()) {
	    ASN1GenericConstructed attrib = 
		new ASN1GenericConstructed(in);
	}

	// Ends the outer sequence before initialize, so trailing data is seen while still parsing.
	in.terminate();
	try {
            initialize(algID, contents);
	} catch (AlgorithmIdentifierException e) {
	    // Callers of input see every algorithm error as an IOException.
	    throw new IOException(e.toString());
	}
    }

    /**
     * Construct from ASN.1 sequence.
     * @param s the sequence read
     * @exception IOException if a parse error occurs
     */
    public void input(ASN1Sequence s) throws IOException {
	// Re-encodes the sequence and parses it as a stream, so both entry points share one parser.
	this.input(Utils.toStream(s));
    }

	
    /**
     * Output format of encoded key.
     * @return the string <CODE>PKCS#8</CODE>
     */
    public String getFormat() { return "PKCS#8"; } 
    /**
     * Get the algorithm of this key.
     * @return the string "DSA"
     */
    public String getAlgorithm() { return "DSA"; }

    /**
     * Output the key as ASN.1-encoded bytes.
     * @return encoded bytes
     */
    public byte[] getEncoded() {
	return Utils.toBytes(this);
    }

    public String toString() {
	StringBuffer buf = new StringBuffer("x = <private>, ");
	buf.append("params = {").append(params).append("}");
	return buf.toString();
    }

    /**
     * Get the algorithm OID associated with the algorithm
     * of this key.
     * @return algorithm OID
     */
    public ASN1ObjectID getKeyAlgOID() { return algOID; }

    /**
     * Set the algorithm OID for this key.
     * @param oid the algorithm OID
     */
    public void setKeyAlgOID(ASN1ObjectID oid) {
	this.algOID = oid;
	this.contents = null;
    }

    /**
     * Output in ASN.1 encoding to an OutputStream.
     * @param s output stream to write to
     * @exception IOException if IO error
     */
    public void output(OutputStream s) throws IOException {
	outputASN1().output(s);
    }
    
    /**
     * Output key to a sequence.
     * @return the ASN.1 sequence
     */
    public ASN1Sequence outputASN1() {
	// Returns the cached sequence when present; it is rebuilt only after setKeyAlgOID clears it.
	if (contents != null) return contents;
	ASN1Sequence seq = new ASN1Sequence();
	seq.addElement(new ASN1Integer(0L));  // version
	ASN1Sequence algID = new ASN1Sequence();
	algID.addElement(algOID);
	algID.addElement(params);
	seq.addElement(algID);
	// x is DER-encoded first and then wrapped in an OCTET STRING, matching what input unwraps.
	seq.addElement(new ASN1OctetString(
	    Utils.toBytes(new ASN1Integer(x))));
	return contents = seq;
    }
    /**
     * Return the length of this key's ASN.1 encoding.
     * @return DER length
     */
    public int length() { return outputASN1().length(); }
    /**
     * Write to Externalizable stream.
     */
    public void writeExternal(ObjectOutput s) throws IOException {
	s.writeObject(Utils.toBytes(this));
    }

    /** 
     * Read from Externalizable input stream
     */
    public void readExternal(ObjectInput s) 
	throws IOException, ClassNotFoundException {

	byte[] tmp;
	try {
	    // Expects the byte array written by writeExternal; any other object type becomes
	    // InvalidInputException.
	    tmp = (byte[]) s.readObject();
	} catch (ClassCastException e) {
	    throw new InvalidInputException(e);
	}
	input(new UnsyncByteArrayInputStream(tmp));
    }
}
