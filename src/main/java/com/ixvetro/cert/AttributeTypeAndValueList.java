package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * SEQUENCE OF AttributeTypeAndValue, in the order added. Each element writes itself, so
 * subclasses of AttributeTypeAndValue encode their own values.
 */
public class AttributeTypeAndValueList implements ASN1Object {

    private Vector attributes = new Vector();

    public AttributeTypeAndValueList() {
    }

    /** Append an element; an element of the same type already present is kept.
     */
    public void addAttribute(AttributeTypeAndValue attr) {
	attributes.addElement(attr);
    }

    public int size() {
	return attributes.size();
    }

    public AttributeTypeAndValue elementAt(int i) {
	return (AttributeTypeAndValue) attributes.elementAt(i);
    }

    public String toString() {
	return Utils.toString(attributes);
    }

    public void input(InputStream in) throws IOException {
	ASN1ConstructedInputStream is = new ASN1SequenceInputStream(in);
	// Elements collect in a local vector that replaces the list only after the whole sequence has
	// parsed, so a parse error leaves the previous elements in place.
	Vector v = new Vector();
	while (is.hasMoreData()) {
	    // Each element is read as a plain AttributeTypeAndValue, so parsed elements are never
	    // subclass instances.
	    AttributeTypeAndValue attr = new AttributeTypeAndValue();
	    attr.input(is);
	    v.addElement(attr);
	}
	is.terminate();
	attributes = v;
    }

    public void output(OutputStream out) throws IOException {
	new ASN1Sequence(attributes).output(out);
    }

    public int length() {
	return new ASN1Sequence(attributes).length();
    }
}
