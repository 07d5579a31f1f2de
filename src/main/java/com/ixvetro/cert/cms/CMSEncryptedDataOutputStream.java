/*
 * Encrypts the bytes written to it and frames them as a CMS EncryptedData structure. The
 * constructor builds the cipher, but nothing is written until the first write or terminate. At
 * that point writeHeader outputs the optional ContentInfo wrapper, the EncryptedData SEQUENCE
 * header and the version, and creates the CMSEncryptedContentOutputStream that encrypts every
 * later byte. terminate finishes that content, adds the unprotected attributes as an implicit [1]
 * field when present, and closes the open constructions with end-of-contents markers. The nested
 * flag, set by the choice of constructor, decides whether the ContentInfo wrapper is written here
 * or left to the enclosing CMSOutputStream.
 */
package com.ixvetro.cert.cms;

import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.cert.AttributeSet;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.Cipher;
import com.ixvetro.crypto.CipherException;
import com.ixvetro.crypto.InvalidKeyException;
import com.ixvetro.crypto.SymmetricKey;

import java.io.IOException;
import java.io.OutputStream;

public class CMSEncryptedDataOutputStream
extends CMSOutputStream {
    private CMSEncryptedContentOutputStream contentStream;
    private boolean terminated;
    private Cipher cipher;
    private AttributeSet unprotectedAttributes;
    private ASN1ObjectID contentType;
    /**
     * True when built from a connector: no ContentInfo wrapper is written, and terminate hands
     * termination on to the enclosing CMSOutputStream.
     */
    private boolean nested;
    private boolean headerWritten;
    /**
     * Passed only to the content stream; the headers written here do not use it.
     */
    private boolean definiteLength = true;

    private void writeHeader()
    throws IOException {
        // The guard writes the header exactly once: before the first content byte, or at terminate
        // when there is no content.
        if (!headerWritten) {
            if (!nested) {                           // Start of OPENTYPE part
                // ContentInfo SEQUENCE (universal tag 16), then its content-type identifier and
                // the [0] field that will hold EncryptedData; terminate closes the SEQUENCE and
                // the [0] field with end-of-contents markers.
                ASN1Utils.outputHeader(out, 16, 0);
                CMS.id_encryptedData.output(out);
                ASN1Utils.outputHeader(out, 0, 128);
            }
            ASN1Utils.outputHeader(out, 16, 0);
            // The version follows from the unprotected attributes: null gives 0 and any set gives
            // 2, the two versions the reader in this package accepts.
            if (unprotectedAttributes == null) {
                ASN1Integer.outputValue(out, 0);                                   // V0
            } else {
                ASN1Integer.outputValue(out, 2);                                   // V2
            }
            // Created only after the version is written, because EncryptedContentInfo comes after
            // it in the SEQUENCE; it receives the cipher and the inner content type.
            contentStream =
            new CMSEncryptedContentOutputStream(out,
                                                cipher,
                                                contentType);
            contentStream.setDefiniteLength(definiteLength);
            headerWritten = true;
        }
    }

    public CMSEncryptedDataOutputStream(CMSOutputConnector outputConnector,
                                        SymmetricKey key,
                                        AlgorithmIdentifier contentEncryptionAlgID,
                                        ASN1ObjectID contentType)
    throws AlgorithmIdentifierException,
    InvalidKeyException {
        this (outputConnector,
              key,
              contentEncryptionAlgID,
              contentType,
              null,
              true);
    }
    public CMSEncryptedDataOutputStream(CMSOutputConnector outputConnector,
                                        SymmetricKey key,
                                        AlgorithmIdentifier contentEncryptionAlgID,
                                        ASN1ObjectID contentType,
                                        AttributeSet uaSet)
    throws AlgorithmIdentifierException,
    InvalidKeyException {
        this (outputConnector,
              key,
              contentEncryptionAlgID,
              contentType,
              uaSet,
              true);
    }
    public CMSEncryptedDataOutputStream(CMSOutputConnector outputConnector,
                                        SymmetricKey key,
                                        AlgorithmIdentifier contentEncryptionAlgID,
                                        ASN1ObjectID contentType,
                                        AttributeSet uaSet,
                                        boolean definiteLength)
    throws AlgorithmIdentifierException,
    InvalidKeyException {
        super(outputConnector.getOutputStream());
        terminated = false;
        headerWritten = false;
        // A failure to create the cipher is rethrown as AlgorithmIdentifierException carrying the
        // cause's text, so an unusable algorithm or key shows up at construction.
        try {
            cipher = Cipher.getInstance(contentEncryptionAlgID,
                                        key);
        } catch (CipherException cEx) {
            throw new AlgorithmIdentifierException(cEx.toString());
        }
        this.contentType = contentType;
        this.definiteLength = definiteLength;
        this.unprotectedAttributes = uaSet;
        nested = true;
    }

    public CMSEncryptedDataOutputStream(OutputStream outputStream,
                                        SymmetricKey key,
                                        AlgorithmIdentifier contentEncryptionAlgID,
                                        ASN1ObjectID contentType)
    throws AlgorithmIdentifierException,
    InvalidKeyException {
        this (outputStream,
              key,
              contentEncryptionAlgID,
              contentType,
              null,
              true);
    }
    public CMSEncryptedDataOutputStream(OutputStream outputStream,
                                        SymmetricKey key,
                                        AlgorithmIdentifier contentEncryptionAlgID,
                                        ASN1ObjectID contentType,
                                        AttributeSet uaSet)
    throws AlgorithmIdentifierException,
    InvalidKeyException {
        this (outputStream,
              key,
              contentEncryptionAlgID,
              contentType,
              uaSet,
              true);
    }
    public CMSEncryptedDataOutputStream(OutputStream outputStream,
                                        SymmetricKey key,
                                        AlgorithmIdentifier contentEncryptionAlgID,
                                        ASN1ObjectID contentType,
                                        AttributeSet uaSet,
                                        boolean definiteLength)
    throws AlgorithmIdentifierException,
    InvalidKeyException {
        super(outputStream);
        terminated = false;
        headerWritten = false;
        try {
            cipher = Cipher.getInstance(contentEncryptionAlgID,
                                        key);
        } catch (CipherException cEx) {
            throw new AlgorithmIdentifierException(cEx.toString());
        }
        this.contentType = contentType;
        this.definiteLength = definiteLength;
        this.unprotectedAttributes = uaSet;
        nested = false;
    }

    /**
     * Every write calls writeHeader first, so the first byte makes all of the framing go out ahead
     * of the ciphertext.
     */
    public void write(int c)
    throws IOException {
        writeHeader();
        contentStream.write(c);
    }

    public void write(byte[] buf, int off, int len)
    throws IOException {
        writeHeader();
        contentStream.write(buf, off, len);
    }

    public ASN1ObjectID getExposedContentType() {
        return CMS.id_encryptedData;
    }


    /**
     * The terminated flag stops a close that follows an explicit terminate from writing the
     * trailer twice.
     */
    public void close()
    throws IOException {
        if (!terminated) {
            terminate();
        }
        super.close();
    }

    public void terminate()
    throws IOException {
        // Calling writeHeader here means empty content still produces a complete structure.
        writeHeader();
        contentStream.finish();
        // The attributes are written retagged as implicit [1], the form the reader expects after
        // the encrypted content.
        if (unprotectedAttributes != null) {
            ((ASN1GenericConstructed) ASN1Utils.addImplicitTag(unprotectedAttributes,
            1)).output(out);
        }
        ASN1Utils.outputEndOfContents(out);  // EncryptedData Sequence
        // Standalone output closes the ContentInfo SEQUENCE and the [0] field opened in
        // writeHeader; nested output instead terminates the enclosing stream, casting out to
        // CMSOutputStream.
        if (!nested) {
            ASN1Utils.outputEndOfContents(out);  // OpenType Sequence
            ASN1Utils.outputEndOfContents(out);  // [0]
        } else {
            ((CMSOutputStream)out).terminate();
        }
        terminated = true;
    }
}
