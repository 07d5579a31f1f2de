/*
 * Implements the RC2 block cipher on 8-byte blocks as a Cipher subclass. Every way of supplying a
 * key (setKey, setEncryptionKey, setDecryptionKey, generateKey, or changing the effective key
 * length once a key exists) goes through setKeyMaterial, which expands the key into the 64 16-bit
 * words of expKey. encryptOp and decryptOp read only expKey, so a key must be set before either is
 * called. setAlgID reads CBC mode, IV and effective key length from an AlgorithmIdentifier and
 * turns on PKCS5 padding, while getAlgID builds an identifier from the current state.
 */
package com.ixvetro.crypto;

import com.ixvetro.utils.Utils;

/**
Implements the RC2 symmetric cipher.<p>
@see RC2AlgorithmIdentifier
@see AlgID */
public final class RC2 extends Cipher implements SymmetricCipher {
  /** AlgorithmIdentifier for RC2. */
  private AlgorithmIdentifier algID;

  /** Effective key length. */
  private int effectiveKeyLength;
  public void setAlgID(AlgorithmIdentifier algID)
    throws AlgorithmIdentifierException {
      
    // this next step ensures that only RC2 AlgorithmIdentifiers are accepted
    if (!(algID.getOID().equals(AlgID.RC2_CBC.getOID())))
      throw new AlgorithmIdentifierException("Unknown AlgorithmIdentifier for RC2");
      
    // Stays null when the identifier carries no parameters; a random IV is then made below.
    byte[] iv = null;

    // make sure the AlgorithmIdentifier is of right type
    RC2AlgorithmIdentifier id = null;
    
    // A generic identifier is rebuilt as an RC2AlgorithmIdentifier so its parameters are parsed
    // into an IV and an effective key length; with no parameters that length comes out as 128.
    if (!(algID instanceof RC2AlgorithmIdentifier)) {
      id = new RC2AlgorithmIdentifier(
        algID.getOID(), algID.getParameters());
    }
    else 
      id = (RC2AlgorithmIdentifier) algID;
        
    iv = id.getIV();
    int effectiveKeyLength = id.getEffectiveKeyLength();
    
    if (iv == null) {
      // The IV is one block long, so 8 bytes.
      iv = new byte[blockSize()];
      RandomBitsSource.getDefault().randomBytes(iv);
    }

    setMode(CBC);
    
    try {
      setIV(iv);
    }
    catch (CipherException e) {
        // IV failures are rethrown as AlgorithmIdentifierException so callers handle a single
        // exception type.
        throw new AlgorithmIdentifierException(e.toString() );
    }
     
    // If a key is already set, this also re-expands it to the new effective length.
    setEffectiveKeyLength(effectiveKeyLength); 
    setPadding(PKCS5_PADDING);

    // Rebuilt from getIV() so that the stored identifier carries the IV actually in use, including
    // a freshly generated random one.
    this.algID = new RC2AlgorithmIdentifier(getIV(), effectiveKeyLength);
  }

