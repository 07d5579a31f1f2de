package com.ixvetro.cert;

import com.ixvetro.crypto.AuthenticationException;

import java.util.Enumeration;
import java.util.Vector;

/** A set of trusted (CA) certificates, from which certificate verifiers are made.
 */
public class CertificateTrustPolicy {

    /** Longest path walked from a signer's certificate up to a trusted one. */
    private static final int MAX_DEPTH = 10;

    private Vector trustedCerts;

    /** Constructor.
     * @param trustedCerts the trusted X509 certificates.
     */
    public CertificateTrustPolicy(Vector trustedCerts) {
	// With null, the policy trusts nothing and every getValidCertificate call throws.
	this.trustedCerts = (trustedCerts != null) ? trustedCerts : new Vector();
    }

    /** Make a verifier that looks for signer certificates among the given certificates and the
     * trusted ones, and checks them against the given CRLs.
     * @param certificates X509 certificates that came with the signed data; may be null.
     * @param crls CRLs that came with the signed data; may be null.
     * @return the verifier.
     * @exception AuthenticationException the verifier could not be made.
     */
    public CertificateVerifier makeCertificateVerifier(Vector certificates, Vector crls)
	throws AuthenticationException {
	return new Verifier(certificates, crls);
    }

    /** Walks from the signer's certificate up through the known certificates to a trusted one.
     */
    private class Verifier implements CertificateVerifier {

	/**
	 * The given certificates come first, so for leaf and issuer lookups a matching given
	 * certificate is chosen before a trusted one.
	 */
	private Vector pool = new Vector();  /* X509: the given certificates, then the trusted ones */
	private Vector crls = new Vector();  /* CRL */

	Verifier(Vector certificates, Vector crls) {
	    addAll(pool, certificates, X509.class);
	    addAll(pool, trustedCerts, X509.class);
	    addAll(this.crls, crls, CRL.class);
	}

	private void addAll(Vector dest, Vector source, Class type) {
	    if (source != null) {
		for (Enumeration en = source.elements(); en.hasMoreElements(); ) {
		    Object o = en.nextElement();
		    // Elements of other types are skipped, so the casts below always succeed.
		    if (type.isInstance(o)) {
			dest.addElement(o);
		    }
		}
	    }
	}

	public X509 getValidCertificate(IssuerAndSerialNo signer) throws AuthenticationException {
	    if (trustedCerts.size() == 0) {
		throw new AuthenticationException("No trusted certificates");
	    }
	    X509 leaf = null;
	    for (Enumeration en = pool.elements(); leaf == null && en.hasMoreElements(); ) {
		X509 c = (X509) en.nextElement();
		if (signer.getIssuer().equals(c.getIssuer()) && signer.getSerialNo().equals(c.getSerialNo())) {
		    leaf = c;
		}
	    }
	    if (leaf == null) {
		// An unknown signer yields null rather than an exception.
		return null;
	    }
	    X509 cur = leaf;
	    // The loop runs MAX_DEPTH + 1 = 11 times, so the trusted certificate may sit up to 10
	    // issuers above the leaf, with 10 signature checks.
	    for (int depth = 0; depth <= MAX_DEPTH; depth++) {
		// A trusted certificate ends the walk with only a date check; its own signature is never
		// verified here.
		if (trustedCerts.contains(cur)) {
		    if (!cur.verifyCertDate()) {
			throw new AuthenticationException("Trusted certificate {" + cur.getSubject() + "} is out of its validity period");
		    }
		    // Returns the signer's certificate, not the trusted one that ended the path.
		    return leaf;
		}
		X509 parent = null;
		for (Enumeration en = pool.elements(); parent == null && en.hasMoreElements(); ) {
		    X509 c = (X509) en.nextElement();
		    // The first subject match is taken; another certificate with the same subject is never
		    // tried.
		    if (c.getSubject().equals(cur.getIssuer())) {
			parent = c;
		    }
		}
		if (parent == null) {
		    throw new AuthenticationException("No certificate found for issuer {" + cur.getIssuer() + "}");
		}
		cur.setIssuerCertificate(parent);
		for (Enumeration en = crls.elements(); en.hasMoreElements(); ) {
		    CRL crl = (CRL) en.nextElement();
		    if (cur.getIssuer().equals(crl.getIssuer())) {
			// Every CRL from this issuer must verify; if several match, the last one stays
			// attached to cur.
			crl.setIssuerCertificate(parent);
			if (!crl.verify()) {
			    throw new AuthenticationException("CRL of {" + crl.getIssuer() + "} does not verify");
			}
			cur.setIssuerCRL(crl);
		    }
		}
		if (!cur.verify()) {
		    throw new AuthenticationException("Certificate {" + cur.getSubject() + "} does not verify");
		}
		cur = parent;
	    }
	    throw new AuthenticationException("Certification path longer than " + MAX_DEPTH);
	}
    }
}
