package com.ixvetro.cert.cmp;

import com.ixvetro.ASN1.ASN1Object;

import java.io.IOException;
import java.io.InputStream;

/**
 * Base for request bodies wrapping a CertReqMessages list; subclasses only supply the type.
 */
public abstract class PKICertReqMessages extends PKIMessageBody {

    private CertReqMessages certReqMessages = new CertReqMessages();

    private transient ASN1Object encoded;

    /**
     * Create an instance of PKICertReqMessages with given stream.
     */
    protected PKICertReqMessages(InputStream iStream) throws IOException {
        input(iStream);
    }
    
    /**
     * Create an instance of PKICertReqMessages with a single
     * CertReqMsg. 
     */
    protected PKICertReqMessages(CertReqMsg msg) {
        certReqMessages.addCertReqMsg(msg);
    }

    void clearState() {
        encoded = null;
    }

    /**
     * Create an instance of PKICertReqMessages
     */
    protected PKICertReqMessages() {
    }

    /**
     * Caches the encoding of certReqMessages; addCertReqMsg calls resetEncoding() so later additions are
     * encoded.
     */
    ASN1Object buildContent() {
        if (encoded == null) {
            encoded = certReqMessages.encodedValue();
        }
        return encoded;
    }

    public CertReqMessages getCertReqMessages() {
        return certReqMessages;
    }

    public void addCertReqMsg(CertReqMsg msg) {
        certReqMessages.addCertReqMsg(msg);
        
        resetEncoding();
    }

    public void input(InputStream iStream) throws IOException {
        // Replaces the whole list before clearing the cache, so a parse failure keeps the old list
        // and cache.
        certReqMessages = new CertReqMessages(iStream);
        resetEncoding();
        encoded = certReqMessages.encodedValue();
    }

    public String toString() {
        return ""+getType() + " { "+
                "crms = "+certReqMessages+" }";
    }
    
}
