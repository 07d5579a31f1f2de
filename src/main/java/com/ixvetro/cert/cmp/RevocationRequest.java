package com.ixvetro.cert.cmp;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Represents a revocation request
 */

public class RevocationRequest extends PKIMessageBody
{

	/**
	 * Starts empty and is never null, so getRevDetails always returns a Vector.
	 */
	private Vector revDetails = new Vector();
	/**
	 * Returns the revocation details
	 */
	public Vector getRevDetails()
	{
		return revDetails;
	}

	/**
	 * java.lang.Object method.
	 */
	public String toString()
	{
		return new StringBuffer().
			append(type).
			append(" { certRevDetails = ").
			append(Utils.toString(revDetails)).
			append(" }").
			toString();
	}

	public void addRevDetails(RevDetails rd)
	{
	    revDetails.addElement(rd);
	    // Signals the change after the entry is in the list.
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
	    	encoded = new ASN1Sequence(is);
	    	
	    	// The list is emptied before parsing, so reading replaces the earlier entries instead
	    	// of adding to them.
	    	revDetails.removeAllElements();
	    	ASN1ConstructedInputStream ais = new ASN1SequenceInputStream(Utils.toStream(encoded));
	    	// Each element of the outer sequence is one RevDetails. An empty sequence leaves the
	    	// list empty.
	    	while (ais.hasMoreData()) {
		  revDetails.addElement(new RevDetails(ais));
    		}
	    	ais.terminate();
	}


	private transient ASN1Object encoded;

	/**
	 * Encode relevant structures in ASN.1 format
	 */
	ASN1Object buildContent()
	{
		if (encoded == null) {
				// Encodes the list as it stands on the first call. The result is reused until
				// clearState runs.
				encoded = new ASN1Sequence(revDetails);
		}
			return encoded;
	}

	/**
 * Creates a new instance of RevocationRequest
 */
public RevocationRequest(RevDetails rd) {
    addRevDetails(rd);
}

/**
 * Default constructor for RevocationRequest which should be used when
 * building from an InputStream.
 */
public RevocationRequest() {
}

private static final Type type = Type.REVOCATION_REQUEST;

	/** 
	 * Returns the type of this RevocationRequest, i.e. PKIMessageBody.Type.REVOCATION_REQUEST.
	 * @see PKIMessageBody.Type
	 */
	public Type getType()
	{
		return type;
	}

	/// Instantiates an RevocationRequest from the given InputStream
	public RevocationRequest(InputStream is)
	  throws IOException
	{
	  input(is);
	}

}
