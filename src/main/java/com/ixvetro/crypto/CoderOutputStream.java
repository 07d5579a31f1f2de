package com.ixvetro.crypto;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * This class provides the facilities of coding data as it is written.
 * To use it, an implementation of the coder
 * <code>Coder</code>) is passed to the
 * constructor when the <code>CoderOutputStream</code> is created.
 * Then data written will be coded block by block with the coder's
 * <code>encodeOp()</code> or <code>decodeOp()</code> method, depending on
 * the mode, before being written out.
 *
 * @see com.ixvetro.crypto.Coder
 * @see java.io.FilterOutputStream
 * @see java.io.OutputStream
 */
public class CoderOutputStream extends FilterOutputStream {
    
	protected Coder coder;
	public static final int DECODE_MODE =0;
	public static final int ENCODE_MODE =1;
	protected byte[] buf;
	protected int count;
	/**
	 * The default is encode, the opposite of CoderInputStream.
	 */
	protected int mode = ENCODE_MODE;

	/**
	 * Creates a new <code>CoderOutputStream</code> to write coded
	 * data.
	 *
	 * @param ostream The underlying output stream, to be saved for later
	 * 	use.
	 * @param coder The coder. 
	 */
	public CoderOutputStream(OutputStream ostream, Coder coder) {
		super(ostream);
		this.coder = coder;
		// The buffer size is fixed here, so the coder's block size must not change afterwards.
		buf = new byte[coder.blockSize()];
		count = 0;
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
	 * Buffers the next byte; once a full block is collected, codes it
	 * and writes it to the underlying output stream.
	 * @param b The byte to be coded.
	 * @exception IOException If an I/O error has occurred.
	 */
	public synchronized void write(int b) throws IOException {
	        buf[count++] = (byte)b;
		try {
		  if (count == coder.blockSize()) {
		    // count is reset before coding, so a block whose coding throws is dropped, not
		    // retried.
		    count = 0;
                    if (mode == ENCODE_MODE) out.write(coder.encodeOp(buf));
                    else out.write(coder.decodeOp(buf));
		  }
		}
		catch (IOException e) {
		  throw e;
		}
		catch (CoderException e) {
		  throw new IOException(e.toString());
		}
	}

	/**
	     Codes bytes from the specified buffer,
	 * and writes the results to the underlying output stream.
	 * Calling this method is equivalent to calling the
	 * <code>write</code> method one byte at a time for each
	 * byte in <code>b</code>.
	     * @param b The data.
	     * @param off The start offset in the data.
	     * @param len The number of bytes to write.
	 * @exception IOException If an I/O error has occurred.
	 */
	public void write(byte b[], int off, int len) throws IOException {
        
		for (int i = off ; i<off+len ; i++) {
			// Each byte goes through the synchronized single-byte write, so blocks complete
			// exactly as they would with byte-at-a-time writes.
			write(b[i]);
		}
	}

	/**
	 * Flushes the underlying stream.
	 * @exception IOException If a partial block is still buffered, or if an
	 * 	I/O error has occurred.
	 */
	public synchronized void flush() throws java.io.IOException {
		// Nothing pads a trailing partial block. FilterOutputStream.close calls flush, so closing
		// with one still buffered also throws.
		if (count != 0) throw new IOException("Data length not multiple of block size");
		else out.flush();
	}
}
