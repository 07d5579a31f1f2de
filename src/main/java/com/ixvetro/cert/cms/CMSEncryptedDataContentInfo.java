package com.ixvetro.cert.cms;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.cert.AttributeSet;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.Cipher;
import com.ixvetro.crypto.CipherException;
import com.ixvetro.crypto.InvalidKeyException;
import com.ixvetro.crypto.Padding;
import com.ixvetro.crypto.SymmetricKey;
import com.ixvetro.utils.FixedByteArrayOutputStream;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.UnsyncByteArrayOutputStream;
import com.ixvetro.utils.Utils;
import com.ixvetro.utils.VersionException;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

/**
 * Represents a CMS encryptedData content. The version is 2 when unprotected attributes are present
 * and 0 otherwise.
 */
public class CMSEncryptedDataContentInfo extends CMSContentInfo
{

    
    private boolean detached = false;
    private ASN1Integer version;
    private AttributeSet unprotectedAttributes; 
    private EncryptedContentInfo encryptedInfo;

    /**
	@return A AttributeSet containing the unprotected
	    CMS <i>Attributes</i>, if any.
     */
    public AttributeSet getUnprotectedAttributes()
    {
	return unprotectedAttributes;
    }
    /**
	Decrypts the encrypted content information
	@param key Decrypting symmetric key 
	@return enclosed Content information where the enclosed content
	is decrypted.
     */
    public CMSContentInfo getEnclosed(SymmetricKey key)
	throws AlgorithmIdentifierException, InvalidKeyException,
	    CipherException, InvalidInputException
    {
	return encryptedInfo.decryptContent(key);
    }

    /**
	@return EncryptedData version number.
     */
    public BigInteger getVersionNumber()
    {
	return version.getValue();
    }

    /**
	@return An AlgorithmIdentifier describing the encryption algorithm
	    and optional parameters.
     */
    public AlgorithmIdentifier getContentEncryptionAlgID()
    {
	return encryptedInfo.getAlgorithmIdentifier();
    }

    public String toString() 
    {
	String dStatus="";
	if (isDetached())
	    dStatus = "Detached ";
	StringBuffer toReturn = 
	    new StringBuffer(dStatus+"CMS 'encrypted-data' object\n");

	toReturn.append("Version: " + getVersion().intValue() + "\n");
	toReturn.append(encryptedInfo);
	toReturn.append("Unprotected Attributes: " +
	    ((unprotectedAttributes == null)?"Missing\n":"Present\n"));

	return toReturn.toString();
    }

    /**
     * Cached encoding from getExposedContent; update() clears it.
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
	if (!version.equals(0) && !version.equals(2))
	    throw new VersionException("Expected Version 0 or 2 "+
					"But Got "+version.getValue());

	encryptedInfo = new EncryptedContentInfo(seqInput);

	// Version 2 requires the [1] unprotected attributes; versions other than 2 never read them.
	if (version.equals(2))
	{
	    if (seqInput.hasMoreData())
	    {
		int tag = seqInput.getCurrentTag();

		if (tag==1)
		{
		    // read the implicitly tagged [1] attributes as a SET
		    seqInput.setCurrentTag(17);
		    unprotectedAttributes = new AttributeSet(seqInput);
		}
		else
		    throw new InvalidInputException(
			"Expected Unprotected Attributes IMPLICIT TAG [1]");
	    }
	    else
	    throw new InvalidInputException(
			"Version 2 - Expected Unprotected Attributes");
	}

	// Terminate before the detached check so any trailing data is rejected.
	seqInput.terminate();
	if (encryptedInfo.getContentType().equals(CMS.id_data) &&
		encryptedInfo.getEncryptedContent() == null)
	    detached = true;
    }

    protected void setExposedContent(byte[] eContent)
    {
	this.exposedContent = eContent;
    }

    public CMSEncryptedDataContentInfo() 
    {
	super(CMS.id_encryptedData);
    }

    public boolean equals(Object o)
    {
	if (!(o instanceof CMSEncryptedDataContentInfo))
	    return false;

	// Equality compares hash codes of the full encodings, so hash collisions compare equal.
	return hashCode() == o.hashCode();
    }

    public int hashCode()
    {
	try { 
	    UnsyncByteArrayOutputStream outStream = 
		new UnsyncByteArrayOutputStream();

	    output(outStream);
	    return new String(outStream.toByteArray()).hashCode();
	} catch (IOException e) { throw new StreamableOutputException(e.toString()); }
    }

    /**
     * Set the encrypted content of this object.
     * @param encrypted The encrypted content bytes
     */
    public void setEnclosed(byte[] encrypted)
    {
	encryptedInfo.setEncryptedContent(encrypted);
	update();
    }

