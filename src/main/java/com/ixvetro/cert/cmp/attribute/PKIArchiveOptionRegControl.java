/*
 * Serves as the base for the PKIArchiveOptions registration-control choices and as a factory that
 * parses an encoded control into the matching subclass. inputArchiveOption reads the control
 * SEQUENCE of a type OID and a tagged value, and checks the OID. It then picks the subclass by the
 * context tag and hands it the raw value to interpret.
 */
package com.ixvetro.cert.cmp.attribute;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.cert.cmp.CMP;

import java.io.IOException;
import java.io.InputStream;

public abstract class PKIArchiveOptionRegControl extends RegistrationControl {

    //ASN.1: PKIArchiveOptions ::= CHOICE {
    //         encryptedPrivKey    [0] EncryptedValue,
    //         keyGenParameters    [1] KeyGenParameters,
    //         archiveRemGenPrivKey [2] BOOLEAN } 

    private final static ASN1ObjectID typeId = CMP.id_regCtrl_pkiArchiveOptions;

    public static PKIArchiveOptionRegControl inputArchiveOption(InputStream is) throws IOException {
	PKIArchiveOptionRegControl regControl;
	ASN1ConstructedInputStream v = new ASN1SequenceInputStream(is);
	ASN1ObjectID type = new ASN1ObjectID(v);
	// The tag is captured before the value is read, because reading the value moves the stream
	// past it.
	int tag = v.getCurrentTag();
	ASN1Object value = ASN1Utils.inputASN1Object(v);
	// The whole sequence is consumed before the type check, so a wrong OID is reported only after
	// the input has parsed.
	v.terminate();
	if (!type.equals(typeId)) {
	    throw new IOException("Wrong PKI Type: " + type);
	}
	switch (tag) {
	case 0: // encryptedPrivKey [0] EncryptedValue
	    regControl = new EncryptedPrivKeyArchOpt();
	    break;
	case 1: // keyGenParameters [1] KeyGenParameters
	    regControl = new KeyGenParamsArchOpt();
	    break;
	case 2: // archiveRemGenPrivKey [2] BOOLEAN
	    regControl = new ArchiveRemGenPrivKeyArchOpt();
	    break;
	default:
	    throw new ASN1FormatException("Unexpected pkiArchiveOptions tag: " + tag);
	}
	// The subclass receives only the raw value; how that value is interpreted is left to the
	// subclass.
	regControl.setValue(value);
	return regControl;
    }

    protected PKIArchiveOptionRegControl() {
	// Subclasses start bare, and their value comes from setValue or from their own fields.
	super(typeId, null);
    }
}
