package com.ixvetro.cert.ldap;

import com.ixvetro.cert.CertificateStatus;
import com.ixvetro.cert.CertificateValidator;
import com.ixvetro.cert.ValidationException;
import com.ixvetro.cert.X500Name;
import com.ixvetro.cert.X509;

import java.util.Enumeration;
import java.util.Vector;

import javax.naming.directory.DirContext;

/**
 * This class implements a certificate validator that checks the
 * existence of an identical certificate in an LDAP repository. If
 * the certificate exists in either the
 * userCertificate or cACertificate attribute of the subject's LDAP
 * entry, the certificate is considered
 * valid.
 */

public class LDAPCertificateValidator implements CertificateValidator {

    /**
     * Sets the directory context for this LDAP repository.
     */
    public void setDirContext(DirContext pCtx) {
        ctx = pCtx;
    }

    public LDAPCertificateValidator() {
    }

	/**
	 * Creates the LDAP certificate repository.
	 *
     * @param pCtx -- the directory context for this LDAP repository.
	 */
	public LDAPCertificateValidator(DirContext pCtx) {
		ctx = pCtx;
	}

	/**
     * Validates the certificate against the LDAP based
     * repository. If an identical certificate exists in either the
     * userCertificate or cACertificate list under
     * the subject's directory entry, then the validation is
     * considered to be successful. A certificate status of Valid is returned.
     *
     * @param pCertificate -- the certificate to validate
     * @throws ValidationException -- when validation fails due to bad argument errors or some unknown reason.
     */
    public CertificateStatus validateCert(X509 pCertificate) throws ValidationException  {
		return validateCert(pCertificate.getSubject(), pCertificate);
	}

	/**
     * Validates a certificate using an LDAP server. If an identical
     * certificate exists in either the
     * userCertificate or cACertificate list under
     * the supplied subject name, the validation is
     * considered to be successful. A certificate status of Valid is returned. Otherwise an unknown status is returned.
     *
     * @param pCertificate -- the certificate to validate
     * @throws ValidationException -- when validation fails due to bad argument errors or some unknown reason.
     */
    public CertificateStatus validateCert(X500Name pSubjectName, X509 pCertificate) throws ValidationException  {
		// Any failure, including a null subject or directory errors, is rethrown as a
		// ValidationException carrying only the original exception's text.
		try {
			CertificateStatus certStatus = null;
			// Without a context no lookup is possible, so status code 0 is returned with a reason
			// instead of throwing.
			if (ctx == null){
				certStatus = new CertificateStatus(2);
				certStatus.setStatusCode(0);				
				certStatus.setReason("No directory context has been set");
				return certStatus;
			}
			// The status stays at the code it is constructed with unless a match sets 1 or an
			// empty entry sets 0.
			certStatus = new CertificateStatus(2);
			Vector userCerts = null;
			Vector caCerts = null;
			userCerts = LDAPUtils.getUserCerts(pSubjectName, ctx);
			if (userCerts != null) {
				Enumeration aEnumeration = userCerts.elements();
				while (aEnumeration.hasMoreElements()) {
					X509 aCertificate = (X509)aEnumeration.nextElement();
					// Matching uses X509.equals, so the stored certificate must compare equal to
					// the supplied one, not merely share a subject.
					if (pCertificate.equals(aCertificate)) {
						certStatus.setStatusCode(1);
						return certStatus;
					}
				}
			}
			// CA certificates are only fetched when no user certificate matched, so a match in
			// userCertificate skips the second directory read.
			caCerts = LDAPUtils.getCACerts(pSubjectName, ctx);
			if (caCerts != null) {
				Enumeration aEnumeration = caCerts.elements();
				while (aEnumeration.hasMoreElements()) {
					X509 aCertificate = (X509)aEnumeration.nextElement();
					if (pCertificate.equals(aCertificate)) {
						certStatus.setStatusCode(1);
						return certStatus;
					}
				}		
			}
			// Code 0 with a reason is set only when both lists are missing or empty; certificates
			// that exist but do not match leave the constructed status code in place.
			if ( (userCerts == null || userCerts.size() == 0) &&
				 (caCerts == null || caCerts.size() == 0) ){
				certStatus.setStatusCode(0);
				certStatus.setReason("Subject directory entry not found, or does not contain any certificates");
			}
			return certStatus;
		} catch (Exception e) {
			throw new ValidationException(e.toString());
		}
	}

    /**
     * Retrieves the active directory context. Use this method to get
     * the directory context for reinitialization or to perform
     * additional operations.
     */
    public DirContext getDirContext() {
    	return ctx;
	}

    /**
     * Transient, so a serialized validator comes back with no context and reports code 0 until
     * setDirContext is called.
     */
    protected transient DirContext ctx;
}
