package com.ixvetro.cert.cmp;

import java.io.IOException;
import java.io.InputStream;

/**
  *  ASN.1 CMP Certification Request
  */
public class CertificationRequest extends PKICertReqMessages {
	
	/**
	 * The body type that marks this message as a certification request.
	 */
	private static final PKIMessageBody.Type TYPE =
		PKIMessageBody.Type.CERTIFICATION_REQUEST;
    
    /** Create a CertificationRequest object from an input stream.
      *@param is The input stream.
      *@exception IOException if an I/O error occurs.
      */
	public CertificationRequest (InputStream is) throws IOException {
		super(is);
	}

    /** Create a CertificationRequest from a single CertReqMsg.
      *@param certReqMsg The CertReqMsg
      *@see CertReqMsg
      */
	public CertificationRequest (CertReqMsg certReqMsg) {
		super (certReqMsg);
	}

    public CertificationRequest() {
    }	
    
    /**
     * Returns the certification request body type for the enclosing message.
     */
    public PKIMessageBody.Type getType () {
		return TYPE;
	}
    
}
