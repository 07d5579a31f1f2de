package com.ixvetro.crypto;

import com.ixvetro.utils.OIDManager;
import com.ixvetro.utils.Utils;

/**
 * Base for block ciphers. Subclasses supply blockSize, encryptOp, decryptOp and the algorithm id,
 * and this class adds ECB or CBC chaining and padding on top. Because mode is an int field and ECB
 * is 0, a new cipher runs in ECB until setMode is called.
 */
public abstract class Cipher extends Coder {
	/** The <code>Key</code> used by this <code>Cipher</code> for
	 *  decryption.
	 */
  private Key decryptionKey;
  
  /** The <code>Key</code> used by this <code>Cipher</code> for
	 *  encryption.
	 */
	private Key encryptionKey;

	/**
	 * Which padding method to use.
	 */
	private Padding paddingObject;
	/**
	 * Which padding method to use.
	 */
	private int padding = NULL_PADDING;

  /** Which chaining modes to use. */
  protected int mode;

  /** Initialization vectors */
  protected byte[] iv;
  /**
   * iv0 is the array given to setIV and iv is its clone. CBC overwrites iv after each block, so a
   * chain carries over from one call to the next. Call setIV again to start a new chain.
   */
  protected byte[] iv0;

  /** Null padding. */
  public static final int NULL_PADDING = 0;
  
  /** PKCS#5 padding. */
  public static final int PKCS5_PADDING = 1;

  /** ECB mode. */
  public static final int ECB = 0;

  /** CBC mode. */
  public static final int CBC = 1;
  
  /**
   * Set the algorithm id.
   */
  public abstract void setAlgID ( AlgorithmIdentifier oid ) throws AlgorithmIdentifierException;

	/**
	 * Get the algorithm id.
	*/
  public abstract AlgorithmIdentifier getAlgID ();
	
	/**
	 * Returns a <code>Cipher</code> object that implements the
	 * given algorithm identifier.
	 *
	 * @param oid The identifier of the algorithm.
	 * @return A <code>Cipher</code> object.
	 * @exception AlgorithmIdentifierException If the algorithm is not supported.
	 */
	public static Cipher getInstance (AlgorithmIdentifier oid) throws AlgorithmIdentifierException{
		String className;
		Cipher cipher;
    
		// An OID with no "cipher" entry counts as unsupported, and the exception has no message.
		className = OIDManager.getOIDManager().getProperty(oid.getOID(), "cipher");
    
		if (className == null) throw new AlgorithmIdentifierException();
    
		try {
			// The named class needs a public no-argument constructor. A class that is not a Cipher
			// fails at the cast and is reported as "does not implement Cipher".
			cipher= (Cipher)Class.forName(className).newInstance();
		} catch (IllegalAccessException e) {
			throw new AlgorithmIdentifierException("Unable to instantiate "+className+":"+e.toString());
		} catch (InstantiationException e) {
			throw new AlgorithmIdentifierException("Unable to instantiate "+className+":"+e.toString());
		} catch (ClassNotFoundException e) {
			throw new AlgorithmIdentifierException("Class "+className+" not found.");
		} catch (ClassCastException e) {
			throw new AlgorithmIdentifierException("Class does not implement Cipher.");
		}
		// setAlgID runs only after construction, so it can configure the instance from the OID's
		// parameters.
		cipher.setAlgID(oid);
    
		return cipher;
	}
  
	/**
	 * Returns a <code>Cipher</code> object for the algorithm of the
	 * given private key, set up with that key for decryption.
	 *
	 * @param encrypted The private key used for decryption.
	 * @return A <code>Cipher</code> object.
	 * @exception AlgorithmIdentifierException If the algorithm is not supported.
	 */
	public static Cipher getInstance (PrivateKey encrypted) throws AlgorithmIdentifierException, com.ixvetro.crypto.InvalidKeyException{
		String className;
		Cipher cipher;
    
		AlgorithmIdentifier oid = encrypted.getAlgID();
		
		// Key OIDs are looked up under "useCipher", not "cipher", so a key algorithm maps to the
		// cipher that uses it.
		className = OIDManager.getOIDManager().getProperty(oid.getOID(), "useCipher");
    
		if (className == null) throw new AlgorithmIdentifierException();
    
		try {
			cipher= (Cipher)Class.forName(className).newInstance();
		} catch (IllegalAccessException e) {
			throw new AlgorithmIdentifierException("Unable to instantiate "+className+":"+e.toString());
		} catch (InstantiationException e) {
			throw new AlgorithmIdentifierException("Unable to instantiate "+className+":"+e.toString());
		} catch (ClassNotFoundException e) {
			throw new AlgorithmIdentifierException("Class "+className+" not found.");
		} catch (ClassCastException e) {
			throw new AlgorithmIdentifierException("Class does not implement Cipher.");
		}
		cipher.setAlgID(oid);
		// Only the decryption key is set here, and the encryption key stays null.
		cipher.setDecryptionKey(encrypted);
		return cipher;
	}

