package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SEQUENCE { type OBJECT IDENTIFIER, value ANY DEFINED BY type OPTIONAL }. Used in names and as
 * the base of the CMP type-and-value classes; the value is left out of the encoding when null.
 */
public class AttributeTypeAndValue implements ASN1Object {

    private ASN1ObjectID type;
    private ASN1Object value;

    public AttributeTypeAndValue() {
    }

    public AttributeTypeAndValue(ASN1ObjectID type, ASN1Object value) {
	this.type = type;
	this.value = value;
    }

    public ASN1ObjectID getType() {
	return type;
    }

    /** Brings the value up to date from a subclass's typed fields before it is returned. */
    public ASN1Object getValue() {
	// Runs on every call, so the value returned reflects typed fields changed after an earlier
	// call.
	encodeValue();
	return value;
    }

    /** Hook for subclasses: builds the value from their typed fields. */
    protected void encodeValue() {
    }

    /** Hook for subclasses: fills their typed fields from the value. */
    protected void decodeValue() {
    }

    public void setValue(ASN1Object v) {
	value = v;
    }

    /**
     * The value is read generically, so a string keeps its string tag and re-encodes to the same
     * bytes.
     */
    public void input(InputStream in) throws IOException {
	ASN1ConstructedInputStream is = new ASN1SequenceInputStream(in);
	type = new ASN1ObjectID(is);
	// A sequence holding only the type reads back as a null value, and output then omits it again,
	// so the encoding round-trips.
	value = is.hasMoreData() ? ASN1Utils.inputASN1Object(is) : null;
	is.terminate();
    }

    /**
     * Built afresh on each call with nothing cached, so output and length always see the current
     * fields. It reads the field directly and does not call encodeValue.
     */
    private ASN1Sequence toASN1Sequence() {
	ASN1Sequence seq = new ASN1Sequence();
	seq.addElement(type);
	if (value != null) {
	    seq.addElement(value);
	}
	return seq;
    }

    public void output(OutputStream out) throws IOException {
	toASN1Sequence().output(out);
    }

    public int length() {
	return toASN1Sequence().length();
    }
}
