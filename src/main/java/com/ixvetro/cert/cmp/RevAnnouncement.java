package com.ixvetro.cert.cmp;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Date;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.cert.X509ExtensionSet;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * Revocation announcement body: status, certificate ID, revocation date, invalidity date and
 * optional CRL extensions.
 */
public class RevAnnouncement extends PKIMessageBody
{

	private PKIStatusInfo status;
	private PKICertID certID;

	/**
	 * Returns the PKI Status Info from this message
	 */
	public PKIStatusInfo getStatus()
	{
		return status;
	}


	/**
	 * Returns the PKI Certificate ID from this message
	 */
	public PKICertID getCertID()
	{
		return certID;
	}


	private Date willBeRevokedAt;
	/**
	 * Returns the Date on which the certificate will be revoked
	 */
	public Date getWillBeRevokedAt()
	{
		return willBeRevokedAt;
	}

	private Date badSinceDate;
	/**
	 * Returns the Date on which the certificate was made invalid
	 */
	public Date getBadSinceDate()
	{
		return badSinceDate;
	}

	private X509ExtensionSet crlDetails;
	/**
	 * Returns the X.509 extensions that apply to this CRL
	 */
	public X509ExtensionSet getCRLDetails()
	{
		return crlDetails;
	}


	/**
	 * java.lang.Object method.
	 */
	public String toString()
	{
		// Requires status, certID and both dates to be set. Only crlDetails may be null.
		StringBuffer sb = new StringBuffer();
		sb.append(type);
		sb.append(" { ");
		sb.append("status = ").append(status.toString());
		sb.append(", certID = ").append(certID.toString());
		sb.append(", willBeRevokedAt = ").append(willBeRevokedAt.toString());
		sb.append(", badSinceDate = ").append(badSinceDate.toString());
		if (crlDetails != null)
			sb.append(", crlDetails = ").append(crlDetails);
		sb.append(" }");
		return sb.toString();
	}

	/**
	 * Adds extensions for this CRL.
	 */
	public void addCRLDetail(X509Extension ext)
	{  
		// The extension set is created on first use, so crlDetails stays null until an extension
		// is added.
		if (crlDetails == null)
			crlDetails = new X509ExtensionSet();
		crlDetails.addExtension(ext);
		resetEncoding();
	}


	/**
	 * Clear a previously cached encoded value.
	 * <code>Streamable</code> method.
	 */
	void clearState() 
	{
		encoded = null;
	}

	/**
	 * Streamable method.
	 * Read an representation (in ASN.1 BER) from <code>is</code>
	 */
	public void input(InputStream is)
		throws IOException 
	{
		resetEncoding();
    		// The parsed sequence is kept as the cached encoding, so buildContent returns the received
    		// form until it is cleared.
    		encoded = new ASN1Sequence(is);
    		// Fields are read in fixed order: status, certID, willBeRevokedAt, badSinceDate, then
    		// extensions. The order must match buildContent.
    		ASN1ConstructedInputStream ais = new ASN1SequenceInputStream(Utils.toStream(encoded));
		status = new PKIStatusInfo(ais);
		certID = new PKICertID(ais);
		willBeRevokedAt = ASN1Date.inputValue(ais);
		badSinceDate = ASN1Date.inputValue(ais);
		// CRL details are optional. When no data remains they are set to null, so buildContent leaves
		// them out.
		if (ais.hasMoreData())
			crlDetails = new X509ExtensionSet(ais);
		else
			crlDetails = null;
		ais.terminate();
	}


	private transient ASN1Object encoded;

	/**
	 * Encode relevant structures in ASN.1 format
	 */
	ASN1Object buildContent()
	{
		// The sequence is built once and reused until clearState runs. Elements are added in the
		// same order input reads them.
		if (encoded == null) {
			ASN1Sequence s1 = new ASN1Sequence();
			s1.addElement(status);
			s1.addElement(certID);
			s1.addElement(new ASN1Date(willBeRevokedAt));
			s1.addElement(new ASN1Date(badSinceDate));
			if (crlDetails != null)
				s1.addElement(crlDetails);
			encoded=s1;
		}
		return encoded;
	}

	/**
	 * Creates a new instance of RevAnnouncement
	 */
	public RevAnnouncement(PKIStatusInfo status,
			       PKICertID certID,
			       Date willBeRevokedAt,
			       Date badSinceDate) 
	{
		// No CRL details are set here. Add them with addCRLDetail.
		this.status = status;
		this.certID = certID;
		this.willBeRevokedAt = willBeRevokedAt;
		this.badSinceDate = badSinceDate;
	}

/**
 * Default constructor of RevAnnouncement.  This should be used when
 * building a RevAnnouncement from an InputStream.
 */
public RevAnnouncement() {
}


private static final Type type = Type.REVOCATION_ANNOUNCEMENT;

	/** 
	 * Returns the type of this RevAnnouncement, i.e. PKIMessageBody.Type.REVOCATION_ANNOUNCEMENT.
	 * @see PKIMessageBody.Type
	 */
	public Type getType()
	{
		return type;
	}


	/// Instantiates an RevAnnouncement from the given InputStream
	public RevAnnouncement(InputStream is)
	  throws IOException
	{
	  input(is);
	}

	
}
