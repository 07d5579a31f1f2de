/*
 * Implements a byte-oriented stream cipher whose only running state is a 256-entry permutation
 * plus the two indices x and y. A key setter runs initialize, which resets the permutation to
 * identity, and then mixes the key bytes into it. Each encrypted byte advances x and y, swaps two
 * entries and XORs the input with a selected entry. Encryption and decryption are the same
 * operation and share that state, so one instance continues a single keystream across every call
 * until a key is set again.
 */
package com.ixvetro.crypto;

import com.ixvetro.utils.Utils;

/**
 * <p> This is a class that implements the Arcfour cipher
 * implementation.  Note that this is a stream cipher.
 * </p>
 *
 * <p>The Arcfour cipher is a byte oriented stream cipher.</p>
 *
 */
public final 
  class Arcfour extends Cipher implements SymmetricCipher, StreamCipher {



  /**
   * The current state of the cipher
   */
  private int[] state;


  /**
   * Both indices stay in 0..255 through masking with 0xff and persist between calls. A message
   * split across several encrypt calls therefore uses the same keystream as one call.
   */
  private int x;


  private int y;

  public Arcfour() {

    setMode(ECB);
  }

  /**
   * @see Cipher#algName()
   */
  public String algName() {

    return "Arcfour";

  }
  
  /**
   * @see SymmetricCipher#getAlgID()
   */
  public AlgorithmIdentifier getAlgID() {

    return AlgID.RC4;

  }

  /**
   * @see SymmetricCipher#setAlgID(AlgorithmIdentifier)
   */
  public void setAlgID(AlgorithmIdentifier alg) throws 
    AlgorithmIdentifierException {

    // Only the OID is compared, so any parameters in alg are ignored. The call then resets state
    // to identity, dropping a previously set key.
    if (!alg.getOID().equals(AlgID.RC4.getOID())) {

      throw new AlgorithmIdentifierException
	("Unknown AlgorithmIdentifier for Arcfour");
    }

    initialize();
    
  }

  /**
   * @see SymmetricCipher#initialize(RandomBitsSource, int)
   */
  public void initialize(RandomBitsSource in, int keylen) {
  
    // Both arguments are unused; this only resets the state.
    initialize();

  }

  public void initialize() {

    state = new int[256];
    y = 0;
    x = 0;

    for (int i = 0; i < 256; i++) {

      state[i] = i;

    }
    
  }

  /**
   * @see SymmetricCipher#setKey(SymmetricKey)
   */
  public void setKey(SymmetricKey key) throws InvalidKeyException {

    setKeyMaterial(key);

  }

  /**
   * @see Cipher#setEncryptionKey(com.ixvetro.crypto.Key)
   */
  public void setEncryptionKey(Key key) throws InvalidKeyException {

    if (key instanceof SymmetricKey) {
      setKeyMaterial((SymmetricKey) key);
    } else {
      throw new InvalidKeyException
	("The key is not an instance of SymmetricKey");
    }
  }


  /**
   * @see Cipher#setDecryptionKey(com.ixvetro.crypto.Key)
   */
  public void setDecryptionKey(Key key) throws InvalidKeyException {

    if (key instanceof SymmetricKey) {
      setKeyMaterial((SymmetricKey) key);
    } else {
      throw new InvalidKeyException
	("The key is not an instance of SymmetricKey");
    }

  }

  private void setKeyMaterial(SymmetricKey key) throws InvalidKeyException {

    super.setEncryptionKey(key);
    super.setDecryptionKey(key);

    initialize();

    byte kb[] = key.getBytes();
    int index1 = 0;
    int index2 = 0;

    for (int counter = 0; counter < 256; counter++) {

      // Cycles through the key bytes, with index1 wrapping modulo the key length. An empty key
      // array makes kb[0] throw ArrayIndexOutOfBoundsException.
      index2 = ((kb[index1] & 0xff) + state[counter] + index2) & 0xff;
      int tmp = state[counter];

      state[counter] = state[index2];
      state[index2] = tmp;

      index1++;
      index1 = index1 % kb.length;

    }

  }

  /**
   * @see Cipher#encryptOp(byte[], int, byte[], int)
   */
  public void encryptOp(byte[] in, int inOff,
			byte[] out, int outOff) {
    
      x++;
      x &= 0xff;
      int sx = state[x];
      y += sx;
      y &= 0xff;
      int sy = state[y];

      state[x] = sy;
      state[y] = sx;

      // Example from the identity state left by initialize: x becomes 1, sx is 1, y becomes 1, sy
      // is 1, the swap changes nothing, and the output is state[2] XOR the input, that is 2 XOR
      // the input byte.
      out[outOff] = (byte) (state[(sx + sy) & 0xff] ^ in[inOff]);

  }

  /**
   * @see Cipher#encrypt(byte[], int, int, byte[], int)
   */
  public void encrypt(byte[] in, int inOff, int inLen, byte[] out, int outOff) {
    
    int end = inOff + inLen;

    int inplace = inOff;
    int outplace = outOff;

    while (inplace < end) {
      x++;
      x &= 0xff;
      int sx = state[x];
      y += sx;
      y &= 0xff;
      int sy = state[y];

      state[x] = sy;
      state[y] = sx;
      out[outplace] = (byte) (state[(sx + sy) & 0xff] ^ in[inplace]);
      inplace++;
      outplace++;
    }

  }

  public void decryptOp(byte[] in, int inOff, 
			byte[] out, int outOff) {

    // Same as encryption because the output is the input XORed with the keystream; it also
    // advances the shared state.
    encryptOp(in, inOff, out, outOff);

  }

  /**
   * @see Cipher#decrypt(byte[], int, int, byte[], int)
   */
  public void decrypt(byte[] in, int inOff, int inLen, byte[] out, int outOff) {

    encrypt(in, inOff, inLen, out, outOff);

  }


 /**
   * @see SymmetricCipher#generateKey(RandomBitsSource, int)
   */
  public void generateKey(RandomBitsSource in, int keylen) {
    
    try {
      setKey(new SymmetricKey(SymmetricKeyGenerator.genKey(in,
			       keylen), algName()));
      
    } catch (InvalidKeyException e) {
      throw new IllegalStateException("This exception should not occur: " + 
				      e.toString());
    }
  }

  /**
   * @see SymmetricCipher#generateKey(RandomBitsSource)
   */
  public void generateKey(RandomBitsSource in) {

    generateKey(in, 16);

  }

  /**
   * @see SymmetricCipher#generateKey()
   */
  public void generateKey() {
    
    generateKey(RandomBitsSource.getDefault());

  }


  public void erase() {

    Utils.setArray(state, 0);
    y = 0;
    x = 0;

  }

  public int blockSize() {

    return 1;

  }
}
