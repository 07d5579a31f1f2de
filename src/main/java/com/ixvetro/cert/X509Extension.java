package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1Boolean;
import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Extension ::= SEQUENCE { extnID OBJECT IDENTIFIER, critical BOOLEAN DEFAULT FALSE,
 * extnValue OCTET STRING }. This class keeps the value as bytes; the typed subclasses in
 * com.ixvetro.cert.extension decode it on first use (see isDecoded) and set it from their own
 * fields when built in code.
 */
public class X509Extension implements ASN1Object {

    public static final ASN1ObjectID id_netscape_ce_type = PKIX.id_netscape_ce_type;

    /** setCext-certType (2.23.42.7.1); handled by X509Attributes, without a class of its own. */
    public static final ASN1ObjectID id_set_ce_type = new ASN1ObjectID(new int[] {2, 23, 42, 7, 1});

    /**
     * True once a subclass's fields agree with the value. The base class never sets it; an
     * extension read from a stream starts undecoded.
     */
    protected boolean isDecoded;

    private ASN1ObjectID type;
    private boolean critical;
    private byte[] value;

    public X509Extension(ASN1ObjectID type) {
	this(type, false);
    }

    public X509Extension(ASN1ObjectID type, boolean critical) {
	this.type = type;
	this.critical = critical;
    }

    /** @param value the extnValue contents, the DER of the extension-specific value. */
    public X509Extension(ASN1ObjectID type, boolean critical, byte[] value) {
	this(type, critical);
	this.value = value;
    }

    /** @param value the extension-specific value, stored as its DER. */
    public X509Extension(ASN1ObjectID type, boolean critical, ASN1Object value) {
	this(type, critical, Utils.toBytes(value));
    }

    public X509Extension(InputStream in) throws IOException {
	input(in);
    }

    public ASN1ObjectID getType() {
	return type;
    }

    public boolean getCritical() {
	return critical;
    }

    /** @return the extnValue contents as stored or read; may be null. */
    public byte[] getValue() {
	return value;
    }

    /** Store the extnValue contents. isDecoded is left as it is.
     */
    public void setValue(byte[] v) {
	value = v;
    }

    public void input(InputStream in) throws IOException {
	ASN1ConstructedInputStream is = new ASN1SequenceInputStream(in);
	type = new ASN1ObjectID(is);
	// Reset before the optional BOOLEAN so that reading into a used instance cannot keep an
	// earlier true.
	critical = false;
	// Tag 1 is the universal BOOLEAN tag. When the next element is anything else, the field is
	// absent and the DEFAULT FALSE holds.
	if (is.getCurrentTag() == 1) {
	    critical = ASN1Boolean.inputValue(is);
	}
	value = ASN1OctetString.inputValue(is);
	is.terminate();
    }

    private ASN1Sequence toASN1Sequence() {
	ASN1Sequence seq = new ASN1Sequence();
	seq.addElement(type);
	// DER leaves out a value equal to its DEFAULT, so FALSE is never written and only a critical
	// extension carries the BOOLEAN.
	if (critical) {
	    seq.addElement(new ASN1Boolean(true));
	}
	// A null value is written as an empty OCTET STRING, so reading that encoding back gives an
	// empty array rather than null.
	seq.addElement(new ASN1OctetString(value != null ? value : new byte[0]));
	return seq;
    }

    public void output(OutputStream out) throws IOException {
	toASN1Sequence().output(out);
    }

    public int length() {
	// Builds the same sequence as output(), so the length always matches the bytes written.
	return toASN1Sequence().length();
    }

    /** e.g. <code>type = 2.5.29.15, critical = true, value = 03020106</code> */
    public String toString() {
	return "type = " + type.toStringCompact() + ", critical = " + critical
	    + ", value = " + Utils.toHexString(value);
    }
}
