package com.ixvetro.cert;

import java.io.Serializable;
import java.util.Date;

/**
	Represents X.509 certificate status.
 **/

public class CertificateStatus implements Serializable {
	public static final int UNKNOWN = 0;
	public static final int VALID = 1;
	public static final int INVALID = 2;
	public static final int REVOKED = 3;
	public static final int EXPIRED = 4;
	public static final int ON_HOLD = 5;
	
	/**
	 * Indexed by status code. The order must match the constants, UNKNOWN = 0 to ON_HOLD = 5.
	 */
	protected static final String[] statusCodeStrs = { "UNKNOWN", "VALID", "INVALID", "REVOKED", "EXPIRED", "ON_HOLD" };

	/** Current status of certificate, one of the pre-defined codes **/
	protected int statusCode = UNKNOWN;

	/** Any additional info, such as reason for revocation. **/
        protected String reason;

	/** Revocation date, if applicable. **/
        protected Date revocationDate;

	/** Constructs a CertificateStatus object with UNKNOWN status. 
	 **/
	public CertificateStatus() { }
	
	/** Constructs a CertificateStatus object with the given status.
	    @param statusCode Status of certificate, one of the pre-defined codes.
	 **/
        public CertificateStatus(int statusCode) {
		this.statusCode = statusCode;
	}

	/** Constructs a CertificateStatus object with the given status.
	    @param statusCode Status of certificate, one of the pre-defined codes.
	    @param reason Additional information, such as reason for revocation.
	 **/
        public CertificateStatus(int statusCode, String reason) {
		this(statusCode);
		this.reason = reason;
	}

	/** Return the status of a certificate, as an integer constant.
	    @see #getStatusCodeString
	    @see #setStatusCode(int)
	    @see #setStatusCode(String)
	 **/
	public int getStatusCode() {
		return statusCode;
	}
	
	/** Return the status of a certificate, as a string.
	    @see #getStatusCode
	    @see #setStatusCode(int)
	    @see #setStatusCode(String)
	 **/
        public String getStatusCodeString() {
		// A code outside 0..5 is shown as "UNKNOWN", but getStatusCode still returns the raw
		// value.
		if (statusCode >= 0 && statusCode < statusCodeStrs.length) {
			return statusCodeStrs[statusCode];
		} else {
			return "UNKNOWN";
		}
	}
	
	/**
	   Set the status code.
	   @see #getStatusCode
	   @see #getStatusCodeString
	   @see #setStatusCode(String)
	 **/
        public void setStatusCode(int statusCode_) {
		// There is no range check. Any int is stored.
		statusCode = statusCode_;
	}
	
	/**
	   Set the status code, by converting the string to corresponding integer code. If an invalid string is specified, status code is set to UNKNOWN
	   @param statusCodeStr String representing status of certificate
	   @see #getStatusCode
	   @see #getStatusCodeString
	   @see #setStatusCode(int)
	 **/
	public void setStatusCode(String statusCodeStr) {
		int i;
		
		// Exact, case-sensitive match: "REVOKED" gives 3, "revoked" gives UNKNOWN. A null string
		// throws NullPointerException.
		for (i = 0; i < statusCodeStrs.length; i++) {
			if (statusCodeStr.equals(statusCodeStrs[i])) {
				break;
			}
		}
		if (i >= statusCodeStrs.length) {
			statusCode = UNKNOWN; 
		} else {
			statusCode = i;
		}
	}

	/**
	   Return the reason for the associated revocation status, if any. 
	 **/
        public String getReason() {
		return reason;
	}
	
	/**
	   Set the reason for the associated revocation status. 
	 **/
        public void setReason(String reason) {
		this.reason = reason;
	}

	/** Return the revocation date for the associated revocation status, if applicable.
	 **/
	public Date getRevocationDate() {
		return revocationDate;
	}

	/** Set the revocation date for the associated revocation status.
	 **/
	public void setRevocationDate(Date revocationDate) {
		this.revocationDate = revocationDate;
	}
	
	/** Return a descriptive string for the status.
	 **/
	public String toString() {
		String str = "";
		str += getStatusCodeString();
		// An empty reason is left out. Example: "REVOKED, reason = keyCompromise".
		if (reason != null && reason.length() > 0)
			str += ", reason = " + reason;
		if (revocationDate != null)
			str += ", revocationDate = " + revocationDate;
		return str;
	}
}
