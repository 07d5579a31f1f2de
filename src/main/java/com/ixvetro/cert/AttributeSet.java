package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Set;
import com.ixvetro.ASN1.ASN1SetInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * SET OF Attribute, at most one Attribute of each type. The output and toASN1Set() give the
 * attributes in DER order (sorted by encoding), so what is signed as the encoding of this set
 * and what is sent as the elements of toASN1Set() agree.
 */
public class AttributeSet implements ASN1Object, Cloneable {

    private Vector attributes = new Vector(); /* Attribute */

    public AttributeSet() {
    }

    /** Reads a SET; an implicitly tagged set must be retagged to 17 by the caller first.
     */
    public AttributeSet(InputStream in) throws IOException {
	input(in);
    }

    /** Add an attribute, replacing in place one of the same type.
     * @return the attribute replaced, or null.
     */
    public Attribute addAttribute(Attribute attr) {
	for (int i = 0; i < attributes.size(); i++) {
	    Attribute old = (Attribute) attributes.elementAt(i);
	    // Types are matched by ASN1ObjectID.equals, which compares encoded bytes.
	    if (old.getType().equals(attr.getType())) {
		// Replaced at the same index. The output order is sorted regardless.
		attributes.setElementAt(attr, i);
		return old;
	    }
	}
	attributes.addElement(attr);
	return null;
    }

    /** Add an attribute with a single value, replacing in place one of the same type.
     * @return the attribute replaced, or null.
     */
    public Attribute addAttribute(ASN1ObjectID type, ASN1Object value) {
	return addAttribute(new Attribute(type, value));
    }

    /** @return the attribute of the given type, or null. */
    public Attribute getAttribute(ASN1ObjectID type) {
	for (int i = 0; i < attributes.size(); i++) {
	    Attribute attr = (Attribute) attributes.elementAt(i);
	    if (attr.getType().equals(type)) {
		return attr;
	    }
	}
	return null;
    }

    public boolean hasAttribute(ASN1ObjectID type) {
	return getAttribute(type) != null;
    }

    /** @return the values of the attribute of the given type, or null if there is none. */
    public Vector getAttributeValues(ASN1ObjectID type) {
	Attribute attr = getAttribute(type);
	return (attr != null) ? attr.getValues() : null;
    }

    public int size() {
	return attributes.size();
    }

    /** @return the attributes as a set whose elements() are in DER order. */
    public ASN1Set toASN1Set() {
	// The ASN1Set clones the Vector and defaults to sorted output.
	return new ASN1Set(attributes);
    }

    /** Copies the list of attributes; the Attribute objects are shared.
     */
    public Object clone() {
	AttributeSet c = new AttributeSet();
	// Only the Vector is copied, so changing a shared Attribute's values affects both sets.
	c.attributes = (Vector) attributes.clone();
	return c;
    }

    public void input(InputStream in) throws IOException {
	ASN1ConstructedInputStream is = new ASN1SetInputStream(in);
	Vector v = new Vector();
	while (is.hasMoreData()) {
	    // Input does not enforce one Attribute per type. Duplicates are kept, and getAttribute
	    // returns the first.
	    v.addElement(new Attribute(is));
	}
	is.terminate();
	// Replaced only after the whole set is read, so a failing read leaves the old attributes.
	attributes = v;
    }

    public void output(OutputStream out) throws IOException {
	toASN1Set().output(out);
    }

    public int length() {
	// Recomputed on every call from the attributes.
	return toASN1Set().length();
    }
}
