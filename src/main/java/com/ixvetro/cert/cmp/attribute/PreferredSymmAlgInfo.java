/*
 * Carries a CMP general-info item naming a preferred symmetric algorithm as one
 * AlgorithmIdentifier. The algId field and the inherited value are kept in step lazily.
 * encodeValue copies algId into the value when encoded is false, and decodeValue parses the value
 * back when decoded is false. getAlgID and toString both go through decodeValue.
 */
package com.ixvetro.cert.cmp.attribute;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.cert.cmp.CMP;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.utils.StreamableInputException;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

public class PreferredSymmAlgInfo extends InfoTypeAndValue {

    //ASN.1: PreferredSymAlgValue ::=
    //    AlgorithmIdentifier
    
    private AlgorithmIdentifier algId;

    private final static ASN1ObjectID typeId = CMP.id_it_PreferredSymmAlg;

    ///////////////////////
    // public accessors

    public AlgorithmIdentifier getAlgID() {
	decodeValue();
	return algId;
    }

    public PreferredSymmAlgInfo(AlgorithmIdentifier algId) { 
	this();
	this.algId = algId; 
	// Clearing encoded marks algId as newer than the stored value, so the next encodeValue writes
	// it.
	encoded = false;
    }    

    protected void decodeValue() { 
	if (!decoded) {
	    if (getValue() != null) {
		try {
		    algId = new AlgorithmIdentifier(Utils.toStream(getValue()));
		} catch (IOException e) {
		    // Parse errors are rethrown unchecked, so getAlgID needs no throws clause.
		    throw new StreamableInputException(e.toString());
		}
	    } else {
		// An absent value decodes to a null algId rather than an error.
		algId = null;
	    }
	    decoded = true;
	}
    }

    public String toString() {
	return "PreferredSymmAlg { " + getAlgID() + " }";
    }

    //
    // constructor for decoding
    // 

    public PreferredSymmAlgInfo(InputStream is) throws IOException {
	this(); 
	input(is); 	
    }

    //
    // bare constructor
    //

    public PreferredSymmAlgInfo() {
	super(typeId);
	// A bare instance has nothing stored yet, so there is nothing to parse.
	decoded = true;
    }

    ////////////////////////////////
    //
    // encoding and construction
    //
    
    protected void encodeValue() {
	if (!encoded) {
	    setValue(algId);
	    encoded = true;
	    decoded = true;
	}
    }
}
