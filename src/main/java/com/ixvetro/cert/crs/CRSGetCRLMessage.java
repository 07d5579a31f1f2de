package com.ixvetro.cert.crs;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Date;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.X500Name;
import com.ixvetro.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * Encapsulates a GetCRL message. To create
 * an instance for unsigned, unenveloped transmission, use
 * the default constructor. Otherwise, populate with enveloping and/or
 * signing parameters and use the constructor taking those two values.
 * <P>
 * The message carries an <TT>issuerName</TT> and a <TT>time</TT>, both
 * of which are required. Accessing the contents of an encrypted message
 * throws a runtime exception.
 * 
 */

public class CRSGetCRLMessage extends CRSMessage {

    private Date time;

    private X500Name issuerName;

    /**
     * Sets the issuerName field.
     */

    public void setIssuerName(X500Name issuerName) {
        if (isEncrypted())
            throw new CRSException(
                    "Enveloped data must be decrypted before contents  can be modified.");
        this.issuerName = issuerName;
        updateEncapsulatedContents();
    }

    /**
     * Constructs an empty message.
     */
    public CRSGetCRLMessage() {
        this(null, null);
    }

    /**
     * Callback for parsing the message.
     */
    protected void parseMessage(byte[] contents) throws IOException {
        // Field order is fixed: issuer name, then time; terminate rejects leftover elements.
        ASN1ConstructedInputStream in = new ASN1SequenceInputStream(
                new ByteArrayInputStream(contents));
        // Setters are used here, so the message must not be encrypted at this point.
        setIssuerName(new X500Name(in));
        setTime((new ASN1Date(in)).getValue());
        in.terminate();
    }

    /**
     * Constructs from a DER-encoded stream.
     * 
     * @param in
     *            the stream to read
     * @throws IOException
     *             if an error occurs during processing.
     */
    public CRSGetCRLMessage(InputStream in) throws IOException {
        this(null, null);
        input(in);
    }

    /**
     * Constructs a GetCRLMessage from signing and envelope parameters.
     * 
     * @param sp
     *            signing parameters
     * @param ep
     *            envelope parameters
     */

    public CRSGetCRLMessage(SigningParameters sp, EnvelopingParameters ep) {
        // transaction type 0, message type 22 (GetCRL)
        super(0, 22, sp, ep);
    }

    /**
     * Sets the time field.
     */
    public void setTime(Date time) {
        if (isEncrypted())
            throw new CRSException(
                    "Enveloped data must be decrypted before contents  can be modified.");
        this.time = time;
        updateEncapsulatedContents();
    }

    /**
     * Returns the time field.
     * 
     * @exception CRSFormatException
     *                if this is a required field and it is null.
     */

    public Date getTime() throws CRSFormatException {
        if (isEncrypted())
            throw new CRSException(
                    "Enveloped data must be decrypted before contents  can be read.");
        // Null time is reported as a checked error because the encoding requires the field.
        if (time == null)
            throw new CRSFormatException("time is a required field.");

        return time;
    }

    /**
     * Callback that gets the encoded contents.
     */
    protected byte[] getMessageContents() throws IOException {
        ASN1Sequence s = new ASN1Sequence();
        s.addElement(getIssuerName());
        // Encoding fails through getTime or getIssuerName when either required field is unset.
        s.addElement(new ASN1Date(getTime(), true));
        return Utils.toBytes(s);
    }

    public X500Name getIssuerName() throws CRSFormatException {
        if (isEncrypted())
            throw new CRSException(
                    "Enveloped data must be decrypted before contents  can be read.");

        if (issuerName == null)
            throw new CRSFormatException("issuerName is a required field.");
        return issuerName;
    }

    /**
     * Constructs from the issuer name and signing and enveloping parameters;
     * the time is left unset.
     * 
     * @param issuerName
     *            the name of the CA issuing the CRL
     * @param sp
     *            the signing parameters
     * @param ep
     *            The enveloping parameters
     */
    public CRSGetCRLMessage(X500Name issuerName, SigningParameters sp,
            EnvelopingParameters ep) {
        this(sp, ep);
        // Sets the field directly, skipping the encrypted check and re-encoding done by the
        // setter.
        this.issuerName = issuerName;
    }

    public String toString() {
        StringBuffer result = new StringBuffer(super.attributesToString());
        result.append("\n");
        if (isEncrypted())
            result.append("{Contents Encrypted}").append("\n");
        else {
            // toString reads fields directly so it never throws on unset required fields.
            result.append("Issuer Name: ").append(
                    (issuerName == null ? "" : issuerName.toString())).append(
                    "\n");

            result.append("Time: ").append(
                    (time == null ? "" : time.toString())).append("\n");
        }
        return result.toString();
    }

    /**
     * Constructs from all input parameters.
     * 
     * @param issuerName
     *            the name of the CA issuing the CRL
     * @param time
     *            the time to be used in the request
     * @param sp
     *            the signing parameters
     * @param ep
     *            The enveloping parameters
     */
    public CRSGetCRLMessage(X500Name issuerName, Date time,
            SigningParameters sp, EnvelopingParameters ep) {
        this(sp, ep);
        this.issuerName = issuerName;
        // Direct assignment, as in the other field constructors, so no contents are encoded yet.
        this.time = time;
    }

}
