package com.ixvetro.cert.cms;

import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.MessageDigest;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes digestedData as it streams, using indefinite-length encodings, and appends the digest in
 * terminate().
 */
public class CMSDigestedDataOutputStream extends CMSOutputStream
{
    private boolean  terminated=false;
    private MessageDigest messageDigest;
    private AlgorithmIdentifier digestAlgID;
    private ASN1ObjectID enclosedContentType;
    private boolean fromConnector;
    private boolean detached;
    private CMSContentEncryptor contentOutput;
    private boolean headerWritten=false;

    /**
	This constructor will produce a detached CMS object
	where the digested content is omitted from the resulting
	streams. 
	@see CMSDigestedDataOutputStream(OutputStream, AlgorithmIdentifier, ASN1ObjectID, boolean) 
	@param output
	@param digestAlg 
	@param enclosedContentType 
     */
    public CMSDigestedDataOutputStream(OutputStream output, AlgorithmIdentifier digestAlg, 
	ASN1ObjectID enclosedContentType) throws AlgorithmIdentifierException
    {
	this(output, digestAlg, enclosedContentType, true);
    }

    /**
	@param output The encoded CMS object is written here.
	@param digestAlg Algorithm to use for the message digest
	@param enclosedContentType ContentInfo type OID describing
													the enclosed object.
 */
    public CMSDigestedDataOutputStream(OutputStream output, AlgorithmIdentifier digestAlg, 
	ASN1ObjectID enclosedContentType, boolean detachContent) throws AlgorithmIdentifierException
    {
	super(output);
	messageDigest = MessageDigest.getInstance(digestAlg);
	digestAlgID = digestAlg;
	this.enclosedContentType = enclosedContentType;
	detached = detachContent; 
	fromConnector = false;
    }

    /**
	Write the digested data. All the data is written and
	digested before the method returns.
     */
    public void write(byte[] b, int offset, int length) 
		throws IOException
    {
	// The bytes are added to the digest before writeHeader(), which is harmless because the header
	// itself is never digested.
	messageDigest.update(b, offset, length);
        writeHeader(); // the header is written on first use
	contentOutput.write(b, offset, length);
    }

    /**
	Flush any remaining information to the underlying streams.
	The output stream can not be used after terminate has been
	called.
     */

    public void terminate() throws IOException
    {
	writeHeader();
	contentOutput.finish();
	messageDigest.computeCurrent();
	// The digest is written after the content, which lets the content be streamed without knowing
	// its length in advance.
	ASN1OctetString.outputValue(out,
					messageDigest.getDigestBits());
	// This closes the digestedData sequence. A raw stream also closes the [0] tag and the outer
	// ContentInfo; a connector's outer stream is terminated instead.
	ASN1Utils.outputEndOfContents(out);

	if (!fromConnector)
	{
	    ASN1Utils.outputEndOfContents(out);
	    ASN1Utils.outputEndOfContents(out);
	}
	else
	{
	    // flush the outer stream containing everything
	    CMSOutputStream towards = (CMSOutputStream)out;
	    towards.terminate();
	}
	// Set only after success, so close() retries terminate() if an earlier attempt threw an
	// exception.
	terminated=true;
    }

    public void write(int b) throws IOException
    {
	messageDigest.update((byte)b);
        writeHeader();
	contentOutput.write(b);
    }

    public ASN1ObjectID getExposedContentType()
    {
        return CMS.id_digestedData;
    }

    /**
        @param connectTo The base output stream. 
	@param digestAlg Algorithm to use for the message digest
        @param enclosedContentType ContentInfo type OID describing
							the enclosed object.
	@see CMSDigestedDataOutputStream(OutputStream, AlgorithmIdentifier, ASN1ObjectID)
        The connector is detached by default. Please use 
        CMSDigestedDataOutputStream(CMSOutputConnector,AlgorithmIdentifier,ASN1ObjectID, boolean) 
	to have a non-detached CMS object produced.
		@exception AlgorithmIdentifierException Unrecognized algorithm identifier
     */
    public CMSDigestedDataOutputStream(CMSOutputConnector connectTo, AlgorithmIdentifier digestAlg, 
	ASN1ObjectID enclosedContentType) throws AlgorithmIdentifierException
    {
	this(connectTo, digestAlg, enclosedContentType, true);
    }

    /**
        @param connectTo The base output stream.
	@param digestAlg Algorithm to use for the message digest
        @param enclosedContentType ContentInfo type OID describing
							the enclosed object.
	@param detached If false then the content is included in the
		output, otherwise the produced CMS object is detached.
		@exception AlgorithmIdentifierException Unrecognized algorithm identifier
     */
    public CMSDigestedDataOutputStream(CMSOutputConnector connectTo, AlgorithmIdentifier digestAlg, 
	ASN1ObjectID enclosedContentType, boolean detachContent) throws AlgorithmIdentifierException
    {
	super(connectTo.getOutputStream());
	messageDigest = MessageDigest.getInstance(digestAlg);
	digestAlgID = digestAlg;
	this.enclosedContentType = enclosedContentType;
	detached = detachContent; 
	fromConnector = true;
    }

    private void writeHeader() throws IOException
    {
	if (headerWritten) return;

	if (!fromConnector)
	{
	    // A zero length gives indefinite-length headers, each closed by an end-of-contents marker
	    // in terminate().
	    ASN1Utils.outputHeader(out, 16, 0);
	    CMS.id_digestedData.output(out);
	    // explicit [0] tag around the content
	    ASN1Utils.outputHeader(out, 0, 128);
	}

	ASN1Utils.outputHeader(out, 16, 0);

	// The version chosen here matches the rule that the readers check.
	if (enclosedContentType.equals(CMS.id_data))
		ASN1Integer.outputValue(out, 0);
	else
		ASN1Integer.outputValue(out, 2);

	digestAlgID.output(out);
	// Passing !detached makes a detached stream leave the content bytes out while still digesting
	// them.
	contentOutput = new CMSContentEncryptor(
			out, enclosedContentType, !detached
			);
	contentOutput.writeHeader();
	headerWritten = true;
    }

    public void close() throws IOException
    {
	if (!terminated)
	    terminate();
	super.close();
    }
}
