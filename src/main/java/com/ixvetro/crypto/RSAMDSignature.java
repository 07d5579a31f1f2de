/*
 * Produces and checks RSA signatures over a message digest. sign() digests the document with the
 * configured digest algorithm, wraps the result in a DigestInfo and encrypts the encoded bytes
 * with the RSA private key. verify() decrypts the signature bytes with the public key and compares
 * the recovered digest with one computed afresh from the document. Keys, the digest identifier, an
 * optional random source and an optional precomputed hash are kept in fields. Document and
 * signature bytes are read through the Signature superclass accessors, so they must be set before
 * sign or verify runs.
 */
package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;

/**
 * RSA signature over a message digest.
 */
public final class RSAMDSignature extends Signature {
  /**
   * Public identifiers, each assigned once in the static block below by appending arc numbers to
   * ASN1Utils.pkcsID or ASN1Utils.oiwAlgID.
   */
  public final static ASN1ObjectID rsaKeyOID;
  public final static ASN1ObjectID rsaMD2SigOID;
  public final static ASN1ObjectID rsaMD5SigOID;
  public final static ASN1ObjectID rsaSHASigOID;
  public final static ASN1ObjectID rsaSHASigOldOID;
  static {
    rsaKeyOID = new ASN1ObjectID(ASN1Utils.pkcsID,1,1);
    rsaMD2SigOID = new ASN1ObjectID(ASN1Utils.pkcsID,1,2);
    rsaMD5SigOID = new ASN1ObjectID(ASN1Utils.pkcsID,1,4);
    rsaSHASigOID = new ASN1ObjectID(ASN1Utils.pkcsID,1,5);
    rsaSHASigOldOID = new ASN1ObjectID(ASN1Utils.oiwAlgID, 29);
  }

    private RSAPublicKey   publicKey;
    private RSAPrivateKey  privateKey;
    /**
     * Drives getAlgID, algName, sign and verify; only md2, md5 and sha_1 map to a signature
     * identifier, and any other value makes getAlgID and algName throw IllegalStateException.
     */
    private AlgorithmIdentifier messageDigestAlgID;
    private static AlgorithmIdentifier defaultAlgID = AlgID.sha_1;
    /**
     * Handed to the cipher in sign; it stays null unless setRandomBitsSource is called.
     */
    private RandomBitsSource rbs;
    /**
     * When non-null, sign encrypts these bytes as given and verify compares them with the raw
     * decrypted signature, so both skip digesting and DigestInfo handling; the value persists
     * across calls until replaced.
     */
    private byte[] hash = null;

    public RSAMDSignature() {
	// No keys are set here; setPublicKey or setPrivateKey must be called before verify or sign.
	messageDigestAlgID = defaultAlgID;
    }

    /**
     * For signing and verification with the SHA-1 digest algorithm.
     */
    public RSAMDSignature(RSAPublicKey publicKey, RSAPrivateKey privateKey) {
	this.publicKey = publicKey;
	this.privateKey = privateKey;
	setMessageDigestAlgID(defaultAlgID);
    }

    /**
     * Signs the document with the SHA-1 digest algorithm.
     */
    public RSAMDSignature(RSAPublicKey publicKey, RSAPrivateKey privateKey, byte[] docBytes)
	throws SignatureException {
	this.publicKey = publicKey;
	this.privateKey = privateKey;
	setMessageDigestAlgID(defaultAlgID);
	// The document must be stored before sign, because sign reads it through getDocument.
	setDocument(docBytes);
	sign();
    }

    /**
     * For verifying a signature.
     *
     * @param publicKey   RSAPublicKey corresponding to the signature.
     * @param sigBytes    Signature bytes.
     * @param docBytes    Document that has been signed.
     * @see Signature
     */
    public RSAMDSignature(RSAPublicKey publicKey, byte[] sigBytes, byte[] docBytes) {
	// Uses the default digest; this only stores the inputs, and the caller must still call verify.
	this(publicKey);
	setSigBytes(sigBytes);
	setDocument(docBytes);
    }

    /**
     * For verification with the SHA-1 digest algorithm.
     *
     * @param publicKey  RSAPublicKey to use in verification.
     * For signing use e.g.:
     * <BR><BR>
     * RSAMDSignature s = new RSAMDSignature(myPrivateKey);<BR>
     * s.setDocument(aByteArray);<BR>
     * s.sign();<BR>
     * s.getSigBytes();<BR>
     * <BR><BR>
     * and for verifying e.g.:<BR><BR>
     * RSAMDSignature s = new RSAMDSignature(myPublicKey);<BR>
     * s.setDocument(aByteArray);<BR>
     * s.setSigBytes(aSignatureByteArray);<BR>
     * result = s.verify();<BR>
     *
     * @see Signature
     */
    public RSAMDSignature(RSAPublicKey publicKey) {
	this (publicKey, defaultAlgID);
    }

