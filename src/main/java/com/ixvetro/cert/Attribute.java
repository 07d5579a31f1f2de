package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1Set;
import com.ixvetro.ASN1.ASN1SetInputStream;
import com.ixvetro.ASN1.ASN1Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * PKCS#9 / CMS Attribute ::= SEQUENCE { type OBJECT IDENTIFIER, values SET OF ANY }. Parsed
 * values are generic ASN.1 objects (ASN1Integer, ASN1OctetString, ASN1ObjectID, ASN1Sequence...);
 * values added here are kept as given. The values are written in DER (sorted) order.
 */
public class Attribute implements ASN1Object {

    private ASN1ObjectID type;
    /**
     * Starts non-null, and input replaces it only after a full read, so getValues never returns
     * null.
     */
    private Vector values = new Vector();

    public Attribute(ASN1ObjectID type, ASN1Object value) {
	this.type = type;
	values.addElement(value);
    }

    Attribute(InputStream in) throws IOException {
	input(in);
    }

    public ASN1ObjectID getType() {
	return type;
    }

    /** The values; never null. */
    public Vector getValues() {
	// Returns the internal Vector, so changes to it affect the output.
	return values;
    }

    public void input(InputStream in) throws IOException {
	ASN1ConstructedInputStream is = new ASN1SequenceInputStream(in);
	type = new ASN1ObjectID(is);
	ASN1ConstructedInputStream set = new ASN1SetInputStream(is);
	Vector v = new Vector();
	while (set.hasMoreData()) {
	    v.addElement(ASN1Utils.inputASN1Object(set));
	}
	// The SET is terminated before the SEQUENCE because it is nested inside it.
	set.terminate();
	is.terminate();
	values = v;
    }

    private ASN1Sequence toASN1Sequence() {
	ASN1Sequence seq = new ASN1Sequence();
	seq.addElement(type);
	// A new ASN1Set sorts on output, so the values are written in DER order while getValues keeps
	// the stored order.
	seq.addElement(new ASN1Set(values));
	return seq;
    }

    public void output(OutputStream out) throws IOException {
	toASN1Sequence().output(out);
    }

    public int length() {
	return toASN1Sequence().length();
    }
}
