/*
 * Serves as the base for certificate response bodies: an optional list of X509 CA certificates
 * followed by a list of CertResponse entries. buildContent() emits SEQUENCE { [1] SEQUENCE of
 * certificates, SEQUENCE of responses } and input() parses the same layout, with subclasses
 * supplying getType(). The result is cached in a transient field; addCertificate() and
 * addCertResponse() call resetEncoding() after each change, and clearState() empties the cache.
 */
package com.ixvetro.cert.cmp;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.X509;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public abstract class PKICertRepMessage extends PKIMessageBody {

    private transient ASN1Object encoded;

    /**
     * Null until a certificate is added or parsed; certResponses, by contrast, is never null.
     */
    private Vector certificates;
    private Vector certResponses = new Vector();
    
    ASN1Object buildContent() {
        if (encoded == null) {
            ASN1Sequence rep = new ASN1Sequence();

            // An empty certificate list is omitted just like a null one, so a round trip turns it
            // into null; e.g. with no certificates and two responses the output is SEQUENCE {
            // SEQUENCE { r1, r2 } }.
            if ((certificates != null) && (certificates.size() > 0)) {
                ASN1Sequence cmps = new ASN1Sequence();
                for (int j = 0, len = certificates.size(); j < len; j++) {
                    // The casts require every element to be an X509, and the response loop needs
                    // CertResponse entries; anything else added through the returned Vectors makes
                    // this throw ClassCastException.
                    cmps.addElement((X509) certificates.elementAt(j));
                }
                rep.addElement(new ASN1GenericConstructed(cmps, 1));
            }

            ASN1Sequence seq = new ASN1Sequence();
            for (int j = 0, len = certResponses.size(); j < len; j++) {
                seq.addElement((CertResponse) certResponses.elementAt(j));
            }
            rep.addElement(seq);

            encoded = rep;
        }
        return encoded;
    }

    /**
     * Creates a new instance of PKICertRepMessage, with a single
     * CertResponse object.
     */
    protected PKICertRepMessage(CertResponse response) {
        certResponses.addElement(response);
    }

    public Vector getCertificates() {
        return certificates;
    }
    
    void clearState() {
        encoded = null;
    }

    public void addCertificate(X509 cert) {
        if (certificates == null) certificates = new Vector();
        certificates.addElement(cert);
        resetEncoding();
    }

    public Vector getCertResponses() {
        return certResponses;
    }

    public void input(InputStream iStream) throws IOException {
        resetEncoding();
        encoded = new ASN1Sequence(iStream);
        ASN1ConstructedInputStream stream =
                new ASN1SequenceInputStream(Utils.toStream(encoded));

        // Only a leading [1] tag marks the certificate list; otherwise certificates becomes null
        // and the first element is read as the response SEQUENCE.
        if (stream.getCurrentTag() == 1) {
            ASN1ConstructedInputStream t = new ASN1ConstructedInputStream(stream, 1);
            ASN1ConstructedInputStream caStream =
                    new ASN1SequenceInputStream(t);
            if (certificates == null) certificates = new Vector();
            else certificates.removeAllElements();
            while (caStream.hasMoreData()) {
                certificates.addElement(new X509(caStream));
            }
            caStream.terminate();
            t.terminate();
        }
        else certificates = null;
        
        ASN1ConstructedInputStream responseStream =
                new ASN1SequenceInputStream(stream);
        // The same Vector is cleared and refilled, so a reference from getCertResponses() reflects
        // the parsed responses.
        certResponses.removeAllElements();
        while (responseStream.hasMoreData()) {
            certResponses.addElement(new CertResponse(responseStream));
        }
        responseStream.terminate();
        stream.terminate();
    }

    protected PKICertRepMessage() {
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(getType() + " { ");

        if (certificates != null) {
            buffer.append("caPubs = " + Utils.toString(certificates) +
                    ", ");
        }
        buffer.append("response = " + Utils.toString(certResponses));
        buffer.append(" }");
        return buffer.toString();
    }
    
    public void addCertResponse(CertResponse response) {
        certResponses.addElement(response);
        resetEncoding();
    }

    protected PKICertRepMessage(InputStream iStream) throws IOException {
        input(iStream);
    }
}