    public RSAMDSignature(RSAPublicKey publicKey, ASN1ObjectID algOID) {
	// Wraps the bare OID so it can be stored as the digest algorithm identifier.
	this(publicKey, new AlgorithmIdentifier(algOID));

    }
    public RSAMDSignature(RSAPublicKey publicKey, AlgorithmIdentifier messageDigestAlgID) {
	this.publicKey = publicKey;
	setMessageDigestAlgID(messageDigestAlgID);
    }

    /**
     * For signing with the SHA-1 digest algorithm.
     *
     * @param privateKey  RSAPrivateKey to use for signing.
     * @see #sign
     */
    public RSAMDSignature(RSAPrivateKey privateKey) {
	this(privateKey, defaultAlgID);
    }

    public RSAMDSignature(RSAPrivateKey privateKey, AlgorithmIdentifier messageDigestAlgID) {
      this.privateKey = privateKey;
      setMessageDigestAlgID(messageDigestAlgID);
    }

    public RSAMDSignature(RSAPrivateKey privateKey, byte[] docBytes) throws SignatureException {
	this(privateKey, defaultAlgID, docBytes);
    }

    public RSAMDSignature(RSAPrivateKey privateKey, AlgorithmIdentifier messageDigest, byte[] docBytes)
	throws SignatureException {
	this(privateKey, messageDigest);
	setDocument(docBytes);
	sign();
    }

  /**
   * @see Signature#setAlgID
   */
  public void setAlgID(AlgorithmIdentifier algID) throws AlgorithmIdentifierException {
    // Maps a combined signature identifier to its digest, e.g. sha_1WithRSAEncryption stores
    // sha_1; a plain digest identifier such as sha_1 is rejected here and belongs in
    // setMessageDigestAlgID.
    if (algID.equals(AlgID.md2WithRSAEncryption))
      messageDigestAlgID = AlgID.md2;
    else if (algID.equals(AlgID.md5WithRSAEncryption))
      messageDigestAlgID = AlgID.md5;
    else if (algID.equals(AlgID.sha_1WithRSAEncryption))
      messageDigestAlgID = AlgID.sha_1;
    else
      throw new AlgorithmIdentifierException("Invalid AlgorithmIdentifier "+
					     "for RSAMDSignature");

  }

  /**
   * @see Signature#getAlgID
   */
  public AlgorithmIdentifier getAlgID() {
      // Inverse of setAlgID, e.g. a stored md5 yields md5WithRSAEncryption.
      if (messageDigestAlgID.equals(AlgID.md2))
	  return AlgID.md2WithRSAEncryption;
      if (messageDigestAlgID.equals(AlgID.md5))
	  return AlgID.md5WithRSAEncryption;
      if (messageDigestAlgID.equals(AlgID.sha_1))
	  return AlgID.sha_1WithRSAEncryption;
      throw new IllegalStateException("No appropriate algorithm identifier.");
  }

  /**
   * @see Signature#getDigestEncryptionAlgID
   */
  public AlgorithmIdentifier getDigestEncryptionAlgID() {
      return AlgID.rsaEncryption;
  }

    public void setMessageDigestAlgID(AlgorithmIdentifier messageDigestAlgID) {
      // Not validated, so an unsupported identifier only fails later in getAlgID, algName or
      // MessageDigest.getInstance.
      this.messageDigestAlgID = messageDigestAlgID;
    }

  /**
   * @see Signature#getMessageDigestAlgID
   */
  public AlgorithmIdentifier getMessageDigestAlgID() {
    return messageDigestAlgID;
  }

  /**
   * @see Signature#algName
   */
    public String algName() {
      if (messageDigestAlgID.equals(AlgID.md2))
	return "RSA/MD2";
      if (messageDigestAlgID.equals(AlgID.md5))
	return "RSA/MD5";
      if (messageDigestAlgID.equals(AlgID.sha_1))
	return "RSA/SHA";
      throw new IllegalStateException("No appropriate algorithm identifier.");
    }


  /**
   * @see Signature#algorithmOID
   */
    public ASN1ObjectID algorithmOID() {
      // Goes through getAlgID, so it throws IllegalStateException for a digest outside md2, md5
      // and sha_1.
      return getAlgID().getOID();
    }

