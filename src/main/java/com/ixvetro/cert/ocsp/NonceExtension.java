package com.ixvetro.cert.ocsp;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * An extension that can contain an octet string that will be
 * returned in an OCSP responder's response. It has no real meaning
 * specified in the protocol except to provide a way to match requests with
 * responses.
 */

public class NonceExtension extends X509Extension {

    private static final ASN1ObjectID nonceExtensionId=OCSP.id_pkix_ocsp_nonce;

    /**
     * @param in OCSPExtension data
     */
    public NonceExtension (InputStream in) throws IOException {
	super(in);
    }

    /**
     * Build a nonce extension with the specified content
     * octet string.
     * @see X509Extension
     */

    public NonceExtension(byte[] nonce, boolean criticalFlag) {
	// The nonce bytes become the extension value as given; nothing here wraps or encodes them.
	super(nonceExtensionId,criticalFlag,nonce);
    }

    /**
     * Create a non-critical nonce.
     * @see #NonceExtension(byte[],boolean)
     */
    public NonceExtension(byte[] nonce) {
	this(nonce,false);
    }

    /**
     * Create an empty nonce extension. Must call one of the "set" methods,
     * such as {@link #setValue}, to put data into the extension.
     * @see #NonceExtension(byte[],boolean)
     * @see #getNonce
     */
    public NonceExtension() {
	// No value is set here, so setValue must run before getNonce returns a nonce.
	super(nonceExtensionId);
    }

    /**
     * Return octet string content
     * @see #NonceExtension()
     * @see X509Extension#setValue
     */
    public byte[] getNonce() {
	// Returns the extension value itself, so the nonce is whatever the constructor or setValue
	// stored.
	return getValue();
    }

    /**
     * Build a human-readable representation of the object.
     */
    public String toString() {
	// Shows the value in hex.
	return "nonce extension = " + Utils.toHexString(getNonce());
    }
}
