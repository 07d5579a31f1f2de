/*
 * Models a certificate reply (transaction type 0, message type 3) that carries certificates, CRLs
 * and an optional response-info string. When it encodes, it builds a SEQUENCE that holds an
 * optional signed-data structure, used only to carry the certificates and CRLs, and then an
 * optional OCTET STRING with the response info. Parsing reads the same layout back in the same
 * order. Every getter and setter throws a runtime exception while the message is encrypted. Each
 * setter calls updateEncapsulatedContents after changing a field.
 */
package com.ixvetro.cert.crs;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.CRL;
import com.ixvetro.cert.X509;
import com.ixvetro.cert.cms.CMSDataContentInfo;
import com.ixvetro.cert.cms.CMSSignedDataContentInfo;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.InvalidKeyException;
import com.ixvetro.crypto.SignatureException;
import com.ixvetro.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Represents a Certificate Reply message as defined in CRS.
 * 
 */
public class CRSCertRepMessage extends CRSMessage {

    /**
     * Elements are cast to X509 in toString and passed to addCertificates, so they must be
     * certificate objects; null means no certificates.
     */
    private Vector certs = null;

    private String rspInfo;

    /**
     * Elements are cast to CRL in toString; null means no CRLs.
     */
    private Vector crls = null;

    /**
     * Builds a new, empty object
     */
    public CRSCertRepMessage() {
        // Null signing and enveloping parameters give an unsigned, unenveloped message.
        this(null, null);
    }

    public Vector getEncapsulatedCRLs() {
        if (isEncrypted())
            throw new CRSException("Enveloped data must be decrypted before contents  can be read.");

        return crls;
    }

    /**
     * Constructs from a DER encoded stream.
     * 
     * @param in
     *            the stream to read
     * @throws IOException
     *             if an error occurs during processing.
     */

    public CRSCertRepMessage(InputStream in) throws IOException {
        this(null, null);
        input(in);

    }

    public String toString() {
        StringBuffer result = new StringBuffer(super.attributesToString());

        result.append("\n");

        if (isEncrypted())
            result.append("{Contents Encrypted}").append("\n");
        else {

            result.append("Certificates: ");

            // A null vector prints only a line break; an element of another type throws
            // ClassCastException here.
            if (certs != null) {
                for (int i = 0; i < certs.size(); i++) {
                    result.append(((X509) certs.elementAt(i)).toString())
                            .append("\n");
                }
            } else
                result.append("\n");

            result.append("CRLs: ");

            if (crls != null) {
                for (int i = 0; i < crls.size(); i++) {
                    result.append(((CRL) crls.elementAt(i)).toString()).append(
                            "\n");
                }
            } else
                result.append("\n");

            result.append("RspInfo: ").append(
                    (rspInfo == null ? "" : rspInfo)).append("\n");
        }
        return result.toString();
    }

    public String getRspInfo() throws CRSFormatException {
        if (isEncrypted())
            throw new CRSException("Enveloped data must be decrypted before contents  can be read.");

        return rspInfo;
    }

    /**
     * Sets the rspInfo field.
     */
    public void setRspInfo(String rspInfo) {
        if (isEncrypted())
            throw new CRSException("Enveloped data must be decrypted before contents  can be modified.");

        this.rspInfo = rspInfo;
        // Re-encodes right after the change so the encapsulated contents stay in step with the
        // field.
        updateEncapsulatedContents();
    }

    public Vector getEncapsulatedCerts() {
        if (isEncrypted())
            throw new CRSException("Enveloped data must be decrypted before contents  can be read.");

        return certs;
    }

    public void setEncapsulatedCRLs(Vector v) {
        if (isEncrypted())
            throw new CRSException("Enveloped data must be decrypted before contents  can be modified.");

        crls = v;
        updateEncapsulatedContents();
    }

    /**
     * Constructs from signing and enveloping information.
     * 
     * @param sp
     *            signing parameters
     * @param ep
     *            enveloping parameters
     */

    public CRSCertRepMessage(SigningParameters sp, EnvelopingParameters ep) {
        // transaction type 0, message type 3 (CertRep)
        super(0, 3, sp, ep);

        rspInfo = null;

    }

    /**
     * Callback that gets contents.
     */
    protected byte[] getMessageContents() throws IOException {

        try {
            ASN1Sequence s = new ASN1Sequence();

            // Null when both certs and crls are null, so the sequence then holds at most the
            // response info; with all three fields null the result is an empty SEQUENCE.
            CMSSignedDataContentInfo sd = buildCMSContent();

            if (sd != null) {
                s.addElement(sd);
            }

            String rspInfo = null;

            // The string is turned into bytes with the platform default charset, and parseMessage
            // decodes it the same way.
            if ((rspInfo = getRspInfo()) != null)
                s.addElement(new ASN1OctetString(getRspInfo().getBytes()));

            return Utils.toBytes(s);
        }

        catch (SignatureException se) {
            // The checked signing exceptions are mapped to IOException so the method keeps the
            // IOException-only signature.
            throw new IOException(
                    "An error occurred in the signature operation");
        }

        catch (AlgorithmIdentifierException aie) {
            throw new IOException("Unknown algorithm identifier");
        }

        catch (InvalidKeyException ike) {
            throw new IOException("Invalid key specified for signing.");
        }

    }

    public CRSCertRepMessage(Vector certs, Vector crls, SigningParameters sp,
            EnvelopingParameters ep) {

        this(certs, crls, null, sp, ep);

    }

    public void setEncapsulatedCerts(Vector v) {
        if (isEncrypted())
            throw new CRSException("Enveloped data must be decrypted before contents  can be modified.");

        certs = v;
        updateEncapsulatedContents();
    }

    public CRSCertRepMessage(Vector certs, Vector crls, String rspInfo,
            SigningParameters sp, EnvelopingParameters ep) {
        this(sp, ep);
        // These fields are assigned directly, so the encryption check and
        // updateEncapsulatedContents are not run for them.
        this.certs = certs;
        this.crls = crls;
        this.rspInfo = rspInfo;
    }

    private CMSSignedDataContentInfo buildCMSContent()
            throws AlgorithmIdentifierException, SignatureException,
            InvalidKeyException, CRSFormatException {
        if (certs == null && crls == null)
            return null;

        // The signed-data structure wraps empty data content; only its certificate and CRL sets
        // carry information.
        CMSSignedDataContentInfo sd = new CMSSignedDataContentInfo(
                new CMSDataContentInfo(new byte[0]));

        if (certs != null) {
            sd.addCertificates(certs);
        }

        if (crls != null) {
            sd.addCRLs(crls);
        }

        return sd;
    }

    protected void parseMessage(byte contents[]) throws IOException {
        // Empty contents leave all three fields as they were.
        if (contents.length == 0) {
            return;
        }

        ASN1ConstructedInputStream s = new ASN1SequenceInputStream(
                new ByteArrayInputStream(contents));

        // 16 is the ASN.1 SEQUENCE tag
        if (s.getCurrentTag() == 16) {
            // A leading SEQUENCE is read as signed-data, and its certificates and CRLs replace the
            // fields through the setters, which each re-encode.
            CMSSignedDataContentInfo sd = new CMSSignedDataContentInfo(s);
            setEncapsulatedCerts(sd.getCertificates());
            setEncapsulatedCRLs(sd.getCRLs());
        }

        // Whatever follows is read as an OCTET STRING and decoded with the default charset into
        // rspInfo.
        if (s.hasMoreData()) {
            setRspInfo(new String((new ASN1OctetString(s)).getValue()));
        }

    }
}
