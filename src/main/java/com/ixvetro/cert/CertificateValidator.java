package com.ixvetro.cert;

/** Checks the status of a certificate against some source, such as a directory.
 */
public interface CertificateValidator extends java.io.Serializable {

    /** Check the status of a certificate.
     * @param cert the certificate to check.
     * @return the status found for the certificate.
     * @exception ValidationException the status could not be determined.
     */
    CertificateStatus validateCert(X509 cert) throws ValidationException;
}
