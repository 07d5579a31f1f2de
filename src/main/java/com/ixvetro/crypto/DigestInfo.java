package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Represents a DigestInfo value.
 * Consists of a digest algorithm and digest bytes.
 * <pre>
 * DigestInfo: {
 *   digestAlgorithm: AlgorithmIdentifier;
 *   digest: OCTETSTRING;
 * }
 * </pre>
 */
public final class DigestInfo implements ASN1Object {
    private AlgorithmIdentifier digestAlgID;
    private byte[] digest;
    /**
     * Cached encoding built lazily by toASN1Sequence and cleared by update.
     */
    private ASN1Sequence contents = null;

    /**
     * Construct from supplied digest algorithm and digest value.
     * @param a  algorithm identier for the message digest
     * @param d  digest bytes
     */
    public DigestInfo(AlgorithmIdentifier a, byte[] d) {
	digestAlgID = a; digest = d;
    }

    /**
     * Construct from ASN.1 encoding in InputStream.
     * @param i input stream from which to read
     * @exception IOException if a parse error occurs
     */
    public DigestInfo(InputStream i) throws IOException {
	input(i);
    }

    /** Return the algorithm identifier.
     * @return digest algorithm identifier
     */
    public AlgorithmIdentifier getDigestAlgID() {
	return digestAlgID;
    }

    /** Return the digest value.
     * @return digest byte array
     */
    public byte[] getDigest() { return digest; }

    /** 
     * Tests equality with supplied values.
     * @param a digest algorithm identifier
     * @param digestValue digest value
     */
    public boolean equals(AlgorithmIdentifier a, byte[] digestValue) {
	// Throws NullPointerException when a is null.
	return a.equals(digestAlgID) &&
		Utils.areEqual(digestValue, digest);
    }

    /**
     * Tests equality.
     * @param o object to test equality against
     */
    public boolean equals(Object o) {
	// equals is overridden without hashCode, so equal objects may hash differently.
	if (o == null || !(o instanceof DigestInfo))
	    return false;
	DigestInfo d = (DigestInfo) o;
	return equals(d.digestAlgID, d.digest);
    }

    public String toString() {
	StringBuffer buf = new StringBuffer(
	    String.valueOf(digestAlgID));
	buf.append(": ").append(Utils.toHexString(digest));
	return buf.toString();
    }

    /**
     * Parse from an ASN.1 encoding.
     * @param i input stream from which to read
     * @exception IOException if a parse error occurs
     */
    public void input(InputStream i) throws IOException {
	ASN1ConstructedInputStream in = 
		new ASN1SequenceInputStream(i);
	digestAlgID = new AlgorithmIdentifier(in);
	// The digest bytes must follow the algorithm identifier directly inside the sequence.
	digest      = ASN1OctetString.inputValue(in);
	in.terminate();
	// Clears the cache so the next output re-encodes the newly parsed fields.
	update();
    }

    /**
     * Outputs to an OutputStream.
     * @param out output stream to write to
     * @exception IOException if error during write
     */
    public void output(OutputStream out) throws IOException {
	toASN1Sequence().output(out);
    }

    /**
     * Returns the length of the DigestInfo object.
     * @return bytes in DER encoding
     */
    public int length() {
	return toASN1Sequence().length();
    }

    private void update() {
	contents = null;
    }

    private ASN1Sequence toASN1Sequence() {
	if (contents == null) {
	    ASN1Sequence cnts = new ASN1Sequence();
	    cnts.addElement(digestAlgID);
	    cnts.addElement(new ASN1OctetString(digest));
	    contents = cnts;
	}
	return contents;
    }
}
