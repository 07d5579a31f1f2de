package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Header;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1String;
import com.ixvetro.utils.OIDManager;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Vector;

/**
 * Distinguished name: Name ::= SEQUENCE OF RelativeDistinguishedName. A parsed name is written
 * back byte for byte as read (string tags and the order inside each RDN are kept).
 * <P>
 * Two names are equal when they have the same RDNs in the same order, each RDN holding the same
 * set of types and values; string values are compared without regard to their string tag, to
 * case, to leading and trailing white space and to the length of inner white space runs.
 */
public class X500Name implements Entity, ASN1Object {

    private Vector rdns = new Vector(); /* X500RDN, in encoding order */

    public X500Name(InputStream in) throws IOException {
	input(in);
    }

    public void input(InputStream in) throws IOException {
	ASN1ConstructedInputStream is = new ASN1SequenceInputStream(in);
	Vector v = new Vector();
	while (is.hasMoreData()) {
	    v.addElement(new X500RDN(is));
	}
	is.terminate();
	// The parsed RDNs replace the old ones only after the whole sequence is read and terminated,
	// so a failed parse leaves this name unchanged.
	rdns = v;
    }

    private int bodyLength() {
	int n = 0;
	for (int i = 0; i < rdns.size(); i++) {
	    n += ((X500RDN) rdns.elementAt(i)).length();
	}
	return n;
    }

    public void output(OutputStream out) throws IOException {
	// The header needs the body length before anything is written, so all RDN lengths are summed
	// first.
	new ASN1Header(16, 0, 1, bodyLength()).output(out);
	for (int i = 0; i < rdns.size(); i++) {
	    ((X500RDN) rdns.elementAt(i)).output(out);
	}
    }

    public int length() {
	int body = bodyLength();
	// The header's size depends on the body length, since DER uses a longer length field from 128
	// bytes on, so the body is measured first.
	return new ASN1Header(16, 0, 1, body).length() + body;
    }

    public boolean equals(Object obj) {
	if (!(obj instanceof X500Name)) {
	    return false;
	}
	Vector other = ((X500Name) obj).rdns;
	if (other.size() != rdns.size()) {
	    return false;
	}
	for (int i = 0; i < rdns.size(); i++) {
	    Vector a = ((X500RDN) rdns.elementAt(i)).getAttributes();
	    Vector b = ((X500RDN) other.elementAt(i)).getAttributes();
	    if (a.size() != b.size()) {
		return false;
	    }
	    for (int j = 0; j < a.size(); j++) {
		AttributeTypeAndValue x = (AttributeTypeAndValue) a.elementAt(j);
		boolean found = false;
		// Each type and value must find a match somewhere in the other RDN; the order inside an
		// RDN is ignored.
		for (int k = 0; !found && k < b.size(); k++) {
		    AttributeTypeAndValue y = (AttributeTypeAndValue) b.elementAt(k);
		    found = x.getType().equals(y.getType()) && valueEquals(x.getValue(), y.getValue());
		}
		if (!found) {
		    return false;
		}
	    }
	}
	return true;
    }

    /** Built from the same canonical forms as equals, and independent of the order inside an RDN.
     */
    public int hashCode() {
	int h = rdns.size();
	for (int i = 0; i < rdns.size(); i++) {
	    Vector a = ((X500RDN) rdns.elementAt(i)).getAttributes();
	    int r = 0;
	    for (int j = 0; j < a.size(); j++) {
		AttributeTypeAndValue x = (AttributeTypeAndValue) a.elementAt(j);
		// Adding makes each RDN's hash independent of element order, as equals is; the factor 31
		// below keeps the position of each RDN significant.
		r += x.getType().hashCode() ^ valueHash(x.getValue());
	    }
	    h = 31 * h + r;
	}
	return h;
    }

    private static boolean valueEquals(ASN1Object x, ASN1Object y) {
	if (x == null || y == null) {
	    // A missing value equals only another missing value.
	    return x == y;
	}
	if (x instanceof ASN1String && y instanceof ASN1String) {
	    // The string tag is ignored, so a PrintableString and a UTF8String with the same text
	    // compare equal.
	    return canonical(((ASN1String) x).getValue()).equals(canonical(((ASN1String) y).getValue()));
	}
	// Anything else, including a string against a non-string value, compares by its DER bytes.
	return Utils.areEqual(Utils.toBytes(x), Utils.toBytes(y));
    }

    private static int valueHash(ASN1Object x) {
	if (x == null) {
	    return 0;
	}
	if (x instanceof ASN1String) {
	    return canonical(((ASN1String) x).getValue()).hashCode();
	}
	return Arrays.hashCode(Utils.toBytes(x));
    }

    /** Lower case, trimmed, inner white space runs reduced to one space. */
    private static String canonical(String s) {
	StringBuffer buf = new StringBuffer();
	boolean space = false;
	// Example: "  Acme   Corp " becomes "acme corp".
	String t = s.trim();
	for (int i = 0; i < t.length(); i++) {
	    char c = t.charAt(i);
	    if (Character.isWhitespace(c)) {
		space = true;
	    } else {
		if (space) {
		    buf.append(' ');
		}
		space = false;
		buf.append(Character.toLowerCase(c));
	    }
	}
	return buf.toString();
    }

    /**
     * RFC 4514 string form, most specific RDN first: e.g. <code>CN=Root CA,O=Acme,C=US</code>.
     * Types print under their OIDManager "attributeTypeName" (CN, L, ST, O, OU, C, Email), else
     * as dotted OIDs; values that are not strings, and all values of types printed as dotted
     * OIDs (RFC 4514 section 2.4), print as <code>#</code> and the hex DER.
     */
    public String toString() {
	StringBuffer buf = new StringBuffer();
	// Printed in reverse encoding order, so the last RDN read comes first.
	for (int i = rdns.size() - 1; i >= 0; i--) {
	    if (i < rdns.size() - 1) {
		buf.append(',');
	    }
	    Vector a = ((X500RDN) rdns.elementAt(i)).getAttributes();
	    for (int j = 0; j < a.size(); j++) {
		if (j > 0) {
		    buf.append('+');
		}
		AttributeTypeAndValue x = (AttributeTypeAndValue) a.elementAt(j);
		String name = OIDManager.getOIDManager().getProperty(x.getType(), "attributeTypeName");
		buf.append((name != null) ? name : x.getType().toStringCompact()).append('=');
		ASN1Object v = x.getValue();
		if (name != null && v instanceof ASN1String) {
		    buf.append(escape(((ASN1String) v).getValue()));
		} else if (v != null) {
		    buf.append('#').append(Utils.toHexString(Utils.toBytes(v)));
		}
	    }
	}
	return buf.toString();
    }

    /** RFC 4514 section 2.4 escaping. */
    private static String escape(String s) {
	StringBuffer buf = new StringBuffer();
	for (int i = 0; i < s.length(); i++) {
	    char c = s.charAt(i);
	    // Example: "#1, A " becomes "\#1\, A\ "; a value that is a single space gets one
	    // backslash.
	    if (",+\"\\<>;".indexOf(c) >= 0
		|| (i == 0 && (c == '#' || c == ' '))
		|| (i == s.length() - 1 && c == ' ')) {
		buf.append('\\');
	    }
	    buf.append(c);
	}
	return buf.toString();
    }
}
