/*
 * Carries a CMP general-info item holding a non-empty SEQUENCE OF PKIMessage, kept as a Vector of
 * PKIMessage objects. Callers add messages through addPKIMessage, which decodes any stored value
 * first and then marks the encoding stale. encodeValue wraps the whole vector in one ASN1Sequence,
 * and decodeValue rebuilds the vector from the stored value.
 */
package com.ixvetro.cert.cmp.attribute;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.cmp.CMP;
import com.ixvetro.cert.cmp.PKIMessage;
import com.ixvetro.utils.StreamableInputException;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class OrigPKIMessageInfo extends InfoTypeAndValue {

    //ASN.1: OriginalPKIMessage ::= SEQUENCE SIZE (1..MAX) OF PKIMessage

    Vector pkiMessages;
    private final static ASN1ObjectID typeId = CMP.id_it_OrigPKIMessage;

    ///////////////////////
    // public accessors

    public void addPKIMessage(PKIMessage pkiMessage) {
	// Decoding first loads messages already in the stored value before the new one is appended.
	// Otherwise a later decode would empty the vector and drop the added message.
	decodeValue();
	pkiMessages.addElement(pkiMessage);
	encoded = false;
    }

    public Vector getPKIMessage() {
	decodeValue();
	// Returns the internal vector itself, not a copy.
	return pkiMessages;
    }

    public OrigPKIMessageInfo(InputStream is) 
	throws IOException {
	this();
	input(is);
    }

    public OrigPKIMessageInfo() {
	super(typeId);
	pkiMessages = new Vector();
	// A fresh instance has an empty vector and nothing stored to parse.
	decoded = true;
    }

    public OrigPKIMessageInfo(PKIMessage pkiMessage) {
	this(); 
	addPKIMessage(pkiMessage);
    }
       
    protected void decodeValue() {
	if (!decoded) {
	    try {
		ASN1ConstructedInputStream v = new ASN1SequenceInputStream(Utils.toStream(getValue()));
		// Emptying the vector first keeps a repeated decode from appending duplicate messages.
		pkiMessages.removeAllElements();
		while(v.hasMoreData()) {
		    pkiMessages.addElement(new PKIMessage(v));
		}
		v.terminate();
	    } catch (IOException e) {
		throw new StreamableInputException(e.toString());
	    }
	    decoded = true;
	}
    }

    protected void encodeValue() {
	if (!encoded) {
	    setValue(new ASN1Sequence(pkiMessages));
	    encoded = true;
	    decoded = true;
	}
    }

    public String toString() {
	StringBuffer sb = new StringBuffer();
	sb.append("OriginalPKIMessage { ");
	int n = pkiMessages.size();
	for (int i = 0; i < n; i++) {
	    sb.append(pkiMessages.elementAt(i).toString());
	    // The separator goes only between elements; for example, three messages give "a, b, c".
	    if (i < n-1) sb.append(", ");
	}
	sb.append(" }");
	return sb.toString();
    }
}
