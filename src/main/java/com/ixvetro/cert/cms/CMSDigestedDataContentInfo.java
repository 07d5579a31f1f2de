package com.ixvetro.cert.cms;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.AuthenticationException;
import com.ixvetro.crypto.MessageDigest;
import com.ixvetro.utils.FixedByteArrayOutputStream;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.UnsyncByteArrayOutputStream;
import com.ixvetro.utils.Utils;
import com.ixvetro.utils.VersionException;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

/**
 * Represents a CMS digestedData content: a version, the digest algorithm, the encapsulated content
 * and the digest over it. The version is kept as 0 when the enclosed type is id-data and 2
 * otherwise.
 */
public class CMSDigestedDataContentInfo extends CMSContentInfo
{

    
    private boolean detached = false;
    private ASN1Integer version;
    private byte[] digest;
    private AlgorithmIdentifier digestAlgID;
    private CMSContentInfo enclosed;


    /**
 * @return The digest value of the encapsulated content
     */
    public byte[] getDigest()
    {
        return digest;
    }

    public BigInteger getVersionNumber()
    {
	return version.getValue();
    }

    public String toString() 
    {
	StringBuffer toReturn = new StringBuffer(32);
	toReturn.append("Version: " + version.intValue() + "\n");
	toReturn.append("DigestAlgID: " + digestAlgID.toString() + "\n");
	toReturn.append("Encapsulated Content-Type: " + 
			enclosed.getContentType() + "\n");
	if (isDetached())
	    toReturn.append("detached CMS 'digestedData' object \n");
	else
	    toReturn.append("CMS 'digestedData' object, encloses " 
			    + enclosed.toString()+"\n");

	toReturn.append("Digest: " + Utils.toHexString(digest));
	return toReturn.toString();
    }

    /**
     * Cached encoding from getExposedContent; update() clears it so that every setter forces a new
     * encoding.
     */
    private byte[] exposedContent = null;

    protected void update()
    {
	super.update();
	exposedContent = null;
    }

    protected void inputContent(InputStream input) throws IOException
    {
	ASN1ConstructedInputStream seqInput = 
			new ASN1SequenceInputStream(input);
	version = new ASN1Integer(seqInput);
	// The version is checked twice: here for its range alone, and again after the content is read,
	// when the enclosed type is known.
	if (!version.equals(0) && !version.equals(2))
	    throw new VersionException("Expected Version 0 or 2 "+
					"but got Version " + version.getValue());

	digestAlgID = new AlgorithmIdentifier(seqInput);

	ContentInfoCodec cont = new ContentInfoCodec(seqInput);
	enclosed = cont.getCMSContentInfo();

	digest = new ASN1OctetString(seqInput).getValue();

	// Terminate before the type checks so the whole sequence is consumed and any trailing data is
	// rejected first.
	seqInput.terminate();
	// id-data content requires version 0; any other enclosed type requires version 2.
	if (enclosed.getContentType().equals(CMS.id_data) &&
		!version.equals(0))
	{
	    throw new VersionException("Expected Version 0 for id-data "+
		"content type but got Version " + version.getValue());
	}
	if (!enclosed.getContentType().equals(CMS.id_data) &&
		!version.equals(2))
	{
	    throw new VersionException("Expected Version 2 for non id-data "+
		"content type but got Version " + version.getValue());
	}

	// A detached enclosed content marks this object detached, so the content is left out when it
	// is written again.
	if (enclosed.isDetached())
	    detached = true;
    }
    /**
	Create a Content Info object representing DigestedData.
	The resulting object is not initialized and should be set
	with a call to input.
     */
    public CMSDigestedDataContentInfo() 
    {
	super(CMS.id_digestedData);
    }

    protected void setExposedContent(byte[] eContent)
    {
	this.exposedContent = eContent;
    }

    public boolean equals(Object o)
    {
	if (!(o instanceof CMSDigestedDataContentInfo))
	    return false;

	// Equality compares the full encodings byte for byte.
	return Utils.areEqual(Utils.toBytes(this), Utils.toBytes((CMSDigestedDataContentInfo) o));
    }
    /**
        Create a Content Info object representing DigestedData.
        @param enclosed The encapsulated content information.
        @param digestAlg The
        	algorithm to use in computing the message digest
        @param digest a pre-computed value of the message digest
     */
    public CMSDigestedDataContentInfo(CMSContentInfo enclosed, 
		    		AlgorithmIdentifier digestAlg,
		    		byte[] digest) 
    {
	super(CMS.id_digestedData);
	if (enclosed == null) 
	    throw new IllegalArgumentException("Null Content Info");

	this.enclosed = enclosed;
	digestAlgID = digestAlg;
	if (digest == null)
	    throw new IllegalArgumentException("Null Pre-Computed Digest Value");
	this.digest = digest;

	// The version follows the enclosed type, with the same rule that inputContent enforces on
	// parsed input.
	if (enclosed.getContentType().equals(CMS.id_data))
	    version = new ASN1Integer(0L);
	else
	    version = new ASN1Integer(2L);
    }

    public int hashCode()
    {
	try { 
	
	    UnsyncByteArrayOutputStream outStream = 
		new UnsyncByteArrayOutputStream();

	    output(outStream);

	    // The hash is taken over a String built from the encoded bytes with the platform charset,
	    // so equal encodings always give equal hashes.
	    return new String(outStream.toByteArray()).hashCode();

	} catch (IOException e) { throw new StreamableOutputException(e.toString()); }
    }

