package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * Represents a DSA public key using BigIntegers.
 * X.509 subjectPublicKeyInfo format used.
 * <pre>
 * DSAKeyInfo : {
 *   KeyAlg: AlgID { OID, Params{p, q, g} },
 *   PublicKey (DSA): y
 * }
 * </pre>
 *<BR>
 * An object of this class can be output and input from
 *a stream.
 *<BR>
 * It also implements Externalizable and can be serialized.
 */
public class DSAPublicKey implements PublicKey, ASN1Object,
				     Externalizable {
    private DSAParams params;
    private BigInteger y;
    /**
     * Cached encoding; input stores the parsed sequence here, so output reproduces the bytes that
     * were read.
     */
    private ASN1Sequence contents;

    private ASN1ObjectID algOID = DSA.dsaKeyOID; 

    public DSAPublicKey() {}
    /**
     * Create the corresponding public key.
     * @param pub the public number y
     * @param p the DSA parameters
     */
    public DSAPublicKey(BigInteger pub, DSAParams p) {
	y = pub;
	params = p;
    }

    /**
     * Construct from ASN.1 encoded bytes
     * @param in encoded bytes
     * @exception IOException if a parse error occurs
     */
    public DSAPublicKey(InputStream in) throws IOException {
	input(in);	
    }

    /**
     * Construct from ASN.1 encoded bytes
     * @param b encoded bytes
     * @exception IOException if a parse error occurs
     */
    public DSAPublicKey(byte b[]) throws IOException {
	this(new UnsyncByteArrayInputStream(b));
    }

    /**
     * Construct from ASN.1 sequence.
     * @param s the sequence read
     * @exception IOException if a parse error occurs
     */
    public DSAPublicKey(ASN1Sequence s) throws IOException {
        input(s);
    }

    /**
     * Initialize with OID and contents.
     * @param algID the algorithm identifier
     * @param contents ASN.1 contained in the public key
     * @exception AlgorithmIdentifierException
     *                       if an invalid algorithm OID/parameter
     *                       is found
     * @exception InvalidInputException
     *                       if parameters are not passed in
     *                       and contents is a malformed value
     *                       for this algorithm
     */
    public void initialize(AlgorithmIdentifier algID, 
	ASN1Object contents) throws AlgorithmIdentifierException, 
	InvalidInputException {
	this.algOID = algID.getOID();
	try {
	    // Unlike the private key, missing or malformed parameters are always an error here.
	    params = new DSAParams ((ASN1Sequence) algID.getParameters());
	} catch (IOException e) {
	    throw new AlgorithmIdentifierException(
		"Invalid DSA parameters.");
        } catch (ClassCastException e) {
	    throw new AlgorithmIdentifierException(
		"Invalid DSA parameters.");
	}
	// Always true when reached, because the constructor above either returns an object or throws.
	if (params != null) {
	    try {
		y = ((ASN1Integer) contents).getValue();
	    } catch (ClassCastException e) {
		throw new InvalidInputException("Contents invalid.");
	    }
	} else throw new AlgorithmIdentifierException(
		"DSA parameters missing.");
	algID = null; contents = null;	// for gc
    }

    /**
     * Get the corresponding algID.
     * @return algorithm identifier
     */
    public AlgorithmIdentifier getAlgID() {
	return new AlgorithmIdentifier(algOID, params);
    }

    /**
     * Get the public key.
     * @return the public key as an ASN.1 integer
     */
    public ASN1Object getContents() {
	return new ASN1Integer(y);
    }

    /**
     * Get the algorithm identfier for this key.
     * @return algorithm OID 
     */
    public ASN1ObjectID getKeyAlgOID() { return algOID; }

    /**
     * Set the algorithm identifier for this key.
     * @param id <CODE>ASN.1ObjectID</CODE>
     */
    public void setKeyAlgOID(ASN1ObjectID id) { 
	this.algOID = id; 
	contents = null; 
    }

    /**
     * Get the public key.
     * @return the public key as a BigInteger
     */
    public BigInteger getY() { return y; }
    /**
     * Get the DSA parameters associated with the key.
     * @return DSA parameters
     */
    public DSAParams getParams() { return params; }

    /**
     * Construct from ASN.1 encoded bytes in InputStream
     * @param input input stream from which to read
     * @exception IOException if a parse error occurs
     */
    public void input(InputStream input) throws IOException {
	input(new ASN1Sequence(input));
    }

    /**
     * Construct from ASN.1 sequence.
     * @param in the sequence to read from
     */
    public void input(ASN1Sequence in) throws IOException {
	// The input sequence is kept and later returned unchanged by outputASN1.
	contents = in;
	try {
	    // Expects SubjectPublicKeyInfo: element 0 is the algorithm sequence of OID and parameters,
	    // element 1 a BIT STRING.
	    ASN1Sequence algID = (ASN1Sequence) in.elementAt(0);
	    algOID  = (ASN1ObjectID) algID.elementAt(0);
	    params  = new DSAParams(
		    (ASN1Sequence) algID.elementAt(1));
	    ASN1BitString bits = (ASN1BitString) in.elementAt(1);
	    // The BIT STRING payload is itself a DER INTEGER holding y.
	    y = ASN1Integer.inputValue(
		new UnsyncByteArrayInputStream(bits.getValue()));
	} catch (ClassCastException e) {
	    // A wrong element type becomes a format error; a missing element is not caught here.
	    throw new ASN1FormatException(e.toString());
	}
    }

    /**
     * Output in ASN.1 encoding to an OutputStream.
     * @param s output stream to write to
     * @exception IOException if error during IO
     */
    public void output(OutputStream s) throws IOException {
	outputASN1().output(s);
    }
    
    /**
     * Output key to a sequence.
     * @return the ASN.1 sequence output
     */
    public ASN1Sequence outputASN1() {
	if (contents != null) return contents;
	ASN1Sequence seq = new ASN1Sequence();
	ASN1Sequence algID = new ASN1Sequence();
	algID.addElement(algOID);
	algID.addElement(params);
	seq.addElement(algID);
	// y is DER-encoded and then wrapped in a BIT STRING, matching what input expects.
	seq.addElement(new ASN1BitString(
	    Utils.toBytes(new ASN1Integer(y))));
	return contents = seq;
    }

    /**
     * Return the length of this key's ASN.1 encoding.
     * @return the DER length of the encoding
     */
    public int length() { return outputASN1().length(); }
	
    /**
     * Get the algorithm of this key.
     * @return the string "DSA"
     */
    public String getAlgorithm() { return "DSA"; }

    /**
     * Output the key as ASN.1 encoded bytes.
     * @return encoded bytes
     */
    public byte[] getEncoded() {
	return Utils.toBytes(this);
    }

    public String toString() {
	StringBuffer buf = new StringBuffer("y = ").append
	    (y).append(", ");
	buf.append("params = {").append(params).append("}");
	return buf.toString();
    }

    /**
     * Gets the string denoting the encoding format of this key.
     * @return the string <CODE>X.509</CODE>
     */
    public String getFormat() { return "X.509"; }

    /**
     * Write to Externalizable stream.
     */
    public void writeExternal(ObjectOutput s) throws IOException {
	s.writeObject(Utils.toBytes(this));
    }

    /** 
     * Read from input stream.
     */
    public void readExternal(ObjectInput s) 
	throws IOException, ClassNotFoundException {

	byte[] tmp;
	try {
	    // Expects the byte array written by writeExternal.
	    tmp = (byte[]) s.readObject();
	} catch (ClassCastException e) {
	    throw new InvalidInputException(e);
	}
	input(new UnsyncByteArrayInputStream(tmp));
    }
}
