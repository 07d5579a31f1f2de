package com.ixvetro.crypto;

import com.ixvetro.utils.Utils;

/**
 * Symmetric key.
 */
public class SymmetricKey
    implements Key 
{
    private AlgorithmIdentifier algID;
    private byte [] keyBytes;
    private String algorithm;

    /**
     * This constructor sets only algorithm, and the next one only algID; the other field stays
     * null.
     */
    public SymmetricKey(byte [] b, String alg) {
	setBytes(b);
	algorithm = alg;
    }

    public SymmetricKey(byte [] b, AlgorithmIdentifier ai) {
	setBytes(b);
	algID = ai;
    }

      /**
     * Constructs a SymmetricKey from existing bytes.
     * @param b contains the contents of the SymmetricKey
     */
   public SymmetricKey(byte [] b) {
        // The cast selects the AlgorithmIdentifier constructor, since a bare null would match
        // both.
        this(b, (AlgorithmIdentifier) null);
    }

    /**
     * Constructs an empty key.
     */
    public SymmetricKey() {
	this(new byte [0]);
    }

    public String getAlgorithm() {
	return algorithm;
    }

    public AlgorithmIdentifier getAlgID() {
	return algID;
    }

    public void setAlgID(AlgorithmIdentifier a) {
	algID = a;
    }

    /**
     * Returns length of key in bytes.
     * @return the length of the key in bytes
     */
    public int keySize() {
	return keyBytes.length;
    }

    /**
     * Sets the bytes of this symmetric key.
     * The array is copied.
     */
    public void setBytes(byte[] b) {
        keyBytes = new byte [b.length];
        System.arraycopy(b, 0, keyBytes, 0, b.length);
    }
    
    /**
     * Gets the bytes of this symmetric key.
     */
    public byte [] getBytes() {
        // Returns the internal array, not a copy. Writes by the caller change the key, and
        // setKeyParity relies on that.
        return keyBytes;
    }

    public byte [] getEncoded() {
	return getBytes();
    }

    public String getFormat() {
	return "RAW";
    }

    public boolean equals(Object oTest) {
	if (this == oTest) return true;
	if (oTest == null || getClass() != oTest.getClass())
	    return false;
	if (!Utils.areEqual(((SymmetricKey)oTest).getBytes(),
	    this.getBytes())) return false;
	return true;
    }

    public int hashCode() {
	// Only the bytes are hashed, matching equals, which ignores algorithm and algID.
	return java.util.Arrays.hashCode(this.getBytes());
    }

    /**
     * Erase sensitive data structures.
     */
    public void erase() {
        Utils.setArray(keyBytes, (byte) 0);
    }

  /**
     * Erases the key bytes when the object is collected.
     */
    public void finalize() {
        this.erase();
    }
}
