/*
 * Reads a CMS EncryptedData structure and returns the decrypted content as a plain byte stream.
 * Parsing is lazy: the first reader or getter call runs initialize. That method reads the
 * ContentInfo wrapper (unless the source came from a connector), then the version and the
 * EncryptedContentInfo, whose stream supplies the decrypted bytes. When that stream reports end of
 * data, or terminate or getUnprotectedAttributes is called, finish reads the optional unprotected
 * attributes and closes the ASN.1 layers that initialize opened, innermost first. The initialized
 * and terminated flags make each step run at most once.
 */
package com.ixvetro.cert.cms;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.AttributeSet;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.SymmetricKey;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.VersionException;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

public class CMSEncryptedDataInputStream
extends CMSInputStream {
    private boolean initialized = false;
    private ASN1Integer version;
    private SymmetricKey key;
    private ASN1ConstructedInputStream contentSequence;
    private AttributeSet unprotectedAttributes;
    /**
     * True when the source is another connector's stream, which already starts at the
     * EncryptedData SEQUENCE; false when the ContentInfo wrapper is parsed and later closed here.
     */
    private final boolean fromConnector;
    private boolean terminated = false;
    private ASN1ConstructedInputStream envelopeSequence;
    private CMSEncryptedContentInputStream content;
    private ASN1ObjectID contentType;
    private ASN1ConstructedInputStream taggedContent;

    public ASN1ObjectID getEnclosedContentType()
    throws IOException {
        initialize();
        return content.getContentType();
    }

    public ASN1Integer getVersion()
    throws IOException {
        initialize();
        return version;
    }

    public BigInteger getVersionNumber()
    throws IOException {
        initialize();
        return version.getValue();
    }

    public AlgorithmIdentifier getContentEncryptionAlgID()
    throws IOException {
        initialize();
        return content.getContentEncryptionAlgID();
    }

    /**
     * Calls finish first because the attributes follow the encrypted content; returns null when
     * the structure has none.
     */
    public AttributeSet getUnprotectedAttributes()
    throws IOException {
        finish();
        return unprotectedAttributes;
    }

    public CMSEncryptedDataInputStream(CMSInputConnector inputConnector,
                                       SymmetricKey key) {
        super(inputConnector.getInputStream());
        this.key = key;
        fromConnector = true;
    }

    public CMSEncryptedDataInputStream(InputStream inputStream,
                                       SymmetricKey key) {
        super(inputStream);
        this.key = key;
        fromConnector = false;
    }

    public void terminate() throws IOException {
        finish();
    }

    public int available()
    throws IOException {
        initialize();
        return content.available();
    }

    private void initialize()
    throws IOException {
        if (!initialized) {
            if (!fromConnector) {
                envelopeSequence = new ASN1SequenceInputStream(in);            // ContentInfo
                if (!CMS.id_encryptedData.equals(
                new ASN1ObjectID(envelopeSequence))) {                    // content-type
                    throw new InvalidInputException(
                    "Content-type 'id-encryptedData' expected.");
                }
                // In ContentInfo, the EncryptedData SEQUENCE sits inside the [0] field, so it is
                // opened through this tagged layer.
                taggedContent =
                new ASN1ConstructedInputStream(envelopeSequence, 0x00);  // tag 0
                contentSequence = new ASN1SequenceInputStream(taggedContent);  // EncryptedData
            } else {
                contentSequence = new ASN1SequenceInputStream(in);
            }
            version = new ASN1Integer(contentSequence);                      // version
            // Only versions 0 and 2 are accepted; the writer in this package emits 2 when
            // unprotected attributes are present and 0 otherwise.
            if (!(version.equals(0) || version.equals(2))) {
                throw new VersionException(
                "Expected Version 0 or 2 But Got: " + version.getValue());
            }
            // Reads the EncryptedContentInfo header and decrypts with the given key; every later
            // read, skip and available call goes through this stream.
            content =
            new CMSEncryptedContentInputStream(contentSequence, key);  // EncryptedContentInfo
            initialized = true;
        }
    }

    public int read()
    throws IOException{
        initialize();
        int data = content.read();
        // End of the decrypted data triggers finish, so the trailing attributes and the closing
        // layers are read before -1 is returned.
        if (data == -1) {
            finish();
            return -1;
        }
        return data;
    }

    public int read(byte[] buf, int off, int len)
    throws IOException {
        initialize();
        int data = content.read(buf, off, len);
        if (data == -1) {
            finish();
            return -1;
        }
        return data;
    }

    public long skip(long n)
    throws IOException {
        initialize();
        return content.skip(n);
    }

    private void finish()
    throws IOException {
        if (!terminated) {
            initialize();  // the header may not have been read yet
            // Reset to null so that a structure without the optional field reports none.
            unprotectedAttributes = null;
            if (contentSequence.hasMoreData()) {                             // unprotectedAttributes optional
                // The optional field is implicitly tagged [1]; any other tag here means the input
                // is malformed.
                if (contentSequence.getCurrentTag() != 0x01)   {               // tag 1
                    throw new InvalidInputException("Expected Unauthenticated Attributes");
                }
                // Retags the element as universal SET (17) so that AttributeSet can parse it as a
                // SET OF attributes.
                contentSequence.setCurrentTag(17); // tag 17
                unprotectedAttributes =
                new AttributeSet(contentSequence);
            }
            // Layers close innermost first; the [0] and ContentInfo layers exist only when this
            // class parsed the wrapper.
            contentSequence.terminate();
            if (!fromConnector) {
                taggedContent.terminate();
                envelopeSequence.terminate();
            }
            terminated = true;
        }
    }

    /**
     * mark does nothing and reset always throws, which matches markSupported returning false.
     */
    public void mark(int readlimit) {
    }

    public boolean markSupported() {
        return false;
    }


    public void reset()
    throws IOException {
        throw new IOException("mark/reset not supported");
    }



}
