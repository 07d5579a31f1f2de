/*
 * Reads bytes from a caller's array between a start offset and an end bound without locking,
 * supports mark and reset, and refuses reads after close.
 */
package com.ixvetro.utils;

import java.io.IOException;
import java.io.InputStream;

public class UnsyncByteArrayInputStream extends InputStream {

    protected byte[] buf;
    protected int pos;
    protected int mark;
    protected int count;
    private boolean isClosed;

    public UnsyncByteArrayInputStream(byte[] buf) {
	this.buf = buf;
	this.count = buf.length;
    }
    public UnsyncByteArrayInputStream(byte[] buf, int offset, int length) {
	this.buf = buf;
	this.mark = offset;
	this.pos = offset;
	// The end is clamped to the array length, e.g. a 10-byte array with offset 4 and length 20
	// gives count 10; mark starts at the offset, so reset before any mark returns there.
	this.count = Math.min(offset + length, buf.length);
    }
    public int read() throws IOException {
      assertOpen();
	// Masking with 0xff yields 0 to 255, so a stored byte of -1 is not mistaken for end of stream.
	return (pos < count) ? (buf[pos++] & 0xff) : -1;
    }
    public int read(byte[] b, int off, int len) throws IOException {
      assertOpen();
	if (b == null) {
	    throw new NullPointerException();
	} else if (off < 0 || off > b.length || len < 0 ||
		   (off + len) > b.length) {
	    throw new IndexOutOfBoundsException();
	}
	if (pos >= count) {
	    return -1;
	}
	if ((pos + len) > count) {
	    len = (count - pos);
	}
	if (len <= 0) {
	    return 0;
	}
	System.arraycopy(buf, pos, b, off, len);
	pos += len;
	return len;
    }
    public long skip(long n) throws IOException {
      assertOpen();
	if ((pos + n) > count) {
	    n = (count - pos);
	}
	// A negative n, or no bytes left, returns 0 without moving the position.
	if (n <= 0) {
	  return 0;
	}
	pos += n;
	return n;
    }
    public int available() throws IOException {
      assertOpen();
	return count - pos;
    }
    public boolean markSupported() {
	return true;
    }
    public void mark(int readLimitIgnored) {
	mark = pos;
    }
    public void reset() throws IOException {
      assertOpen();
	pos = mark;
    }
    public void close() throws IOException {
      isClosed = true;
    }
  private void assertOpen () throws IOException {
    if (isClosed) {
      throw new IOException ("input stream closed");
    }
  }

}
