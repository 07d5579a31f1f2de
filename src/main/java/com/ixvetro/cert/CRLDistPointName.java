/*
 * Holds a DistributionPointName, either a list of GeneralName or one X500RDN, and converts it to
 * and from its tagged ASN.1 form. input reads context tag 0 as the name list and tag 1 as the
 * relative name, clearing the other one. toASN1 builds the tagged encoding once and caches it, and
 * output and length both use that cached value.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1Set;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class CRLDistPointName implements ASN1Object {

    /*
     * DistributionPointName ::= CHOICE {
     *    fullName                    [0]    GeneralNames,
     *    nameRelativeToCRLIssuer     [1]    RelativeDistinguishedName
     * }
     */

    private Vector fullName = null;
    private X500RDN relativeName = null;

    private ASN1Object contents = null; /* cached encoding */

    public CRLDistPointName(GeneralName fullName) {
	if (this.fullName == null) {
	    this.fullName = new Vector();
	}
	this.fullName.addElement(fullName);
    }

    public CRLDistPointName(Vector fullName) {
	this.fullName = fullName;
    }

    public CRLDistPointName(X500RDN relativeName) {
	this.relativeName = relativeName;
    }

    public CRLDistPointName(InputStream in) throws IOException {
	input(in);
    }

    public Vector getFullName() {
	return fullName;
    }

    public X500RDN getRelativeName() {
	return relativeName;
    }

    public void input(InputStream in) throws java.io.IOException {
	ASN1ConstructedInputStream is = new ASN1ConstructedInputStream(in);
	if (is.getCurrentTag() == 0) { /* full Name */
	    // The implicit [0] tag is replaced with the SEQUENCE tag (16) so that
	    // ASN1SequenceInputStream can read the GeneralNames inside it.
	    is.setCurrentTag(16); /* generic sequence tag */
	    fullName = new Vector();
	    ASN1ConstructedInputStream cis = new ASN1SequenceInputStream(is);
	    while (cis.hasMoreData()) {
		fullName.addElement(new GeneralName(cis));
	    }
	    cis.terminate();
	    relativeName = null;  /* nothing */
	}
	else if (is.getCurrentTag() == 1) { /* relative name */
	    // The [1] tag becomes the SET tag (17) so that X500RDN can read the stream as an ordinary
	    // set.
	    is.setCurrentTag(17); /* generic set tag */
	    fullName = null;
	    relativeName = new X500RDN(is);
	}
	is.terminate();
	// This fails on any tag other than 0 or 1 (when neither field was already set) and on an empty
	// name list.
	if ((fullName == null || fullName.size() == 0) && relativeName == null) {
	    throw new ASN1FormatException();
	}
    }

    private ASN1Object toASN1() {
	if (contents == null) {
	    /* from abstraction/encoding purposes,
	     * just treat the tagged structure as a set.
	     */
	    if (fullName != null) {
		// When fullName is not null it takes precedence, and its elements are written under tag 0.
		contents = new ASN1GenericConstructed(fullName, 0);
	    }
	    else {
		try {
		    // relativeName is encoded and read back as an ASN1Set, so that its elements can be
		    // wrapped again under tag 1.
		    contents = new ASN1GenericConstructed(new ASN1Set(Utils.toStream(relativeName)).elements(), 1);
		} catch (java.io.IOException ignore) {
		    /* not expected when re-reading our own encoding. */
		    throw new IllegalStateException(ignore.toString());
		}
	    }
	}
	return contents;
    }

    public void output(OutputStream out) throws java.io.IOException {
	toASN1().output(out);
    }

    public int length() {
	return toASN1().length();
    }
}
