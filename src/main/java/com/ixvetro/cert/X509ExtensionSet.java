package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.utils.OIDManager;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Extensions ::= SEQUENCE OF Extension, at most one of each type, written in the order added.
 * Parsed extensions are instances of the class that OIDManager maps to their type under
 * "extension" (e.g. KeyUsageExtension), or plain X509Extensions when there is none.
 */
public class X509ExtensionSet implements ASN1Object {

    private Vector extensions = new Vector(); /* X509Extension */

    public X509ExtensionSet() {
    }

    /** @param exts X509Extensions; copied, a later extension of a type replacing an earlier one. */
    public X509ExtensionSet(Vector exts) {
	if (exts != null) {
	    for (Enumeration en = exts.elements(); en.hasMoreElements(); ) {
		addExtension((X509Extension) en.nextElement());
	    }
	}
    }

    /** Reads the SEQUENCE OF Extension. */
    public X509ExtensionSet(InputStream in) throws IOException {
	input(in);
    }

    /** Add an extension; one of the same type is replaced in place.
     * @return the extension replaced, or null.
     */
    public X509Extension addExtension(X509Extension ext) {
	for (int i = 0; i < extensions.size(); i++) {
	    X509Extension old = (X509Extension) extensions.elementAt(i);
	    if (old.getType().equals(ext.getType())) {
		// Replacing at the same index keeps the output order of the other extensions.
		extensions.setElementAt(ext, i);
		return old;
	    }
	}
	extensions.addElement(ext);
	return null;
    }

    /** @return the extension of the given type, or null. */
    public X509Extension getExtension(ASN1ObjectID type) {
	for (int i = 0; i < extensions.size(); i++) {
	    X509Extension ext = (X509Extension) extensions.elementAt(i);
	    if (ext.getType().equals(type)) {
		return ext;
	    }
	}
	return null;
    }

    /** @return a new Vector of the extensions, in set order; never null. */
    public Vector getExtensions() {
	// Shallow copy: changing the Vector leaves the set alone, but the extension objects are
	// shared.
	return (Vector) extensions.clone();
    }

    public int size() {
	return extensions.size();
    }

    /**
     * An extension is recognised when it is of a subclass of X509Extension, when OIDManager maps
     * a class to its type, or when it is the SET cert type (handled by X509Attributes).
     * @return true if some critical extension is not recognised.
     */
    public boolean hasUnrecognizedCriticalExtension() {
	for (int i = 0; i < extensions.size(); i++) {
	    X509Extension ext = (X509Extension) extensions.elementAt(i);
	    // Only the exact base class counts here. A type whose mapped class could not be built in
	    // makeExtension still counts as recognised through the OIDManager check.
	    if (ext.getCritical()
		&& ext.getClass() == X509Extension.class
		&& OIDManager.getOIDManager().getMapping(ext.getType(), "extension") == null
		&& !ext.getType().equals(X509Extension.id_set_ce_type)) {
		return true;
	    }
	}
	return false;
    }

    public void input(InputStream in) throws IOException {
	ASN1ConstructedInputStream is = new ASN1SequenceInputStream(in);
	Vector v = new Vector();
	while (is.hasMoreData()) {
	    // Each element is kept as bytes so the plain parse and the typed constructor can each read
	    // it from a fresh stream.
	    byte[] encoded = Utils.toBytes(new ASN1Sequence(is));
	    v.addElement(makeExtension(encoded));
	}
	is.terminate();
	// Replaced only after the whole sequence is read, so a failure leaves the earlier extensions
	// in place. Parsed repeats of a type are all kept.
	extensions = v;
    }

    /** Make the typed extension for one encoded Extension. */
    private static X509Extension makeExtension(byte[] encoded) throws IOException {
	X509Extension plain = new X509Extension(new UnsyncByteArrayInputStream(encoded));
	Class c = OIDManager.getOIDManager().getMapping(plain.getType(), "extension");
	// A mapped class that is not an X509Extension subclass, or is the base class itself, is left
	// unused rather than cast.
	if (c == null || c == X509Extension.class || !X509Extension.class.isAssignableFrom(c)) {
	    return plain;
	}
	try {
	    return (X509Extension) c.getConstructor(new Class[] {InputStream.class})
		.newInstance(new Object[] {new UnsyncByteArrayInputStream(encoded)});
	} catch (InvocationTargetException e) {
	    // Parse errors from the typed constructor pass through unchanged. Any other failure
	    // becomes an IOException holding only its toString().
	    Throwable t = e.getTargetException();
	    if (t instanceof IOException) {
		throw (IOException) t;
	    }
	    throw new IOException(t.toString());
	} catch (NoSuchMethodException e) {
	    // getConstructor finds only public constructors. A class without a public (InputStream)
	    // constructor, or an abstract or inaccessible class, gives the plain extension.
	    return plain;
	} catch (InstantiationException e) {
	    return plain;
	} catch (IllegalAccessException e) {
	    return plain;
	}
    }

    public void output(OutputStream out) throws IOException {
	new ASN1Sequence(extensions).output(out);
    }

    public int length() {
	return new ASN1Sequence(extensions).length();
    }

    /** e.g. <code>{[type = 2.5.29.19, ...], [type = 2.5.29.15, ...]}</code> */
    public String toString() {
	StringBuffer buf = new StringBuffer("{");
	for (int i = 0; i < extensions.size(); i++) {
	    if (i > 0) {
		buf.append(", ");
	    }
	    buf.append('[').append(extensions.elementAt(i)).append(']');
	}
	return buf.append('}').toString();
    }
}