    /**
	Sets the content (plaintext) to authenticate or digest.
	@see getEnclosed
     */
    public void setEnclosed(CMSContentInfo enclosed)
    {
	if (enclosed == null)
	    throw new IllegalArgumentException("Null Content Info");

	this.enclosed = enclosed;
	if (enclosed.getContentType().equals(CMS.id_data))
	    version = new ASN1Integer(0L);
	else
	    version = new ASN1Integer(2L);
	update();
    }

    /**
        intialize CMS object from an input stream.
        Reads the stream and sets up the object accordingly.
        @param input Input stream
     */
    public CMSDigestedDataContentInfo(InputStream input) throws IOException
    {
	super(CMS.id_digestedData);
	input(input);
    }

    /**
	@return The AlgorithmIdentifier describing the digest algorithm used
     */
    public AlgorithmIdentifier getDigestAlgID()
    {
	return digestAlgID;
    }

    /**
	Create a Content Info object representing digestedData.
	The message digest of the enclosed content is computed here.
	@param enclosed The encapsulated content information
        @param digestAlg The algorithm to use in computing the message
			digest

	@exception AlgorithmIdentifierException Unsupported or invalid
			digest algorithm
     */
    public CMSDigestedDataContentInfo(CMSContentInfo enclosed, 
		    		AlgorithmIdentifier digestAlg) 
				    throws AlgorithmIdentifierException
    {
	super(CMS.id_digestedData);
	if (enclosed == null)
	    throw new IllegalArgumentException("Null Content Info");

	this.enclosed = enclosed;
	digestAlgID = digestAlg;

	// The digest is computed once here; if the enclosed content is changed later, the stored
	// digest is not recomputed.
	MessageDigest digester = MessageDigest.getInstance(digestAlg);
	digest = enclosed.computeDigest(digester);

	if (enclosed.getContentType().equals(CMS.id_data))
	    version = new ASN1Integer(0L);
	else
	    version = new ASN1Integer(2L);
    }

    /**
        @return The content type OID for the encapsulated content information
     */
    public ASN1ObjectID getEnclosedContentType()
    {
	return enclosed.getContentType();
    }

    /**
        Returns the content (plaintext) of the digestedData object.
        The enclosed content is a CMSContentInfo object.
        @see setEnclosed(CMSContentInfo) 
	@return The content returned as a CMSContentInfo object.
     */
    public CMSContentInfo getEnclosed()
    {
	return enclosed;
    }

    /**
	@return CMS object encoded as ASN.1 binary data for exposure
	to applications or other components
        or null if the object is not properly initialized.
     */

    protected byte[] getExposedContent()
    {
	if (exposedContent == null)
	{
	    if (enclosed == null)
		return null; // if not initialized then return null
	    try
	    {
		UnsyncByteArrayOutputStream temp = 
			new UnsyncByteArrayOutputStream();

		version.output(temp);
		digestAlgID.output(temp);

		// The codec is given !detached, so a detached object writes the enclosed ContentInfo
		// without its content bytes.
		ContentInfoCodec cont = 
			new ContentInfoCodec(enclosed, !detached);
		cont.output(temp);

		ASN1OctetString.outputValue(temp, digest);

		byte[] content = temp.toByteArray();

		// The sequence header can only be built once the content length is known, so the body is
		// encoded first and the header is put in front of it afterwards.
		byte[] header = Utils.toBytes(
			    ASN1Sequence.makeHeader(content.length)
			    );

		FixedByteArrayOutputStream output = 
				new FixedByteArrayOutputStream(
				    header.length + content.length
				    );

		output.write(header, 0, header.length);
		output.write(content, 0, content.length);

		exposedContent = output.toByteArray();
		
	    } catch (IOException output) { throw new StreamableOutputException(output.toString()); }
	    catch (NullPointerException notInitialized) 
		{ 
		    throw new StreamableOutputException(
			"CMS Object is not initialized: " + 
			    notInitialized.toString()); 
		}
	}
	return exposedContent;
    }

    /**
	Verify the digested data content. The enclosed content
	is authenticated by computing the digest value and comparing
	it against the digest in the CMS Object.
	@exception AlgorithmIdentifierException Unsupported or invalid
	digest algorithm.
	@exception AuthenticationException Digest authentication failure
     */
    public void verify() 
		throws AuthenticationException, AlgorithmIdentifierException
    {
	MessageDigest digester = MessageDigest.getInstance(digestAlgID);
	byte[] computedDigest = enclosed.computeDigest(digester);
	// Verification recomputes the digest over the current enclosed content with the stored
	// algorithm; any byte difference throws.
	if (! Utils.areEqual(computedDigest, digest))
	    throw new AuthenticationException("Message digest is incorrect.");
    }

    /**
        Detached data will be encoded as if the data octet string is
        not present.  The caller is responsible for providing encapsulated
        content in some other way (eg. a seperate output stream).
     */
    public boolean isDetached()
    {
        // An object with no enclosed content counts as detached.
        if (enclosed == null)
            return true;

        ASN1ObjectID type = enclosed.getContentType();

        // These container types always carry their own encoding and are never treated as detached.
        if (type.equals(CMS.id_digestedData) ||
            type.equals(CMS.id_signedData) ||
            type.equals(CMS.id_ct_authData) ||
            type.equals(CMS.id_encryptedData) ||
            type.equals(CMS.id_envelopedData))

        {
            return false;
        }

        return enclosed.isDetached();
    }

    /**
     * Only changes how the content is encoded on output; the update() call drops the cached
     * encoding.
     */
    public void writeDetached(boolean d)
    {
        this.detached = d;
        update();
    }
    /**
        @return The INTEGER encoded version number of this structure.
     */
    public ASN1Integer getVersion()
    {
	return version;
    }
}
