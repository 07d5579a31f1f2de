package com.ixvetro.crypto;

import com.ixvetro.utils.Utils;

import java.math.BigInteger;

/**
 * The PKCS#1 idea of RSA encryption.
 *
 * This is the implementation of a <code>Cipher</code> interface for
 * the PKCS#1 spec of RSA encryption.
 */
public final class RSApkcs1 
    extends Cipher
{

    /**
     * Stays null until setRandomBitsSource or initialize sets it, or the first encrypt call falls
     * back to the default source and keeps it.
     */
    private RandomBitsSource rbs;
    /**
     * Only encrypt with a public key reads this flag. decrypt accepts the block whether or not the
     * last padding bytes are 0x03.
     */
    private boolean ssl3Padding = false;

    /**
     * Sets whether to use SSL3's pkcs1 padding.
     * SSL3's padding is identical to PKCS#1 block type 2 except that the
     * last eight padding bytes are set to 0x03.
     * Default is false.
     */
    public void setSSL3Padding(boolean newValue)
    {
        ssl3Padding = newValue;
    }

    public boolean getSSL3Padding()
    {
        return ssl3Padding;
    }

  /**
     * Sets the cipher parameters.
     * 
     * Does nothing in this version.
     * @param ais parameters for cipher
     */
    public void setAlgID(AlgorithmIdentifier ais) 
        throws AlgorithmIdentifierException
    {
    }

    /**
     * Gets the algorithm identifier of this cipher.
     *
     * @return <code>AlgID.rsaEncryption</code>
     */
    public AlgorithmIdentifier getAlgID() {
	return AlgID.rsaEncryption;
    }

    /**
     * Returns the block size in bytes.
     *
     * This version returns 0.
     * @return 0
     */
   public int blockSize() { 
       return 0;
    }

   /**
    * Returns <code>"RSA PKCS1"</code>.
    */
    public String algName() {
	return "RSA PKCS1";
    }

    /**
     * Encryption operation.
     * 
     * Not supported by this cipher; always throws a CipherException.
     *
     * @param in is the plaintext
     * @param inOffset is the offset into plaintext
     * @param out is the array for ciphertext returned
     * @param outOffset is the offset into array for ciphertext returned
     * @exception com.ixvetro.crypto.CipherException always
     */
   public void encryptOp(byte [] in, int inOffset, byte [] out, int outOffset) 
       throws CipherException 
   {
       throw new CipherException("encryptOp illegally used with RSApkcs1");
   }

   /**
    * Decryption operation.
    * 
    * Not supported by this cipher; always throws a CipherException.
    * @param in is the cihpertext
    * @param inOffset is the offset into ciphertext
    * @param out is the array for plaintext returned
    * @param outOffset is the offset into array for plaintext returned
    * @exception com.ixvetro.crypto.CipherException always
    */
   public void decryptOp(byte [] in, int inOffset, byte [] out, int outOffset)
       throws CipherException
   {
       throw new CipherException("decryptOp illegally used with RSApkcs1");
   }


    /**
     * Sets the random bits source used for padding.
     *
     * @param r the random bits source
     * @param keyPairSize ignored
     */
    public void initialize(RandomBitsSource r, int keyPairSize) {
        rbs = r;
    }

    /**
     * Set the random bits source.
     * Specify the RandomBitsSource to use when generating padding bytes.
     * If none is set, <code>RandomBitsSource.getDefault()</code> is used.
     * @param r the random bits source
     */
    public void setRandomBitsSource(RandomBitsSource r) {
      rbs = r;
    }

  /**
     * Encrypts the byte array using the public key and padding.
     * 
     * The plaintext must be no more than <code>keysize-11</code> bytes 
     * long,
     * where keysize is the key size in bytes.
     * @param plaintext is the plaintext
     * @return the ciphertext in a byte array
     * @exception com.ixvetro.crypto.CipherException if plaintext is too long
     */
    public byte [] encrypt(byte [] plaintext) throws CipherException {
	RSAKey key = (RSAKey) getEncryptionKey();
	int keyLength = Utils.length(key.modulus);
        // Three fixed bytes (leading 0, block type, zero separator) plus at least 8 padding bytes.
        // Example: a 128-byte modulus allows at most 117 plaintext bytes.
        if (plaintext.length > (keyLength - 11)) {
            throw new CipherException("Data too long");
        }
        if (rbs == null) {
            rbs = RandomBitsSource.getDefault();
        }
        byte [] fill = new byte [keyLength];
        fill[0] = 0;
        // A public key gives block type 2 with random padding, and a private key gives type 1 with
        // 0xff padding. decrypt checks the key the same way.
        fill[1] = ((byte) (key.isPublic() ? 2 : 1));
        if (fill[1] == 1) {
            // fill[fillTil] is never written, so it keeps its initial zero and serves as the
            // separator before the plaintext.
            int fillTil = keyLength - 1 - plaintext.length;
            for (int i = 2; i < fillTil; i++)
                fill[i] = -1;
        } else {
            byte b;
            int sstill = keyLength - 1 - plaintext.length;
            for (int i = 2; i < (keyLength - 1 - plaintext.length); i++) {
                // (sstill - i) <= 8 selects exactly the eight bytes before the separator. Example:
                // keyLength 128 and 20 plaintext bytes give sstill 107, so bytes 99 to 106 become
                // 0x03.
                if (!ssl3Padding || (sstill - i) > 8) {
                    b = rbs.randomByte();
                    // A zero padding byte would be taken as the separator by decrypt, so zeros are
                    // redrawn.
                    while (b == 0)
                        b = rbs.randomByte();
                    fill[i] = b;
                } else
		    fill[i] = (byte) 3;
            }
        }
        // The plaintext ends at the last byte. Empty plaintext copies nothing and leaves the
        // separator as the final byte.
        System.arraycopy(plaintext, 0, 
                         fill, keyLength - plaintext.length, 
                         plaintext.length);
	BigInteger bi = new BigInteger(1, fill);
        RSA rsa = new RSA();
        rsa.setKey(key);
	byte [] res = Utils.toByteArray(rsa.performOp(bi));
	// A result with fewer bytes than the modulus is right-aligned behind leading zeros, so the
	// ciphertext is always keyLength bytes.
	byte [] retval = new byte [keyLength];
	System.arraycopy(res, 0, retval, keyLength - res.length, res.length);
	return retval;
    }

   /**
     * Decrypts the byte array using the private key.
     * 
     * The ciphertext must be exactly <code>keysize</code> bytes long,
     * where keysize is the key size in bytes.
     * @param ciphertext length must be keysize
     * @return the plaintext
     * @exception com.ixvetro.crypto.CipherException if ciphertext is not the correct length or if decryption or subsequent stripping fails
     */
    public byte [] decrypt(byte [] ciphertext) throws CipherException {

	RSAKey key = (RSAKey) getDecryptionKey();
       int keysize = Utils.length(key.modulus);
	if (ciphertext.length != keysize)
		throw new CipherException("Incorrect block length "  + ciphertext.length + " (modulus length " + keysize + ")");
	BigInteger ctbi = new BigInteger(1, ciphertext);    
       // A value at or above the modulus is rejected before the RSA operation runs.
       if (ctbi.compareTo(key.modulus) >= 0)
           throw new CipherException("Encrypted data is greater than the modulus");

	RSA rsa = new RSA();
        rsa.setKey(key);
	byte [] res = Utils.toByteArray(rsa.performOp(ctbi));
	byte [] dst = new byte [keysize];
	// Restores leading zero bytes dropped by the conversion, so the dst[0] check sees the block's
	// real first byte.
	System.arraycopy(res, 0, dst, keysize - res.length, res.length);
	if (dst[0] != 0)
	    throw new CipherException("Incorrect encrypted block");
	int pos = 2;
	switch (dst[1]) {
	case 1:
	    if (!key.isPublic())
		throw new CipherException("Incorrect encrypted block");
	    while (true) {
		// Stops at the first byte that is not 0xff, or at the end of the block.
		if (pos < keysize && (dst[pos] & 0xff) == 0xff) pos++;
		else break;
	    }
	    if (pos >= keysize || dst[pos] != 0)
		throw new CipherException("Incorrect encrypted block");
	    pos++;
	    break;
	case 2:
	    if (key.isPublic())
		throw new CipherException("Incorrect encrypted block");
	    while (pos < keysize && dst[pos] != 0) {
		pos++;
	    }
	    // pos is the index of the first zero. pos >= 10 means bytes 2 to 9, at least 8 padding
	    // bytes, are all nonzero.
	    if (pos < 10 || pos >= keysize || dst[pos] != 0)
		throw new CipherException("Incorrect encrypted block");
	    pos++;
	    break;
	default:
	    throw new CipherException("Incorrect encrypted block");
	}
	// When the separator is the last byte, this returns an empty array.
	byte [] retval = new byte [keysize - pos];
	System.arraycopy(dst, pos, retval, 0, retval.length);
	return retval;
   }

  /**
     * Erase any sensitive data structures.
     * 
     * Does nothing in this version.
     */
    public void erase() {
   }
}
