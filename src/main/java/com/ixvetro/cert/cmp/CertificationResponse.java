package com.ixvetro.cert.cmp;

import java.io.IOException;
import java.io.InputStream;

/**
  *  ASN.1 CMP Certification Response message.
  */
public class CertificationResponse extends PKICertRepMessage {
	
	/**
	 * The body type that marks this message as a certification response.
	 */
	private static final PKIMessageBody.Type TYPE =
		PKIMessageBody.Type.CERTIFICATION_RESPONSE;
    
    /** Create a CertificationResponse from an input stream.
      *@param is The input stream.
      *@exception IOException if an I/O error occurs.
      */
	public CertificationResponse (InputStream is) throws IOException {
		super(is);
	}

    /** Create a CertificationResponse from a single CertResponse object.
      *@param certResponse The CertResponse
      *@see CertResponse
      */
	public CertificationResponse (CertResponse certResponse) {
		super (certResponse);
	}

    /** Create a blank CertificationResponse.
      */
    public CertificationResponse() {
    }	
    
	/**
	 * Returns the certification response body type for the enclosing message.
	 */
	public PKIMessageBody.Type getType () {
		return TYPE;
	}
}
