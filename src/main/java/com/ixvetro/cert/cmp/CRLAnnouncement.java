package com.ixvetro.cert.cmp;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.CRL;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * This class <code>CRLAnnouncement</code> represents a CRL announcement
 * message.
 */
public class CRLAnnouncement extends PKIMessageBody
{
    /**
     * Holds CRL objects in encoding order and may be empty.
     */
    private Vector crls = new Vector();
    private transient ASN1Object encoded;
    private final static Type messageType = Type.CRL_ANNOUNCEMENT;

	/**
	 * Encodes the CRL list as a SEQUENCE and reuses that result until clearState().
	 */
	ASN1Object buildContent() {
		if (encoded == null)
			encoded = new ASN1Sequence(crls);
		return encoded;
	}

	void clearState() {
		encoded = null;
	}

    /**
     * Read a CRL announcement message.
     *
     * @param src The source of the raw data.
     *
     * @exception IOException If there is a problem reading the source.
     *
     */
    public void input(InputStream src) throws IOException
    {
		resetEncoding();
		encoded = new ASN1Sequence(src);
		// This local stream shadows the field, hence this.crls below.
		ASN1ConstructedInputStream crls = new ASN1SequenceInputStream(Utils.toStream(encoded));
		// Clears earlier CRLs so input() replaces rather than appends. An empty SEQUENCE yields an
		// empty list.
		this.crls.removeAllElements();
		while (crls.hasMoreData())
			this.crls.addElement(new CRL(crls));
		crls.terminate();
	}

    /**
     * Create an empty CRL announcement message.
     */
    public CRLAnnouncement()
    {
    }

    /**
     * Add a CRL to this CRL announcement message.
     *
     * @param crl The CRL to be added to this message.
     */
    public void addCRL(CRL crl)
    {
        crls.addElement(crl);
		// Resets the cached encoding so the added CRL appears in the next output.
		resetEncoding();
	}

    /**
     * Create a CRL announcement message containing one CRL.
     * Note that more CRLs can be added by calling the <code>addCRL()</code>
     * method.
     *
     * @param crl The CRL to be included in this message.
     */
    public CRLAnnouncement(CRL crl)
    {
        crls.addElement(crl);
    }

    public CRLAnnouncement(InputStream src) throws IOException {
        input(src);
    }

    /**
     * Return a string representation of the CRL announcement message
     * with the following format:
     * <code>
     * <pre>
     *  TYPE { crls = CRLS }
     * </pre>
     * </code>
     *
     * @return      A string representation of this message.
     *
     * @see CRL#toString()
     */
    public String toString()
    {
	return messageType + " { crls = " + Utils.toString(crls) + " }";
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

    /**
     * Get the vector of CRLs of this CRL announcement message.
     *
     * @return Vector of CRLs
     */
    public Vector getCRLs()
    {
        // Returns the internal Vector itself, not a copy, and changes made through it do not call
        // resetEncoding().
        return crls;
    }
}
