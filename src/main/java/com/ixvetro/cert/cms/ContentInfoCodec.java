package com.ixvetro.cert.cms;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Header;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Encodes and decodes an EncapsulatedContentInfo in memory.
 * <pre>
 * EncapsulatedContentInfo ::= SEQUENCE {
 *     eContentType ContentType,
 *     eContent [0] EXPLICIT OCTET STRING OPTIONAL }
 * </pre>
 * The eContent is always an OCTET STRING: the data itself for id-data,
 * the DER encoding of the inner structure for any other type. On input the
 * received bytes are kept as the exposed content of the inner object, so
 * that signatures, digests and MACs are checked over them.
 */
class ContentInfoCodec
{
    private CMSContentInfo enclosed;
    private boolean includeContent;

    /**
     * @param enclosed the content to encapsulate
     * @param includeContent false leaves the eContent out (detached)
     */
    ContentInfoCodec(CMSContentInfo enclosed, boolean includeContent)
    {
	this.enclosed = enclosed;
	this.includeContent = includeContent;
    }

    /**
     * Reads one EncapsulatedContentInfo (DER or BER); the stream is left
     * just after it.
     */
    ContentInfoCodec(InputStream in) throws IOException
    {
	// The steps run in encoding order, and each inner element is terminated before its parent, so
	// that the stream ends up just after this element.
	ASN1ConstructedInputStream seq = new ASN1SequenceInputStream(in);
	ASN1ObjectID ct = new ASN1ObjectID(seq);
	byte[] octets = null;
	if (seq.hasMoreData()) {
	    ASN1ConstructedInputStream ex = new ASN1ConstructedInputStream(seq, 0);
	    octets = ASN1OctetString.inputValue(ex);
	    ex.terminate();
	}
	seq.terminate();
	// Detached input stays detached when it is written back out.
	includeContent = (octets != null);

	if (ct.equals(CMS.id_data)) {
	    // The octets are the data itself here, and are null when the content is detached.
	    enclosed = new CMSDataContentInfo(octets);
	    return;
	}
	enclosed = CMSContentInfo.createForContentType(ct);
	if (enclosed == null)
	    throw new InvalidInputException("Unknown/Unsupported content type.");
	if (octets != null) {
	    enclosed.inputContent(new UnsyncByteArrayInputStream(octets));
	    // The received bytes are kept rather than re-encoded, so output writes back exactly what
	    // was read.
	    enclosed.setExposedContent(octets);
	}
    }

    CMSContentInfo getCMSContentInfo()
    {
	return enclosed;
    }

    /**
     * Writes the DER encoding.
     */
    void output(OutputStream out) throws IOException
    {
	ASN1ObjectID ct = enclosed.getContentType();
	// When detached, only the type is written, even if exposed content exists.
	byte[] content = includeContent ? enclosed.getExposedContent() : null;
	int bodyLength = ct.length();
	ASN1Header octetHeader = null;
	ASN1Header explicitHeader = null;
	if (content != null) {
	    octetHeader = ASN1OctetString.makeHeader(content.length);
	    // The [0] wraps the whole OCTET STRING including its header. For example, 200 content
	    // bytes give 3 + 200 = 203 bytes for the string and 3 + 203 = 206 bytes for the [0].
	    explicitHeader = new ASN1Header(0, 128, 1, octetHeader.totalLength());
	    bodyLength += explicitHeader.totalLength();
	}
	ASN1Sequence.makeHeader(bodyLength).output(out);
	ct.output(out);
	if (content != null) {
	    explicitHeader.output(out);
	    octetHeader.output(out);
	    out.write(content);
	}
    }
}
