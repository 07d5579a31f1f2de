package com.ixvetro.cert.ocsp;

import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.utils.InvalidInputException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An abstract class representing the <tt>responseBytes</tt> of
 * an OCSP response.
 */
public abstract class ResponseInfo implements ASN1Object {

   private static final OCSP.OIDRegistrar oidRegistrar = new OCSP.OIDRegistrar();

    /**
     * Picks the concrete class from the responseType OID. Only id_pkix_ocsp_basic is supported;
     * any other OID raises InvalidInputException before the stream is read.
     */
    static ResponseInfo parseResponse
	(ASN1ObjectID oid, InputStream is) throws IOException {

	if (oid.equals(OCSP.id_pkix_ocsp_basic)) {
	    return new BasicOCSPResponse(is);

	} else {
	    throw new InvalidInputException(
                "Response type not recognized");
	}
    }

    /**
     * @return The OID indicating the type of this response
     */
    public abstract ASN1ObjectID getResponseType();

    /**
     * @return the DER encoding length
     */
    public abstract int length();

    /**
     * Writes this instance's protocol data as a DER-encoded response.
     * @param os the stream to write to
     * @throws java.io.IOException on any IO error writing to <tt>os</tt>
     */
    public abstract void output(OutputStream os) throws java.io.IOException;
    /**
     * Package-private, so subclasses can only be declared in this package.
     */
    ResponseInfo() {
    }
    /**
     * Input this object's protocol data and parse it.
     * @param is an input stream containing the data to read
     * @exception ASN1FormatException on any unexpected value while
     *                                parsing fields
     * @exception IOException on any IO error while reading from
     *  <code>is</code>
     */
    public abstract void input(InputStream is) throws IOException;

}
