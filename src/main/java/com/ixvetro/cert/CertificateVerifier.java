package com.ixvetro.cert;

import com.ixvetro.crypto.AuthenticationException;

/** Finds and validates the certificate of a signer.
 * @see CertificateTrustPolicy#makeCertificateVerifier
 */
public interface CertificateVerifier {

    /** Find the certificate of a signer and validate its path to a trusted certificate.
     * @param signer issuer and serial number of the signer's certificate.
     * @return the signer's certificate, or null if no certificate of this signer is known.
     * @exception AuthenticationException the certificate was found but does not validate.
     */
    X509 getValidCertificate(IssuerAndSerialNo signer) throws AuthenticationException;
}
