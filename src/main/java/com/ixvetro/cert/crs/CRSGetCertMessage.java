package com.ixvetro.cert.crs;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.X500Name;
import com.ixvetro.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

/**
 * Encapsulates a GetCert message. To create
 * an instance for unsigned, unenveloped transmission, use
 * the default constructor. Otherwise, populate with enveloping and/or
 * signing parameters and use the constructor taking those two values.
 * <P>
 * The message carries the issuer's name and the serial number of the
 * certificate of interest, both of which are required. Operations on
 * enveloped messages which require the decrypted contents (such as
 * examining the contents of the message) throw a runtime exception.
 * 
 */

public class CRSGetCertMessage extends CRSMessage {

    private BigInteger serialNumber;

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
     * Sets the serialNumber field.
     */
    public void setSerialNumber(BigInteger serialNumber) {
        if (isEncrypted())
            throw new CRSException(
                    "Enveloped data must be decrypted before contents  can be modified.");
        this.serialNumber = serialNumber;
        updateEncapsulatedContents();
    }

    /**
     * Constructs an empty message.
     */
    public CRSGetCertMessage() {
        this(null, null);
    }

    /**
     * Callback for parsing the message.
     */
    protected void parseMessage(byte[] contents) throws IOException {
        // Field order is fixed: issuer name, then serial number as INTEGER.
        ASN1ConstructedInputStream in = new ASN1SequenceInputStream(
                new ByteArrayInputStream(contents));
        setIssuerName(new X500Name(in));
        // The setter runs during parsing, so the message must already be decrypted.
        setSerialNumber((new ASN1Integer(in)).getValue());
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
    public CRSGetCertMessage(InputStream in) throws IOException {
        this(null, null);
        input(in);
    }

    /**
     * Constructs from signing and enveloping parameters
     * 
     * @param sp parameters for signing or <CODE>null</CODE> if no
     *         signing is requested
     * @param ep parameters for enveloping or <CODE>null</CODE> if no
     *         enveloping is requested
     */

    public CRSGetCertMessage(SigningParameters sp, EnvelopingParameters ep) {
        // transaction type 0, message type 21 (GetCert)
        super(0, 21, sp, ep);
    }

    /**
     * Constructs from issuer name, serial number and signing and enveloping
     * parameters.
     * 
     * @param issuerName
     *            the issuer for the certificate that is the subject of the
     *            request
     * @param serialNumber
     *            the serialNumber for certificate that is the subject of the
     *            request
     * @param sp
     *            the signing parameters
     * @param ep
     *            the enveloping parameters
     */
    public CRSGetCertMessage(X500Name issuerName, BigInteger serialNumber,
            SigningParameters sp, EnvelopingParameters ep) {
        this(sp, ep);
        this.issuerName = issuerName;
        this.serialNumber = serialNumber;
    }

    /**
     * Callback that gets the encoded contents.
     */
    protected byte[] getMessageContents() throws IOException {
        ASN1Sequence s = new ASN1Sequence();
        s.addElement(getIssuerName());
        // Throws CRSFormatException through getSerialNumber when the serial number is unset.
        s.addElement(new ASN1Integer(getSerialNumber()));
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
     * the serial number is left unset.
     * 
     * @param issuerName
     *            the issuer for the certificate that is the subject of the
     *            request
     * @param sp
     *            the signing parameters or <CODE>null</CODE> if none
     * @param ep
     *            the enveloping parameters or <CODE>null</CODE> if none
     */
    public CRSGetCertMessage(X500Name issuerName, SigningParameters sp,
            EnvelopingParameters ep) {
        this(sp, ep);
        // The serial number stays null until set, so encoding fails until setSerialNumber is
        // called.
        this.issuerName = issuerName;
    }

    public String toString() {
        StringBuffer result = new StringBuffer(super.attributesToString());
        result.append("\n");
        if (isEncrypted())
            result.append("{Contents Encrypted}").append("\n");
        else {
            result.append("Issuer Name: ").append(
                    (issuerName == null ? "" : issuerName.toString())).append(
                    "\n");
            // The serial number is printed in hexadecimal, so 255 shows as "ff".
            result.append("Serial Number: ").append(
                    (serialNumber == null ? "" : serialNumber.toString(16)))
                    .append("\n");
        }
        return result.toString();
    }

    public BigInteger getSerialNumber() throws CRSFormatException {
        if (isEncrypted())
            throw new CRSException(
                    "Enveloped data must be decrypted before contents  can be read.");

        // Reading an unset required field throws rather than returning null.
        if (serialNumber == null)
            throw new CRSFormatException("serialNumber is a required field.");
        return serialNumber;
    }

}
