package com.ixvetro.crypto;

import com.ixvetro.utils.Utils;

/**
 * <B>Triple-DES encryption algorithm.</B>
 * <P>
 * This class implements the triple-DES (encrypt-decrypt-encrypt) algorithm
 * with a 24-byte key.
 * <P>
 * The <CODE>setAlgID(AlgorithmIdentifier algID)</CODE> method does not need a key.
 * The key must be set with <CODE>setKey(SymmetricKey key)</CODE> method before
 * any block is encrypted or decrypted.
 */

public final class DES_EDE extends Cipher implements SymmetricCipher {
    private AlgorithmIdentifier algID;

    /**
     * The kEnc and kDec schedules come from key bytes 0 to 7, the ones ending in 2 from bytes 8 to
     * 15, and those ending in 3 from bytes 16 to 23.
     */
    private int[] kEnc, kEnc2, kEnc3;
    private int[] kDec, kDec2, kDec3;
    /**
     * halves, buf1 and buf2 are work space that every call on this instance shares, so one
     * instance must not code blocks from two threads at once.
     */
    private int[] halves;

    private byte[] buf1, buf2;

    /** Creates a <CODE>DES_EDE</CODE> cipher engine in ECB mode
	with no encryption/decryption key.
    */
    public DES_EDE() {
	this(0);
    }

    /**
       Creates a <CODE>DES_EDE</CODE> cipher engine.
       @param mode the cipher mode (0 for ECB, 1 for CBC).
    */
    public DES_EDE(int mode) {
	setMode(mode);
	halves = new int[2];
    }

    /**
       Sets the fields specific to this cipher according to
       the algorithm identifier.
    */
    public void setAlgID(AlgorithmIdentifier algID) throws AlgorithmIdentifierException {
	if (algID.getOID().equals(AlgID.DES_EDE3_CBC.getOID())) {
	    CBCAlgorithmIdentifier cbcAlgID = null;
	    if (algID instanceof CBCAlgorithmIdentifier)
		cbcAlgID = (CBCAlgorithmIdentifier)algID;
	    else
		cbcAlgID = new CBCAlgorithmIdentifier(algID.getOID(),
						 algID.getParameters());

	    byte[] iv = cbcAlgID.getIV();
	    if (iv == null) {
		iv = new byte[blockSize()];
		RandomBitsSource.getDefault().randomBytes(iv);
	    }
	    // CBC mode
	    setMode(CBC);
	    try {
		setIV(iv);
	    } catch (com.ixvetro.crypto.CipherException e) {
		throw new AlgorithmIdentifierException(e.toString());
	    }
	    setPadding(PKCS5_PADDING);
	} else if (algID.getOID().equals(AlgID.DES_EDE3_ECB.getOID())) {
	    // ECB mode
	    setMode(ECB);
	} else
	    throw new AlgorithmIdentifierException("Unknown AlgorithmIdentifier for DES_EDE");
    }

    /**
       Returns the appropriate algorithm identifier.
    */
    public AlgorithmIdentifier getAlgID() {
	// The identifier is built on the first call and returned unchanged after that; setAlgID does
	// not touch this field.
	if (algID == null) {
	    if (getMode() == CBC)
		algID = new CBCAlgorithmIdentifier(AlgID.DES_EDE3_CBC.getOID(),
						   getIV());
	    else if (getMode() == ECB)
		algID = AlgID.DES_EDE3_ECB;
	    else
		throw new IllegalStateException("Invalid cipher mode " + getMode());
	}
	return algID;
    }

    /**
       Returns the algorithm name: "DES-EDE".
    */
    public String algName() { return "DES-EDE";}

    /**
       Sets the key to this cipher.
	This method should be used instead of <CODE>setEncryptionKey</CODE>
	and <CODE>setDecryptionKey</CODE>.
       @param key should be a DES-EDE key (<CODE>SymmetricKey</CODE>)
    */
    public void setKey(SymmetricKey key) throws InvalidKeyException {
	setKeyMaterial(key);
    }

    /**
       Sets the key to this cipher.
       @param key should be an instance of <CODE>SymmetricKey</CODE>.
    */
    public void setEncryptionKey(Key key) throws InvalidKeyException {
	if (key instanceof SymmetricKey)
	    setKeyMaterial((SymmetricKey)key);
	else throw new InvalidKeyException("The key is not an instance of SymmetricKey");
    }

    /**
       Sets the key to this cipher.
       @param key should be a DES-EDE key (<CODE>SymmetricKey</CODE>).
    */
    public void setDecryptionKey(Key key) throws InvalidKeyException {
	if (key instanceof SymmetricKey)
	    setKeyMaterial((SymmetricKey)key);
	else throw new InvalidKeyException("The key is not an instance of SymmetricKey");
    }

