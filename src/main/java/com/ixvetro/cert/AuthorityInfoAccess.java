/*
 * Reads a SEQUENCE of access descriptions and rebuilds each one as a two-element sequence: an
 * object identifier, then a GeneralName. Output and length reuse that stored sequence unchanged,
 * and toString relies on the element order that input sets.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * AuthorityInfoAccessSyntax ::= SEQUENCE OF AccessDescription, where AccessDescription ::=
 * SEQUENCE { accessMethod OBJECT IDENTIFIER, accessLocation GeneralName }.
 */
public class AuthorityInfoAccess implements ASN1Object {

    private ASN1Sequence descriptions = new ASN1Sequence();

    public AuthorityInfoAccess(InputStream in) throws IOException {
	input(in);
    }

    public void input(InputStream in) throws IOException {
	ASN1ConstructedInputStream is = new ASN1SequenceInputStream(in);
	ASN1Sequence seq = new ASN1Sequence();
	while (is.hasMoreData()) {
	    ASN1ConstructedInputStream ad = new ASN1SequenceInputStream(is);
	    ASN1Sequence desc = new ASN1Sequence();
	    desc.addElement(new ASN1ObjectID(ad));
	    desc.addElement(new GeneralName(ad));
	    // Terminating each inner sequence before the next one is read lets the outer stream resume
	    // right after it.
	    ad.terminate();
	    seq.addElement(desc);
	}
	is.terminate();
	// The field is replaced only after the whole list is read, so a failed read keeps the previous
	// descriptions.
	descriptions = seq;
    }

    public void output(OutputStream out) throws IOException {
	descriptions.output(out);
    }

    public int length() {
	return descriptions.length();
    }

    /** e.g. <code>{ 1.3.6.1.5.5.7.48.1 = http://ocsp.example/ }</code> */
    public String toString() {
	StringBuffer buf = new StringBuffer("{ ");
	for (int i = 0; i < descriptions.size(); i++) {
	    ASN1Sequence desc = (ASN1Sequence) descriptions.elementAt(i);
	    if (i > 0) {
		buf.append(", ");
	    }
	    // The cast holds because input always puts the object identifier first.
	    buf.append(((ASN1ObjectID) desc.elementAt(0)).toStringCompact()).append(" = ").append(desc.elementAt(1));
	}
	return buf.append(" }").toString();
    }
}
