package com.ixvetro.cert.tsp;

import com.ixvetro.ASN1.ASN1ObjectID;

/**
 * Object identifiers used by the time-stamp protocol classes.
 */
public final class TSP {

    /**
     * The id-aa-signingCertificate attribute (RFC 2634), which binds the
     * TSA certificate to the signature of a time-stamp token.
     */
    public static final ASN1ObjectID id_aa_signingCertificate =
	new ASN1ObjectID("1.2.840.113549.1.9.16.2.12");
}
