/*
 * Wraps a registration control as an OID-and-value attribute, with encoded and decoded flags that
 * subclasses use to convert lazily between the raw ASN.1 value and their own typed fields. output
 * and length call encodeValue first, so a subclass can refresh the raw value before it is written
 * or measured. input reads the raw form, clears decoded and calls decodeValue. The static
 * inputInstance reads a SEQUENCE of OID and value and uses the OID manager's "registrationControl"
 * mapping to choose the class it builds.
 */
package com.ixvetro.cert.cmp.attribute;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.cert.AttributeTypeAndValue;
import com.ixvetro.cert.cmp.CMP;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.OIDManager;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class RegistrationControl extends AttributeTypeAndValue {

// -- map RegistrationControl AttributeValue objects to their OIDs
	
    private static final CMP.OIDRegistrar registrar = new CMP.OIDRegistrar();


// -- implementation

   protected boolean decoded;
   /**
    * encoded is true once the raw value reflects the typed state, and decoded is true once the
    * typed state has been built from the raw value; in this class encodeValue and decodeValue only
    * set their own flag, and subclasses override them to do the conversion.
    */
   protected boolean encoded = false;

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

    /**
     * After the inherited read the raw value is current and any typed state is stale, so encoded
     * is set and decoded cleared before decodeValue runs. The type check is skipped for the plain
     * class, which accepts any OID. A subclass is rejected only when its OID is mapped to a class
     * it does not extend; an unmapped OID passes.
     */
    public void input(InputStream in) throws IOException {
        super.input(in);
        encoded = true;
        decoded = false;
        decodeValue();
        if (! getClass().equals(selfClass != null
		? selfClass : (selfClass = loadClass("com.ixvetro.cert.cmp.attribute.RegistrationControl")))) {
            ASN1ObjectID regControlType = getType();
            Class mapClass = OIDManager.getOIDManager().getMapping(regControlType,"registrationControl");
            if (mapClass != null && ! mapClass.isAssignableFrom(getClass())) {
// Badly formed regControl or mapping defined regControl type to different class.
                throw new InvalidInputException("RegistrationControl type "+regControlType+" invalid for instance of "+getClass().getName());
            }
        }
    }

    /**
     * Lazily cached Class for RegistrationControl, used in input to tell the plain class from
     * subclasses; a failed lookup surfaces as NoClassDefFoundError.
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
     * setValue runs last, so the instance ends with decoded false and with encoded true only for a
     * non-null value; the decoded flag set just before it does not survive.
     */
    public RegistrationControl(ASN1ObjectID regControlType, ASN1Object regControlValue) {
        super(regControlType, (ASN1Object)null);
        decoded = true;
        setValue(regControlValue);
    }

    /**
     * A new raw value makes any typed state stale, so decoded is cleared for the next decodeValue.
     */
    public void setValue(ASN1Object o) {
        super.setValue(o);
        encoded = (o != null);
        decoded = false;
    }


// -- helper to return appropriately typed instances

   public static RegistrationControl inputInstance(InputStream sourceStream) throws IOException {
// Returns subclass if OID type mapped, else generic RegistrationControl container.
// Possible exceptions include sundry IOExceptions and IOExceptions wrapping
// exceptions thrown by the reflected constructor.
	ASN1ConstructedInputStream in = new ASN1SequenceInputStream(sourceStream);
	ASN1ObjectID oid = new ASN1ObjectID(in);
	ASN1Object value = ASN1Utils.inputASN1Object(in);
	in.terminate();
	Class mapClass = OIDManager.getOIDManager().getMapping(oid,"registrationControl");
	if (mapClass == null) {
	    return new RegistrationControl(oid,value);
	}
	// Archive options are not built by reflection: the OID and value are wrapped back into a
	// SEQUENCE, serialized, and re-read by PKIArchiveOptionRegControl.inputArchiveOption.
	if (oid.equals(CMP.id_regCtrl_pkiArchiveOptions)) {
	    ASN1Sequence value2 = new ASN1Sequence();
	    value2.addElement(oid);
	    value2.addElement(value);
	    return PKIArchiveOptionRegControl.inputArchiveOption(Utils.toStream(value2));
	}
	RegistrationControl control = null;
	try {
	    // The mapped class needs an accessible no-argument constructor; the raw value is stored
	    // with setValue and decoding is left to the subclass. Reflection failures, and a mapped
	    // class that is not a RegistrationControl, come back as IOException carrying the original
	    // exception text.
	    control = (RegistrationControl)mapClass.newInstance();
	    control.setValue(value);
	} catch (IllegalAccessException e) {
	    throw new IOException(e.toString());
	} catch (InstantiationException e) {
	    throw new IOException(e.toString());
	} catch (ClassCastException e) {
	    // Sanity check: mapClass should inherit from RegistrationControl
	    throw new IOException(e.toString());
	}
	return control;
    }

}
