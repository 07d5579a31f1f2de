package com.ixvetro.cert.crs;

import com.ixvetro.ASN1.ASN1ObjectID;

/**
 * Object identifiers of the CRS signed attributes, on the VeriSign arc
 * 2.16.840.1.113733.1.9.
 */
final class CRS {

    /**
     * The attribute constants below pass this arc together with the numbers 1 through 8.
     */
    private static final int[] verisign_pki = {2, 16, 840, 1, 113733, 1, 9};

    /** pkiVersion (INTEGER); not a published OID. */
    static final ASN1ObjectID at_pki_version = new ASN1ObjectID(verisign_pki, 1);
    /** messageType (INTEGER). */
    static final ASN1ObjectID at_pki_message_type = new ASN1ObjectID(verisign_pki, 2);
    /** pkiStatus (INTEGER). */
    static final ASN1ObjectID at_pki_status = new ASN1ObjectID(verisign_pki, 3);
    /** failInfo (INTEGER). */
    static final ASN1ObjectID at_pki_failinfo = new ASN1ObjectID(verisign_pki, 4);
    /** senderNonce (OCTET STRING). */
    static final ASN1ObjectID at_pki_sendernonce = new ASN1ObjectID(verisign_pki, 5);
    /** recipientNonce (OCTET STRING). */
    static final ASN1ObjectID at_pki_recipientnonce = new ASN1ObjectID(verisign_pki, 6);
    /** transactionID (INTEGER). */
    static final ASN1ObjectID at_pki_transactionid = new ASN1ObjectID(verisign_pki, 7);
    /** extensionReq (X509ExtensionSet). */
    static final ASN1ObjectID at_pki_extensionreq = new ASN1ObjectID(verisign_pki, 8);

    /**
     * Private so that this holder of constants is never instantiated.
     */
    private CRS() {
    }
}
