/*
 * Exposes a CMSEncryptedDataOutputStream through the CMSOutputConnector interface, so encrypted
 * content can be written on its own to a raw OutputStream or inside another CMS object's output.
 * Each constructor builds one such stream from the key, the content-encryption algorithm
 * identifier and the inner content type. Callers write plaintext to getOutputStream, and that
 * stream encrypts and frames it. The constructors that take a stream write the full ContentInfo
 * wrapper; the ones that take a connector write only the EncryptedData structure.
 */
package com.ixvetro.cert.cms;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.cert.AttributeSet;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.InvalidKeyException;
import com.ixvetro.crypto.SymmetricKey;

import java.io.OutputStream;

/**
 * The structure can be nested inside another CMS object
 */
public class CMSEncryptedDataOutputConnector
implements CMSOutputConnector {
    /**
     * This is the single stream every constructor creates; the connector keeps no other state.
     */
    private CMSEncryptedDataOutputStream outputStream;

    /**
     * Returns the same identifier as the stream's own getExposedContentType, whichever constructor
     * was used.
     */
    public ASN1ObjectID getExposedContentType() {
        return CMS.id_encryptedData;
    }

    /**
     * Nested form without unprotected attributes: the stream writes version 0 and keeps the
     * default of definite-length content encoding.
     */
    public CMSEncryptedDataOutputConnector(CMSOutputConnector outputConnector,
                                       SymmetricKey et_key,
                                       AlgorithmIdentifier cea_identifier,
                                       ASN1ObjectID contentType)
    throws AlgorithmIdentifierException,
    InvalidKeyException {
        outputStream =
        new CMSEncryptedDataOutputStream(outputConnector,
                                         et_key,
                                         cea_identifier,
                                         contentType);
    }

    /**
     * Nested form with unprotected attributes, which make the stream write version 2; a null uaSet
     * behaves like the four-argument constructor.
     */
    public CMSEncryptedDataOutputConnector(CMSOutputConnector outputConnector,
                                       SymmetricKey et_key,
                                       AlgorithmIdentifier cea_identifier,
                                       ASN1ObjectID contentType,
                                       AttributeSet uaSet)
    throws AlgorithmIdentifierException,
    InvalidKeyException {
        outputStream =
        new CMSEncryptedDataOutputStream(outputConnector,
                                         et_key,
                                         cea_identifier,
                                         contentType,
                                         uaSet,
                                         true);  // definite length
    }

    /**
     * definiteLength reaches the encrypted-content stream through setDefiniteLength when the
     * header is first written; the SEQUENCE and ContentInfo headers do not depend on it.
     */
    public CMSEncryptedDataOutputConnector(CMSOutputConnector outputConnector,
                                       SymmetricKey et_key,
                                       AlgorithmIdentifier cea_identifier,
                                       ASN1ObjectID contentType,
                                       AttributeSet uaSet,
                                       boolean definiteLength)
    throws AlgorithmIdentifierException,
    InvalidKeyException {
        outputStream =
        new CMSEncryptedDataOutputStream(outputConnector,
                                         et_key,
                                         cea_identifier,
                                         contentType,
                                         uaSet,
                                         definiteLength);  // definite length
    }

    /**
     * Standalone form: the stream writes the ContentInfo SEQUENCE, the id-encryptedData identifier
     * and the [0] wrapper ahead of the EncryptedData fields.
     */
    public CMSEncryptedDataOutputConnector(OutputStream outputStream,
                                           SymmetricKey et_key,
                                           AlgorithmIdentifier cea_identifier,
                                           ASN1ObjectID contentType)
    throws AlgorithmIdentifierException,
    InvalidKeyException {
        this.outputStream =
        new CMSEncryptedDataOutputStream(outputStream,
                                         et_key,
                                         cea_identifier,
                                         contentType);
    }

    public CMSEncryptedDataOutputConnector(OutputStream outputStream,
                                           SymmetricKey et_key,
                                           AlgorithmIdentifier cea_identifier,
                                           ASN1ObjectID contentType,
                                           AttributeSet uaSet)
    throws AlgorithmIdentifierException,
    InvalidKeyException {
        this.outputStream =
        new CMSEncryptedDataOutputStream(outputStream,
                                         et_key,
                                         cea_identifier,
                                         contentType,
                                         uaSet,
                                         true);
    }

    /**
     * Same as above with an explicit definiteLength; uaSet may be null, which omits the attributes
     * and gives version 0.
     */
    public CMSEncryptedDataOutputConnector(OutputStream outputStream,
                                           SymmetricKey et_key,
                                           AlgorithmIdentifier cea_identifier,
                                           ASN1ObjectID contentType,
                                           AttributeSet uaSet,
                                           boolean definiteLength)
    throws AlgorithmIdentifierException,
    InvalidKeyException {
        this.outputStream =
        new CMSEncryptedDataOutputStream(outputStream,
                                         et_key,
                                         cea_identifier,
                                         contentType,
                                         uaSet,
                                         definiteLength);
    }


    /**
     * The returned stream must be closed or terminated, so that the encrypted content is finished
     * and the closing end-of-contents markers are written.
     */
    public OutputStream getOutputStream() {
        return outputStream;
    }
}
