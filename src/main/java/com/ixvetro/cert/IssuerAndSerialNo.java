/*
 * Pairs an issuer distinguished name with a certificate serial number, encoded as a SEQUENCE of
 * the name followed by an INTEGER. It is built from the two values or from an X509 certificate, or
 * decoded from a stream. The encoding is built lazily in toASN1Sequence and cached in contents,
 * and equals and hashCode both work from those encoded bytes.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

public final class IssuerAndSerialNo implements ASN1Object {

	private X500Name issuer;
	private BigInteger serialNo;
	private ASN1Sequence contents;

	public IssuerAndSerialNo(X500Name issuer, BigInteger serialNo) {
		this.issuer = issuer;
		this.serialNo = serialNo;
	}

	public IssuerAndSerialNo(X509 cert) {
		this(cert.getIssuer(), cert.getSerialNo());
	}

	public IssuerAndSerialNo(InputStream in) throws IOException {
		input(in);
	}

	public X500Name getIssuer() {
		return issuer;
	}

	public BigInteger getSerialNo() {
		return serialNo;
	}

	/**
	 * Equality is by encoding, so two objects match when issuer and serial number encode to the
	 * same bytes.
	 */
	public boolean equals(Object obj) {
		if (obj == null ||
		    !(obj instanceof IssuerAndSerialNo)) {
			return false;
		}
		IssuerAndSerialNo other = (IssuerAndSerialNo)obj;

		return com.ixvetro.utils.Utils.areEqual(getEncoded(), other.getEncoded());
	}

	public int hashCode() {
		return (new String(getEncoded())).hashCode();
	}

	/**
	 * Fields are read in encoding order, name then integer, and update drops any cached sequence
	 * so output reflects the decoded values.
	 */
	public void input(InputStream in) throws IOException {
		ASN1ConstructedInputStream input = new ASN1SequenceInputStream(in);
		issuer = new X500Name(input);
		serialNo = ASN1Integer.inputValue(input);
		input.terminate();
		update();
	}

	public byte[] getEncoded() {
		return Utils.toBytes(this);
	}

	public void output(OutputStream out) throws IOException {
		toASN1Sequence().output(out);
	}

	public int length() {
		return toASN1Sequence().length();
	}

	private void update() {
		contents = null;
	}

	/**
	 * Built once and reused by output, length and getEncoded.
	 */
	private ASN1Sequence toASN1Sequence() {
		if (contents == null) {
			ASN1Sequence seq = new ASN1Sequence();
			seq = new ASN1Sequence();
			seq.addElement(issuer);
			seq.addElement(new ASN1Integer(serialNo));
			contents = seq;
		}
		return contents;
	}

}
