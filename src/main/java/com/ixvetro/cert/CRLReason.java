package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericPrimitive;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Enumerated type for CRL reason codes.
 *
 * This is a set of named integer values used for crl reason codes.
 */
public class CRLReason implements ASN1Object {

    /** unspecified crl reason.
     */
    public static final CRLReason UNSPECIFIED = // 0
	new CRLReason(0);

    /** key compromise crl reason.
     */
    public static final CRLReason KEY_COMPROMISE = // 1
	new CRLReason(1);

    /** ca key compromise crl reason.
     */
    public static final CRLReason CA_COMPROMISE = // 2
	new CRLReason(2);

    /** affiliation change crl reason.
     */
    public static final CRLReason AFFILIATION_CHANGE = // 3
	new CRLReason(3);

    /** superseded crl reason.
     */
    public static final CRLReason SUPERSEDED = // 4
	new CRLReason(4);

    /** cessation-of_op crl reason.
     */
    public static final CRLReason CESSATION_OF_OPERATION = // 5
	new CRLReason(5);

    /** certificate hold crl reason.
     */
    public static final CRLReason CERTIFICATE_HOLD = // 6
	new CRLReason(6);

    /** remove-from-crl crl reason.
     */
    public static final CRLReason REMOVE_FROM_CRL = // 8
	new CRLReason(8);

    /** integer representation
     */
    private int value;

    /** constructor.
     * @param v the enumerated value.
     */
    private CRLReason(int v) {
	// Only the constants above use this constructor. Decoded instances come from input and are
	// separate objects.
	value = v;
    }

    /** Construct from ASN1 stream
     * @param in stream on which ASN1 crl type is presented.
     */
    public CRLReason(InputStream in) throws IOException {
	input(in);
    }

    /** @returns integer value for this enumerated.
     */
    public int getValue() {
	return value;
    }

    /** @returns string representation of this enumerated instance.
     */
    public String toString() {
	String result = null;
	
	// Values are compared rather than references, because decoded instances are never the constant
	// objects.
	if (value == UNSPECIFIED.getValue()) {
	    result = "UNSPECIFIED";
	}
	else if (value == KEY_COMPROMISE.getValue()) {
	    result = "KEY COMPROMISE";
	}
	else if (value == CA_COMPROMISE.getValue()) {
	    result = "CA COMPROMISE";
	}
	else if (value == AFFILIATION_CHANGE.getValue()) {
	    result = "AFFILIATION CHANGE";
	}
	else if (value == SUPERSEDED.getValue()) {
	    result = "SUPERSEDED";
	}
	else if (value == CESSATION_OF_OPERATION.getValue()) {
	    result = "CESSATION OF OPERATION";
	}
	else if (value == CERTIFICATE_HOLD.getValue()) {
	    result = "CERTIFICATE HOLD";
	}
	else if (value == REMOVE_FROM_CRL.getValue()) {
	    result = "REMOVE FROM CRL";
	}
	return result;
    }

    /** Read asn1 encoded crl enumerated type from stream.
     * @param in stream that provides the crl type.
     */
    public void input(InputStream in) throws IOException {
	try {
	    // The read tag is replaced by INTEGER (2), so an ENUMERATED encoding decodes through
	    // ASN1Integer. Anything else fails the cast.
	    ASN1Integer value = (ASN1Integer) new ASN1GenericPrimitive(in).withTag(2);
	    this.value = value.intValue();
	    // Accepts 0 through 8. Value 7 has no constant, so toString returns null for it.
	    if (this.value < 0 || this.value > 8) {
		throw new ASN1FormatException("Unrecognized crl reason value");
	    }
	} catch (ClassCastException cce) {
	    throw new ASN1FormatException(cce.toString());
	}
    }

    /** Write asn1 encoded crl reason to stream.
     * @param out stream to which the crl reason is written.
     */
    public void output(OutputStream out) throws java.io.IOException {
	// Written with tag 10, ENUMERATED, even though input accepts any primitive tag.
	new ASN1GenericPrimitive(new ASN1Integer(value), 10, 0).output(out);
    }	

    /* length. */
    public int length() {
	// Must build the object exactly as output does so the reported length matches the written
	// bytes.
	return new ASN1GenericPrimitive(new ASN1Integer(value), 10, 0).length();
    }
}
