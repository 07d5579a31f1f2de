/*
 * Represents the old-certificate-ID registration control, a SEQUENCE of an issuer GeneralName and
 * an INTEGER serial number. The issuer and serialNo fields are filled either by the two-argument
 * constructor or lazily by decodeValue from the inherited value. encodeValue rebuilds the sequence
 * from those fields, and both getters decode before returning.
 */
package com.ixvetro.cert.cmp.attribute;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.GeneralName;
import com.ixvetro.cert.cmp.CMP;
import com.ixvetro.utils.StreamableInputException;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

public class OldCertIDRegControl extends RegistrationControl {

    //CertId ::= SEQUENCE {
    //  issuer           GeneralName,
    // serialNumber     INTEGER 
    // }
    // OldCertID ::= CertId

    private final static ASN1ObjectID typeId = CMP.id_regCtrl_olderCertID;

    private BigInteger serialNo;
    private GeneralName issuer;

    protected void decodeValue() {
	if (!decoded) {
	    try {
		ASN1ConstructedInputStream is = 
		    new ASN1SequenceInputStream(Utils.toStream(getValue()));
		// Elements are read in schema order because the stream is consumed sequentially: the
		// issuer must come off before the serial number can be read.
		issuer = new GeneralName(is);
		serialNo = ASN1Integer.inputValue(is);
		is.terminate();
	    } catch (IOException e) {
		// Parse errors are rethrown unchecked, so the getters need no throws clause.
		throw new StreamableInputException(e.toString());
	    }
	    decoded = true;
	}
    }

    public GeneralName getIssuer() {
	decodeValue();
	return issuer;
    }

    public BigInteger getSerialNo() {
	decodeValue();
	return serialNo;
    }

    public OldCertIDRegControl(GeneralName issuer, BigInteger serialNo) {
	this(); 
	this.issuer = issuer;
	this.serialNo = serialNo;
    }

    public OldCertIDRegControl(InputStream is) throws IOException {
	this();
	input(is);
    }

    public OldCertIDRegControl() {
	// No value is stored yet; the two-argument constructor then fills the fields directly.
	super(typeId, null);
    }

    protected void encodeValue() {
	if (!encoded) {
	    ASN1Sequence seq = new ASN1Sequence();
	    seq.addElement(issuer);
	    seq.addElement(new ASN1Integer(serialNo));
	    setValue(seq);
	    encoded = true;
	    decoded = true;
	}
    }
}