	/**
	 * Returns a <code>Cipher</code> object for the algorithm of the
	 * given public key, set up with that key for encryption.
	 *
	 * @param decrypted The public key used for encryption.
	 * @return A <code>Cipher</code> object.
	 * @exception AlgorithmIdentifierException If the algorithm is not supported.
	 */
	public static Cipher getInstance (PublicKey decrypted) throws AlgorithmIdentifierException, com.ixvetro.crypto.InvalidKeyException{
		String className;
		Cipher cipher;
    
		AlgorithmIdentifier oid = decrypted.getAlgID();
		                    
		className = OIDManager.getOIDManager().getProperty(oid.getOID(), "useCipher");
    
		if (className == null) throw new AlgorithmIdentifierException();
    
		try {
			cipher= (Cipher)Class.forName(className).newInstance();
		} catch (IllegalAccessException e) {
			throw new AlgorithmIdentifierException("Unable to instantiate "+className+":"+e.toString());
		} catch (InstantiationException e) {
			throw new AlgorithmIdentifierException("Unable to instantiate "+className+":"+e.toString());
		} catch (ClassNotFoundException e) {
			throw new AlgorithmIdentifierException("Class "+className+" not found.");
		} catch (ClassCastException e) {
			throw new AlgorithmIdentifierException("Class does not implement Cipher.");
		}
		cipher.setAlgID(oid);
		// Only the encryption key is set here, and the decryption key stays null.
		cipher.setEncryptionKey(decrypted);
    
		return cipher;
	}
  
	/**
	 * Returns a <code>Cipher</code> object for the given algorithm identifier, set up with the
	 * given symmetric key. The key is set after the algorithm identifier, as setAlgID may reset
	 * the key schedule.
	 *
	 * @param algID The identifier of the algorithm; a CBCAlgorithmIdentifier gives CBC mode and its IV.
	 * @param key The key used for encryption and decryption.
	 * @return A <code>Cipher</code> object.
	 * @exception AlgorithmIdentifierException If the algorithm is not supported.
	 */
	public static Cipher getInstance (AlgorithmIdentifier algID, SymmetricKey key)
		throws AlgorithmIdentifierException, InvalidKeyException, CipherException {
		Cipher c;
		if (algID instanceof CBCAlgorithmIdentifier) {
			// It carries only an OCTET STRING IV, which RC2.setAlgID would reject as parameters.
			c = getInstance(new AlgorithmIdentifier(algID.getOID(), false));
			c.setMode(CBC);
			byte[] v = ((CBCAlgorithmIdentifier) algID).getIV();
			if (v != null) c.setIV(v);
		}
		else c = getInstance(algID);
		c.setKey(key);
		return c;
	}

	/**
	 * As getInstance(AlgorithmIdentifier, SymmetricKey), and sets the padding for block ciphers.
	 */
	public static Cipher getInstance (AlgorithmIdentifier algID, SymmetricKey key, Padding padding)
		throws AlgorithmIdentifierException, InvalidKeyException, CipherException {
		Cipher c = getInstance(algID, key);
		// A stream cipher (block size 1) takes no padding.
		if (c.blockSize() > 1) c.setPadding(padding);
		return c;
	}

	/**
	 * Returns a <code>Cipher</code> object for the given algorithm identifier, set up with the
	 * given public key for encryption.
	 */
	public static Cipher getInstance (AlgorithmIdentifier algID, PublicKey key)
		throws AlgorithmIdentifierException, InvalidKeyException {
		Cipher c = getInstance(algID);
		c.setEncryptionKey(key);
		return c;
	}