  /**
   * This verifier of signatures expects an RSAPublicKey.
   */
  public void setPublicKey(PublicKey publicKey)
    throws InvalidKeyException
  {
    // Any other key type throws, and the stored key is left unchanged.
    if (publicKey instanceof RSAPublicKey)
      this.publicKey = (RSAPublicKey)publicKey;
    else
      throw new InvalidKeyException();
  }

  /**
   * This producer of signatures expects an RSAPrivateKey.
   */
  public void setPrivateKey(PrivateKey privateKey)
    throws InvalidKeyException
  {
    if (privateKey instanceof RSAPrivateKey)
      this.privateKey = (RSAPrivateKey)privateKey;
    else
      throw new InvalidKeyException();
  }

  public void setHash(byte[] hash) {
    this.hash = hash;
  }

  /**
   * Set a source of random bits for the signing cipher.
   */

  public void setRandomBitsSource(RandomBitsSource rbs) {
    this.rbs = rbs;
  }

  /**
   * @see Signature#verify
   * Verifies that the signature matches the document.
   */
  public boolean verify() throws AuthenticationException {
    try {
      // Remove encryption and get message digest.
      Cipher dec = Cipher.getInstance(AlgID.rsaEncryption);
      // Verification runs the RSA operation with the public key, undoing the private-key
      // encryption done in sign.
      dec.setDecryptionKey(publicKey);
      byte newDigestBits[]=null, oldDigestBits[]=null;
      if (hash!=null) {
	newDigestBits = hash;
	// In hash mode the whole decrypted block is compared, so the supplied hash must match it byte
	// for byte, not only the digest inside it.
	oldDigestBits = dec.decrypt(getSigBytes());
      }
      else {
        MessageDigest md;
	md = MessageDigest.getInstance(messageDigestAlgID);
	md.update(getDocument());
	md.computeCurrent();
	newDigestBits = md.digestBits;
	// The decrypted block is parsed as an encoded DigestInfo, which is the form sign encrypts when
	// no hash is set.
	byte digestInfoBytes[]= dec.decrypt(getSigBytes());
        UnsyncByteArrayInputStream kdiStream =
            new UnsyncByteArrayInputStream(digestInfoBytes);
        DigestInfo kdi = new DigestInfo(kdiStream);
        // A digest algorithm that differs from the configured one raises an exception instead of
        // returning false.
        if (!kdi.getDigestAlgID().equals(messageDigestAlgID))
          throw new AuthenticationException("Signature has unexpected MD type");
        oldDigestBits = kdi.getDigest();
      }
      // A digest mismatch returns false; the failures caught below are rethrown as
      // AuthenticationException carrying the original exception text.
      return Utils.areEqual(newDigestBits,oldDigestBits);
    } catch (AlgorithmIdentifierException ex) {
      throw new AuthenticationException(ex.toString());
    } catch (ClassCastException ccx) {
      throw new AuthenticationException(ccx.toString());
    } catch (CipherException ccx) {
      throw new AuthenticationException(ccx.toString());
    } catch (InvalidKeyException ccx) {
      throw new AuthenticationException(ccx.toString());
    } catch (IOException ioe) {
      throw new AuthenticationException(ioe.toString());
    }
  }

  /**
   * @see Signature#sign
   */
  public byte[] sign() throws SignatureException {
    try {
      byte kdiEncoded[];
      // A preset hash is encrypted directly, so the caller must supply bytes already in the form a
      // verifier expects.
      if (hash!=null)
	kdiEncoded = hash;
      else {
        MessageDigest md = MessageDigest.getInstance(messageDigestAlgID);
        md.computeDigest(getDocument());

        // Takes the identifier from the digest object, so the DigestInfo names the algorithm that
        // actually ran.
        DigestInfo kdi = new DigestInfo(md.getAlgID(), md.digestBits);
        kdiEncoded = Utils.toBytes(kdi);
      }

      Cipher sign = Cipher.getInstance(AlgID.rsaEncryption);
      // Encrypting with the private key produces the signature; rbs is passed even when it is
      // still null.
      sign.setEncryptionKey(privateKey);
      sign.setRandomBitsSource(rbs);
      // The result is stored in the superclass, and the return below reads the same bytes back.
      setSigBytes(sign.encrypt(kdiEncoded));
    } catch (AlgorithmIdentifierException ex) {
      throw new SignatureException(ex.toString());
    } catch (CipherException ccx) {
      throw new SignatureException(ccx.toString());
    } catch (InvalidKeyException ccx) {
      throw new SignatureException(ccx.toString());
    }
    return getSigBytes();
  }
}
