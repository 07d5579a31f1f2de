package com.ixvetro.cert.ocsp;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.utils.OIDManager;

/**
 * Object identifiers of the OCSP protocol (id-pkix-ocsp, RFC 6960).
 */
public final class OCSP {

    /**
     * The basic OCSP response type.
     */
    public static final ASN1ObjectID id_pkix_ocsp_basic =
	new ASN1ObjectID("1.3.6.1.5.5.7.48.1.1");

    /**
     * The nonce extension.
     */
    public static final ASN1ObjectID id_pkix_ocsp_nonce =
	new ASN1ObjectID("1.3.6.1.5.5.7.48.1.2");

    /**
     * The CRL reference extension.
     */
    public static final ASN1ObjectID id_pkix_ocsp_crl =
	new ASN1ObjectID("1.3.6.1.5.5.7.48.1.3");

    /**
     * The acceptable response types extension.
     */
    public static final ASN1ObjectID id_pkix_ocsp_response =
	new ASN1ObjectID("1.3.6.1.5.5.7.48.1.4");

    /**
     * The no-check extension.
     */
    public static final ASN1ObjectID id_pkix_ocsp_nocheck =
	new ASN1ObjectID("1.3.6.1.5.5.7.48.1.5");

    /**
     * The archive cutoff extension.
     */
    public static final ASN1ObjectID id_pkix_ocsp_archive_cutoff =
	new ASN1ObjectID("1.3.6.1.5.5.7.48.1.6");

    /**
     * The service locator extension.
     */
    public static final ASN1ObjectID id_pkix_ocsp_service_locator =
	new ASN1ObjectID("1.3.6.1.5.5.7.48.1.7");

    /**
     * Registers the OCSP extension classes with the current
     * <code>OIDManager</code>, so that parsed extension sets hold the
     * typed extensions. Creating it more than once does no harm.
     */
    public static class OIDRegistrar {
	public OIDRegistrar() {
	    // id_pkix_ocsp_basic is not registered because it names a response type, not an extension.
	    OIDManager m = OIDManager.getOIDManager();
	    // Classes are named by string, so renaming or moving one of them breaks its lookup without
	    // a compile error.
	    m.setProperty(id_pkix_ocsp_nonce, "extension",
			  "com.ixvetro.cert.ocsp.NonceExtension");
	    m.setProperty(id_pkix_ocsp_crl, "extension",
			  "com.ixvetro.cert.ocsp.CRLReferenceExtension");
	    m.setProperty(id_pkix_ocsp_response, "extension",
			  "com.ixvetro.cert.ocsp.AcceptableResponseTypeExtension");
	    m.setProperty(id_pkix_ocsp_nocheck, "extension",
			  "com.ixvetro.cert.ocsp.NoCheckExtension");
	    m.setProperty(id_pkix_ocsp_archive_cutoff, "extension",
			  "com.ixvetro.cert.ocsp.ArchiveCutOffExtension");
	    m.setProperty(id_pkix_ocsp_service_locator, "extension",
			  "com.ixvetro.cert.ocsp.ServiceLocatorExtension");
	}
    }
}