	/**
	 * Returns a <code>Cipher</code> object for the given algorithm identifier, set up with the
	 * given private key for decryption.
	 */
	public static Cipher getInstance (AlgorithmIdentifier algID, PrivateKey key)
		throws AlgorithmIdentifierException, InvalidKeyException {
		Cipher c = getInstance(algID);
		c.setDecryptionKey(key);
		return c;
	}

	/**
	 * Sets the encryption key for this <code>Cipher</code>.
	 *
	 * @param key The <code>Key</code> used for encrypting data.
	 * @exception InvalidKeyException If <code>key</code> is not valid
	 * 				for this algorithm.
	 */
	public void setEncryptionKey(Key key) throws InvalidKeyException {
    this.encryptionKey = key;
	}

	/**
	 * Sets the decryption key for this <code>Cipher</code>.
	 *
	 * @param key The <code>Key</code> used for decrypting data.
	 * @exception InvalidKeyException If <code>key</code> is not valid
	 * 				for this algorithm.
	 */
	public void setDecryptionKey(Key key) throws InvalidKeyException {
    this.decryptionKey = key;
	}

	/**
	 * Sets the key for this <code>Cipher</code> -- set both
	 * encryption and decryption key.
	 *
	 * @param key The <code>SymmetricKey</code> used in the cipher.
	 * @exception InvalidKeyException If <code>key</code> is not valid
	 * 				for this algorithm.
	 */
	public void setKey(SymmetricKey key) throws InvalidKeyException {
    // The same object goes into both slots, which lets getKey return it.
    setEncryptionKey(key);
    setDecryptionKey(key);
	}

	/**
	 * Gets the encryption key for this <code>Cipher</code>.
	 *
	 * @return The <code>Key</code> used for encrypting data.
	 */
	public Key getEncryptionKey() {
    return encryptionKey;
	}

	/**
	 * Gets the decryption key for this <code>Cipher</code>.
	 *
	 * @return The <code>Key</code> used for decrypting data.
	 */
	public Key getDecryptionKey() {
    return decryptionKey;
	}

	/**
	 * Returns the decryption/encryption key for this
	 * <code>Cipher</code>, or null if none or not
	 * symmetric.
	 *
	 * @return The <code>SymmetricKey</code> used in the cipher.
	 */
	public SymmetricKey getKey() {
		// A key comes back only when both slots hold equal symmetric keys. Keys set one side at a
		// time, or asymmetric keys, give null.
		if (decryptionKey instanceof SymmetricKey &&
				encryptionKey instanceof SymmetricKey && 
				decryptionKey.equals(encryptionKey)) {
				return (SymmetricKey) decryptionKey;
		}
		else return null;
	}
  

  /**	
   * Returns block size for the block.
   */
  public abstract int blockSize();
  
  /**
   * Encrypt data, assuming it is of block size. NULL_PADDING assumed.
   * @param in The data to be encrypted
   * @param inOffset Offset from which to encrypt
   * @param inLength Length of data to encrypt
   * @return Buffer with encrypted data.
   */
  public byte[] encrypt(byte[] in, int inOffset, int inLength) throws CipherException {
    // No padding is applied, so inLength must be a multiple of blockSize or the five-argument
    // encrypt throws.
    return encrypt(in, inOffset, inLength, false);
  }

  /**
   * Encrypt data.
   * @param in The data to be encrypted
   * @param inOffset Offset from which to encrypt
   * @param inLength Length of data to encrypt
   * @param doPad If true, data to be encrypted is padded with the current padding.
   * 					Otherwise, it has to be a multiple of blocksize.
   * @return Buffer with encrypted data.
   */
  public byte[] encrypt(byte[] in, int inOffset, int inLength, boolean doPad) throws CipherException {
    int i;
    int offset;
    if (doPad) {
      // The input is copied, so padding never touches the caller's array. The result is the padded
      // length.
      byte [] in0 = new byte[inLength];
      int blocksize = blockSize();
      
      System.arraycopy(in,inOffset,in0,0,inLength);
      in0 = pad(in0);
      
      byte[] out0 = new byte[in0.length];
      
      switch(mode) {
      case ECB:
        offset = 0;
        // pad has already made in0 a multiple of blocksize, or it threw, so the loop never reads a
        // partial block.
        while (offset < in0.length) {
          encryptOp(in0, offset, out0, offset);
          offset += blocksize;
        }
        break;
        
      case CBC:
        offset = 0;
        while (offset < in0.length) {
          for (i=0;i<blocksize;i++) {
            // The plaintext block is XORed into iv in place. The resulting ciphertext then becomes
            // iv, so after the call iv holds the last ciphertext block.
            iv[i] = (byte)(iv[i] ^ in0[offset+i]);
          }
          encryptOp(iv, 0, out0, offset);
          System.arraycopy(out0, offset, iv, 0, blocksize);
          offset += blocksize;
        }
      }
      return out0;
    }
    else {
      // Unpadded output is exactly inLength bytes, and the size check happens in the five-argument
      // encrypt.
      byte[] out0 = new byte[inLength];
      encrypt(in, inOffset, inLength, out0, 0);
      return out0;
    }
  }


