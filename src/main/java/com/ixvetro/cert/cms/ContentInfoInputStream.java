package com.ixvetro.cert.cms;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Header;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1SequenceInputStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Reads an EncapsulatedContentInfo as it streams and serves the octets of
 * its eContent, whether they come as one primitive OCTET STRING or as
 * constructed (BER) segments.
 * <pre>
 * EncapsulatedContentInfo ::= SEQUENCE {
 *     eContentType ContentType,
 *     eContent [0] EXPLICIT OCTET STRING OPTIONAL }
 * </pre>
 * At the end of the content the element is closed, so that the parent
 * stream sits on the field that follows it. Absent content (detached)
 * reads as empty.
 */
class ContentInfoInputStream extends InputStream
{
    private ASN1ConstructedInputStream seq;
    private ASN1ConstructedInputStream ex;
    private ASN1ObjectID eContentType;
    /**
     * The open constructed OCTET STRING levels, innermost last.
     */
    private Vector levels = new Vector();
    /**
     * Where the bytes of the current primitive segment come from.
     */
    private InputStream segment;
    private int remaining = 0;
    private boolean closed = false;

    /**
     * Reads the content type and the header of the content.
     * @param parent positioned on the EncapsulatedContentInfo SEQUENCE
     */
    ContentInfoInputStream(ASN1ConstructedInputStream parent) throws IOException
    {
	seq = new ASN1SequenceInputStream(parent);
	eContentType = new ASN1ObjectID(seq);
	if (seq.hasMoreData()) {
	    ex = new ASN1ConstructedInputStream(seq, 0);
	    openOctetString(ex);
	} else {
	    // With no eContent the element is closed at once, so the first read returns -1.
	    end();
	}
    }

    /**
     * Reads the header of an OCTET STRING (or one of its segments) from
     * the given stream and makes it current.
     */
    private void openOctetString(ASN1ConstructedInputStream from) throws IOException
    {
	ASN1Header h = new ASN1Header(from);
	h.checkTagClass(0);
	h.checkTag(4);
	// A primitive string is read straight from the stream that holds it. A constructed string
	// becomes a new level, and nextSegment opens its segments later.
	if (h.getEncodingMethod() == 0) {
	    segment = from;
	    remaining = h.getBodyLength();
	} else {
	    levels.addElement(new ASN1ConstructedInputStream(from, h));
	}
    }

    /**
     * Makes a segment with bytes left current.
     * @return false at the end of the content, which is then closed
     */
    private boolean nextSegment() throws IOException
    {
	if (closed)
	    return false;
	// This loops because a segment may have zero length or a constructed level may hold no
	// segments. It goes on until bytes are ready or the content ends.
	while (remaining == 0) {
	    if (levels.isEmpty()) {
		end();
		return false;
	    }
	    ASN1ConstructedInputStream top =
		(ASN1ConstructedInputStream) levels.lastElement();
	    // A finished level is closed and popped, and then its parent is asked for its next
	    // segment.
	    if (!top.hasMoreData()) {
		top.terminate();
		levels.removeElementAt(levels.size() - 1);
	    } else {
		openOctetString(top);
	    }
	}
	return true;
    }

    /**
     * Ends the [0] and the SEQUENCE; the parent then sits on the next
     * field.
     */
    private void end() throws IOException
    {
	if (closed)
	    return;
	closed = true;
	if (ex != null)
	    ex.terminate();
	seq.terminate();
    }

    ASN1ObjectID getContentType()
    {
	return eContentType;
    }

    public int read() throws IOException
    {
	if (!nextSegment())
	    return -1;
	int b = segment.read();
	// -1 inside a segment means the body is shorter than its header says.
	if (b == -1)
	    throw new EOFException("Unexpected end of content");
	remaining--;
	return b;
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
	if (len == 0)
	    return 0;
	if (!nextSegment())
	    return -1;
	// The read is capped at remaining so it never runs into the header of the next segment.
	int n = segment.read(b, off, Math.min(len, remaining));
	if (n == -1)
	    throw new EOFException("Unexpected end of content");
	remaining -= n;
	return n;
    }

    public int available() throws IOException
    {
	// This gives 0 at a segment boundary even when more content follows, because the next header
	// is not read here.
	if (closed || remaining == 0)
	    return 0;
	return Math.min(remaining, segment.available());
    }

    public long skip(long n) throws IOException
    {
	// Skipping is done by reading, so segment headers are still parsed. Fewer than n bytes come
	// back only at the end of the content.
	byte[] scratch = new byte[4096];
	long done = 0;
	while (done < n) {
	    int k = read(scratch, 0, (int) Math.min(scratch.length, n - done));
	    if (k == -1)
		break;
	    done += k;
	}
	return done;
    }

    /**
     * Skips what is left of the content and closes the element. Does
     * nothing after the end of the content.
     */
    void skipContent() throws IOException
    {
	byte[] scratch = new byte[4096];
	// Reaching -1 runs end(), so the parent is left on the field that follows.
	while (read(scratch, 0, scratch.length) != -1)
	    ;
    }

    void skipToEnd() throws IOException
    {
	skipContent();
    }

    void finish() throws IOException
    {
	skipContent();
    }
}
