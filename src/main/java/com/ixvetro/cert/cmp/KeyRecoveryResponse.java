/*
 * Holds a key recovery response body: a PKIStatusInfo, an optional new signing certificate, an
 * optional list of CA certificates and an optional history of certified key pairs. input() parses
 * them from a SEQUENCE in which the optional parts carry context tags 0, 1 and 2, and
 * buildContent() writes them back in the same order with the same tags. The parsed or built
 * SEQUENCE is cached in a transient field; the add methods call resetEncoding() after changing a
 * list, and clearState() empties the cache.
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

public class KeyRecoveryResponse extends PKIMessageBody {

    private static final Type TYPE =
        PKIMessageBody.Type.KEY_RECOVERY_RESPONSE;

    private PKIStatusInfo status;
    private X509 newSigCert;
    /**
     * Null means the field is absent and is left out of the encoding; an empty but non-null Vector
     * is still written as an empty tagged SEQUENCE.
     */
    private Vector caCerts;
    private Vector keyPairHistory;
    
    private transient ASN1Object encoded;

    public Type getType() {
        return TYPE;
    }

    void clearState() {
        encoded = null;
    }

    /**
     * Returns the live Vector held in the field, not a copy.
     */
    public Vector getKeyPairHistory() {
        return keyPairHistory;
    }

    public KeyRecoveryResponse() {
    }

    /**
     * Creates the list on first use; resetEncoding() then drops the cached encoding so the next buildContent() rebuilds
     * it.
     */
    public void addCACert(X509 caCert) {
        if (caCerts == null) caCerts = new Vector();
        caCerts.addElement(caCert);
        
        resetEncoding();
    }

    public KeyRecoveryResponse(PKIStatusInfo status) {
        this.status = status;
    }

    public X509 getNewSigCert() {
        return newSigCert;
    }

    public KeyRecoveryResponse(PKIStatusInfo status, X509 newSigCert) {
        this.status = status;
        this.newSigCert = newSigCert;
    }

    public KeyRecoveryResponse(InputStream iStream) throws IOException {
        input(iStream);
    }

    public Vector getCACerts() {
        return caCerts;
    }

    ASN1Object buildContent() {
        // Status comes first and untagged; e.g. with only caCerts set, the result is SEQUENCE {
        // status, [1] SEQUENCE { certs } }.
        if (encoded == null) {
            ASN1Sequence seq = new ASN1Sequence();
            seq.addElement(status);

            if (newSigCert != null) {
                seq.addElement(new ASN1GenericConstructed(newSigCert, 0));
            }

            if (caCerts != null) {
                seq.addElement(new ASN1GenericConstructed(
                        new ASN1Sequence(caCerts), 1));
            }

            if (keyPairHistory != null) {
                seq.addElement(new ASN1GenericConstructed(
                        new ASN1Sequence(keyPairHistory), 2));
            }

            encoded = seq;
        }
        return encoded;
    }

    /**
     * Add an element to keyPairHistory.
     */
    public void addCertifiedKeyPair(CertifiedKeyPair certKP) {
        if (keyPairHistory == null) keyPairHistory = new Vector();
        keyPairHistory.addElement(certKP);
        
        resetEncoding();
    }

    public PKIStatusInfo getStatus() {
        return status;
    }

    public void input(InputStream iStream) throws IOException {
        resetEncoding();
        // The parsed SEQUENCE is kept as the cache and re-read through a stream, so a later
        // buildContent() returns it rather than building a new one.
        encoded = new ASN1Sequence(iStream);
        ASN1ConstructedInputStream stream =
                new ASN1SequenceInputStream(Utils.toStream(encoded));
        status = new PKIStatusInfo(stream);

        // Optional fields are tested in tag order 0, 1, 2, each only while data remains; a field
        // not found at its turn is set to null, so values from an earlier input() do not survive.
        if ((stream.hasMoreData())
                && (stream.getCurrentTag() == 0)) {
            ASN1ConstructedInputStream newSigStream =
                    new ASN1ConstructedInputStream(stream, 0);
            newSigCert = new X509(newSigStream);
            // The [0] wrapper is terminated after the certificate is read and before the outer
            // stream's next tag is checked.
            newSigStream.terminate();
        }
        else newSigCert = null;

        if ((stream.hasMoreData())
                && (stream.getCurrentTag() == 1)) {
            ASN1ConstructedInputStream seqStream =
                    new ASN1ConstructedInputStream(stream, 1);
            ASN1ConstructedInputStream reader =
                    new ASN1SequenceInputStream(seqStream);
            // An existing Vector is cleared and refilled rather than replaced, so a reference
            // obtained earlier from getCACerts() sees the new certificates; when the field is
            // absent the member becomes null instead and such a reference keeps the old ones.
            if (caCerts == null) caCerts = new Vector();
            else caCerts.removeAllElements();
            while (reader.hasMoreData()) {
                caCerts.addElement(new X509(reader));
            }
            reader.terminate();
            seqStream.terminate();
        }
        else caCerts = null;

        if ((stream.hasMoreData())
                && (stream.getCurrentTag() == 2)) {
            ASN1ConstructedInputStream seqStream =
                    new ASN1ConstructedInputStream(stream, 2);
            ASN1ConstructedInputStream reader =
                    new ASN1SequenceInputStream(seqStream);
            if (keyPairHistory == null) keyPairHistory = new Vector();
            else keyPairHistory.removeAllElements();
            while (reader.hasMoreData()) {
                keyPairHistory.addElement(new CertifiedKeyPair(reader));
            }
            reader.terminate();
            seqStream.terminate();
        }
        else keyPairHistory = null;
        stream.terminate();
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(TYPE + " { ");
        buffer.append("status = { " + status.toString() + " } ");

        if (newSigCert != null) {
            buffer.append("newSigCert = { " + newSigCert.toString() + " } ");
        }

        if (caCerts != null) {
            buffer.append("caCerts = { ");
            int size = caCerts.size();
            for (int i = 0; i < size; i++) {
                buffer.append(caCerts.elementAt(i).toString());
                if (i < size - 1) buffer.append(", ");
            }
            buffer.append(" } ");
        }

        if (keyPairHistory != null) {
            buffer.append("keyPairHist = { ");
            int size = keyPairHistory.size();
            for (int i = 0; i < size; i++) {
                buffer.append(keyPairHistory.elementAt(i).toString());
                if (i < size - 1) buffer.append(", ");
            }
        }
        buffer.append(" } }");
        return buffer.toString();
    }
}