  /** Builds the AlgorithmIdentifier from the current IV and effective key length
      if none was set.
      @throws IllegalStateException If no identifier was set and the mode is not CBC. */
  public AlgorithmIdentifier getAlgID() {
    if (algID == null) {
      // Without a stored identifier, one can only be built for CBC, since the identifier holds an
      // IV.
      if (getMode() != CBC)
        throw new IllegalStateException();
      algID = new RC2AlgorithmIdentifier(getIV(), effectiveKeyLength);
    }
    return algID;
  }

  
/** Box used for key generation. This comes from the RC2 specifications published by
RSA labs */
private static final byte[] sBox = {
((byte) 0xd9), ((byte) 0x78), ((byte) 0xf9), ((byte) 0xc4), 
((byte) 0x19), ((byte) 0xdd), ((byte) 0xb5), ((byte) 0xed), 
((byte) 0x28), ((byte) 0xe9), ((byte) 0xfd), ((byte) 0x79), 
((byte) 0x4a), ((byte) 0xa0), ((byte) 0xd8), ((byte) 0x9d),
((byte) 0xc6), ((byte) 0x7e), ((byte) 0x37), ((byte) 0x83),
((byte) 0x2b), ((byte) 0x76), ((byte) 0x53), ((byte) 0x8e), 
((byte) 0x62), ((byte) 0x4c), ((byte) 0x64), ((byte) 0x88),
((byte) 0x44), ((byte) 0x8b), ((byte) 0xfb), ((byte) 0xa2), 
((byte) 0x17), ((byte) 0x9a), ((byte) 0x59), ((byte) 0xf5),
((byte) 0x87), ((byte) 0xb3), ((byte) 0x4f), ((byte) 0x13), 
((byte) 0x61), ((byte) 0x45), ((byte) 0x6d), ((byte) 0x8d),
((byte) 0x09), ((byte) 0x81), ((byte) 0x7d), ((byte) 0x32), 
((byte) 0xbd), ((byte) 0x8f), ((byte) 0x40), ((byte) 0xeb),
((byte) 0x86), ((byte) 0xb7), ((byte) 0x7b), ((byte) 0x0b), 
((byte) 0xf0), ((byte) 0x95), ((byte) 0x21), ((byte) 0x22),
((byte) 0x5c), ((byte) 0x6b), ((byte) 0x4e), ((byte) 0x82), 
((byte) 0x54), ((byte) 0xd6), ((byte) 0x65), ((byte) 0x93),
((byte) 0xce), ((byte) 0x60), ((byte) 0xb2), ((byte) 0x1c),
((byte) 0x73), ((byte) 0x56), ((byte) 0xc0), ((byte) 0x14), 
((byte) 0xa7), ((byte) 0x8c), ((byte) 0xf1), ((byte) 0xdc), 
((byte) 0x12), ((byte) 0x75), ((byte) 0xca), ((byte) 0x1f),
((byte) 0x3b), ((byte) 0xbe), ((byte) 0xe4), ((byte) 0xd1), 
((byte) 0x42), ((byte) 0x3d), ((byte) 0xd4), ((byte) 0x30),
((byte) 0xa3), ((byte) 0x3c), ((byte) 0xb6), ((byte) 0x26), 
((byte) 0x6f), ((byte) 0xbf), ((byte) 0x0e), ((byte) 0xda),
((byte) 0x46), ((byte) 0x69), ((byte) 0x07), ((byte) 0x57), 
((byte) 0x27), ((byte) 0xf2), ((byte) 0x1d), ((byte) 0x9b),
((byte) 0xbc), ((byte) 0x94), ((byte) 0x43), ((byte) 0x03), 
((byte) 0xf8), ((byte) 0x11), ((byte) 0xc7), ((byte) 0xf6),
((byte) 0x90), ((byte) 0xef), ((byte) 0x3e), ((byte) 0xe7), 
((byte) 0x06), ((byte) 0xc3), ((byte) 0xd5), ((byte) 0x2f),
((byte) 0xc8), ((byte) 0x66), ((byte) 0x1e), ((byte) 0xd7),
((byte) 0x08), ((byte) 0xe8), ((byte) 0xea), ((byte) 0xde), 
((byte) 0x80), ((byte) 0x52), ((byte) 0xee), ((byte) 0xf7), 
((byte) 0x84), ((byte) 0xaa), ((byte) 0x72), ((byte) 0xac),
((byte) 0x35), ((byte) 0x4d), ((byte) 0x6a), ((byte) 0x2a), 
((byte) 0x96), ((byte) 0x1a), ((byte) 0xd2), ((byte) 0x71),
((byte) 0x5a), ((byte) 0x15), ((byte) 0x49), ((byte) 0x74), 
((byte) 0x4b), ((byte) 0x9f), ((byte) 0xd0), ((byte) 0x5e), 
((byte) 0x04), ((byte) 0x18), ((byte) 0xa4), ((byte) 0xec),
((byte) 0xc2), ((byte) 0xe0), ((byte) 0x41), ((byte) 0x6e), 
((byte) 0x0f), ((byte) 0x51), ((byte) 0xcb), ((byte) 0xcc),
((byte) 0x24), ((byte) 0x91), ((byte) 0xaf), ((byte) 0x50), 
((byte) 0xa1), ((byte) 0xf4), ((byte) 0x70), ((byte) 0x39),
((byte) 0x99), ((byte) 0x7c), ((byte) 0x3a), ((byte) 0x85), 
((byte) 0x23), ((byte) 0xb8), ((byte) 0xb4), ((byte) 0x7a),
((byte) 0xfc), ((byte) 0x02), ((byte) 0x36), ((byte) 0x5b),
((byte) 0x25), ((byte) 0x55), ((byte) 0x97), ((byte) 0x31), 
((byte) 0x2d), ((byte) 0x5d), ((byte) 0xfa), ((byte) 0x98), 
((byte) 0xe3), ((byte) 0x8a), ((byte) 0x92), ((byte) 0xae),
((byte) 0x05), ((byte) 0xdf), ((byte) 0x29), ((byte) 0x10), 
((byte) 0x67), ((byte) 0x6c), ((byte) 0xba), ((byte) 0xc9),
((byte) 0xd3), ((byte) 0x00), ((byte) 0xe6), ((byte) 0xcf), 
((byte) 0xe1), ((byte) 0x9e), ((byte) 0xa8), ((byte) 0x2c),
((byte) 0x63), ((byte) 0x16), ((byte) 0x01), ((byte) 0x3f),
((byte) 0x58), ((byte) 0xe2), ((byte) 0x89), ((byte) 0xa9), 
((byte) 0x0d), ((byte) 0x38), ((byte) 0x34), ((byte) 0x1b), 
((byte) 0xab), ((byte) 0x33), ((byte) 0xff), ((byte) 0xb0),
((byte) 0xbb), ((byte) 0x48), ((byte) 0x0c), ((byte) 0x5f), 
((byte) 0xb9), ((byte) 0xb1), ((byte) 0xcd), ((byte) 0x2e),
((byte) 0xc5), ((byte) 0xf3), ((byte) 0xdb), ((byte) 0x47), 
((byte) 0xe5), ((byte) 0xa5), ((byte) 0x9c), ((byte) 0x77),
((byte) 0x0a), ((byte) 0xa6), ((byte) 0x20), ((byte) 0x68), 
((byte) 0xfe), ((byte) 0x7f), ((byte) 0xc1), ((byte) 0xad)
};

