package com.ixvetro.cert.ocsp;

import com.ixvetro.ASN1.ASN1Null;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * The OCSP no-check extension (id-pkix-ocsp-nocheck), whose value
 * is an ASN.1 NULL.
 */

public class NoCheckExtension extends X509Extension {

    private static final ASN1ObjectID noCheckExtensionId=OCSP.id_pkix_ocsp_nocheck;

    /**
     * @param in OCSPExtension data
     */
    public NoCheckExtension (InputStream in) throws IOException {
	// The value is taken as read from the stream.
	super(in);
    }

    /**
     * Build a no-check extension with the given critical flag.
     * @see X509Extension
     */

    public NoCheckExtension(boolean criticalFlag) {
	// The value is the encoding of an ASN.1 NULL, so it holds no data.
	super(noCheckExtensionId,criticalFlag,Utils.toBytes(new ASN1Null()));
    }

    /**
     * Create a non-critical noCheck extension.
     * @see #NoCheckExtension(boolean)
     */
    public NoCheckExtension() {
	// Defaults to non-critical.
	this(false);
    }

    /**
     * Build a human-readable representation of the object.
     */
    public String toString() {
	return "no check extension";
    }
}
