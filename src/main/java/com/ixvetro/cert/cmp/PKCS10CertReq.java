/*
 * Carries a PKCS #10 certificate request as a message body, using the CertificateRequest object
 * itself as its ASN.1 content. input() parses the request and makes it the cached content, and
 * clearState() drops the cache so buildContent() takes certRequest again.
 */
package com.ixvetro.cert.cmp;

import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.cert.CertificateRequest;

import java.io.IOException;
import java.io.InputStream;

public class PKCS10CertReq extends PKIMessageBody {

    private transient ASN1Object encoded;

    private static final Type TYPE =
            PKIMessageBody.Type.PKCS10_CERT_REQUEST;

    private CertificateRequest certRequest;
    
    public PKCS10CertReq(InputStream iStream) throws IOException {
        input(iStream);
    }

    public PKCS10CertReq() {
    }

    public void input(InputStream iStream) throws IOException {
        certRequest = new CertificateRequest(iStream);
        resetEncoding();
        encoded = certRequest;
    }

    /**
     * With the no-argument constructor and no input() call, certRequest stays null and so does the
     * returned content.
     */
    ASN1Object buildContent() {
        if (encoded == null) {
            encoded = certRequest;
        }
        return encoded;
    }

    void clearState() {
        encoded = null;
    }

    public PKCS10CertReq(com.ixvetro.cert.CertificateRequest certRequest) {
        this.certRequest = certRequest;
    }

    public CertificateRequest getCertRequest() {
        return certRequest;
    }

    public String toString() {
        return "{ type = " + TYPE +
                ", certReq = "+certRequest+" }";
    }
    
    public Type getType() {
        return TYPE;
    }
}
