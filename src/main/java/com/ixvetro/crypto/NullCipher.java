package com.ixvetro.crypto;

/**
 * A Null 'Encryption' Algorithm. 
 * <p>
 * It has no Algorithm Id.
 */
public final class NullCipher extends Cipher implements SymmetricCipher,StreamCipher{
	
	public NullCipher() throws CipherException{
		
	}
	
    public String algName(){
		return "NullCipher";
    }

    public void setAlgID(AlgorithmIdentifier algID) throws AlgorithmIdentifierException{
		// A null cipher never has an algorithm identifier, so setting one always fails.
		throw new AlgorithmIdentifierException("Method 'setAlgID' not valid for NullCipher");
    }
    
	public AlgorithmIdentifier getAlgID(){
		return null;
	}

	/**
	 * "Encrypts" an array of bytes by returning a copy of it.
	 * <p>
	 * The doFinal flag is ignored.
	 * @param plain Input message to be encrypted.
	 * @param offset Starting byte offset in plain.
	 * @param len Length of plain in bytes.
	 * @param doFinal Ignored.
	 * @return A copy of the input bytes.
	 */
	public byte[] encrypt(byte[] plain,int offset,int len,boolean doFinal){
		// Always returns a new array, even when len is 0. Negative len or bad bounds throw. No
		// state is kept, so calls do not depend on each other.
		byte[] result=new byte[len];
		System.arraycopy(plain,offset,result,0,len);
		return result;
	}
	
    /**
     * One-block encryption operation; copies a single byte.
     *<p>
     * @param plain Input message to be encrypted.
     * @param pOffset Starting byte offset in plain.
     * @param cipher The output buffer for encrypted result.
     * @param cOffset Starting byte offset in cipher.
     */
    public void encryptOp(byte[] plain,int pOffset,byte[] cipher,int cOffset){
		// blockSize is 1, so one op copies exactly one byte.
		cipher[cOffset]=plain[pOffset];
    }
	
	/**
	 * "Decrypts" an array of bytes by returning a copy of it.
	 * <p>
	 * The doFinal flag is ignored.
	 * @param cipher Input message to be decrypted.
	 * @param offset Starting byte offset in cipher.
	 * @param len Length of cipher in bytes.
	 * @param doFinal Ignored.
	 * @return A copy of the input bytes.
	 */
	public byte[] decrypt(byte[] cipher,int offset,int len,boolean doFinal){
		// Mirrors encrypt, so decrypt(encrypt(x)) returns the same bytes.
		byte[] result=new byte[len];
		System.arraycopy(cipher,offset,result,0,len);
		return result;
    }
    /**
     * One-block decryption operation; copies a single byte.
     *<p>
     * @param cipher Input buffer.
     * @param cOffset Starting byte offset in cipher.
     * @param plain Output buffer.
     * @param pOffset Starting byte offset in plain.
     */
    public void decryptOp(byte[] cipher,int cOffset,byte[] plain,int pOffset){
		plain[pOffset]=cipher[cOffset];
    }
    
    /**
     * No key is needed; does nothing.
     */
    public  void generateKey(RandomBitsSource r,int keyLength){
    	
    }
    
	/**
	 * No key is needed; does nothing.
	 */
	public void generateKey(RandomBitsSource r){
	}

	public void generateKey(){
	}
	
	/**
	 * No key material is held, so there is nothing to clear.
	 */
	public void erase(){
	}

    public int blockSize(){
    	// Matches encryptOp and decryptOp, which move one byte.
    	return 1;
    }
    
}