  /**
   * Encrypt data.
   * @param in The data to be encrypted
   * @param doPad If true, data to be encrypted is padded with the current padding.
   * 					Otherwise, it has to be a multiple of blocksize.
   * @return Buffer with encrypted data.
   */
  public byte[] encrypt(byte[] in, boolean doPad) throws CipherException {
    return encrypt(in, 0, in.length, doPad);
  }

  /**
   * Encrypt data, assuming it is of block size. NULL_PADDING assumed.
   * @param in The data to be encrypted
   * @return Buffer with encrypted data.
   */
  public byte[] encrypt(byte[] in) throws CipherException {
    return encrypt(in, 0, in.length);
  }


	/**
	 * Encrypt data, assuming it is of block size.
   * @param in The data to be encrypted
	 * @param inOffset Offset from which to encrypt
	 * @param inLength Length of data to encrypt
   * @param out Where to place the encrypted data
   * @param outOffset At which byte to start
	 *
	 * @exception CipherException if any error occurred during encryption.
	 */
  public void encrypt(byte[] in, int inOffset, int inLength, 
                      byte[] out, int outOffset) throws CipherException {
    int blocksize = blockSize();
    int inOffset0, outOffset0, i;

    // The size is checked before any block is processed, so a rejected call leaves out and iv
    // untouched.
    if (inLength%blocksize != 0) {
      throw new CipherException("Data size is not a multiple of block size");
    }
  	switch (mode) {
      case ECB:
      for (inOffset0 = inOffset, outOffset0 = outOffset;
           inOffset0<inOffset+inLength;
           inOffset0 += blocksize,
             outOffset0 += blocksize
         ) {
        encryptOp(in, inOffset0, out, outOffset0);
      }
      break;

      case CBC:
      for (inOffset0 = inOffset, outOffset0 = outOffset;
           inOffset0<inOffset+inLength; 
           inOffset0 += blocksize,
                  outOffset0 += blocksize
         ) {
        // The input block is absorbed into iv before encryptOp writes out. That lets in and out be
        // the same array at the same offset in CBC mode.
        for (i=0;i<blocksize;i++) {
          iv[i] = (byte)(iv[i] ^ in[inOffset0+i]);
        }
        encryptOp(iv, 0, out, outOffset0);
        System.arraycopy(out, outOffset0, iv, 0, blocksize);
      }
    }  
  }

	/**
	 * Encrypt one block of data.
   * @param in The data to be encrypted
   * @param inOffset Offset of the block in <code>in</code>
   * @param out Where to place the encrypted block
   * @param outOffset At which byte to start
	 *
	 * @exception CipherException if any error occurred during encryption.
	 */
  public abstract void encryptOp(byte[] in, int inOffset, byte[] out, int outOffset) throws CipherException;


	/**
	 * Encrypt data, assuming it is one block long. 
   * @param in The data to be encrypted
   * @return Buffer with encrypted data.
	 *
	 * @exception CipherException if any error occurred during encryption.
	 */
  public byte[] encryptOp(byte[] in) throws CipherException {
    byte[] res;

    // The result has the same length as in, so in must be exactly one block.
    res = new byte[in.length];
    encryptOp(in, 0, res, 0);
    return res;
  }
  
