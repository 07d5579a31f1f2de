/*
 * Holds an ordered list of CertReqMsg items and converts it to and from an ASN.1 SEQUENCE.
 * encodedValue builds that sequence on first use and caches it. input replaces the list with
 * parsed items and keeps the parsed sequence as the cache. addCertReqMsg clears the cache so the
 * next output or length call re-encodes.
 */
package com.ixvetro.cert.cmp;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class CertReqMessages implements ASN1Object {

	private Vector msgs = new Vector();
	private transient ASN1Object encoded;
	
	public CertReqMessages() {}
	
	public CertReqMessages (CertReqMsg msg) {
		msgs.addElement(msg);
	}
	
	/**
	 * Throws StreamableOutputException when the list is empty, so output and length both fail on
	 * an empty instance.
	 */
	ASN1Object encodedValue(){
		if (encoded == null) {
			if (msgs.size() == 0)
				throw new StreamableOutputException
							("No CertReqMsg items found");
			encoded = new ASN1Sequence (msgs);
		}
		return encoded;
	}

    public void output(OutputStream out) throws IOException {
		encodedValue().output(out);
    }

    public void input(InputStream in) throws IOException {
		clearEncoding();
		// The parsed sequence becomes the cache before the list is rebuilt, so a later output
		// writes back the bytes that were read.
		encoded = new ASN1Sequence(in);
		msgs.removeAllElements();
		ASN1ConstructedInputStream sin = 
				new ASN1SequenceInputStream(Utils.toStream(encoded));
		while (sin.hasMoreData()){
			// Each CertReqMsg consumes one element of sin, in stream order.
			msgs.addElement(new CertReqMsg(sin));
		}
		sin.terminate();
	}

    /**
     * Returns the length in bytes of the encoding.
     *
     * @returns the length of the encoding.
     */
    public int length(){
		return encodedValue().length();
    }
    
    /**
     * String representation.
     */
    public String toString(){
		StringBuffer buf = new StringBuffer();
		buf.append("{ ");
		int i, len = msgs.size();
		for ( i=0; i<len; i++ ) {
			buf.append(msgs.elementAt(i).toString());
			if ( i<len-1 )
				buf.append(", ");
		}
		buf.append(" }");
		return buf.toString();
    }
    
    public void addCertReqMsg (CertReqMsg msg) {
		msgs.addElement(msg);
		clearEncoding();
    }
    
    private void clearEncoding() {
		encoded = null;
    }
    
    public Vector getCertReqMsgs() {
	return msgs;
    }
    
    public CertReqMessages (InputStream in) throws IOException {
		input(in);
    }

}
