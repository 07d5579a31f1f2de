package com.ixvetro.utils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * ByteArrayOutputStream without synchronization; not for concurrent use.
 */
public class UnsyncByteArrayOutputStream extends OutputStream {
  /**
   * The buffer where data is stored.
   */
  protected byte buf[];

  /**
   * The number of valid bytes in the buffer.
   */
  protected int count;

  private static final int INITIAL_SIZE = 64;
  private boolean isClosed;

  /**
   * Creates a new byte array output stream. The buffer capacity is
   * initially 64 bytes, though its size increases if necessary.
   */
  public UnsyncByteArrayOutputStream() {
    this(INITIAL_SIZE);
  }

  /**
   * Creates a new byte array output stream, with a buffer capacity of
   * the specified size, in bytes.
   *
   * @param size  the initial size.
   * @exception IllegalArgumentException if size is negative.
   */
  public UnsyncByteArrayOutputStream(int size) {
    if (size < 0) {
      throw new
      IllegalArgumentException("Negative initial size: " + size);
    }
    buf = new byte[size];
  }

  /**
   * Writes the specified byte to this byte array output stream.
   *
   * @param   b   the byte to be written.
   */
  public void write(int b) throws IOException {
    assertOpen();
    if (count == buf.length) {
      // Doubles capacity. The max with 1 handles a zero-size buffer, where doubling would stay at
      // 0.
      byte newbuf[] = new byte[Math.max(buf.length << 1, 1)];
      System.arraycopy(buf, 0, newbuf, 0, count);
      buf = newbuf;
    }
    buf[count++] = (byte) b;
  }

  /**
   * Writes <code>len</code> bytes from the specified byte array
   * starting at offset <code>off</code> to this byte array output stream.
   *
   * @param   b     the data.
   * @param   off   the start offset in the data.
   * @param   len   the number of bytes to write.
   */
  public void write(byte b[], int off, int len) throws IOException {
    assertOpen();
    if ((off < 0) || (off > b.length) || (len < 0) ||
        ((off + len) > b.length)) {
      throw new IndexOutOfBoundsException();
    } else if (len == 0) {
      return;
    }
    int newcount = count + len;
    if (newcount > buf.length) {
      // Grows to at least the needed count. For example, 64 bytes plus a 200-byte write allocates
      // 264, not 128.
      byte newbuf[] = new byte[Math.max(buf.length << 1, newcount)];
      System.arraycopy(buf, 0, newbuf, 0, count);
      buf = newbuf;
    }
    System.arraycopy(b, off, buf, count, len);
    count = newcount;
  }

  /**
   * Writes the content of this byte array output stream, to the
   * specified <tt>OutputStream</tt> object.
   *
   * @param   out another   output stream.
   */
  public void writeTo(OutputStream out) throws IOException {
    // Still works after close, as do toByteArray, size and toString; only writes and reset check
    // the closed flag.
    out.write(buf, 0, count);
  }

  /**
   * Resets the <code>count</code> field of this byte array
   * output stream to zero, so that all currently accumulated output
   * in the ouput stream is discarded. The output stream can be used again,
   * reusing the already allocated buffer space.
   *
   */
  public void reset() throws IOException {
    assertOpen();
    count = 0;
  }

  /**
   * Creates a newly allocated byte array. Its size is the current
   * size of this output stream and the valid contents of the buffer
   * have been copied into it.
   *
   * @return  the current contents of this output stream, as a byte array.
   * @see     java.io.ByteArrayOutputStream#size()
   */
  public byte[] toByteArray() {
    byte newbuf[] = new byte[count];
    System.arraycopy(buf, 0, newbuf, 0, count);
    return newbuf;
  }

  /**
   * Returns the current size of the buffer.
   *
   * @return  the value of the <code>count</code> field, which is the number
   *          of valid bytes in this output stream.
   * @see     java.io.ByteArrayOutputStream#count
   */
  public int size() {
    return count;
  }

  /**
   * Converts the buffer's contents into a string, translating bytes into
   * characters according to the platform's default character encoding.
   *
   * @return String translated from the buffer's contents.
   */
  public String toString() {
    // Uses the platform charset, so the result can differ between machines.
    return new String(buf, 0, count);
  }

  public void close()
      throws IOException {
    isClosed = true;
  }

  private void assertOpen() throws IOException {
    if (isClosed) {
      throw new IOException("output stream closed");
    }
  }

}