  /**
   * encodeOp and decodeOp make a Cipher usable as a Coder. They work on single blocks with no
   * chaining, so Coder.encode and decode behave as ECB whatever the mode.
   */
  public byte[] encodeOp(byte[] in) throws CipherException {
    return encryptOp(in);
  }

  public byte[] decrypt(byte[] in, int inOffset, int inLength) throws CipherException {
    return decrypt(in, inOffset, inLength, false);
  }

  public byte[] decrypt(byte[] in, int inOffset, int inLength, boolean doPad) throws CipherException {
    int i;
    int offset;
    // Decryption works on a copy, so iv is updated from the original ciphertext block.
    byte[] in0 = new byte[inLength];
    int blocksize = blockSize();

    System.arraycopy(in,inOffset,in0,0,inLength);

    if (in0.length%blocksize != 0) {
      throw new CipherException("Data size is not a multiple of block size");
    }

    byte[] out0 = new byte[in0.length];

    switch(mode) {
    case ECB:
      offset = 0;
      while (offset < in0.length) {
        decryptOp(in0, offset, out0, offset);
        offset += blocksize;
      }
      break;

    case CBC:
      offset = 0;
      while (offset < in0.length) {
        decryptOp(in0, offset, out0, offset);

        for (i=0;i<blocksize;i++) {
          out0[offset+i] = (byte)(out0[offset+i] ^ iv[i]);
        }
        System.arraycopy(in0, offset, iv, 0, blocksize);
        offset += blocksize;
      }
    }
		// Padding is checked and stripped only after every block is decrypted.
		if (doPad) return unpad(out0);
		else return out0;
  }

  public byte[] decrypt(byte[] in, boolean doPad) throws CipherException {
    return decrypt(in, 0, in.length, doPad);
  }

  public byte[] decrypt(byte[] in) throws CipherException {
    return decrypt(in, 0, in.length);
  }

  /**
   * Decrypt data, assuming it is of block size.
   * @param in The data to be decrypted
   * @param inOffset Offset from which to decrypt
   * @param inLength Length of data to decrypt
   * @param out Where to place the decrypted data
   * @param outOffset At which byte to start
   *
   * @exception CipherException if any error occurred during decryption.
   */
  public void decrypt(byte[] in, int inOffset, int inLength, 
                      byte[] out, int outOffset) throws CipherException {
    int blocksize = blockSize();
    int i;
    int inOffset0, outOffset0;

    if (inLength%blocksize != 0) {
      throw new CipherException("Data size is not a multiple of block size");
    }

    switch (mode) {
      case ECB:
      for (inOffset0 = inOffset, outOffset0 = outOffset;
           inOffset0<inOffset+inLength;
           inOffset0 += blocksize,
             outOffset0 += blocksize
         ) {
        decryptOp(in, inOffset0, out, outOffset0);
      }
      break;

      case CBC:
      for (inOffset0 = inOffset, outOffset0 = outOffset;
           inOffset0<inOffset+inLength; 
           inOffset0 += blocksize,
                  outOffset0 += blocksize
         ) {
        decryptOp(in, inOffset0, out, outOffset0);
        for (i=0;i<blocksize;i++) {
          out[outOffset0+i] = (byte)(out[outOffset0+i] ^ iv[i]);
        }
        // iv is read back from in after out is written, so in CBC mode in and out must not
        // overlap.
        System.arraycopy(in, inOffset0, iv, 0, blocksize);
      }
    }  
  } 

  /**
   * Decrypt one block of data.
   * @param in The data to be decrypted
   * @param inOffset Offset at which to start
   * @param out Output buffer
   * @param outOffset At which offset to put first decrypted byte
   * @exception CipherException if any error occurred during decryption.
   */
  public abstract void decryptOp(byte[] in, int inOffset, byte[] out, int outOffset) throws CipherException;


  /**
   * Decrypt data, assuming it is one block long.
   * @param in The data to be decrypted
   * @return Buffer with decrypted data.
   * @exception CipherException if any error occurred during decryption.
   */
  public byte[] decryptOp(byte[] in) throws CipherException {
    byte[] res;

    res = new byte[in.length];
    decryptOp(in, 0, res, 0);
    return res;
  }

  public byte[] decodeOp(byte[] in) throws CipherException {
    return decryptOp(in);
  }
  