  /** Expanded key. */
  private short[] expKey;

  /** Set true after an effective key length is set. */
  private boolean effectiveKeyLength_specified = false;
  
  public RC2() {
    super();
  }

  /** @return 8. */
  public int blockSize() {
    return 8;
  }

  /** @return "RC2". */
  public String algName() {
    return "RC2";
  }

  public void encryptOp(byte[] clear, int cOffset, byte[] cipher,
    int iOffset) throws CipherException {
    // Words are little-endian. The low byte is masked to drop sign extension, and the short cast
    // keeps only the low 16 bits of the shifted high byte.
    short x0 = (short) ( ((clear[cOffset++] & 0xff)) | (clear[cOffset++] << 8) );
    short x1 = (short) ( ((clear[cOffset++] & 0xff)) | (clear[cOffset++] << 8) );
    short x2 = (short) ( ((clear[cOffset++] & 0xff)) | (clear[cOffset++] << 8) );
    short x3 = (short) ( ((clear[cOffset++] & 0xff)) | (clear[cOffset++] << 8) );
    
    int i = 0;
    
    // 16 rounds of mixing
    while (i < 64) {
      // Each round uses four key words, so i goes up by 4 per round and reaches 64 after 16
      // rounds. The four words rotate by 1, 2, 3 and 5 bits.
      x0 = Utils.rotlShort(x0 + (x1 & ~x3) + (x2 & x3) + expKey[i++], 1);
      x1 = Utils.rotlShort(x1 + (x2 & ~x0) + (x3 & x0) + expKey[i++], 2);
      x2 = Utils.rotlShort(x2 + (x3 & ~x1) + (x0 & x1) + expKey[i++], 3);
      x3 = Utils.rotlShort(x3 + (x0 & ~x2) + (x1 & x2) + expKey[i++], 5);
      
      // i is 20 after round 5 and 44 after round 11, so the mashing step runs after those two
      // rounds only.
      if (i == 20 | i == 44) {
        // The & 63 keeps the index in 0..63 even when the short is negative.
        x0 += expKey[x3 & 63];
        x1 += expKey[x0 & 63];
        x2 += expKey[x1 & 63];
        x3 += expKey[x2 & 63];
      }
    } // for all 16 rounds
    
    // Written back low byte first, mirroring the reads; the byte cast keeps bits 8 to 15 whatever
    // the sign.
    cipher[iOffset++] = (byte) x0; cipher[iOffset++] = (byte) (x0 >>> 8);
    cipher[iOffset++] = (byte) x1; cipher[iOffset++] = (byte) (x1 >>> 8);
    cipher[iOffset++] = (byte) x2; cipher[iOffset++] = (byte) (x2 >>> 8);
    cipher[iOffset++] = (byte) x3; cipher[iOffset++] = (byte) (x3 >>> 8);
  }

