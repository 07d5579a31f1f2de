package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Null;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;
import com.ixvetro.utils.VersionException;

import java.io.Externalizable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * Private key for the RSA algorithm.
 *
 * <H3> Representation of an RSA Private Key </H3>
 *
 * <P>
 * An <code>RSAPrivateKey</code> holds the modulus <EM>n</EM> and the
 * private exponent <EM>d</EM>, and optionally the CRT (Chinese Remainder
 * Theorem) components. RSA decryption is mathematically
 * a simple operation: <BR>
 * <CODE>   <EM>C</EM><SUP><EM>d</EM></SUP> mod <EM>n</EM></CODE>
 * <BR> on the ciphertext <EM>C</EM>.
 * </P>
 *
 * <P>
 * The CRT method relies on the key components: <BR>
 * <CODE>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;
 * <EM>dP</EM><SUB>&nbsp;</SUB> =
 * <EM>d</EM>(mod <EM>p-1</EM>),<BR>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;
 * <EM>dQ</EM> = <EM>d</EM> (mod <EM>q-1</EM>),<BR>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;
 * <EM>qInv</EM> = <EM>q<SUP>-1</SUP></EM> (mod <EM>p</EM>)
 * </CODE><P>
 * Then the decryption is performed as follows: <BR>
 * &nbsp;&nbsp;&nbsp;&nbsp;C is the ciphertext. <BR>
 * &nbsp;&nbsp;&nbsp;&nbsp;<em>m1</em> =
 * <em>C</em><sup><em>dP</em></sup> mod <em>p</em><BR>
 * &nbsp;&nbsp;&nbsp;&nbsp;<em>m2</em> =
 * <em>C</em><sup><em>dQ</em></sup> mod <em>q</em><BR>
 * &nbsp;&nbsp;&nbsp;&nbsp;<em>h</em> = (<em>m</em><sub>1</sub> -
 *  		<em>m</em><sub>2</sub>)
 *		<em>qInv</em>(mod <em>p</em>)<BR>
 * &nbsp;&nbsp;&nbsp;&nbsp;<em>M</em> = <em>hq + m</em>2<BR>
 * </P>
 *
 * @see RSA
 */
