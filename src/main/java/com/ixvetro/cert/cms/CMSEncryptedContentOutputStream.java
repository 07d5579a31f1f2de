package com.ixvetro.cert.cms;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.crypto.Cipher;
import com.ixvetro.crypto.CipherException;
import com.ixvetro.utils.OutputGenerationException;
import com.ixvetro.utils.UnsyncByteArrayOutputStream;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes an EncryptedContentInfo as it streams, encrypting the content
 * with a cipher that is already keyed (CBC is chained across writes, the
 * padding is added in finish()).
 * <pre>
 * EncryptedContentInfo ::= SEQUENCE {
 *     contentType ContentType,
 *     contentEncryptionAlgorithm ContentEncryptionAlgorithmIdentifier,
 *     encryptedContent [0] IMPLICIT EncryptedContent OPTIONAL }
 * </pre>
 * The SEQUENCE has indefinite length. The encrypted content is either a
 * constructed [0] of OCTET STRING segments (default) or, with definite
 * length, one primitive [0] written at the end.
 */
class CMSEncryptedContentOutputStream extends OutputStream
{
    /**
     * Plaintext collected before a segment is encrypted; a multiple of
     * every block size in use.
     */
    private static final int SEGMENT = 4096;

    private OutputStream out;
    private Cipher cipher;
    private ASN1ObjectID contentType;
    private boolean definite = false;
    private boolean headerWritten = false;
    private boolean finished = false;
    private byte[] buffer = new byte[SEGMENT];
    private int count = 0;
    private UnsyncByteArrayOutputStream held;

    /**
     * Nothing is written until the header is asked for or the first byte
     * arrives.
     */
    CMSEncryptedContentOutputStream(OutputStream out, Cipher cipher, ASN1ObjectID contentType)
    {
	this.out = out;
	this.cipher = cipher;
	this.contentType = contentType;
    }

    /**
     * Chooses the encoding of the encrypted content; only has an effect
     * before the header is written.
     * @param definite true for one primitive [0], false (default) for
     *        indefinite-length segments
     */
    void setDefiniteLength(boolean definite)
    {
	// Once the header is out, the [0] has been opened in one form, so a later change would mix the
	// two encodings.
	if (!headerWritten)
	    this.definite = definite;
    }

    void writeHeader(boolean indefinite) throws IOException
    {
	setDefiniteLength(!indefinite);
	writeHeader();
    }

    private void writeHeader() throws IOException
    {
	if (headerWritten)
	    return;
	// Opens the SEQUENCE; finish() closes it with an end-of-contents marker.
	ASN1Utils.outputHeader(out, 16, 0);
	contentType.output(out);
	// Taken before any encryption, so that it carries the initial IV.
	cipher.getAlgID().output(out);
	// Definite mode collects ciphertext in memory, because the length of the primitive [0] must be
	// known before its header; indefinite mode opens the constructed [0] at once.
	if (definite)
	    held = new UnsyncByteArrayOutputStream();
	else
	    ASN1Utils.outputHeader(out, 0, 128);
	headerWritten = true;
    }

    public void write(int b) throws IOException
    {
	writeHeader();
	buffer[count++] = (byte) b;
	if (count == buffer.length)
	    encryptBuffer();
    }

    public void write(byte[] b, int off, int len) throws IOException
    {
	writeHeader();
	while (len > 0) {
	    int n = Math.min(len, buffer.length - count);
	    System.arraycopy(b, off, buffer, count, n);
	    count += n;
	    off += n;
	    len -= n;
	    if (count == buffer.length)
		encryptBuffer();
	}
    }

    /**
     * Encrypts the whole blocks of the buffer and keeps the remainder.
     */
    private void encryptBuffer() throws IOException
    {
	// Rounds down to whole blocks: with 8-byte blocks and count 20, n is 16 and 4 bytes stay
	// buffered. A full 4096-byte buffer is encrypted entirely, leaving count 0.
	int n = count - count % cipher.blockSize();
	if (n == 0)
	    return;
	byte[] ct = new byte[n];
	try {
	    cipher.encrypt(buffer, 0, n, ct, 0);
	} catch (CipherException e) {
	    throw new OutputGenerationException(e);
	}
	// The leftover, always shorter than one block, moves to the front so later writes append to it
	// in order.
	System.arraycopy(buffer, n, buffer, 0, count - n);
	count -= n;
	emit(ct);
    }

    private void emit(byte[] ct) throws IOException
    {
	// Skipped so that no zero-length OCTET STRING segment appears in the constructed [0].
	if (ct.length == 0)
	    return;
	if (definite)
	    held.write(ct, 0, ct.length);
	else
	    ASN1OctetString.outputValue(out, ct);
    }

    /**
     * Encrypts and pads the rest, then closes the [0] and the SEQUENCE.
     * The underlying stream stays open. Calling it again has no effect.
     */
    void finish() throws IOException
    {
	if (finished)
	    return;
	writeHeader();
	encryptBuffer();
	// With a block size of 1, encryptBuffer has already taken every byte and there is no padding
	// step.
	if (cipher.blockSize() > 1) {
	    // The tail holds 0 to blockSize-1 bytes; the padding call is made even when it is empty.
	    byte[] tail = new byte[count];
	    System.arraycopy(buffer, 0, tail, 0, count);
	    try {
		emit(cipher.encrypt(tail, true));
	    } catch (CipherException e) {
		throw new OutputGenerationException(e);
	    }
	}
	count = 0;
	if (definite) {
	    byte[] ct = held.toByteArray();
	    // Written as one primitive [0] of the full padded ciphertext.
	    ASN1OctetString.outputValueWithTag(out, ct, 0, ct.length, 0);
	} else {
	    ASN1Utils.outputEndOfContents(out);  // [0]
	}
	ASN1Utils.outputEndOfContents(out);      // SEQUENCE
	finished = true;
    }
}
