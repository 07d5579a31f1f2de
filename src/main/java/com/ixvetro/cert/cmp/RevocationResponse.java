package com.ixvetro.cert.cmp;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.CRL;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Represents a response to a revocation request.
 */
public class RevocationResponse extends PKIMessageBody
{

	/**
	 * status starts empty. revCertIDs and crls stay null until something is added or read.
	 */
	private Vector status = new Vector();
	private Vector revCertIDs;
	private Vector crls;

	/** 
	 * Returns the type of this RevocationResponse, 
	 * i.e. PKIMessageBody.Type.REVOCATION_RESPONSE.
	 * @see PKIMessageBody.Type
	 */
	public Type getType()
	{
		return type;
	}
	
	/**
	 * Appends the status and the certificate ID together, so their positions line up in the two
	 * lists.
	 */
	public void addStatus(PKIStatusInfo si, PKICertID cid)
	{
	    status.addElement(si);
	    if (revCertIDs == null)
	       revCertIDs = new Vector();
	    revCertIDs.addElement(cid);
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
	 * Creates a new instance of RevocationResponse.  This is used to
	 * construct default responses, which should be added to with other
	 * method calls.
	 */
	
	public RevocationResponse() {
	}

	/**
	 * Creates a new instance of RevocationResponse.  This is used to
	 * construct simple responses, which should be added to with other
	 * method calls.
	 */
	
	public RevocationResponse(PKIStatusInfo si) 
	{
	        status.addElement(si);
	}

	/**
	 * Adds a status with no matching certificate ID.
	 */
	public void addStatus(PKIStatusInfo si)
	{
	        status.addElement(si);
		resetEncoding();
	}	           
	
	/**
	 * Returns the status details.
	 */
	public Vector getStatus()
	{
		return status;
	}

	/**
	 * Returns the ids of the certificates this response refers to,
	 * or null if there are none.
	 */
	public Vector getRevCertIDs()
	{
		return revCertIDs;
	}

	/**
	 * Instantiates a RevocationResponse from an input stream.
	 */
	public RevocationResponse(InputStream is)
	  throws IOException
	{
	  input(is);
	}

	private transient ASN1Object encoded;
	/**
	 * Encode relevant structures in ASN.1 format
	 */

	ASN1Object buildContent()    
	{
		if (encoded == null) {
		ASN1Sequence s1 = new ASN1Sequence();
		// The status list is always encoded as the first element, even when empty.
		ASN1Sequence s2 = new ASN1Sequence(status);
		s1.addElement(s2);
		// Certificate IDs and CRLs are optional. They are left out when null or empty and are
		// wrapped in context tags [0] and [1].
		if (revCertIDs != null && revCertIDs.size() > 0)
			s1.addElement(new ASN1GenericConstructed(new ASN1Sequence(revCertIDs),0));
		if (crls != null && crls.size() > 0)
			s1.addElement(new ASN1GenericConstructed(new ASN1Sequence(crls),1));
		encoded = s1;
		}
		return encoded;
	}

	public void addCRL(CRL crl) 
	{
		if (crls == null)
			crls = new Vector();
		crls.addElement(crl);
		resetEncoding();
	}

	/**
	 * Returns the CRLs included in this response, or null if there are none.
	 */
	public Vector getCRLs()
	{
		return crls;
	}
	
	/**
	 * Streamable method.
	 * Read an representation (in ASN.1 BER) from <code>is</code>
	 */
	public void input(InputStream is)
		throws IOException 
	{
		resetEncoding();
	    	encoded = new ASN1Sequence(is);
	    	ASN1ConstructedInputStream ais = new ASN1SequenceInputStream(Utils.toStream(encoded));
	    	// The first element is the nested sequence of status entries.
	    	ASN1ConstructedInputStream ais2 = new ASN1SequenceInputStream(ais);
	    	status.removeAllElements();
    		while (ais2.hasMoreData())
    			status.addElement(new PKIStatusInfo(ais2));
    		ais2.terminate();
    		
		// The tag is checked before opening, so a missing [0] field leaves revCertIDs null.
		if (ais.hasMoreData() && ais.getCurrentTag() == 0) {
	    		ASN1ConstructedInputStream ais3 = new ASN1ConstructedInputStream(ais,0);
	    		ASN1ConstructedInputStream ais4 = new ASN1SequenceInputStream(ais3);
	    		// An existing list is reused but emptied, so the parsed IDs replace earlier ones.
	    		if (revCertIDs == null)
    				revCertIDs = new Vector();
	    		else 
				revCertIDs.removeAllElements();
	    		while (ais4.hasMoreData())
    				revCertIDs.addElement(new PKICertID(ais4));
    			// The inner sequence is closed before its enclosing tag.
    			ais4.terminate();
    			ais3.terminate();
    		} else 
    			revCertIDs = null;
    		// [1] may follow only after [0] or the status. This matches the order buildContent writes
    		// them.
    		if (ais.hasMoreData() && ais.getCurrentTag() == 1) {
    			ASN1ConstructedInputStream ais3 = new ASN1ConstructedInputStream(ais,1);
    			ASN1ConstructedInputStream ais4 = new ASN1SequenceInputStream(ais3);
    			if (crls == null)
    				crls = new Vector();
    			else
    				crls.removeAllElements();
    			while (ais4.hasMoreData())
    				crls.addElement(new CRL(ais4));
    			ais4.terminate();
    			ais3.terminate();
    		} else 
    			crls = null;
	    	ais.terminate();
	}

	/**
	 * Returns a {@link java.lang.String} representation of the
	 * message content.
	 */
    public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(type).append(" { ");
		sb.append("status = { ");
		sb.append("status = ").append(Utils.toString(status));
		if (revCertIDs != null)
			sb.append(", revCerts = ").append(Utils.toString(revCertIDs));
		if (crls != null)
			sb.append(", crls = ").append(Utils.toString(crls));
		sb.append(" }");
		return sb.toString();
	}

	/// Instantiates an RevocationResponse from the given args
        // only one pair of status and certId
	public RevocationResponse(PKIStatusInfo status, PKICertID certId)
	{        	
		// Builds a single-entry response: one status paired with one certificate ID.
		this(status);
		revCertIDs = new Vector();
		revCertIDs.addElement(certId);
	}
	
	private static final Type type = Type.REVOCATION_RESPONSE;

}
