package com.ixvetro.cert.cms;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Utils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes an EncapsulatedContentInfo as it streams, with indefinite-length
 * encodings. The content goes out as a constructed OCTET STRING made of
 * primitive segments. No cryptography is done here: the callers digest or
 * MAC each byte before writing it.
 * <pre>
 * EncapsulatedContentInfo ::= SEQUENCE {
 *     eContentType ContentType,
 *     eContent [0] EXPLICIT OCTET STRING OPTIONAL }
 * </pre>
 */
class CMSContentEncryptor extends OutputStream
{
    /**
     * Largest segment written at once.
     */
    private static final int SEGMENT = 4096;

    private OutputStream out;
    private ASN1ObjectID eContentType;
    private boolean encapsulate;
    private boolean headerWritten = false;
    private boolean contentOpen = false;
    private boolean finished = false;
    private byte[] buffer = new byte[SEGMENT];
    private int count = 0;

    /**
     * Nothing is written until the header is asked for or the first byte
     * arrives.
     * @param out where the encoding goes; never closed here
     * @param eContentType type of the encapsulated content
     * @param encapsulate true to include the content (attached), false to
     *        leave it out (detached)
     */
    CMSContentEncryptor(OutputStream out, ASN1ObjectID eContentType, boolean encapsulate)
    {
	this.out = out;
	this.eContentType = eContentType;
	this.encapsulate = encapsulate;
    }

    /**
     * Writes the SEQUENCE header and the content type, then, if content
     * is to be included, opens the [0] and the constructed OCTET STRING.
     * @param withContent false leaves the eContent out whatever was asked
     *        for (a SignedData without signers)
     */
    void writeContentHeader(boolean withContent) throws IOException
    {
	// Every write path calls this first, so the guard keeps the header to one emission, and the
	// first call decides whether eContent is included.
	if (headerWritten)
	    return;
	ASN1Utils.outputHeader(out, 16, 0);
	eContentType.output(out);
	// When eContent is left out, contentOpen stays false: later writes are dropped and finish
	// closes only the SEQUENCE.
	if (withContent && encapsulate) {
	    ASN1Utils.outputHeader(out, 0, 128);
	    ASN1Utils.outputHeader(out, 4, 0);
	    contentOpen = true;
	}
	headerWritten = true;
    }

    void writeHeader() throws IOException
    {
	writeContentHeader(true);
    }

    void initialize() throws IOException
    {
	writeContentHeader(true);
    }

    public void write(int b) throws IOException
    {
	writeContentHeader(true);
	if (!contentOpen)
	    return;
	// Flushing whenever the buffer fills keeps count below buffer.length between calls, so this
	// index is always in range.
	buffer[count++] = (byte) b;
	if (count == buffer.length)
	    flushSegment();
    }

    public void write(byte[] b, int off, int len) throws IOException
    {
	writeContentHeader(true);
	if (!contentOpen)
	    return;
	while (len > 0) {
	    // Copies at most the free space. For example, with count 4000 and len 500, 96 bytes fill
	    // the segment and are flushed, and 404 start the next one.
	    int n = Math.min(len, buffer.length - count);
	    System.arraycopy(b, off, buffer, count, n);
	    count += n;
	    off += n;
	    len -= n;
	    if (count == buffer.length)
		flushSegment();
	}
    }

    private void flushSegment() throws IOException
    {
	// With count 0 nothing is written, so empty content, or content that is an exact multiple of
	// SEGMENT, adds no empty segment.
	if (count > 0)
	    ASN1OctetString.outputValue(out, buffer, 0, count);
	count = 0;
    }

    /**
     * Writes what is buffered and closes the open encodings. The
     * underlying stream stays open. Calling it again has no effect.
     */
    void finish() throws IOException
    {
	if (finished)
	    return;
	// A stream that never received a byte still gets its header here, so the output is complete
	// even for empty content.
	writeContentHeader(true);
	if (contentOpen) {
	    flushSegment();
	    // End-of-contents markers close the encodings innermost first, the reverse of the order
	    // they were opened.
	    ASN1Utils.outputEndOfContents(out);  // OCTET STRING
	    ASN1Utils.outputEndOfContents(out);  // [0]
	}
	ASN1Utils.outputEndOfContents(out);      // SEQUENCE
	finished = true;
    }

    void finishContent() throws IOException
    {
	finish();
    }
}