	/**
	 * Pads the data with the necessary padding string.
	 *
	 * @param in The data to be padded.
	 * @return The data padded with the padding string.
	 */
  public byte[] pad(byte[] in) throws CipherException {
		if (paddingObject != null) return paddingObject.pad(in, blockSize());
		if (padding == PKCS5_PADDING) {
			// PKCS#5 writes the pad length into each pad byte, so it has to fit in one byte.
			if (blockSize() < 0 || blockSize() > 255)
				throw new CipherException("Block size has to be between 0 and 255");
			// At least one byte is always added. With a block size of 8, 13 bytes get 3 bytes of
			// 0x03 to make 16, and 16 bytes get a full block of 0x08 to make 24.
			byte[] pad = new byte[blockSize()-in.length%blockSize()];
			Utils.setArray(pad, (byte)pad.length);
			byte[] res = new byte[in.length+pad.length];
			System.arraycopy(in, 0, res, 0, in.length);
			System.arraycopy(pad, 0, res, in.length, pad.length);
			return res;
		}
		else {
			// With null padding, input that is already aligned is returned as the same array, not
			// a copy.
			if (in.length%blockSize() == 0) return in;
			else throw new CipherException("Data size is not a multiple of block size");
		}
  }

	/**
	 * Unpads the data.
	 * @param in The data to be unpadded.
	 * @return The data unpadded.
	 */
  public byte[] unpad(byte[] in) throws CipherException {
		// A Padding object takes precedence over the int padding setting.
		if (paddingObject != null) return paddingObject.unpad(in);
		if (padding == PKCS5_PADDING) {
			// The last byte, read as unsigned, is the pad length. Data ending in 03 03 03 loses 3
			// bytes.
			int padLength = in[in.length-1]&0xff;
			if (padLength == 0 || padLength > in.length) {
				// A wrong key usually produces random final bytes, which is why the message
				// mentions the password.
				throw new CipherException("Invalid padding string (or incorrect password)");
			}
			for (int i = in.length-padLength; i<in.length; i++) {
				if (in[i] != padLength) throw new CipherException("Invalid padding string (or incorrect password)");
			}
			byte[] res = new byte[in.length-padLength];
			System.arraycopy(in, 0, res, 0, res.length);
			return res;
		}
		else {
			if (in.length%blockSize() == 0) return in;
			else throw new CipherException("Data size is not a multiple of block size");
		}
  }

	/**
	 * Key erasure is left entirely to the subclass's erase.
	 */
	public void eraseKeys() {
		erase(); // erases keys it knows
	}

  public abstract void erase();

  /**
   * This hook does nothing by default; subclasses that need randomness override it.
   */
  public void setRandomBitsSource(RandomBitsSource rbs) {	}

  public void initialize(RandomBitsSource rbs, int keysize) {
    setRandomBitsSource(rbs);
  }

	public void initialize() {
		initialize(null, 0);
	}

  /**
   * Returns padding used by this cipher.
   */
  public int getPadding() {
    return padding;
  }

  /**
   * Sets padding used by this cipher.
   */
  public void setPadding(int padding) {
    this.padding = padding;
		// Clearing the object makes the int setting take effect again.
		paddingObject = null;
  }

	public void setPadding(Padding paddingObject) {
		// The int padding value is kept, and it applies again once the object is set to null.
		this.paddingObject = paddingObject;
	}

  /**
   * Sets block chaining mode to be used.
   * @param mode One of ECB or CBC.
   */
  public void setMode(int mode) {
    // The mode is not validated. The chaining code handles only ECB and CBC.
    this.mode = mode;
  }

  /**
   * Gets block chaining mode.
   * @return One of ECB or CBC.
   */
  public int getMode() {
    return mode;
  }

  /**
   * Sets initialization vector
   * @param v The IV
   * @exception CipherException If v is of wrong length.
   */
  public void setIV(byte[] v) throws CipherException {
    // The CBC loops index iv up to blocksize, so its length must match exactly.
    if(v.length != blockSize())
      throw new CipherException("IV length is not equal to block size");

    iv0 = v;
    // The clone keeps CBC from overwriting the caller's array. getIV returns that original array,
    // which holds the starting IV rather than the current chaining state.
    iv = (byte[])v.clone(); 
  }

  /**
   * Gets IV vector
   * @return The IV
   */
  public  byte[] getIV() {
    return iv0;
  }
}
