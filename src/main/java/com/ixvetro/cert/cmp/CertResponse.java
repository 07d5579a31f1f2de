package com.ixvetro.cert.cmp;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1String;
import com.ixvetro.cert.AttributeTypeAndValue;
import com.ixvetro.cert.cmp.attribute.UTF8PairsRegInfo;
import com.ixvetro.utils.Streamable;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Enumeration;

/**
  *  ASN.1 CertResponse.  Sequence containing a CertReqID,
  *status info for the response, and optionally certificate
  *and/or response info.
  *
  */
public class CertResponse implements ASN1Object {

   /** 
     *Get the certReqID for this CertResponse.
     *@return The certReqID, or null if not specified (or -1 on the wire).
     */
    public BigInteger getCertReqID() {
    	return certReqId;
    }
	/**
	  *Get the response info for this response, such as
	  *a textual status or reject reason.
	  *@return The status information, or null if none.
	  */
	public UTF8PairsRegInfo getResponseInfo() {
		return responseInfo;
	}

   /** Get the status info for this PKI Response 
     *@return The status info
     */
    public PKIStatusInfo getStatusInfo() {
    	return statusInfo;
    }
    
   /**
    * Drops the cached encoding so the next encode rebuilds it from the fields.
    */
   private void clearCache() {
      encoded = null;
   }
   
   /**
     *length of the encoded message body.
     *@return The length
     */
   public int length() {
      return ((Streamable)encode()).length();
   }

	/**
	  *Set useful human-readable response info, such as a textual reason for a
	  *reject status.
	  *@param responseInfo The response info.
	  */
	public void setResponseInfo (UTF8PairsRegInfo responseInfo) {
		this.responseInfo = responseInfo;
      clearCache();
	}

   /**
     *Output the body to a stream.
     *@param s The ouput stream
     *@exception IOException if an I/O error occurs
     */
   public void output(OutputStream s) throws IOException {
      Streamable enc = (Streamable) encode();
      enc.output(s);
   }

   /**
     *Get the certificate and optional private key of this response.
     *@return The certificate and possibly the private key.
     */
   public CertifiedKeyPair getCertifiedKeyPair() {
       return certifiedKeyPair;
   }

    /** Create a new CertResponse object with a status info.
      *@param status The response status info
      *@see PKIStatusInfo
      */
    public CertResponse(PKIStatusInfo status) {
      statusInfo = status;
    }

    /** Create a new CertResponse object with a status info, and a certificate
      *or key pair.
      *@param status The response status info
      *@param certifiedKeyPair The certificate and possibly the private key.
      *@see PKIStatusInfo
      *@see CertifiedKeyPair
      */
    public CertResponse(PKIStatusInfo status, CertifiedKeyPair certifiedKeyPair) {
      statusInfo = status;
      this.certifiedKeyPair = certifiedKeyPair;
    }
    /** Create a blank CertResponse.  Should be filled in with a PKIStatusInfo
      *at a minimum.
      *@see PKIStatusInfo
      */
    public CertResponse() {
    }
    
    /**
      *Construct a CertResponse object with a certReqID, a status info and a
      *certificate or key pair.
      *@param certReqID The certReqID, or null if not specified.
      *@param status The response status info
      *@param certifiedKeyPair The certificate and possibly the private key.
      */
    public CertResponse(BigInteger certReqID, PKIStatusInfo status, CertifiedKeyPair certifiedKeyPair) {
      this(certReqID, status);
      this.certifiedKeyPair = certifiedKeyPair;
    }
    
    /**
      *Construct a CertResponse object from an input stream.
      *@param is The stream containing the DER-encoded CertResponse.
      *@exception IOException if an I/O error occurs.
      */
    public CertResponse (InputStream is) throws IOException {
      input(is);
   }

