/*
 * Represents the registration-token control, a UTF8String value mapped to a Java String.
 * decodeValue takes the text from the stored ASN1String, encodeValue wraps the token back into
 * one, and getToken decodes before returning.
 */
package com.ixvetro.cert.cmp.attribute;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1String;
import com.ixvetro.cert.cmp.CMP;

import java.io.IOException;
import java.io.InputStream;

public class RegTokenRegControl extends RegistrationControl {

    //ASN.1: regToken ::= UTF8String

    private final static ASN1ObjectID typeId = CMP.id_regCtrl_regToken;

    private String token;

    protected void decodeValue() {
	if (!decoded) {
	    // The cast assumes the stored value is an ASN1String.
	    token = ((ASN1String)getValue()).getValue();
	    decoded = true;
	}
    }

    public RegTokenRegControl() {
	super(typeId, null);
    }

    public RegTokenRegControl(String token) {
	this();
	// The token is kept only as a field until encodeValue wraps it.
	this.token = token;
    }

    protected void encodeValue() {
	if (!encoded) {
	    // 12 is the UTF8String tag
	    setValue(new ASN1String(token, 12));
	    encoded = true;
	    decoded = true;
	}
    }

    public RegTokenRegControl(InputStream is) 
	throws IOException {
	this();
	input(is);
    }

    public String getToken() {
	decodeValue();
	return token;
    }

}
