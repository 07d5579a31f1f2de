package com.ixvetro.cert.cms;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.Cipher;
import com.ixvetro.crypto.CipherException;
import com.ixvetro.crypto.InvalidKeyException;
import com.ixvetro.crypto.SymmetricKey;
import com.ixvetro.utils.InvalidInputException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an EncryptedContentInfo and serves the decrypted content.
 * The whole element is read and decrypted by the constructor, so the
 * parent stream is left on the field that follows it (the callers read
 * the unprotected attributes from there, whether or not the content has
 * been read).
 */
class CMSEncryptedContentInputStream extends InputStream
{
    private ASN1ObjectID contentType;
    private AlgorithmIdentifier algID;
    private byte[] content;
    private int pos = 0;

    /**
     * @param parent positioned on the EncryptedContentInfo SEQUENCE
     * @param key the content-encryption key
     */
    CMSEncryptedContentInputStream(ASN1ConstructedInputStream parent, SymmetricKey key)
	throws IOException
    {
	ASN1ConstructedInputStream seq = new ASN1SequenceInputStream(parent);
	contentType = new ASN1ObjectID(seq);
	algID = new AlgorithmIdentifier(seq);
	byte[] encrypted = null;
	// encryptedContent is OPTIONAL. When it is absent, the stream serves zero bytes.
	if (seq.hasMoreData()) {
	    if (seq.getCurrentTag() != 0)
		throw new ASN1FormatException("IMPLICIT [0] expected.");
	    // The IMPLICIT [0] is retagged as OCTET STRING so the standard octet-string reader accepts
	    // it.
	    seq.setCurrentTag(4);
	    encrypted = ASN1OctetString.inputValue(seq);
	}
	// The element is closed before decrypting, so the parent sits on the next field even if
	// decryption then fails.
	seq.terminate();

	if (encrypted == null) {
	    content = new byte[0];
	    return;
	}
	try {
	    Cipher cipher = Cipher.getInstance(algID, key);
	    content = cipher.decrypt(encrypted, true);
	    cipher.erase();
	} catch (AlgorithmIdentifierException e) {
	    // Algorithm, key and cipher failures are all reported as InvalidInputException, so callers
	    // handle one type for bad input.
	    throw new InvalidInputException(e);
	} catch (InvalidKeyException e) {
	    throw new InvalidInputException(e);
	} catch (CipherException e) {
	    throw new InvalidInputException(e);
	}
    }

    ASN1ObjectID getContentType()
    {
	return contentType;
    }

    AlgorithmIdentifier getContentEncryptionAlgID()
    {
	return algID;
    }

    public int read()
    {
	if (pos >= content.length)
	    return -1;
	return content[pos++] & 0xff;
    }

    public int read(byte[] b, int off, int len)
    {
	// A zero-length request returns 0 even at end of content, as InputStream requires.
	if (len == 0)
	    return 0;
	if (pos >= content.length)
	    return -1;
	int n = Math.min(len, content.length - pos);
	System.arraycopy(content, pos, b, off, n);
	pos += n;
	return n;
    }

    public int available()
    {
	return content.length - pos;
    }

    public long skip(long n)
    {
	if (n <= 0)
	    return 0;
	// Capped at what remains, so the cast to int cannot overflow and pos never passes
	// content.length.
	int k = (int) Math.min(n, (long) (content.length - pos));
	pos += k;
	return k;
    }
}
