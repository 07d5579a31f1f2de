/*
 * Holds DSA domain parameters p, q and g, reading them from an ASN.1 sequence of three integers
 * and writing the same form back. The encoded sequence is cached in contents, so a parsed sequence
 * is re-emitted as it was read, and a built one is created only once. Seed and counter come only
 * through the package-level constructor that DSAKeyPairGenerator uses, and they appear in toString
 * but never in the encoding.
 */
package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * DSA parameters, consisting of p, q, and g, optionally with the seed
 * and counter used to generate them.
 */
public class DSAParams implements ASN1Object  {
	private BigInteger p, q, g;
	private byte[] seed;
	private int counter;
	/**
	 * Cached encoding, set by input or by the first call to outputASN1.
	 */
	private ASN1Sequence contents;
	
	public DSAParams() {
	}

	public DSAParams(BigInteger p, BigInteger q, BigInteger g) {
		this.p = p;
		this.q = q;
		this.g = g;
	}

	DSAParams(BigInteger p, BigInteger q, BigInteger g, byte[] seed, int counter) {
		this.p = p;
		this.q = q;
		this.g = g;
		this.seed = seed;
		this.counter = counter;
	}

	public DSAParams(InputStream is) throws IOException {
		input(is);
	}
	
	public DSAParams(ASN1Sequence contents) throws IOException {
		input(contents);
	}
		
	public BigInteger getP() { return p;}
	
	public BigInteger getQ() { return q;}
	
	public BigInteger getG() { return g;}
	
	public byte[] getSeed() { return seed;}
	
	public int getCounter() { return counter;}
	
	public void input(InputStream is) throws IOException {
		input(new ASN1Sequence(is));
	}
	
	/**
	 * Only elements 0 to 2 are read and any later ones are ignored; a sequence of two elements
	 * fails at elementAt(2) and surfaces as ASN1FormatException.
	 */
	public void input(ASN1Sequence contents) throws IOException {
		this.contents = contents;
		seed = null;
		try {
			p = ((ASN1Integer) contents.elementAt(0)).getValue();
			q = ((ASN1Integer) contents.elementAt(1)).getValue();
			g = ((ASN1Integer) contents.elementAt(2)).getValue();
			// seed and counter are omitted.
		} catch (ClassCastException e) {
			throw new ASN1FormatException(e.toString());
		} catch (IndexOutOfBoundsException e) {
			throw new ASN1FormatException(e.toString());
		}
	}
	
	public void output(OutputStream os) throws IOException {
		outputASN1().output(os);
	}
	
	public ASN1Sequence outputASN1() {
		// The cached sequence is returned as it stands, so p, q and g are not re-encoded.
		if (contents != null)
			return contents;
		ASN1Sequence as = new ASN1Sequence();
		as.addElement(new ASN1Integer(p));
		as.addElement(new ASN1Integer(q));
		as.addElement(new ASN1Integer(g));
		contents = as;
		return as;
	}
	
	public int length() {
		return outputASN1().length();
	}
	
	public String toString() {
		String s = "p = " + p + ", q = " + q + ", g = " + g;
		if (seed != null)
			s += ",\nseed = " + Utils.toHexString(seed)
				+ ", counter = " + counter;
		return s;
	}
}
