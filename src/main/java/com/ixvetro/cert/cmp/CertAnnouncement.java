package com.ixvetro.cert.cmp;

import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.cert.X509;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class <code>CertAnnouncement</code> represents a certificate announcement
 * message.  The encoding of this message is simply an X.509 certificate.
 */
public class CertAnnouncement extends PKIMessageBody
{
    /**
     * Null after the no-argument constructor until input() runs.
     */
    private X509 certificate;
    private final static Type messageType = Type.CERTIFICATE_ANNOUNCEMENT;
    private transient ASN1Object encoded;

    /**
     * Get the announced certificate.
     *
     * @return The announced certificate, or null if this message is empty.
     */
    public X509 getCertificate()
    {
        return certificate;
    }

    /**
     * Create a certificate announcement message from the source stream.
     *
     * @param src The source stream with raw data in DER form.
     *
     * @exception IOException If there is a problem reading from the source.
     */
    public CertAnnouncement(InputStream src) throws IOException {
        input(src);
    }

    /**
     * Create an empty certificate announcement message.
     */
    public CertAnnouncement()
    {
    }

    /**
     * Read a certificate announcement from the source stream.
     * @param src The source stream with raw data in DER form.
     *
     * @exception IOException If there is a problem reading from the source.
     */
    public void input(InputStream src) throws IOException
    {
		// The message body is the bare certificate with no wrapping SEQUENCE.
		certificate = new X509(src);
		// encoded is assigned after resetEncoding() so the certificate just read is kept as the
		// cached encoding.
		resetEncoding();
		encoded = certificate;
	}

    /**
     * Create a certificate announcement message.
     *
     * @param certificate The certificate of this message.
     */
    public CertAnnouncement(X509 certificate)
    {
        this.certificate = certificate;
    }

	/**
	 * The encoding is the certificate object itself, and it stays null for an empty message.
	 */
	ASN1Object buildContent() {
		if (encoded == null)
			encoded = certificate;
		return encoded;
	}

	void clearState() {
        encoded = null;
    }

    /**
     * Return a string representation of the certificate announcement
     * message with the following format:
     * <code>
     * <pre>
     *  { type = TYPE, cert = CERT } 
     * </pre>
     * </code>
     *
     * @return      A string representation of this message.
     *
     * @see X509#toString()
     */
    public String toString()
    {
	return "{ type = " + messageType + ", cert = " + certificate + " } ";
    }

    /**
     * Return the message type.
     *
     * @return message type, as defined by <code>PKIMessageBody.Type</code>.
     */
    public Type getType()
    {
        return messageType;
    }
}