  public void decryptOp(byte[] cipher, int iOffset, byte[] clear, int cOffset) 
    throws CipherException {
    short x0 = (short) ( ((cipher[iOffset++] & 0xff)) | (cipher[iOffset++] << 8) );
    short x1 = (short) ( ((cipher[iOffset++] & 0xff)) | (cipher[iOffset++] << 8) );
    short x2 = (short) ( ((cipher[iOffset++] & 0xff)) | (cipher[iOffset++] << 8) );
    short x3 = (short) ( ((cipher[iOffset++] & 0xff)) | (cipher[iOffset++] << 8) );
    
    // The key words are used in reverse, from index 63 down to 0.
    int i = 63;
    
    // 16 rounds of mixing
    while (i >= 0) {
      // Undoes the mashing at the matching points. 16 key words have been used when i is 43, and
      // 44 when i is 19. Words are restored in reverse order, x3 first, because each subtraction
      // needs the neighbour value that encryption used.
      if (i == 19 | i == 43) {
        x3 -= expKey[x2 & 63];
        x2 -= expKey[x1 & 63];
        x1 -= expKey[x0 & 63];
        x0 -= expKey[x3 & 63];
      }
      
      // Each word is rotated right first, then the same terms that encryption added are
      // subtracted, undoing the words in order x3 to x0.
      x3 = (short)(Utils.rotrShort(x3, 5) - (x0 & ~x2) - (x1 & x2) - expKey[i--]);
      x2 = (short)(Utils.rotrShort(x2, 3) - (x3 & ~x1) - (x0 & x1) - expKey[i--]);
      x1 = (short)(Utils.rotrShort(x1, 2) - (x2 & ~x0) - (x3 & x0) - expKey[i--]);
      x0 = (short)(Utils.rotrShort(x0, 1) - (x1 & ~x3) - (x2 & x3) - expKey[i--]);
      
    } // for all 16 rounds
    
    clear[cOffset++] = (byte) x0; clear[cOffset++] = (byte) (x0 >>> 8);
    clear[cOffset++] = (byte) x1; clear[cOffset++] = (byte) (x1 >>> 8);
    clear[cOffset++] = (byte) x2; clear[cOffset++] = (byte) (x2 >>> 8);
    clear[cOffset++] = (byte) x3; clear[cOffset++] = (byte) (x3 >>> 8);
    
  }

  /** Sets the effective key length.
      @param xKeyLen The effective key length, from 1..1024 bits. */
  public void setEffectiveKeyLength(int xKeyLen) {
    // 1024 bits is the largest length because the expansion buffer L holds 128 bytes.
    if (xKeyLen < 1 || xKeyLen > 1024)
      throw new IllegalArgumentException();
    effectiveKeyLength = xKeyLen;
    // The flag keeps later key changes from replacing this length with the key's own bit length.
    effectiveKeyLength_specified = true;
    if (getKey() != null) {
      try {
        // Re-expands the current key so the new length takes effect at once. The stored key has
        // already passed setKeyMaterial, so the converted exception is not expected.
        setKeyMaterial(getKey());
      }
      catch (InvalidKeyException e) {
        throw new IllegalStateException(
          "This exception should not occur: " + e);
      }
    }
  }

  /** @return Effective key length. */
  public int getEffectiveKeyLength() {return effectiveKeyLength;}
  
    public void setKey(SymmetricKey key) throws InvalidKeyException {
        setKeyMaterial(key);
    }  
  
  public void setEncryptionKey(Key key) throws InvalidKeyException {
    if (key instanceof SymmetricKey) {
      setKeyMaterial((SymmetricKey) key);
      return;
    }
    throw new InvalidKeyException("The key is not an instance of SymmetricKey");
  }

