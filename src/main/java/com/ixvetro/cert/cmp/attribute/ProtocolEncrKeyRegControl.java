/*
 * Represents the protocol-encryption-key registration control, whose value is a
 * SubjectPublicKeyInfo. decodeValue turns the stored sequence into a PublicKey through
 * CryptoUtils.inputSPKI, and encodeValue does the reverse with CryptoUtils.subjectPublicKeyInfo.
 * getEncryptionKey decodes before returning.
 */
package com.ixvetro.cert.cmp.attribute;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.cert.cmp.CMP;
import com.ixvetro.crypto.PublicKey;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.StreamableOutputException;

import java.io.IOException;
import java.io.InputStream;

public class ProtocolEncrKeyRegControl extends RegistrationControl {

    //ASN.1: protocolEncrKey ::= SubjectPublicKeyInfo 

    private PublicKey encryptionKey;

    private final static ASN1ObjectID typeId = CMP.id_regCtrl_protocolEncrKey;

    protected void decodeValue() {
	if (!decoded) {
	    try {
		// The cast assumes the stored value is a SEQUENCE, which is the shape of a
		// SubjectPublicKeyInfo.
		encryptionKey = CryptoUtils.inputSPKI((ASN1Sequence)getValue());
	    } catch (IOException e) {
		throw new StreamableOutputException(e.toString());
	    }
	    decoded = true;
	}
    }

    public ProtocolEncrKeyRegControl() {
	super(typeId, null);
    }

    protected void encodeValue() {
	if (!encoded) {
	    setValue(CryptoUtils.subjectPublicKeyInfo(encryptionKey));
	    encoded = true;
	    decoded = true;
	}
    }

    public PublicKey getEncryptionKey() {
	decodeValue();
	return encryptionKey;
    }

    public ProtocolEncrKeyRegControl(PublicKey encryptionKey) {
	this(); 
	// The key is kept only as a field; its encoded form is produced later by encodeValue.
	this.encryptionKey = encryptionKey;
    }

    public ProtocolEncrKeyRegControl(InputStream is) 
	throws IOException {
	this();
	input(is);
    }
}
