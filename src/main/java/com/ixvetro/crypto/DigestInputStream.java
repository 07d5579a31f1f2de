package com.ixvetro.crypto;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Used to update a digest of the input stream.
 * The stream being updated is the stream through
 * which input is read.
 */
public class DigestInputStream extends FilterInputStream {
    protected MessageDigest messageDigest;

    /**
     * Create a digest input stream filtering through an
     * input stream.
     * @param in  stream through which the read input will be output
     * @param d message digest to be used to digest the bits read in.
     */
    public DigestInputStream(InputStream in, MessageDigest d) {
	super(in);
	messageDigest = d;
    }

    /**
     * Bytes are digested only when one was actually read; end of stream (-1) is not fed to the
     * digest.
     */
    public synchronized int read() throws IOException {
	int res;

	if ((res = in.read()) != -1) {
	    messageDigest.update((byte)res);
	}
	return res;
    }

    /**
     * Reads byte by byte through read() so each byte is digested exactly once.
     */
    public int read(byte b[], int off, int len) throws IOException {
	int i;

	for (i = 0; i < len; i++) {
	    int ch = read();
	    if (ch == -1) break;
	    b[off + i] = (byte)ch;
	}
	// Returns -1 only when nothing was read, including when len is 0.
	return (i != 0) ? i : -1;
    }

    /**
     * Get the digest bytes corresponding to the data read in.
     * @return digest bytes
     */
    public byte[] computeCurrent() {
	messageDigest.computeCurrent();
	// Returns the digest's own buffer rather than a copy.
	return messageDigest.digestBits;
    }

    /**
     * Get the message digest used to digest the input.
     * @return the message digest
     */
    public MessageDigest getMessageDigest() {
	return messageDigest;
    }

    /**
     * Set the message digest to be used to digest the input.
     * @param d message digest
     */
    public void setMessageDigest(MessageDigest d) {
	messageDigest = d;
    }
}