public class RSAPrivateKey extends RSAKey implements PrivateKey,
                                                         Externalizable {
  private AlgorithmIdentifier algID = null;
  private ASN1Sequence keyContents=null;
  private BigInteger
    publicExponent, prime1, prime2, exponent1, exponent2, coefficient;

  /**
   * Cached DER output of the key as a <CODE>PrivateKeyInfo</CODE>.
   * <code>null</code> == no saved value. 
   */
  private ASN1Sequence pki = null;

  public RSAPrivateKey() {}

  /**
   * Construct with standard form components.
   */
  public RSAPrivateKey(BigInteger modulus, BigInteger privateExponent) {
    // Non-CRT form. publicExponent and the CRT components stay null, so getContents throws
    // IllegalStateException.
    super(modulus, privateExponent);
  }

  /**
   * Construct with all CRT components.
   * @param modulus The key <EM>n</EM> variable - product of two large primes
   * <EM>p</EM> and <EM>q</EM>.
   * @param privateExponent Private exponent needed for decryption.
   * @param publicExponent Public exponent to use to encrypt or verify a signature.
   * @param p prime1 <EM>p</EM> from CRT definition
   * @param q prime2 <EM>q</EM> from CRT definition
   * @param dP exponent1 <EM>dP</EM> from CRT definition
   * @param dQ exponent2 <EM>dQ</EM> from CRT definition
   * @param qInv coefficient <EM>qInv</EM> from CRT definition
   * @see #getPrimeP
   * @see #getPrimeQ
   * @see #getPrimeExponentP
   * @see #getPrimeExponentQ
   * @see #getCrtCoefficient
   */
  public RSAPrivateKey(BigInteger modulus, BigInteger privateExponent,
		       BigInteger publicExponent,
		       BigInteger p, BigInteger q,
		       BigInteger dP, BigInteger dQ, BigInteger qInv) {
    super(modulus, privateExponent);
    this.publicExponent = publicExponent;
    prime1 = p;
    prime2 = q;
    exponent1 = dP;
    exponent2 = dQ;
    coefficient = qInv;
  }

  /**
   * De-serialize private key from file.
   * @param file Contains the private key in DER form.
   * @exception FileNotFoundException If the file cannot be opened.
   * @exception IOException For parsing or format problems.
   */
  public RSAPrivateKey(File file) throws FileNotFoundException, IOException {
    // The file is closed even when parsing fails.
    FileInputStream in = new FileInputStream(file);
    try {
      input(in);
    }
    finally {
      in.close();
    }
  }

  /**
   * De-serialize private key from a DER encoded input stream.
   * @see #input
   */
  public RSAPrivateKey(InputStream keyDataAsDERInput) throws IOException {
    input(keyDataAsDERInput);
  }

  /**
   * De-serialize private key from DER encoded bytes.
   * @see #input
   */
  public RSAPrivateKey(byte[] keyDataAsDERBytes) throws IOException {
    input(new UnsyncByteArrayInputStream(keyDataAsDERBytes));
  }

  /**
   * Creates a key directly from a key material.
   *
   * @param algID  Algorithm identifier; its parameters must be absent
   *               or ASN.1 NULL.
   * @param kdi    An ASN.1 Sequence key representation:
   *		   {version, modulus, publicExponent, privateExponent,
   *		   CRT information}
   *
   *		   For the CRT information components, see #getPrimeP, etc.
   */
  public void initialize(AlgorithmIdentifier algID, ASN1Object kdi)
    throws AlgorithmIdentifierException, InvalidInputException {
    ASN1Object aiParam = algID.getParameters();
    if (aiParam==null || aiParam instanceof ASN1Null) {
      // The private initialize clears algID, so the given identifier must be stored after it.
      initialize(kdi);
      this.algID = algID;
    } else
      throw new AlgorithmIdentifierException();
  }
  private void initialize(ASN1Object kdi)
    throws InvalidInputException {
    ASN1Sequence seq;
    try {
      seq = (ASN1Sequence)kdi;
      ASN1Integer v = (ASN1Integer)seq.elementAt(0);
      // Only version 0 is accepted, with exactly the nine two-prime components.
      if (!v.equals(0))
	throw new VersionException(v.getValue(), 0);
      modulus = ((ASN1Integer)seq.elementAt(1)).getValue();
      publicExponent = ((ASN1Integer)seq.elementAt(2)).getValue();
      exponent = ((ASN1Integer)seq.elementAt(3)).getValue();
      prime1 = ((ASN1Integer)seq.elementAt(4)).getValue();
      prime2 = ((ASN1Integer)seq.elementAt(5)).getValue();
      exponent1 = ((ASN1Integer)seq.elementAt(6)).getValue();
      exponent2 = ((ASN1Integer)seq.elementAt(7)).getValue();
      coefficient = ((ASN1Integer)seq.elementAt(8)).getValue();
    } catch (VersionException vx) {
      throw new InvalidInputException(vx.toString());
    } catch (ClassCastException cx) {
      throw new InvalidInputException(cx.toString());
    } catch (ArrayIndexOutOfBoundsException ax)  {
      throw new InvalidInputException(ax.toString());
    }
  
    // The parsed sequence is kept, so getContents returns it as read. The PrivateKeyInfo cache is
    // dropped.
    keyContents = seq;
    algID = null;
    clearOutputCache();
  }

  /**
   * Set the modulus and private exponent of the key.
   */
  public void setModulusExponent(BigInteger modulus, BigInteger exponent) {
    // The CRT components and public exponent are not changed here.
    super.setModulusExponent(modulus, exponent);
    // Cached encodings no longer match the key.
    keyContents = null;
    clearOutputCache();
  }  

  /**
   * @see RSAKey#isPublic
   */
  public boolean isPublic() {
    return false;
  }

  /**
   * Recreate the specific public key instance from the
   * private key instance.
   * @return public key with the same modulus and public exponent.
   */
  public RSAPublicKey getPublicKey() {
    // In the two-argument form, publicExponent is null and is passed on as is.
    return new RSAPublicKey(modulus, publicExponent);
  }

  /**
   * @return RSA public exponent used to encrypt or verify signature.
   */
  public BigInteger getPublicExponent() {
    return publicExponent;
  }

  /**
   * @return One of the primes (<EM>p</EM>) in the CRT
   * 		definition of the key, or null in non-CRT form.
   */
  public BigInteger getPrimeP() {
    return prime1;
  }

  /**
   * @return One of the primes (<EM>q</EM>) in the CRT
   * 		definition of the key, or null in non-CRT form.
   */
  public BigInteger getPrimeQ() {
    return prime2;
  }

  /**
   * @return Exponent <EM>dP</EM> in the CRT
   * 		definition of the key, or null in non-CRT form.
   */
  public BigInteger getPrimeExponentP() {
    return exponent1;
  }

  /**
   * @return Exponent <EM>dQ</EM> in the CRT
   * 		definition of the key, or null in non-CRT form.
   */
  public BigInteger getPrimeExponentQ() {
    return exponent2;
  }

  /**
   * @return Coefficient <EM>qInv</EM> in the CRT
   * 		definition of the key, or null in non-CRT form.
   */
  public BigInteger getCrtCoefficient() {
    return coefficient;
  }

  public ASN1Object getContents() {
    if (keyContents==null) {
      // Create ASN.1 sequence for encoding.
      // Requires the CRT form.
      ASN1Sequence keyContents = new ASN1Sequence();
      // A NullPointerException while building is reported as IllegalStateException, because the
      // encoding needs every CRT component.
      try {
	keyContents.addElement(new ASN1Integer(0L));
	keyContents.addElement(new ASN1Integer(modulus));
	keyContents.addElement(new ASN1Integer(publicExponent));
	keyContents.addElement(new ASN1Integer(exponent));
	keyContents.addElement(new ASN1Integer(prime1));
	keyContents.addElement(new ASN1Integer(prime2));
	keyContents.addElement(new ASN1Integer(exponent1));
	keyContents.addElement(new ASN1Integer(exponent2));
	keyContents.addElement(new ASN1Integer(coefficient));
      } catch (NullPointerException npx) {
	throw new IllegalStateException("CRT representation required for ASN.1 output");
      }
      // The local shadows the field. The field is set only after all nine elements are added, so a
      // failure leaves it null.
      this.keyContents = keyContents;
    }
    return keyContents;
  }

  /**
   * @return The algorithm identifier; rsaEncryption if none was given.
   */
  public AlgorithmIdentifier getAlgID() {
    // Once defaulted, rsaEncryption is kept as the identifier.
    if (algID==null)
      algID = AlgID.rsaEncryption;
    return algID;
  }

  public void input(InputStream dciStream) throws IOException {
    try {
      ASN1Sequence dciSeq = new ASN1Sequence(dciStream);
      // Three or four elements are taken as a PrivateKeyInfo; a fourth element is not read. Nine
      // elements are a bare RSAPrivateKey sequence.
      if ((dciSeq.size()==3) || (dciSeq.size()==4)) {
	ASN1Integer v = (ASN1Integer)dciSeq.elementAt(0);
	if (!v.equals(0))
	  throw new VersionException(v.getValue(), 0);
	// The OCTET STRING holds the encoded RSAPrivateKey sequence, which is parsed and then checked
	// against the algorithm.
	initialize(new AlgorithmIdentifier((ASN1Sequence)dciSeq.elementAt(1)),
		   ASN1Utils.inputASN1Object(((ASN1OctetString)dciSeq.elementAt(2)).getValue()));
      }
      else if (dciSeq.size()==9) {
	// The bare form leaves algID null, so getAlgID later gives rsaEncryption.
	initialize(dciSeq);
      } else
	throw new ASN1FormatException("Sequence has wrong number of components.");
    } catch (AlgorithmIdentifierException aix) {
      throw new InvalidInputException(aix.toString());
    } catch (ClassCastException ccx) {
      throw new InvalidInputException(ccx.toString());
    }
  }
  
  public void output(OutputStream dcoStream) throws IOException {
    // Output is always PrivateKeyInfo, even when the key was read in bare form.
    toASN1Sequence().output(dcoStream);
  }
  
  public int length() {
    return toASN1Sequence().length();
  }

  private void clearOutputCache() {
    pki = null;
  }

 /**
   * Gives ASN.1 representation always in PrivateKeyInfo form.
   * It is built on first use and cached.
   */
  private ASN1Sequence toASN1Sequence() {
    // This cache is cleared by initialize and setModulusExponent.
    if (pki==null) {
      pki = CryptoUtils.privateKeyInfo(this);
    }
    return pki;
  }

  public String toString() {
    // Only the modulus is shown, so no private component appears in the text.
    return "modulus = " + modulus;
  }

 /*
  * Externalizable contents, implemented directly.
  */
  public void writeExternal(ObjectOutput out) throws IOException {
    // Serialized as the DER PrivateKeyInfo bytes, which readExternal parses back through input.
    out.writeObject(Utils.toBytes(this));
  }

  public void readExternal(ObjectInput in) throws IOException,
    ClassNotFoundException {
    byte b[];
    try {
      // Any object other than a byte array is rejected as InvalidInputException.
      b = (byte[])in.readObject();
    } catch (ClassCastException ccx) {
      throw new InvalidInputException(ccx);
    }
    UnsyncByteArrayInputStream s = new UnsyncByteArrayInputStream(b);
    input(s);
  }
}
