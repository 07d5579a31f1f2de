/*
 * Holds, as public static final fields, the object identifiers of X.520 name attribute types, the
 * PKCS #9 emailAddress and extensionRequest, certificate and CRL extensions under 2.5.29,
 * authority information access, the time-stamping key purpose and the Netscape certificate type.
 * Each identifier is built once, from its complete arc array, when the class is initialized, and
 * the Javadoc above each field gives its dotted form. Other classes can refer to these shared
 * instances instead of building their own; X509Extension re-exports id_netscape_ce_type from here.
 * X509ExtensionSet.getExtension matches types with equals, not identity, so a parsed identifier
 * with the same arcs still finds its entry.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1ObjectID;

/**
 * Object identifiers of the PKIX profile (RFC 5280) and related standards:
 * attribute types, certificate and CRL extensions, key purposes.
 */
public final class PKIX {

    /**
     * Private and empty, and the class is final, so PKIX is never instantiated or subclassed; it
     * only groups constants, and each one exists once per class loader.
     */
    private PKIX() {
    }

    /** 2.5.4.3 */
    public static final ASN1ObjectID id_at_commonName =
	new ASN1ObjectID(new int[] {2, 5, 4, 3});

    /** 2.5.4.6 */
    public static final ASN1ObjectID id_at_countryName =
	new ASN1ObjectID(new int[] {2, 5, 4, 6});

    /** 2.5.4.7 */
    public static final ASN1ObjectID id_at_localityName =
	new ASN1ObjectID(new int[] {2, 5, 4, 7});

    /** 2.5.4.8 */
    public static final ASN1ObjectID id_at_stateOrProvinceName =
	new ASN1ObjectID(new int[] {2, 5, 4, 8});

    /** 2.5.4.10 */
    public static final ASN1ObjectID id_at_organizationName =
	new ASN1ObjectID(new int[] {2, 5, 4, 10});

    /** 2.5.4.11 */
    public static final ASN1ObjectID id_at_organizationalUnitName =
	new ASN1ObjectID(new int[] {2, 5, 4, 11});

    /** 1.2.840.113549.1.9.1 */
    public static final ASN1ObjectID emailAddress =
	new ASN1ObjectID(new int[] {1, 2, 840, 113549, 1, 9, 1});

    /** 1.2.840.113549.1.9.14 */
    public static final ASN1ObjectID extensionRequest =
	new ASN1ObjectID(new int[] {1, 2, 840, 113549, 1, 9, 14});

    /** 2.5.29.14 */
    public static final ASN1ObjectID id_ce_subjectKeyIdentifier =
	new ASN1ObjectID(new int[] {2, 5, 29, 14});

    /** 2.5.29.15 */
    public static final ASN1ObjectID id_ce_keyUsage =
	new ASN1ObjectID(new int[] {2, 5, 29, 15});

    /** 2.5.29.17 */
    public static final ASN1ObjectID id_ce_subjectAltName =
	new ASN1ObjectID(new int[] {2, 5, 29, 17});

    /** 2.5.29.18 */
    public static final ASN1ObjectID id_ce_issuerAltName =
	new ASN1ObjectID(new int[] {2, 5, 29, 18});

    /** 2.5.29.19 */
    public static final ASN1ObjectID id_ce_basicConstraints =
	new ASN1ObjectID(new int[] {2, 5, 29, 19});

    /** 2.5.29.20 */
    public static final ASN1ObjectID id_ce_cRLNumber =
	new ASN1ObjectID(new int[] {2, 5, 29, 20});

    /** 2.5.29.21 */
    public static final ASN1ObjectID id_ce_cRLReason =
	new ASN1ObjectID(new int[] {2, 5, 29, 21});

    /** 2.5.29.23 */
    public static final ASN1ObjectID id_ce_holdInstructionCode =
	new ASN1ObjectID(new int[] {2, 5, 29, 23});

    /** 2.5.29.24 */
    public static final ASN1ObjectID id_ce_invalidityDate =
	new ASN1ObjectID(new int[] {2, 5, 29, 24});

    /** 2.5.29.27 */
    public static final ASN1ObjectID id_ce_deltaCRLIndicator =
	new ASN1ObjectID(new int[] {2, 5, 29, 27});

    /** 2.5.29.28 */
    public static final ASN1ObjectID id_ce_issuingDistributionPoint =
	new ASN1ObjectID(new int[] {2, 5, 29, 28});

    /** 2.5.29.29 */
    public static final ASN1ObjectID id_ce_certificateIssuer =
	new ASN1ObjectID(new int[] {2, 5, 29, 29});

    /** 2.5.29.30 */
    public static final ASN1ObjectID id_ce_nameConstraints =
	new ASN1ObjectID(new int[] {2, 5, 29, 30});

    /** 2.5.29.32 */
    public static final ASN1ObjectID id_ce_certificatePolicies =
	new ASN1ObjectID(new int[] {2, 5, 29, 32});

    /** 2.5.29.35 */
    public static final ASN1ObjectID id_ce_authorityKeyIdentifier =
	new ASN1ObjectID(new int[] {2, 5, 29, 35});

    /** 2.5.29.36 */
    public static final ASN1ObjectID id_ce_policyConstraints =
	new ASN1ObjectID(new int[] {2, 5, 29, 36});

    /** 2.5.29.37 */
    public static final ASN1ObjectID id_ce_extKeyUsage =
	new ASN1ObjectID(new int[] {2, 5, 29, 37});

    /** 1.3.6.1.5.5.7.1.1 */
    public static final ASN1ObjectID id_pe_authorityInfoAccess =
	new ASN1ObjectID(new int[] {1, 3, 6, 1, 5, 5, 7, 1, 1});

    /** 1.3.6.1.5.5.7.3.8 */
    public static final ASN1ObjectID id_kp_timeStamping =
	new ASN1ObjectID(new int[] {1, 3, 6, 1, 5, 5, 7, 3, 8});

    /** 2.16.840.1.113730.1.1 */
    public static final ASN1ObjectID id_netscape_ce_type =
	new ASN1ObjectID(new int[] {2, 16, 840, 1, 113730, 1, 1});
}
