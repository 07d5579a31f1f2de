package com.ixvetro.crypto;

/**
 * Base for block transforms. encode and decode code each block independently through encodeOp and
 * decodeOp, with no state carried between blocks.
 */
public abstract class Coder {
  protected Coder() {};

	/**	
	 * Returns block size for the block.
	 */
	public abstract int blockSize();

	/**	
	 * Sets block size for coders whose block size can be changed.
	 * Does nothing by default.
	 */
	public void setBlockSize(int size) {
    // This is a no-op unless overridden, so fixed-size coders ignore the call.
    return;
	}

  /**
   * Codes data, assuming it is of block size.
   * @param in The data to be coded
   * @param inOffset Where from to start coding
   * @param inLength Length of data to code
   * @return Buffer with coded data.
   */
  public byte[] encode(byte[] in, int inOffset, int inLength) throws CoderException {
    int offset;
    byte[] in0 = new byte[inLength];
    int blocksize = blockSize();
    byte[] inBlock = new byte[blocksize];
		byte[] outBlock = new byte[blocksize];

    // Copying first means an offset or length out of range fails in arraycopy before the size
    // check. Empty input returns an empty array.
    System.arraycopy(in,inOffset,in0,0,inLength);
    if (in0.length%blocksize != 0) {
      throw new CoderException("Data size is not a multiple of block size");
    }

    byte[] out0 = new byte[in0.length];

    offset = 0;
    while (offset < in0.length) {
			System.arraycopy(in0, offset, inBlock, 0, blocksize);
			// encodeOp must return at least blocksize bytes. Only the first blocksize bytes are
			// copied out.
			outBlock = encodeOp(inBlock);
			System.arraycopy(outBlock,0,out0,offset,blocksize); 
			offset += blocksize;
    }
    return out0;
  }

  public byte[] encode(byte[] in) throws CoderException {
    return encode(in, 0, in.length);
  }


  /**
   * Codes data, assuming it is one block in length.
   * @param in The data to be coded
   * @return Buffer with coded data.
   * @exception CoderException if any error occurred during coding.
   */
  public abstract byte[] encodeOp(byte[] in) throws CoderException;


  /**
   * Decode data, assuming it is of block size.
   * @param in The data to be decoded
   * @param inOffset Offset at which to start
   * @param inLength Length of data to decode
   * @return Buffer with decoded data.
   * @exception CoderException if any error occurred during decoding.
   */
  public byte[] decode(byte[] in, int inOffset, int inLength) throws CoderException {
    int offset;
    byte[] in0 = new byte[inLength];
    int blocksize = blockSize();
    byte[] inBlock = new byte[blocksize];
		byte[] outBlock = new byte[blocksize];

    System.arraycopy(in,inOffset,in0,0,inLength);

    if (in0.length%blocksize != 0) {
      throw new CoderException("Data size is not a multiple of block size");
    }

    byte[] out0 = new byte[in0.length];

    offset = 0;
    while (offset < in0.length) {
			System.arraycopy(in0, offset, inBlock, 0, blocksize);
			// decodeOp must return at least blocksize bytes. Only the first blocksize bytes are
			// copied out.
			outBlock = decodeOp(inBlock);
			System.arraycopy(outBlock,0,out0,offset,blocksize);
			offset += blocksize;
    }

    return out0;
  }

  public byte[] decode(byte[] in) throws CoderException {
    return decode(in, 0, in.length);
  }

  /**
   * Decodes data, assuming it is one block in length.
   * @param in The data to be decoded
   * @return Buffer with decoded data.
   * @exception CoderException if any error occurred during decoding.
   */
  public abstract byte[] decodeOp(byte[] in) throws CoderException;
  

	public void initialize() {
	}

	/**
	 * Name of the algorithm this coder implements.
	 */
	public abstract String algName();
}
