package com.ixvetro.cert.crs;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.X500Name;
import com.ixvetro.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * <P>
 * Represents a GetCertInitial message.
 * <P>
 * To create an instance for unsigned, unenveloped transmission, use the default
 * constructor. Otherwise, populate with enveloping and/or signing parameters
 * and use the constructor taking those two values.
 * <P>
 * Accessing the contents of an encrypted message throws a runtime exception.
 * 
 */

public class CRSGetCertInitialMessage extends CRSMessage {

    private X500Name subject;

    private X500Name issuer;

    private String regInfo;

    public void setRegInfo(String regInfo) {
        if (isEncrypted())
            throw new CRSException(
                    "Enveloped data must be decrypted before contents  can be modified.");
        this.regInfo = regInfo;
        updateEncapsulatedContents();
    }

    /**
     * Issuer and subject are encoded together as a nested SEQUENCE only when issuer is set;
     * subject is not checked.
     */
    public byte[] getMessageContents() throws IOException {
        ASN1Sequence s = new ASN1Sequence();

        if (getIssuer() != null) {
            ASN1Sequence p = new ASN1Sequence();
            p.addElement(getIssuer());
            p.addElement(getSubject());
            s.addElement(p);
        }

        if (getRegInfo() != null) {
            // Uses the platform default charset; parsing decodes it the same way.
            s.addElement(new ASN1OctetString(regInfo.getBytes()));
        }

        return Utils.toBytes(s);
    }

    /**
     * Constructs from a DER-encoded stream.
     * 
     * @param in
     *            the stream to read
     * @throws IOException
     *             if an error occurs during processing.
     */
    public CRSGetCertInitialMessage(InputStream in) throws IOException {
        this(null, null);
        input(in);
    }

    /**
     * Constructs from issuer, subject and signing and envelope parameters.
     * 
     * @param issuer
     *            the CA issuing the certificate
     * @param subject
     *            the subject of the certificate
     * @param sp
     *            signing parameters
     * @param ep
     *            envelope parameters
     */

    public CRSGetCertInitialMessage(X500Name issuer, X500Name subject,
            SigningParameters sp, EnvelopingParameters ep) {

        this(issuer, subject, null, sp, ep);
    }

    /**
     * Constructs an empty message.
     */

    public CRSGetCertInitialMessage() {

        this(null, null);

    }

    /**
     * Constructs a GetCertInitialMessage from signing and envelope parameters.
     * 
     * @param sp
     *            signing parameters
     * @param ep
     *            envelope parameters
     */

    public CRSGetCertInitialMessage(SigningParameters sp, EnvelopingParameters ep) {

        // transaction type 0, message type 20 (GetCertInitial)
        super(0, 20, sp, ep);
    }

    public CRSGetCertInitialMessage(X500Name issuer, X500Name subject,
            String regInfo, SigningParameters sp, EnvelopingParameters ep) {
        this(sp, ep);
        this.issuer = issuer;
        this.subject = subject;
        this.regInfo = regInfo;

    }

    public X500Name getSubject() {
        if (isEncrypted())
            throw new CRSException(
                    "Enveloped data must be decrypted before contents  can be read.");
        return subject;
    }

    /**
     * Sets the <TT>subject</TT> of the certificate.
     */
    public void setSubject(X500Name subject) {
        if (isEncrypted())
            throw new CRSException(
                    "Enveloped data must be decrypted before contents  can be modified.");
        this.subject = subject;
        updateEncapsulatedContents();
    }

    /**
     * Callback that parses the message.
     */
    protected void parseMessage(byte[] contents) throws IOException {
        ASN1ConstructedInputStream s = new ASN1SequenceInputStream(
                new ByteArrayInputStream(contents));

        // Elements are checked in turn by tag, so the issuer and subject pair and regInfo are each
        // optional.
        while (s.hasMoreData()) {
            // 16 is the ASN.1 SEQUENCE tag
            if (s.getCurrentTag() == 16) {
                // The nested SEQUENCE must hold issuer then subject in that order.
                ASN1ConstructedInputStream in = new ASN1SequenceInputStream(s);
                setIssuer(new X500Name(in));
                setSubject(new X500Name(in));
                in.terminate();
            }

            // 4 is the ASN.1 OCTET STRING tag
            else if (s.getCurrentTag() == 4) {
                // Assigns the field directly, unlike the issuer and subject setters, so no
                // re-encoding happens here.
                regInfo = new String((new ASN1OctetString(s)).getValue());
            } else {
                throw new IOException("Unexpected element with tag "
                        + s.getCurrentTag() + " in GetCertInitial contents.");
            }
        }

        // Ends the outer sequence once all elements have been read.
        s.terminate();

    }

    /***************************************************************************
     * Sets the issuer field.
     * 
     * @param issuer
     *            the issuer of the certificate requested.
     * @exception CRSException
     *                if the message is encrypted.
     */

    public void setIssuer(X500Name issuer) {
        if (isEncrypted())
            throw new CRSException(
                    "Enveloped data must be decrypted before contents  can be modified.");

        this.issuer = issuer;
        updateEncapsulatedContents();
    }

    public String toString() {
        StringBuffer result = new StringBuffer(super.attributesToString());
        result.append("\n");
        if (isEncrypted())
            result.append("{Contents Encrypted}").append("\n");
        else {
            result.append("Issuer: ").append(
                    (issuer == null ? "" : issuer.toString())).append("\n");
            result.append("Subject: ").append(
                    (subject == null ? "" : subject.toString())).append("\n");
            result.append("RegInfo: ").append(
                    (regInfo == null ? "" : regInfo)).append("\n");
        }
        return result.toString();
    }

    public String getRegInfo() {
        if (isEncrypted())
            throw new CRSException(
                    "Enveloped data must be decrypted before contents  can be read.");
        return regInfo;
    }

    public X500Name getIssuer() {
        if (isEncrypted())
            throw new CRSException(
                    "Enveloped data must be decrypted before contents  can be read.");
        return issuer;
    }
}