    private void setKeyMaterial(SymmetricKey key)  throws InvalidKeyException {
	// The length is checked before any field changes, so a wrong key leaves the previous key and
	// schedules in place.
	if (key.getBytes().length != 24)
	    throw new IllegalArgumentException("DES-EDE key must be 24 bytes long.");

	super.setEncryptionKey(key);
	super.setDecryptionKey(key);

	byte[] k1 = new byte[8];
	byte[] k2 = new byte[8];
	byte[] k3 = new byte[8];
	System.arraycopy(key.getBytes(),  0, k1, 0, 8);
	System.arraycopy(key.getBytes(),  8, k2, 0, 8);
	System.arraycopy(key.getBytes(), 16, k3, 0, 8);
	kEnc = new int[32]; kDec = new int[32];
	kEnc2 = new int[32]; kDec2 = new int[32];
	kEnc3 = new int[32]; kDec3 = new int[32];
	DES.initKey(k1, kEnc, 0);  DES.initKey(k1, kDec, 1);
	DES.initKey(k2, kEnc2, 0); DES.initKey(k2, kDec2, 1);
	DES.initKey(k3, kEnc3, 0); DES.initKey(k3, kDec3, 1);

	// The buffers are created at the first key set and kept across later key changes.
	if (buf1 == null) {
	    buf1 = new byte[8];
	    buf2 = new byte[8];
	}

	// The temporary key copies are zeroed once the schedules hold the key.
	Utils.setArray(k1, (byte)0);
	Utils.setArray(k2, (byte)0);
	Utils.setArray(k3, (byte)0);
    }

    /** 
	Returns the block size of the algorithm.
    */
    public int blockSize() { return 8;}

    /**
       Generates a key (octet string) of the given length
       and sets the key.
       @see #setKey
    */
    public void generateKey(RandomBitsSource rbs, int keysizeBytes) {
	try {
	    setKey(new SymmetricKey(SymmetricKeyGenerator.genKey(rbs, keysizeBytes),
				    algName()));
	} catch (InvalidKeyException e) {
	    // A key length other than 24 fails in setKeyMaterial with IllegalArgumentException, which
	    // this catch does not handle.
	    throw new IllegalStateException("This exception should not occur: " + e.toString());
	}
    }

    /**
       Generates an encryption key and sets the key.
       @see #generateKey
    */
    public void generateKey(RandomBitsSource rbs) { generateKey(rbs, 24);}

    /**
       Generates an encryption key and sets the key.
       @see #generateKey
    */
    public void generateKey() { generateKey(RandomBitsSource.getDefault());}

    /**
       Encrypts an 8-byte block.
       All parameters should be set before invoking this method.
       @see #setKey
    */
    public void encryptOp(byte[] clearBlock, int inOff, byte[] buf, int outOff)
	throws CipherException {
	// This is encrypt with key 1, decrypt with key 2, encrypt with key 3. If all three keys are
	// equal, the first two steps cancel and the result equals single DES. The caller's buffer is
	// written only in the last step, so clearBlock and buf may be the same array.
	DES.processBlock(clearBlock, inOff, buf1,   0, kEnc,  halves);
	DES.processBlock(buf1,       0, buf2,   0, kDec2, halves);
	DES.processBlock(buf2,       0, buf, outOff, kEnc3, halves);
    }

    /**
       Decrypts an 8-byte block.
       All parameters should be set before invoking this method.
       @see #setKey
    */
    public void decryptOp(byte[] encryptedBlock, int inOff, byte[] buf, int outOff)
	throws CipherException {
	// This undoes encryptOp by reversing its steps: decrypt with key 3, encrypt with key 2,
	// decrypt with key 1.
	DES.processBlock(encryptedBlock, inOff, buf1,   0, kDec3, halves);
	DES.processBlock(buf1,           0, buf2,   0, kEnc2, halves);
	DES.processBlock(buf2,           0, buf, outOff, kDec,  halves);
    }

    /**
       Erases all the secret fields.
    */
    public void erase() {
	DES.setArray(kEnc, 0);
	DES.setArray(kEnc2, 0);
	DES.setArray(kEnc3, 0);
	DES.setArray(kDec, 0);
	DES.setArray(kDec2, 0);
	DES.setArray(kDec3, 0);

	// The buffers are zeroed in place; they are kept for the next key.
	Utils.setArray(buf1, (byte)0);
	Utils.setArray(buf2, (byte)0);

	if (iv != null)
	    Utils.setArray(iv, (byte)0);
    }

    /**
       Returns the string representation of this object.
    */
    public String toString() {
	// The key bytes themselves are never printed, only whether a key is set; the IV is printed in
	// hex.
	return "DES-EDE"
	    + (mode == CBC ?  "-CBC" : "")
	    + (getKey() == null ? "" : "; key set")
	    + (iv == null ? "" : ("; iv = " + Utils.toHexString(iv)));
    }
}