    /**
        intialize CMS object from an input stream.
        Reads the stream and sets up the object accordingly.
        @param input Input stream
     */
    public CMSEncryptedDataContentInfo(InputStream input) throws IOException 
    {
	super(CMS.id_encryptedData);
	input(input);
    }

    /**
	@param data Payload to wrap
	@param key Symmetric key to wrap in.
	@param algID Algorithm Identifier scheme to use for encryption.
    */
    public CMSEncryptedDataContentInfo(CMSContentInfo data, SymmetricKey key
			    , AlgorithmIdentifier algID)
		throws CipherException, AlgorithmIdentifierException,
		InvalidKeyException
    {
	this(data, key, algID, null);
    }

    /**
    @param data Payload to wrap
    @param key Symmetric key to wrap in.
    @param algID Algorithm Identifier scheme to use for encryption.
    @param unprotectedAttributes Unprotected attributes, or null for none.
    */
    public CMSEncryptedDataContentInfo(CMSContentInfo data, SymmetricKey key
			    , AlgorithmIdentifier algID
			    , AttributeSet unprotectedAttributes)
	throws CipherException, AlgorithmIdentifierException,
		InvalidKeyException
    {
	super(CMS.id_encryptedData);
	if (data == null) 
	    throw new IllegalArgumentException("Null Content Info");

	// Content is always encrypted with PKCS#5 padding.
	Cipher encrypter = Cipher.getInstance(algID, key, Padding.PKCS5);
	encryptedInfo = new EncryptedContentInfo(data, encrypter);

	this.unprotectedAttributes = unprotectedAttributes;

	// A null attribute set gives version 0, and any set gives version 2.
	if (unprotectedAttributes == null)
	    version = new ASN1Integer(0L);
	else
	    version = new ASN1Integer(2L);
    }

    /**
	@return encrypted payload of this object.
     */
    public byte[] getEncryptedContent()
    {
	return encryptedInfo.getEncryptedContent();
    }

    /**
        @return The content type OID for the encapsulated content information
     */
    public ASN1ObjectID getEnclosedContentType()
    {
	return encryptedInfo.getContentType();
    }

    /**
	Set the unprotected attributes describing this object.
	@param ats A set of unprotected attributes. Each attribute
		can have an arbitrary number of values.
     */
    public void setUnprotectedAttributes(AttributeSet ats)
    {
	unprotectedAttributes = ats;
	update();
    }

    protected byte[] getExposedContent()
    {
	if (exposedContent == null)
	{
	    if (encryptedInfo == null)
		return null; // if not initialized then return null
	    try
	    {
		UnsyncByteArrayOutputStream temp = 
			new UnsyncByteArrayOutputStream();

		// The version is worked out again at each encoding, so that it matches attributes set
		// after construction.
		if (unprotectedAttributes == null)
		    version = new ASN1Integer(0L);
		else
		    version = new ASN1Integer(2L);

		version.output(temp);

		encryptedInfo.output(temp);
		if (unprotectedAttributes != null)
		{

		    // The attribute SET is written with an implicit [1] tag, which is the form
		    // inputContent expects.
		    ASN1GenericConstructed atSet =
			(ASN1GenericConstructed)(
			    ASN1Utils.addImplicitTag(
				unprotectedAttributes, 1)
			    );

		    atSet.output(temp);
		}
		byte[] content = temp.toByteArray();

		// The sequence header needs the content length, so the body is encoded first and the
		// header is put in front of it afterwards.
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
		
	    } catch (IOException output) { 
		throw new StreamableOutputException(output.toString()); 
	    }
	    catch (NullPointerException notInitialized) 
		{ 
		    throw new StreamableOutputException(
			"CMS Object is not initialized: " + 
			    notInitialized.toString()); 
		}
	}
	return exposedContent;
    }

    public void writeDetached(boolean d)
    {
	detached = d;
	// The flag is also passed to the encrypted info, which decides whether the ciphertext is
	// written.
	encryptedInfo.setDetached(d);
	this.update();
    }
    /**
	@return true if this data is detached, false otherwise
     */
    public boolean isDetached()
    {
	// The detached state is taken only from whether the ciphertext is present, not from the
	// detached field.
	if (encryptedInfo.getEncryptedContent() == null)
	    return true;

	return false;
    }

    /**
        @return Returns the version number
     */
    public ASN1Integer getVersion()
    {
	return version;
    }
}
