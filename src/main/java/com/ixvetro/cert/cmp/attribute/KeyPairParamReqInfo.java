/*
 * Carries a CMP general-info request whose value is the requested OBJECT IDENTIFIER itself. It is
 * held directly in the inherited value, with no separate field or decode step.
 */
package com.ixvetro.cert.cmp.attribute;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.cert.cmp.CMP;

import java.io.IOException;
import java.io.InputStream;

public class KeyPairParamReqInfo extends InfoTypeAndValue {

    //ASN.1: KeyPairParamReq ::= OBJECT IDENTIFIER

    private final static ASN1ObjectID typeId = CMP.id_it_KeyPairParamReq;

    ///////////////////////
    // public accessors

    public ASN1ObjectID getOID() {
	// The cast assumes the stored value is an ASN1ObjectID, which is what the one-argument
	// constructor stores.
	return (ASN1ObjectID)getValue();
    }

    public KeyPairParamReqInfo() {
	super(typeId);
    }

    public KeyPairParamReqInfo(InputStream is) throws IOException {
	this();
	input(is);
    }
    
    public String toString() {
	return "KeyPairParamsRequest { " + getOID() + " }";
    }

    public KeyPairParamReqInfo(ASN1ObjectID catalogID) {
	super(typeId, catalogID);
    }

}
