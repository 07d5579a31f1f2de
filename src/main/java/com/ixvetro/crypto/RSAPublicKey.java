package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Null;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.utils.CryptoUtils;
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
 * An RSA public key.
 */
public class RSAPublicKey extends RSAKey 
    implements PublicKey, Externalizable {

    // The algorithm identifier, if set by initialize.
    private AlgorithmIdentifier algID = null;

    /**
     * The RSAPublicKey SEQUENCE {modulus, exponent}. It holds the parsed sequence after
     * initialize, or one built lazily by getContents when the key came from a modulus and
     * exponent.
     */
    private ASN1Sequence keyContents = null;

    /**
     * Cached SubjectPublicKeyInfo encoding, shared by output and length. It must be cleared
     * whenever the key contents change, or the old key would be written.
     */
    private ASN1Sequence spki = null;

    /**
     * Constructor.
     *
     * Call <code>initialize</code> before using this object.
     */
    public RSAPublicKey() {} 

    /**
     * Construct a key object and input the public key.
     *
     * @param is a DER-encoded PublicKey or SubjectPublicKeyInfo
     *
     * @exception IOException if an I/O error occurs
     */
    public RSAPublicKey(byte[] is) throws IOException {
	input(new UnsyncByteArrayInputStream(is));
    }

    /**
     * Construct a key object and input the public key.
     *
     * @param is a DER-encoded PublicKey or SubjectPublicKeyInfo
     *
     * @exception IOException if an I/O error occurs
     */
    public RSAPublicKey(InputStream is) throws IOException {
	input(is);
    }

    /**
     * Constructs an RSA public key from the modulus and exponent.
     *
     * @param modulus the public modulus
     * @param exponent the public exponent
     */
    public RSAPublicKey(BigInteger modulus, BigInteger exponent) {
	super(modulus, exponent);
    }
    
    /**
     * Initializes an RSA public key from an AlgorithmIdentifier and
     * an ASN1Object holding the RSA key.  Should be RSAPublicKey
     * {modulus INTEGER,
     * publicExponent INTEGER
     *}
     *
     * @param algID the algorithm identifier; its parameters must be absent or NULL
     * @param contents an ASN1Sequence
     * @see RSAKey
     * @exception com.ixvetro.crypto.AlgorithmIdentifierException if <code>algID</code> has parameters
     * @exception com.ixvetro.utils.InvalidInputException if <code>contents</code> is not valid
     */
    public void initialize(AlgorithmIdentifier algID, ASN1Object contents)
	throws AlgorithmIdentifierException, InvalidInputException
    {
	// Parameters must be absent or an ASN.1 NULL; anything else is rejected before the key is
	// touched.
	ASN1Object params = algID.getParameters();
	if (params != null && !(params instanceof ASN1Null))
	    throw new AlgorithmIdentifierException();
	// initialize(contents) resets algID to null, so algID has to be assigned after it or it would
	// be lost.
	initialize(contents);
	this.algID = algID;
    }

    /**
     * Initializes the key.
     *
     * @param oc is an ASN1Sequence representing the RSA public key
     * @exception com.ixvetro.utils.InvalidInputException if oc is not a valid ASN1Sequence
     */
    private void initialize(ASN1Object oc) throws InvalidInputException {
	// validate key here
        ASN1Sequence theKey;
        // Only the first two elements are read here; the two-component check is done by input. A
        // non-sequence or a non-INTEGER element surfaces as InvalidInputException.
        try {
            theKey = (ASN1Sequence) oc;
            modulus = ((ASN1Integer) theKey.elementAt(0)).getValue();
            exponent = ((ASN1Integer) theKey.elementAt(1)).getValue();
        } catch (ClassCastException cce) {
            throw new InvalidInputException(cce.toString());
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new InvalidInputException(e.toString());
        }
	// The parsed sequence is kept as is, so getContents returns exactly what was read.
	keyContents = theKey;
	algID = null;
	// The cached SubjectPublicKeyInfo was built from the previous key and must not survive.
	clearOutputCache();
    }


    /**
     * Gets the algorithm identifier of this key.
     *
     * This method returns the AlgorithmIdentifier that was supplied
     * when its initialize method was called.  If the initializing
     * method did not supply an AlgorithmIdentifier or if no
     * initializing method was used, this method returns
     * AlgID.rsaEncryption.
     * @return the AlgorithmIdentifier for this key
     */
    public AlgorithmIdentifier getAlgID() {
	// The default is stored, so after the first call algID stays rsaEncryption until initialize
	// runs again.
	if (algID == null)
	    algID = AlgID.rsaEncryption;
	return algID;
    }
    

    /**
     * Returns the RSA public key contents as
     * an ASN1Object suitable for signing or encryption.
     * Should be RSAPublicKey
     * {modulus INTEGER,
     * publicExponent INTEGER
     *}
     * @return an ASN1Object
     */
    public ASN1Object getContents() {
	// Built only once. Later reads return the same sequence object.
	if (keyContents == null) {
	    ASN1Sequence oc = new ASN1Sequence();
	    oc.addElement(new ASN1Integer(modulus));
	    oc.addElement(new ASN1Integer(exponent));
	    keyContents = oc;
	}
	return keyContents;
    }

    /**
     * Returns an RSA public key.
     *
     * @return true
     */
    public boolean isPublic() {
	return true;
    }

    /**
     * Returns the contents of this key as a String.
     *
     * The String consists of a concatenation of the modulus
     * and the exponent.
     */
    public String toString() {
	return "modulus = " + modulus + ", exponent = " + exponent;
    }

    /**
     * Reads a key from a stream.
     *
     * The key may be DER-encoded as a ASN1Sequence or a SubjectPublicKeyInfo.
     *
     * @param is the input stream
     * @exception com.ixvetro.utils.InvalidInputException if is is not a DER-encoded key (ClassCastException will be wrapped by InvalidInputException)
     */
    public void input(InputStream is) throws IOException {
	try {
	    // Both accepted forms are two-element sequences: the bare key {INTEGER, INTEGER} or
	    // SubjectPublicKeyInfo {AlgorithmIdentifier, BIT STRING}.
	    ASN1Sequence s = new ASN1Sequence(is);
	    if (s.size() != 2)
		throw new ASN1FormatException("Sequence has wrong number of components.");
	    // A first element that is not an INTEGER means SubjectPublicKeyInfo. The bit string's
	    // bytes are decoded again as the inner RSAPublicKey sequence.
	    if (! (s.elementAt(0) instanceof ASN1Integer)) {
		initialize(new AlgorithmIdentifier((ASN1Sequence)s.elementAt(0)),
			   ASN1Utils.inputASN1Object(
                               ((ASN1BitString)s.elementAt(1)).getValue()));
	    } else {
		// The bare form carries no algorithm identifier, so getAlgID will report rsaEncryption.
		initialize(s);
	    }
	} catch (AlgorithmIdentifierException ne) {
	    throw new InvalidInputException(ne.toString());
	} catch (ClassCastException e) {
	    throw new InvalidInputException(e.toString());
	}
    }

    /**
     * Outputs the key as a DER-encoded SubjectPublicKeyInfo ASN1Sequence.
     *
     * @param os the stream for output
     * @exception IOException if an error occurs
     */
    public void output(OutputStream os) throws IOException {
	// Always writes SubjectPublicKeyInfo, never the bare key, so a reread takes the
	// SubjectPublicKeyInfo branch of input.
	toASN1Sequence().output(os);
    }

    /**
     * Returns the number of bytes this key would take when DER encoded.
     * 
     * @return the number of bytes in the DER-encoding of this key
     */
    public int length() {
	return toASN1Sequence().length();
    }

  /**
   * Clears the output cache.
   */
    private void clearOutputCache() {
	spki = null;
    }

    /**
     * Converts this key to an ASN1Sequence representing the
     * corresponding SubjectPublicKeyInfo.
     * @return a ASN1Sequence
     */
    private ASN1Sequence toASN1Sequence() {
	// Built once from this key and reused until clearOutputCache runs.
	if (spki == null)
	    spki = CryptoUtils.subjectPublicKeyInfo(this);
	return spki;
    }

    /**
     * Write external object.
     * Writes this key as a DER-encoded byte array.
     *
     * @param out the output stream
     * @exception IOException if an I/O error occurs
     */
    public void writeExternal(ObjectOutput out) throws IOException {
	// The key is written as one byte array object; readExternal expects exactly that.
	out.writeObject(Utils.toBytes(this));
    }
    
    /**
     * Read external object.
     * Initializes this key from a DER-encoded byte array.
     *
     * @param in the input stream
     * @exception ClassNotFoundException if the class of the serialized object cannot be found
     * @exception IOException if an I/O error occurs
     */
    public void readExternal(ObjectInput in) 
	throws IOException, ClassNotFoundException {
	byte [] encoded;
	try {
	    // Any stored object that is not a byte array is rejected as InvalidInputException.
	    encoded = (byte []) in.readObject();
	} catch (ClassCastException cce) {
	    throw new InvalidInputException(cce);
	}
	// Reuses input, so either encoding is accepted on read.
	input(new UnsyncByteArrayInputStream(encoded));
    }
}
