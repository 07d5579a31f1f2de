/*
 * Adapts a CMSEncryptedDataInputStream to the CMSInputConnector interface, so decrypted
 * EncryptedData content can be read from a raw stream or from inside another connector; every
 * method delegates to that one stream.
 */
package com.ixvetro.cert.cms;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.crypto.SymmetricKey;

import java.io.IOException;
import java.io.InputStream;

public class CMSEncryptedDataInputConnector
implements CMSInputConnector {
    private CMSEncryptedDataInputStream inputStream;

    public InputStream getInputStream() {
        return inputStream;
    }
    /**
     * A connector's stream must already sit at the EncryptedData SEQUENCE, while a raw stream
     * given to the other constructor must begin with the ContentInfo wrapper.
     */
    public CMSEncryptedDataInputConnector(CMSInputConnector inputStream, SymmetricKey key) {
        this.inputStream = new CMSEncryptedDataInputStream(inputStream, key);
    }

    public CMSEncryptedDataInputConnector(InputStream inputStream, SymmetricKey key) {
        this.inputStream = new CMSEncryptedDataInputStream(inputStream, key);
    }

    public ASN1ObjectID getEnclosedContentType() throws IOException {
        return inputStream.getEnclosedContentType();
    }

}