  public void setDecryptionKey(Key key) throws InvalidKeyException {
    if (key instanceof SymmetricKey) {
      setKeyMaterial((SymmetricKey) key);
      return;
    }
    throw new InvalidKeyException("The key is not an instance of SymmetricKey");
  }

  /** This is done because the effective key length may overide the
    actual key length.  <p>
    Pre: key is not null
    <br>Post: expKey is defined. */
  private void setKeyMaterial(SymmetricKey key) throws InvalidKeyException {
    // The same key is registered for both directions, since RC2 encrypts and decrypts with one
    // expanded key.
    super.setEncryptionKey(key);
    super.setDecryptionKey(key);
    
    // Only the first 128 bytes of a longer key are used.
    int bytes = Math.min(key.getBytes().length, 128);
    
    if (bytes < 1) // the key cannot be empty
        throw new IllegalArgumentException("Invalid RC2 key.");
    
    // If no length was set, the key's own bit length is used; for example a 16-byte key gives 128.
    if (!effectiveKeyLength_specified)
        effectiveKeyLength = bytes * 8;
    
    // Example: a length of 63 gives 8 bytes, a shift of 1 and a mask of 127. A length of 40 gives
    // 5 bytes, a shift of 0 and a mask of 255.
    int effectiveKeyBytes = (effectiveKeyLength + 7) / 8;
    int effectiveKeyLengthShift = 8 * effectiveKeyBytes - effectiveKeyLength;
    int shiftedEffectiveKeyByteMask = 
        (1 << (8 - effectiveKeyLengthShift)) - 1;
    
    byte[] L = new byte[128];
    
    // copy the key onto L
    System.arraycopy(key.getBytes(), 0, L, 0, bytes);
    
    // step 1 -- expand into bytes
    for (int i = bytes; i < 128; i++) {
        // The signed bytes are added and masked with & 0xff, so the sum wraps modulo 256 and stays
        // a valid table index.
        L[i] = sBox[(L[i - 1] + L[i - bytes]) & 0xff];
    }
    
    // step 2 -- reduce effective key size to specified bits
    L[128 - effectiveKeyBytes] = 
        sBox[(L[128-effectiveKeyBytes] & shiftedEffectiveKeyByteMask) & 0xff];
        
    // Works downward from the masked byte, so each new byte depends on the one just above it. With
    // 128 effective bytes the start index is -1 and the loop does not run.
    for (int i = 127 - effectiveKeyBytes; i >= 0; i--) {
        L[i] = sBox[(L[i + 1] ^ L[i + effectiveKeyBytes]) & 0xff];
    }
    
    // step 3 -- expand into shorts
    expKey = new short[64];
    
    for (int i = 0; i < 128; i += 2) {
        // Pairs bytes little-endian, with L[2k] low and L[2k+1] high, giving the 64 words indexed
        // by the round loops.
        expKey[i/2] = (short)( (L[i+1] << 8) | (L[i] & 0xff) );
    }
    
  }

  /** Generates a key for this object.
      @param source The source of random bytes needed.
      @param keyLen The key length to use, in bytes. */
  public void generateKey(RandomBitsSource source, int keyLen) {
    try {
      // The generated key goes through setKey, so it is expanded straight away.
      setKey(new SymmetricKey(
        SymmetricKeyGenerator.genKey(source, keyLen), algName()));
    }
    catch (InvalidKeyException e) {
      // A freshly generated SymmetricKey is not expected to be rejected, so a failure is reported
      // as an illegal state.
      throw new IllegalStateException(
        "This exception should not occur: " + e);
    }
  }

  /** Uses generateKey(RandomBitsSource, int) with a keylen of 16 bytes (128 bits). */
  public void generateKey(RandomBitsSource source) {
    generateKey(source, 16);
  }

  /** Equiv to generateKey(RandomBitsSource.getDefault()). */
  public void generateKey() {
    generateKey(RandomBitsSource.getDefault());
  }

  /** Zeroes the expanded key. */
  public void erase() {
    // Only the expanded words are cleared; the key held by the Cipher superclass is left as it is.
    Utils.setArray(expKey, (short) 0);
  }
}
