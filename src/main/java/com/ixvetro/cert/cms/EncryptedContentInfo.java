/*
 * Holds the encrypted part of a CMS message as an ASN.1 SEQUENCE with three fields: content type,
 * content-encryption algorithm and an optional implicitly tagged [0] block of ciphertext. It is
 * filled either by encrypting a CMSContentInfo's exposed content at construction or by parsing an
 * encoded sequence in input. decryptContent turns the ciphertext back into a content-info object
 * of the stored type. Encoding goes through buildSequence, which caches its result, and each
 * mutator clears cachedSequence so that length and output never reuse an encoding built from older
 * field values.
 */
package com.ixvetro.cert.cms;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericPrimitive;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.Cipher;
import com.ixvetro.crypto.CipherException;
import com.ixvetro.crypto.InvalidKeyException;
import com.ixvetro.crypto.SymmetricKey;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.StreamableInputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Encrypted content: content type, content-encryption algorithm and
 * the optional encrypted content bytes.
 */

class EncryptedContentInfo implements ASN1Object {
    private ASN1ObjectID contentType;
    private AlgorithmIdentifier algorithmIdentifier;

    /**
     * Defaults to true, so both parsed and newly encrypted content are written back out. Only
     * setDetached turns it off, and doing so never discards encryptedContent itself.
     */
    private boolean includeContent=true;

    /**
     * Built lazily by buildSequence and shared by length and output; null means the encoding must
     * be rebuilt on next use.
     */
    private ASN1Sequence cachedSequence = null;

    private byte [] encryptedContent = null;


    public int length() {
	ASN1Sequence sequence = buildSequence();
	return sequence.length();
    }

    public void output(OutputStream stream) throws IOException {
	buildSequence().output(stream);
    }


    ASN1ObjectID getContentType() {
	return contentType;
    }


    EncryptedContentInfo(CMSContentInfo contentInfo,Cipher cipher,boolean includeContent)
      throws CipherException {

	this(contentInfo, cipher, cipher.getAlgID(), includeContent);
    }

    EncryptedContentInfo(CMSContentInfo contentInfo,Cipher cipher,AlgorithmIdentifier algorithmIdentifer)
      throws CipherException {

	this(contentInfo, cipher, algorithmIdentifer,true);
    }

    EncryptedContentInfo(CMSContentInfo contentInfo,Cipher cipher,AlgorithmIdentifier algorithmIdentifer,boolean includeContent)
      throws CipherException {

	cachedSequence = null;
	// Encryption happens once, here, so later changes to contentInfo's content are not reflected.
	// The algorithm identifier stored next may be one the caller passed in rather than the
	// cipher's own.
	encryptedContent = cipher.encrypt(contentInfo.getExposedContent(),true);
	this.algorithmIdentifier = algorithmIdentifer;
	contentType = contentInfo.getContentType();
	this.includeContent = includeContent;
	cachedSequence = null;
    }

    EncryptedContentInfo(InputStream inputStream)
      throws IOException {
	cachedSequence = null;
	input(inputStream);
    }

    EncryptedContentInfo(CMSContentInfo contentInfo,Cipher cipher)
      throws CipherException {

	this(contentInfo, cipher,cipher.getAlgID(),true);
    }


    byte []getEncryptedContent() {
	return encryptedContent;
    }



    void setEncryptedContent(byte [] encryptedContent) {
 	this.encryptedContent = encryptedContent;
	cachedSequence = null;
    }


    public void input(InputStream inputStream)
      throws IOException
    {

	ASN1ConstructedInputStream sis = new ASN1SequenceInputStream(inputStream);
	contentType = new ASN1ObjectID(sis);
	algorithmIdentifier = new AlgorithmIdentifier(sis);
	// Anything after the algorithm must be the [0] ciphertext. A missing third element means
	// detached content and leaves encryptedContent null.
	if (sis.hasMoreData()) {
	    if (sis.getCurrentTag() != 0) {
		throw new ASN1FormatException("IMPLICIT [0] expected.");
	    }
	    else {
		// read the implicitly tagged content as an OCTET STRING
		sis.setCurrentTag(4);
		encryptedContent = ASN1OctetString.inputValue(sis);
	    }
	}
	else {
	    encryptedContent = null;
	}
	sis.terminate();
	cachedSequence = null;
    }



    CMSContentInfo decryptContent(SymmetricKey symmetricKey) 
      throws AlgorithmIdentifierException,InvalidKeyException,CipherException,InvalidInputException {
	// A fresh cipher is built from the stored algorithm and the caller's key, and it is erased
	// once decryption returns.
	Cipher cipher = Cipher.getInstance(algorithmIdentifier,symmetricKey);
	byte[] decrypted = cipher.decrypt(encryptedContent,true);
	cipher.erase();
	// Plain data needs no further parsing. Any other type is looked up, must parse the decrypted
	// bytes as its own content, and also keeps those raw bytes as its exposed content.
	if(contentType.equals(CMS.id_data)) {
	    //create a CMSDataContentInfo object, and return it.
	    return new CMSDataContentInfo(decrypted);
	}
	CMSContentInfo cci = CMSContentInfo.createForContentType(contentType);
	if(cci == null)
	    throw new IllegalStateException("Unknown content type.");
	try{
	    cci.inputContent(new UnsyncByteArrayInputStream(decrypted));
	    cci.setExposedContent(decrypted);
	    return cci;
	}
	catch(IOException e) {
	    // A parse failure that is already an InvalidInputException is rethrown as is; any other
	    // IOException is wrapped in a StreamableInputException.
	    if((Object)e instanceof InvalidInputException)
		throw(InvalidInputException)(Object)e;
	    throw new StreamableInputException(e.toString());
	}
	
    }


    private ASN1Sequence buildSequence() {
	if (cachedSequence == null) {
	    ASN1Sequence sequence = new ASN1Sequence();
	    sequence.addElement(contentType);
	    sequence.addElement(algorithmIdentifier);
	    // Ciphertext is written as a primitive with context tag 0, matching what input expects.
	    // For example, after setDetached(true) the sequence holds just the two fields, and
	    // reparsing it yields null content.
	    if (encryptedContent != null && includeContent) {
		sequence.addElement
		  (new ASN1GenericPrimitive(encryptedContent, 0));
	    }
	    cachedSequence = sequence;
	}
	return cachedSequence;
    }

    AlgorithmIdentifier getAlgorithmIdentifier() {
	return algorithmIdentifier;
    }

    public String toString() {

	StringBuffer sb = new StringBuffer();
	sb.append("content-type '");
	sb.append(CMSContentInfo.contentTypeName(contentType));
	sb.append("Algorithm: "+algorithmIdentifier);
	sb.append("' (");
	// Only null content prints as detached. Because setDetached keeps the bytes, a detached object
	// built by encryption still prints its byte count.
	if (encryptedContent == null)
	    sb.append("detached");
	else {
	    sb.append(Utils.plural(encryptedContent.length, "byte"));
	    sb.append(" encrypted");
	}
	sb.append(")");
	return sb.toString();
    }

    // detached content is left out of the encoded sequence
    void setDetached(boolean b) {
	this.includeContent = !b;
	cachedSequence = null;
    }
}
