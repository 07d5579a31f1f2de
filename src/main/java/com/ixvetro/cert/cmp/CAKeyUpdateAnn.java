package com.ixvetro.cert.cmp;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.X509;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class <code>CAKeyUpdateAnn</code> represents a CA key update announcement
 * message.
 */
public class CAKeyUpdateAnn extends PKIMessageBody
{
    /**
     * All three are null after the no-argument constructor until input() runs.
     */
    private X509 oldWithNew, newWithOld, newWithNew;
    private final static Type messageType = Type.CA_KEY_UPDATE_ANNOUNCEMENT;
    private transient ASN1Object encoded;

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
     * Read a CA key update announcement message.
     *
     * @param src The source of the raw data.
     *
     * @exception IOException If there is a problem reading the source.
     *
     */
    public void input(InputStream src) throws IOException
    {
		// resetEncoding() runs before encoded is assigned, so the encoding just read becomes the
		// cached one.
		resetEncoding();
		encoded = new ASN1Sequence(src);
		ASN1ConstructedInputStream caPubs = new ASN1SequenceInputStream(Utils.toStream(encoded));
		// Certificates are read in fixed order oldWithNew, newWithOld, newWithNew. buildContent()
		// writes them in the same order, and both must stay aligned.
		oldWithNew = new X509(caPubs);
		newWithOld = new X509(caPubs);
		newWithNew = new X509(caPubs);
		caPubs.terminate();
	}

	/**
	 * Built once from the three certificates and reused until clearState() resets it.
	 */
	ASN1Object buildContent() {
		if (encoded == null) {
			ASN1Sequence caUpd = new ASN1Sequence();
			caUpd.addElement(oldWithNew);
			caUpd.addElement(newWithOld);
			caUpd.addElement(newWithNew);
			encoded = caUpd;
		}
		return encoded;
	}

	/**
	 * Get the certificate signed by the new CA key with the new CA key.
	 *
	 * @return The newWithNew certificate, or null if this message is empty.
	 */
	public X509 getNewWithNew()
	{
		return newWithNew;
	}

	public CAKeyUpdateAnn() {}

	void clearState() {
        encoded = null;
    }

    public CAKeyUpdateAnn(InputStream src) throws IOException {
        input(src);
    }

    /**
     * Get the certificate signed by the old CA key with the new CA key.
     *
     * @return The oldWithNew certificate, or null if this message is empty.
     */
    public X509 getOldWithNew()
    {
	return oldWithNew;
    }

    /**
     * Get the certificate signed by the new CA key with the old CA key.
     *
     * @return The newWithOld certificate, or null if this message is empty.
     */
    public X509 getNewWithOld()
    {
        return newWithOld;
    }

    /**
     * Return a string representation of the CA key update announcement
     * message with the following format:
     * <code>
     * <pre>
     *  TYPE { oldWithNew = OLD_WITH_NEW, newWithOld = NEW_WITH_OLD, newWithNew = NEW_WITH_NEW }
     * </pre>
     * </code>
     *
     * @return      A string representation of this message.
     *
     */
    public String toString()
    {
        StringBuffer res = new StringBuffer();
        res.append(messageType);
	res.append(" { oldWithNew = ");
	res.append(oldWithNew.toString());
	res.append(", newWithOld = ");
        res.append(newWithOld.toString());
	res.append(", newWithNew = ");
        res.append(newWithNew.toString());
	res.append(" }");

        return res.toString();
    }

    /**
     * Create a CA key update announcement message.
     *
     * @param oldWithNew Certificate with old CA key signed by new CA key.
     * @param newWithOld Certificate with new CA key signed by old CA key.
     * @param newWithNew Certificate with new CA key signed by new CA key.
     */
    public CAKeyUpdateAnn(X509 oldWithNew, X509 newWithOld, X509 newWithNew)
    {
	this.oldWithNew = oldWithNew;
        this.newWithOld = newWithOld;
	this.newWithNew = newWithNew;
    }
}
