package com.ixvetro.crypto;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Used to update a digest of the output stream.
 * The stream being updated is the stream to which
 * output goes.
 */
public class DigestOutputStream extends FilterOutputStream {
    protected MessageDigest messageDigest;

    /**
     * Create a filter stream filtering through an
     * output stream.
     * @param out  stream through which the
     *		   read input will be output
     * @param d message digest to be used to digest the
     * 	      bits output.
     */
    public DigestOutputStream(OutputStream out, MessageDigest d) {
	super(out);
	messageDigest = d;
    }

    /**
     * The digest is updated before the byte is written, so it covers this byte even if the write
     * then fails.
     */
    public synchronized void write(int b) throws IOException {
	messageDigest.update((byte)b);
	out.write(b);
    }

    public void write(byte b[], int off, int len)
				throws IOException {
	int max = off + len;
	// Each byte goes through write(int), so subclass overrides see every byte.
	for (int i = off ; i < max ; i++) {
	    write(b[i]);
	}
    }

    /**
     * Get the digest bytes corresponding to the data written out.
     * @return digest bytes
     */
    public byte[] computeCurrent() {
	messageDigest.computeCurrent();
	// Returns the digest's own buffer rather than a copy.
	return messageDigest.digestBits;
    }

    /**
     * Get the message digest used to digest the output.
     * @return the message digest
     */
    public MessageDigest getMessageDigest() {
	return messageDigest;
    }

    /**
     * Set the message digest to be used to digest the output.
     * @param d message digest
     */
    public void setMessageDigest(MessageDigest d) {
	messageDigest = d;
    }
}