    /**
      *Construct a CertResponse object with a certReqID and a status info.
      *@param certReqID The certReqID, or null if not specified.
      *@param status The response status info
      */
    public CertResponse(BigInteger certReqID, PKIStatusInfo status) {
      certReqId = certReqID;
      statusInfo = status;
    }

    
   /** ASN.1 encoding 
     */
   private ASN1Object encode() {
   
      // The encoding is built once and cached; every setter that changes a field must call
      // clearCache or output and length keep returning the old bytes.
      if (encoded == null) {
         ASN1Sequence s = new ASN1Sequence();
         if (certReqId != null)
            s.addElement(new ASN1Integer(certReqId));
         else
            s.addElement(new ASN1Integer(BigInteger.valueOf(-1)));
         // The status info is added without a null check, so a blank object must get a
         // PKIStatusInfo before it is encoded.
         s.addElement(statusInfo);
         if (certifiedKeyPair != null) {
             // A cleartext certificate is refused when the status is REJECTION or WAITING or any
             // failure bits are set; an encrypted-only key pair still passes this check.
             if ((certifiedKeyPair.getCertificate() != null) 
               && ((statusInfo.getStatus() == PKIStatusInfo.Status.REJECTION) 
               || (statusInfo.getStatus() == PKIStatusInfo.Status.WAITING)
               || (statusInfo.getFailures() != null)))
             {
               // This is thrown from inside encode, so it reaches callers through length and
               // output, not when the fields are set.
               throw new StreamableOutputException("Certificate not allowed for status " + statusInfo);
             }
             else {
                s.addElement(certifiedKeyPair);
             }
          }
          if (responseInfo != null) {
             // Response info is refused only for WAITING; every other status may carry it.
             if (statusInfo.getStatus() == PKIStatusInfo.Status.WAITING)
                throw new StreamableOutputException("ResponseInfo not allowed for status " + statusInfo);
             else {
                // Only the value part of the pairs is written, as the content of an OCTET STRING;
                // input parses that content back into UTF8 pairs.
                ASN1OctetString octStr = new ASN1OctetString(Utils.toBytes(((AttributeTypeAndValue) responseInfo).getValue()));
                s.addElement(octStr);
              }
         }
         encoded = s;
      }
      return encoded;
   }
	/**
	  *Return a string representation of this object.
	  *@return The string.
	  */
	public String toString() {
		StringBuffer buf = new StringBuffer();
      buf.append("{ certReqID = " + certReqId);
		buf.append(", status = " + statusInfo);
		if (certifiedKeyPair != null)
			buf.append(", certKeyPair = " + certifiedKeyPair);
		if (responseInfo != null) {
			buf.append (", rspInfo = ");
			// Each name is printed with its value as "{ name, value }", separated by commas.
			Enumeration e = responseInfo.names();
			while (e.hasMoreElements()) {
                String key = (String)e.nextElement();
                buf.append("{ " + key + ", " + responseInfo.getValue(key) + " } ");
                if (e.hasMoreElements())
                    buf.append(", ");
            }
		}
      buf.append(" }");
		return buf.toString();
	}

   /**
     *Set the body of this CMP message from the contents of an input stream.
     *@param s The input stream
     *@exception IOException if an I/O error occurs
     */
    public void input(InputStream s) throws IOException {
      clearCache();
      // The parsed sequence becomes the cached encoding, so output after input writes the received
      // bytes unchanged.
      encoded = new ASN1Sequence(s);
      ASN1ConstructedInputStream in = new ASN1SequenceInputStream(Utils.toStream(encoded));
      BigInteger id = ASN1Integer.inputValue(in);
    	// intValue keeps only the low 32 bits, so any ID whose low 32 bits are all ones also reads
    	// back as null.
    	if (id.intValue() == -1)
    		certReqId = null;
    	else
    		certReqId = id;
    	statusInfo = new PKIStatusInfo(in);
    	// 0x10 is the SEQUENCE tag of a CertifiedKeyPair; any other tag means the key pair is
    	// absent.
    	if (in.hasMoreData() && in.getCurrentTag() == 0x10) {
         certifiedKeyPair = new CertifiedKeyPair(in);
    	}
    	else
    		certifiedKeyPair = null;
    
    	// 0x04 is the OCTET STRING tag that carries the response info.
    	if (in.hasMoreData() && in.getCurrentTag() == 0x04) {
         responseInfo = new UTF8PairsRegInfo(new ASN1String(new UnsyncByteArrayInputStream(ASN1OctetString.inputValue(in))));
       }
         
         else
         responseInfo = null;
    	// Ends the sequence reader after the last optional field.
    	in.terminate();
    }

	private ASN1Object encoded;
   private CertifiedKeyPair certifiedKeyPair;
   private PKIStatusInfo statusInfo;
	private UTF8PairsRegInfo responseInfo;
	private BigInteger certReqId;
}
