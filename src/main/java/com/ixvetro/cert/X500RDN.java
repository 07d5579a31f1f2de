package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Header;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1SetInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * RelativeDistinguishedName ::= SET SIZE (1..MAX) OF AttributeTypeAndValue. The elements are
 * written back in the order read, so a parsed RDN re-encodes to the same bytes.
 */
public class X500RDN implements ASN1Object {

    /**
     * Kept in read order, not sorted, so re-encoding reproduces the input bytes.
     */
    private Vector avas = new Vector(); /* AttributeTypeAndValue */

    public X500RDN(InputStream in) throws IOException {
	input(in);
    }

    /** The AttributeTypeAndValues of this RDN, in encoding order. */
    Vector getAttributes() {
	// This is the live vector, not a copy; changes made through it alter this RDN and its
	// encoding.
	return avas;
    }

    public void input(InputStream in) throws IOException {
	ASN1ConstructedInputStream is = new ASN1SetInputStream(in);
	Vector v = new Vector();
	while (is.hasMoreData()) {
	    AttributeTypeAndValue ava = new AttributeTypeAndValue();
	    ava.input(is);
	    v.addElement(ava);
	}
	is.terminate();
	// Assigned only after the set is read and terminated, so a failed parse keeps the old
	// elements.
	avas = v;
    }

    private int bodyLength() {
	int n = 0;
	for (int i = 0; i < avas.size(); i++) {
	    n += ((AttributeTypeAndValue) avas.elementAt(i)).length();
	}
	return n;
    }

    public void output(OutputStream out) throws IOException {
	// The body length must be known before the header is written.
	new ASN1Header(17, 0, 1, bodyLength()).output(out);
	for (int i = 0; i < avas.size(); i++) {
	    ((AttributeTypeAndValue) avas.elementAt(i)).output(out);
	}
    }

    public int length() {
	int body = bodyLength();
	return new ASN1Header(17, 0, 1, body).length() + body;
    }
}
