package com.ixvetro.utils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A ByteArrayOutputStream that does not do buffering.
 * Its buffer either fills or it throws an IOException
 * This class helps minimize unnecessary buffer copying.
 * Unlike java.io.ByteArrayOutputStream, this is not synchronized.
 */

public class FixedByteArrayOutputStream extends OutputStream {
    /**
     * count is the number of bytes written, kept between 0 and buf.length.
     */
    protected byte[] buf;
    protected int count;
    private boolean isClosed;

    public FixedByteArrayOutputStream(int size) {
	this(new byte[size]);
    }

    /**
     * The caller's array is used as the buffer without copying, so writes land in it directly.
     */
    public FixedByteArrayOutputStream(byte[] buf) {
	if (buf == null)
	    throw new NullPointerException();
	this.buf=buf;
    }

    /**
     * After closing, any write throws an IOException.
     */
    public void close() throws IOException {
	isClosed=true;
    }

    /** 
     * Resets the byte array so that it can be reused 
     */
    public void reset() {
	// Only the count is reset, and old bytes stay until overwritten. A closed stream stays closed.
	count=0;
    }

    /** 
     * Read the number of bytes written so far 
     */
    public int size() {
	return count;
    }

    /** 
     * Read the size of the full buffer
     */
    public int bufSize() {
	return buf.length;
    }

    /**
     * Gets the contents of the array as a byte array.  Includes only the bytes
     * that have been written so far.
     */
    public byte[] toByteArray() {
	byte[] ret=new byte[count];
	System.arraycopy(buf, 0, ret, 0, count);
	return ret;
    }

    /**
     * Checks to see if buffer is full.  If it is, which it should be,
     * then the buffer is returned.
     *
     * @exception IllegalStateException if the buffer is not full
     */
    public byte[] getBytes() {
	// This returns the internal array itself, not a copy, so it only works when the stream was
	// sized exactly to its output.
	if (count != buf.length)
	    throw new IllegalStateException("getBytes only valid for full buffer");
	return buf;
    }

    public void write(byte[] b) throws IOException {
	write(b,0,b.length);
    }

    public void write(byte[] b, int off, int len) throws IOException {
	assertOpen();
	assertSpaceFor(len);
	System.arraycopy(b, off, buf, count, len);
	count+=len;
    }

    /**
     * Writes a single byte; throws an IOException if the buffer is full.
     */
    public void write(int b) throws IOException {
	assertOpen();
	assertSpaceFor(1);
	buf[count++]=(byte) b;
    }

    private void assertOpen() throws IOException {
	if (isClosed)
	    throw new IOException("output stream closed");
    }

    private void assertSpaceFor(int size) throws IOException {
	// Comparing against the remaining space means a write that does not fit throws before any byte
	// is copied.
	if (size > (buf.length - count))
		throw new IOException("insufficient space in buffer");
    }

}
