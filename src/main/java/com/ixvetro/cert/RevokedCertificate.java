package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Date;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * One CRL entry: SEQUENCE { userCertificate CertificateSerialNumber, revocationDate Time,
 * crlEntryExtensions Extensions OPTIONAL }. The date is written as UTCTime through 2049, as
 * GeneralizedTime after.
 */
public class RevokedCertificate implements ASN1Object {

    private BigInteger serialNo;
    private Date revocationDate;
    /**
     * Starts empty, and input always assigns a set, so the getters never return null.
     */
    private X509ExtensionSet extensions = new X509ExtensionSet();

    public RevokedCertificate(BigInteger serialNo, Date revocationDate) {
	this.serialNo = serialNo;
	this.revocationDate = revocationDate;
    }

    public RevokedCertificate(InputStream in) throws IOException {
	input(in);
    }

    public BigInteger getSerialNo() {
	return serialNo;
    }

    public Date getRevocationDate() {
	return revocationDate;
    }

    /** @return the entry extensions; an empty set when there are none. */
    public X509ExtensionSet getExtensionSet() {
	return extensions;
    }

    /** @return the entry extensions; empty when there are none. */
    public Vector getExtensions() {
	return extensions.getExtensions();
    }

    /** The reason code extension is kept as a plain extension: CRLReason rejects some valid codes.
     */
    public void input(InputStream in) throws IOException {
	ASN1ConstructedInputStream is = new ASN1SequenceInputStream(in);
	serialNo = ASN1Integer.inputValue(is);
	revocationDate = ASN1Date.inputValue(is);
	// crlEntryExtensions is optional; when it is absent the entry gets an empty set.
	if (is.hasMoreData()) {
	    extensions = new X509ExtensionSet(is);
	} else {
	    extensions = new X509ExtensionSet();
	}
	// Closes the entry's SEQUENCE before the next entry is read.
	is.terminate();
    }

    private ASN1Sequence toASN1Sequence() {
	ASN1Sequence seq = new ASN1Sequence();
	seq.addElement(new ASN1Integer(serialNo));
	Calendar cal = Calendar.getInstance();
	cal.setTime(revocationDate);
	// The year comes from the default time zone. For example, 31 Dec 2049 is written as UTCTime
	// and 1 Jan 2050 as GeneralizedTime.
	seq.addElement(new ASN1Date(revocationDate, cal.get(Calendar.YEAR) > 2049));
	// An empty set is left out, so an entry without extensions encodes as two elements.
	if (extensions.size() > 0) {
	    seq.addElement(extensions);
	}
	return seq;
    }

    public void output(OutputStream out) throws IOException {
	toASN1Sequence().output(out);
    }

    public int length() {
	return toASN1Sequence().length();
    }

    public String toString() {
	String s = "serialNo = " + serialNo + ", revocationDate = " + revocationDate;
	if (extensions.size() > 0) {
	    s += ", extensions = " + extensions;
	}
	return s;
    }
}
