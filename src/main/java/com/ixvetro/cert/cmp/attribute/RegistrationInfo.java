/*
 * Represents a registration info entry as an OID-and-value attribute, with encoded and decoded
 * flags that subclasses use to convert lazily between the raw ASN.1 value and typed fields.
 * inputInstance reads a SEQUENCE of OID and value and looks the OID up under the
 * "registrationInfo" mapping. It returns a plain RegistrationInfo when nothing is mapped, else a
 * new instance of the mapped class holding the raw value. output and length call encodeValue
 * before serializing, and input clears decoded and calls decodeValue after reading.
 */
package com.ixvetro.cert.cmp.attribute;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.cert.AttributeTypeAndValue;
import com.ixvetro.cert.cmp.CMP;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.OIDManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class RegistrationInfo extends AttributeTypeAndValue {

// -- map RegistrationInfo AttributeValue objects to their OIDs

    private static final CMP.OIDRegistrar registrar = new CMP.OIDRegistrar();


// -- implementation

   protected boolean decoded;
   /**
    * Subclasses convert between raw and typed forms in encodeValue and decodeValue and track
    * progress through these two flags.
    */
   protected boolean encoded = false;


// -- return typed instances

   public static RegistrationInfo inputInstance(InputStream sourceStream) throws IOException {
	// Returns mapped subclass, else generic container.
	ASN1ConstructedInputStream in = new ASN1SequenceInputStream(sourceStream);
	ASN1ObjectID oid = new ASN1ObjectID(in);
	ASN1Object value = ASN1Utils.inputASN1Object(in);
	in.terminate();
	Class mapClass = OIDManager.getOIDManager().getMapping(oid,"registrationInfo");
	if (mapClass == null) {
	    return new RegistrationInfo(oid,value);
	}
	RegistrationInfo e = null;
	try {
	    // The mapped class needs an accessible no-argument constructor, and a class that is not a
	    // RegistrationInfo fails the cast; each failure is rethrown as IOException with the
	    // original exception text.
	    e = (RegistrationInfo)mapClass.newInstance();
	    e.setValue(value);
	} catch (IllegalAccessException ie) {
	    IOException ioe = new IOException(ie.toString());
	    throw ioe;
	} catch (InstantiationException ie) {
	    IOException ioe = new IOException(ie.toString());
	    throw ioe;
	} catch (ClassCastException ie) {
	    IOException ioe = new IOException(ie.toString());
	    throw ioe;
	}
	return e;
    }


    protected void encodeValue() {
        encoded = true;
    }

    public void output(OutputStream out) throws IOException {
        encodeValue();
        super.output(out);
    }

    protected void decodeValue() {
        decoded = true;
    }

    public int length() {
        encodeValue();
        return super.length();
    }

    public void input(InputStream in) throws IOException {
        super.input(in);
        encoded = true;
        decoded = false;
        decodeValue();
        // Only subclasses are checked: an instance is rejected when its OID is mapped to a class
        // it does not extend, while an unmapped OID is accepted.
        if (! getClass().equals(selfClass != null
		? selfClass : (selfClass = loadClass("com.ixvetro.cert.cmp.attribute.RegistrationInfo")))) {
            ASN1ObjectID regInfoType = getType();
            Class mapClass = OIDManager.getOIDManager().getMapping(regInfoType,"registrationInfo");
            if (mapClass != null && ! mapClass.isAssignableFrom(getClass())) {
// Badly formed regInfo or mapping defined regInfo type to different class.
                throw new InvalidInputException("RegistrationInfo type "+regInfoType+" invalid for instance of "+getClass().getName());
            }
        }
    }
    /**
     * Lazily cached Class for RegistrationInfo, compared with getClass() in input; a failed lookup
     * surfaces as NoClassDefFoundError.
     */
    static Class selfClass;
    static Class loadClass(String className) {
	try {
	    return Class.forName(className);
	} catch (ClassNotFoundException e) {
	    throw new NoClassDefFoundError(e.getMessage());
	}
    }

    /**
     * Because setValue runs last, the new instance has decoded false and encoded true only for a
     * non-null value.
     */
    public RegistrationInfo(ASN1ObjectID regInfoType, ASN1Object regInfoValue) {
        super(regInfoType, (ASN1Object)null);
        decoded = true;
        setValue(regInfoValue);
    }

    /**
     * Storing a new raw value makes typed state stale, so decoded is cleared.
     */
    public void setValue(ASN1Object o) {
        super.setValue(o);
        encoded = (o != null);
        decoded = false;
    }

}
