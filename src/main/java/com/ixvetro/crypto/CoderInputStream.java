package com.ixvetro.crypto;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads whole blocks from the underlying stream, codes each one, and hands out the result byte by
 * byte from buf. The default mode is decode.
 */
public class CoderInputStream extends FilterInputStream {
  
  protected Coder coder;
	protected byte[] buf;
  protected int count;
  protected int mode = DECODE_MODE;

  public static final int DECODE_MODE =0;
  public static final int ENCODE_MODE =1;

  public CoderInputStream(InputStream is, Coder coder) {
    super(is);
    this.coder = coder;
    buf = new byte[this.coder.blockSize()];
    // count starts equal to the block size, so buf counts as used up and the first read fetches a
    // block.
    this.count = this.coder.blockSize();
  }

  public Coder getCoder() {
    return coder;
  }

  public int getMode() {
    return mode;
  }

  public void setMode(int mode) {
    this.mode = mode;
  }

  /**
   * Reads a byte of decoded data.
   * If all the data has been consumed, reads and decodes next block of data.
   * @return One byte of data, or -1 if underlying <code>InputStream</code>
   * 		is out of data. 
   * @exception IOException If an I/O error has occurred.
   */
  public synchronized int read() throws IOException {
    byte[] block;
    int i;

    if (count < coder.blockSize()) return buf[count++]&0xff;
    else {
      block = new byte[coder.blockSize()];
      for (i=0; i<coder.blockSize(); i++) {
	int nxt = in.read();
	// If the stream ends mid-block, the bytes already read from that block are dropped and never
	// coded.
	if (nxt == -1) {
	  return -1;
	}
	else block[i] = (byte)nxt;
      }
      try {
        if (mode == ENCODE_MODE) buf = coder.encodeOp(block);
        else buf = coder.decodeOp(block);
	// The coded block is assumed to be at least one block long, since count runs up to blockSize.
	count = 0;
      }
      catch (CoderException e) {
	throw new IOException(e.toString());
      }
      
      return buf[count++]&0xff;
    }
  }

  /**
   * Reads decoded data into an array of bytes.
   * @param b The buffer into which the data is read
   * @param off The start offset of the data
   * @param len The maximum number of bytes to read
   * @return The number of bytes read, or -1 at EOF.
   * @exception IOException If an I/O error has occurred.
   */
  public int read(byte[] b, int off, int len) throws IOException {
    int i;
    
    for (i=0; i<len; i++) {
      int nxt = read();
      if (nxt == -1) break;
      else b[i+off] = (byte)nxt;
    }
    if (i == 0) return -1;
    else return i;
  }

  /**
   * Skips over bytes of decoded data.
   * @param n The number of bytes to skip
   * @return The number of bytes actually skipped.
   * @exception IOException If an I/O error has occurred.
   */
  public long skip(long n) throws IOException {
    long i;

    for (i=0; i<n; i++) {
      if (read() == -1) break;
    }
    return i;
  }

  /** Returns the number of decrypted bytes available to be read. */
  public synchronized int available() throws IOException {
    int bs =coder.blockSize();
    // Only whole blocks of the underlying input are counted. With a block size of 8, count at 3
    // and 20 bytes underlying, this gives 5 + 16 = 21.
    return bs-count+in.available()/bs*bs;
  }

}
