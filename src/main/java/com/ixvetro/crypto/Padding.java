package com.ixvetro.crypto;

/**
 * A padding method for block ciphers. When set on a <code>Cipher</code>, it takes
 * precedence over the int padding setting.
 */
public abstract class Padding {

    /**
     * PKCS#5 padding (RFC 8018 6.1.1, RFC 5652 6.3): n = blockSize - length % blockSize
     * bytes, each of value n, so at least one byte is always added.
     */
    public static final Padding PKCS5 = new PKCS5Padding();

    /**
     * Pads the data.
     * @param in The data to be padded.
     * @param blockSize The block size of the cipher.
     * @return A new array holding the padded data.
     * @exception CipherException If the block size does not suit this padding.
     */
    public abstract byte[] pad(byte[] in, int blockSize) throws CipherException;

    /**
     * Checks and strips the padding.
     * @param in The padded data.
     * @return The data without the padding.
     * @exception CipherException If the padding is invalid.
     */
    public abstract byte[] unpad(byte[] in) throws CipherException;

    private static final class PKCS5Padding extends Padding {
	public byte[] pad(byte[] in, int blockSize) throws CipherException {
	    // The pad length is written into each pad byte, so it has to fit in one byte.
	    if (blockSize < 1 || blockSize > 255)
		throw new CipherException("Block size has to be between 1 and 255");
	    // n is always 1..blockSize. Example: 13 bytes with block size 8 gives n = 3 and 16 bytes
	    // out. 16 bytes gives n = 8, so a full extra block is added.
	    int n = blockSize - in.length % blockSize;
	    byte[] res = new byte[in.length + n];
	    System.arraycopy(in, 0, res, 0, in.length);
	    for (int i = in.length; i < res.length; i++)
		res[i] = (byte)n;
	    return res;
	}

	public byte[] unpad(byte[] in) throws CipherException {
	    // An empty input gives n = 0, which the check below rejects. The & 0xff reads the last
	    // byte as 0..255.
	    int n = (in.length == 0) ? 0 : in[in.length - 1] & 0xff;
	    // A wrong key usually gives random final bytes, which is why the message mentions the
	    // password.
	    if (n == 0 || n > in.length)
		throw new CipherException("Invalid padding string (or incorrect password)");
	    // Every one of the n trailing bytes must equal n, not just the last one.
	    for (int i = in.length - n; i < in.length; i++) {
		if ((in[i] & 0xff) != n)
		    throw new CipherException("Invalid padding string (or incorrect password)");
	    }
	    byte[] res = new byte[in.length - n];
	    System.arraycopy(in, 0, res, 0, res.length);
	    return res;
	}
    }
}
