package com.ixvetro.cert.cms;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.AuthenticationException;
import com.ixvetro.crypto.MessageDigest;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.Utils;
import com.ixvetro.utils.VersionException;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

/**
 CMSDigestedDataInputStream reads the content wrapped in a CMS digestedData
 object as a stream, digesting it while it is read. Once all content has
 been read, verify() compares the computed digest with the one carried
 in the object.
 */
public class CMSDigestedDataInputStream extends CMSInputStream
{
    /**
     * The header is read lazily on the first call that needs it, so the constructors themselves
     * never read from the stream.
     */
    private boolean headerRead=false;
    private boolean terminated;
    private ASN1Integer version;

    private AlgorithmIdentifier digestAlgID;
    private ASN1ObjectID enclosedContentType;
    private EncapsulatedContentInputStream contentInput;
    private byte[] digest;
    private MessageDigest messageDigest;
    private boolean fromConnector;

    private byte[] computedDigest;
    private ASN1ConstructedInputStream outerStream;
    private ASN1ConstructedInputStream constructedStream;
    private ASN1ConstructedInputStream sequenceStream;

    /**
        Mark/reset methods are currently not supported and hence
        this method returns false, no matter how you look at it.
     */
    public boolean markSupported() { return false; }

    /**
     * Finishes the content, reads the trailing digest and closes the nested encodings in reverse
     * order of opening. Calling it twice has no effect.
     */
    public void terminate() throws IOException
    {
	    if (terminated) return;
	    contentInput.finish();
	    // The stored digest comes after the content, so it is only available once the content has
	    // been fully read.
	    digest = ASN1OctetString.inputValue(sequenceStream);
	    sequenceStream.terminate();
	    // Only a stream that opened the outer ContentInfo and its [0] wrapper closes them here.
	    if (!fromConnector)
	    {
	        constructedStream.terminate();
	        outerStream.terminate();
	    }
	    // The computed digest covers only the content bytes that passed through read(); skipped
	    // bytes are not included.
	    messageDigest.computeCurrent();
            computedDigest = messageDigest.getDigestBits();
            terminated = true;
    }

    /**
        @return The digest value of the encapsulated content
     */
    public byte[] getDigest() throws IOException
    {
	// Null until terminate() has run, because the digest field follows the content.
	return digest;
    }

    /**
        @return The AlgorithmIdentifier describing the digest algorithm used
     */
    public AlgorithmIdentifier getDigestAlgID() 
					throws IOException
    {
        readHeader();
	return digestAlgID;
    }

    /**
        @returns The number of content bytes that can be read
        without blocking. Note that a return value of zero does not mean
        that we are at EOF: there may still be remaining bytes
        which will be available after further reads.
     */
    public int available() throws IOException
    {
	readHeader();
        return contentInput.available();
    }

    public ASN1Integer getVersion() 
					throws IOException
    {
        readHeader();
	return version;
    }

    /**
        @see available()
        @returns the number of content bytes actually skipped.
     */
    public long skip(long count) throws IOException
    {
	readHeader();
	// Skipped bytes are not passed to the digest, so verify() will fail if any content was
	// skipped.
	return contentInput.skip(count);
    }

    /**
	mark/reset are not currently supported.
     */
    public void reset() throws IOException
    {
	throw new IOException("mark/reset not supported");
    }
    /**
        mark/reset are not currently supported.
     */
    public void mark(int readlimit)
    {
    }

    /**
	Verify the digest of the digested data. 
	Reading is finished first if it has not been already, then the
	computed digest is compared against the digest in the object.
     */
    public void verify() 
	throws AuthenticationException, IOException
    {
	if (!headerRead)
	throw new AuthenticationException("No input read");

	// terminate() reads the stored digest, so verify() can only run after the header has been
	// read.
	terminate();
	if (!Utils.areEqual(computedDigest, digest))
	    throw new AuthenticationException("Message digest is incorrect");
    }


    public CMSDigestedDataInputStream(InputStream data)
    {
	super(data);
	terminated = false;
	fromConnector = false;
    }

    private void readHeader() 
					throws IOException
    {
            if (headerRead) return;

	    if (!fromConnector)
	    {
		outerStream = new ASN1SequenceInputStream(in);
		ASN1ObjectID dataType = new ASN1ObjectID(outerStream); 
		if (!CMS.id_digestedData.equals(dataType))
		    throw new InvalidInputException(
			"Content-type 'id-digestedData' expected.");


		// Explicit [0] tag that wraps the content of the outer ContentInfo.
		constructedStream =
			new ASN1ConstructedInputStream(outerStream, 0x00);

		sequenceStream =
			new ASN1SequenceInputStream(constructedStream);
	    }
	    else
	    {
		sequenceStream = new ASN1SequenceInputStream(in);
	    }
	    version = new ASN1Integer(sequenceStream);
	    if (!version.equals(0) && !version.equals(2))
		throw new VersionException("Expected Version 0 or 2 "+
					    "but got Version " + version.getValue());

	    digestAlgID = new AlgorithmIdentifier(sequenceStream);

	    try {
		// The digest engine must exist before any content is read, since every read feeds it.
		messageDigest = MessageDigest.getInstance(digestAlgID);
	    } catch (AlgorithmIdentifierException e)
	    {
		throw new InvalidInputException(
		    "Unrecognized algorithm identifier or invalid parameters");
	    }
	    contentInput = new EncapsulatedContentInputStream(sequenceStream);

	    enclosedContentType = contentInput.getContentType();

	    // Same version rule as in the ContentInfo form: version 0 for id-data content, version 2
	    // for any other type.
	    if (enclosedContentType.equals(CMS.id_data) &&
		    !version.equals(0))
	    {
		throw new VersionException("Expected Version 0 but got "
				    + "Version " + version.getValue());
	    }
	    if (!enclosedContentType.equals(CMS.id_data) &&
		    !version.equals(2))
	    {
		throw new VersionException("Expected Version 2 but got "
				    + "Version " + version.getValue());
	    }
	    headerRead = true;
    }

    /**
        @param connector Decapsulate a digested data content inside
        the information provided by this input connector.
     */
    public CMSDigestedDataInputStream(CMSInputConnector connector)
    {
	super(connector.getInputStream());
	terminated = false;
	fromConnector = true;
    }

    public BigInteger getVersionNumber()
				throws IOException
    {
        readHeader();
	return version.getValue();
    }

    /**
	@return ContentType OID for the content encapsulated
    in the digestedData object.
     */
    public ASN1ObjectID getEnclosedContentType() 
			throws IOException
    {
        readHeader();
	return enclosedContentType;
    }

    /**
        Read a single byte of content and add it to the digest.
        @return the next content byte in the stream.
     */
    public int read() throws IOException
    {
        readHeader();
        int next = contentInput.read();
        // End of content triggers terminate(), so the stored and computed digests are ready as
        // soon as reading hits EOF.
        if (next == -1)
            terminate();
        else
            messageDigest.update((byte)next);

        return next;
    }

    /**
     * Read content and add it to the digest.
     * @param buffer A buffer to store the content read.
     * There is no guarantee that the buffer
     * will fill up before returning.
     * @return the number of content bytes read.
     * @exception IOException Passes exceptions from the base
     *	stream or invalid input.
     */
    public int read(byte[] buffer, int offset, int count) 
			throws IOException
    {
        readHeader();
        int next = contentInput.read(buffer, offset, count);
        if (next == -1)
            terminate();
        else
            messageDigest.update(buffer, offset, next);

        return next;
    }

}
