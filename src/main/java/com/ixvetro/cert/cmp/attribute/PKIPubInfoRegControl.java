/*
 * Represents the publication-info registration control: an action (don't publish or please
 * publish) and, for please publish, a list of publication-method and location pairs. Each pair is
 * stored twice. It goes into pubInfos as a SinglePubInfo for encoding, and into a per-method
 * Vector in pubLocationsByMethod for lookup. storePubInfo keeps these two in step. Accessors call
 * decodeValue first so a parsed value fills both structures, and encodeValue writes the action
 * plus the list back into the inherited value.
 */
package com.ixvetro.cert.cmp.attribute;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.GeneralName;
import com.ixvetro.cert.cmp.CMP;
import com.ixvetro.utils.Streamable;
import com.ixvetro.utils.StreamableInputException;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class PKIPubInfoRegControl extends RegistrationControl {

    //PKIPublicationInfo ::= SEQUENCE {
    // action     INTEGER {
    //   dontPublish (0),
    //   pleasePublish (1) },
    // pubInfos  SEQUENCE SIZE (1..MAX) OF SinglePubInfo OPTIONAL }
    //(pubInfos MUST NOT be present if action is "dontPublish"
    // (if action is "pleasePublish" and pubInfos is omitted, "dontCare" is assumed))

    private Action action;
    /**
     * Created together with pubLocationsByMethod when the first pair is stored, so both are null
     * until then.
     */
    private Vector pubInfos;
    /**
     * Maps each Method to a Vector of its GeneralName locations. A method added with a null
     * location maps to an empty Vector.
     */
    private Hashtable pubLocationsByMethod;

    private final static ASN1ObjectID typeId = CMP.id_regCtrl_pkiPublicationInfo;

    ///////////////////////
    // public accessors

    public void addPubInfo(Method pubMethod,
			   GeneralName pubLocation) {
	decodeValue();
	storePubInfo(pubMethod, pubLocation);
	// Marks the encoding stale so the next encodeValue includes the new pair.
	encoded = false;
    }

    public Enumeration pubMethods() {
	decodeValue();
	// Returns null, not an empty enumeration, when no pair has been stored.
	return (pubLocationsByMethod != null)? pubLocationsByMethod.keys(): null;
    }

    public PKIPubInfoRegControl(InputStream is) 
	throws IOException {
	this();
	input(is);
    }

    public boolean hasPubMethod(Method pubMethod) {
	decodeValue();
	return (pubLocationsByMethod != null)? pubLocationsByMethod.containsKey(pubMethod): false;
    }

    public PKIPubInfoRegControl(Action action, Method pubMethod, GeneralName pubLocation) {
	this(action);
	// storePubInfo throws IllegalArgumentException here unless action is PLEASE_PUBLISH.
	addPubInfo(pubMethod, pubLocation); 
    }

    public PKIPubInfoRegControl() {
	super(typeId, null);
	// A bare instance has nothing to parse, and action stays null until it is set.
	decoded = true;
    }

    public Action getAction() {
	decodeValue();
	return action;
    }

    public Vector getPubLocations(Method pubMethod) {
	decodeValue();
	// hasPubMethod guards against the map still being null because no pair has been stored.
	if (hasPubMethod(pubMethod)) {
	    return (Vector)pubLocationsByMethod.get(pubMethod);
	} else {
	    return null;
	}
    }

    public PKIPubInfoRegControl(Action action) {
	this();
	this.action = action;
    }

    private void clearPubInfo() {
	// Both collections are created together, so checking pubInfos also covers the map.
	if (pubInfos != null) {
	    pubInfos.removeAllElements();
	    pubLocationsByMethod.clear();
	}
    }

    protected void encodeValue() {
	if (!encoded) {
	    ASN1Sequence seq = new ASN1Sequence();
	    // action must be set at this point, since its integer is always written first.
	    seq.addElement(new ASN1Integer(action.getValue()));
	    // The list is left out when empty, since the schema allows no empty list.
	    if (pubInfos != null && pubInfos.size() > 0) 
		seq.addElement(new ASN1Sequence(pubInfos));
	    setValue(seq);
	    encoded = true;
	    decoded = true;
	}
    }

    private void storePubInfo(Method pubMethod,
			      GeneralName pubLocation) {
	// Identity comparison works because Action has only its two constants and a private
	// constructor.
	if (action != Action.PLEASE_PUBLISH) {
	    throw new IllegalArgumentException("Action must be PLEASE_PUBLISH");
	}
	if (pubInfos == null) {
	    pubInfos = new Vector();
	    pubLocationsByMethod = new Hashtable();
	}
	pubInfos.addElement(new SinglePubInfo(pubMethod, pubLocation));
	// For example, adding (WEB, a) and then (WEB, b) leaves two SinglePubInfo entries and maps WEB
	// to [a, b]. Adding (DONT_CARE, null) maps DONT_CARE to an empty Vector.
	Vector locs = (Vector)pubLocationsByMethod.get(pubMethod);
	if (locs == null) locs = new Vector();
	if (pubLocation != null) locs.addElement(pubLocation);
	pubLocationsByMethod.put(pubMethod, locs);
    }

    protected void decodeValue() {
	if (!decoded) {
	    try {
		// Clearing first keeps a repeated decode from duplicating pairs.
		clearPubInfo();
		ASN1ConstructedInputStream v = 
		    new ASN1SequenceInputStream(Utils.toStream(getValue()));
		int pubAction = ASN1Integer.inputValue(v).intValue();
		if (pubAction == 0) {
		    action = Action.DONT_PUBLISH;
		    if (v.hasMoreData()) 
			throw 
			    new ASN1FormatException("Publication info not allowed for action 'dontPublish'");
		} else if (pubAction == 1) {
		    // The action is set before storePubInfo runs below, since storePubInfo rejects any
		    // action but PLEASE_PUBLISH.
		    action = Action.PLEASE_PUBLISH;
		    if (v.hasMoreData()) {
			ASN1ConstructedInputStream pubInfosStream = new ASN1SequenceInputStream(v);
			while (pubInfosStream.hasMoreData()) {
			    // Trace: the value {1, {{2, loc}}} sets PLEASE_PUBLISH, adds one SinglePubInfo and
			    // maps WEB to [loc].
			    SinglePubInfo pubInfo = new SinglePubInfo(pubInfosStream);
			    storePubInfo(pubInfo.getPubMethod(), pubInfo.getPubLocation());
			}
			pubInfosStream.terminate();
			if (pubInfos.size() == 0) 
			    throw 
				new ASN1FormatException("Invalid empty publication info list");
		    }
		} else {
		    throw new ASN1FormatException("Unknown publication action: " + pubAction);
		}
		v.terminate();
	    } catch (IOException e) {
		throw new StreamableInputException(e.toString());
	    }
	    decoded = true;
	}
    }

    /**
     * One method-and-location pair that can encode itself. output and length both go through
     * toSequence, which builds the sequence once and caches it.
     */
    private static class SinglePubInfo implements ASN1Object {

	//SinglePubInfo ::= SEQUENCE {
	// pubMethod    INTEGER {
	//  dontCare    (0),
        //   x500        (1),
	//   web         (2),
	//   ldap        (3) },
	// pubLocation  GeneralName OPTIONAL }
	//(pubLocation MUST be present if pubMethod is not "dontCare";
        // may be omitted if pubMethod is "dontCare")

	//transient, to avoid encoding muliple times
	private transient ASN1Object cachedEncoding = null; 
	private Method pubMethod;
	private GeneralName pubLocation;
	
	public Method getPubMethod() {
	    return pubMethod;
	}

	public GeneralName getPubLocation() {
	    return pubLocation;
	}

	public void output(OutputStream os) throws IOException {
	    ((Streamable)toSequence()).output(os);
	}

	public SinglePubInfo(InputStream is) throws IOException {
	    input(is);
	}

	public int length() {
	    return ((Streamable)toSequence()).length();
	}

	private void clearCache() {
	    cachedEncoding = null;
	}

	public void input(InputStream is) throws IOException {
	    ASN1ConstructedInputStream seqStream = new ASN1SequenceInputStream(is);
	    // Codes 0 to 3 map to the four Method constants; any other value is a format error.
	    int n = ASN1Integer.inputValue(seqStream).intValue();
	    switch (n) {
	    case 0: pubMethod = Method.DONT_CARE;
		break;
	    case 1: pubMethod = Method.X500;
		break;
	    case 2: pubMethod = Method.WEB;
		break;
	    case 3: pubMethod = Method.LDAP;
		break;
	    default: throw new ASN1FormatException("Unknown publication method: " + n);
	    }
	    // The location is optional and read only if data remains, so a dontCare entry may have
	    // none.
	    if (seqStream.hasMoreData()) {
		pubLocation = new GeneralName(seqStream);
	    }
	    seqStream.terminate();
	    // Dropping the cache makes the next output reflect the newly read fields.
	    clearCache(); 
	}
	
	public SinglePubInfo(Method pubMethod) {
	    this.pubMethod = pubMethod;
	}

	private ASN1Object toSequence() {
	    // Fields change only in the constructors and in input, which clears the cache, so a cached
	    // sequence stays current.
	    if (cachedEncoding != null) return cachedEncoding;
	    ASN1Sequence seq = new ASN1Sequence();
	    seq.addElement(new ASN1Integer(pubMethod.getValue()));
	    if (pubLocation != null)
		seq.addElement(pubLocation);
	    return (cachedEncoding = seq);
	}

	public SinglePubInfo(Method pubMethod, GeneralName pubLocation) {
	    this.pubMethod = pubMethod;
	    this.pubLocation = pubLocation;
	}

    }
    
    /**
     * Publication-method codes as a fixed set of constants behind a private constructor, used as
     * Hashtable keys.
     */
    public static class Method {

	private Method(int value) {
	    this.value = value;
	}

	private int value;

	public int getValue() {
	    return value;
	}

	public static final Method DONT_CARE = new Method(0);
	public static final Method X500 = new Method(1);
	public static final Method WEB = new Method(2);
	public static final Method LDAP = new Method(3);

	public int hashCode() {
	    // Hashes by value to match equals, so equal Method objects fall into the same Hashtable
	    // bucket; for example, two objects with value 2 hash alike.
	    return (new BigInteger(String.valueOf(value))).hashCode();
	}

	public boolean equals(Object o) {
	    if (o == null) return false;
	    if (this == o) return true;
	    Method m = (Method)o;
	    return value == m.value;
	}
	    
    }

    /**
     * Has only the two constants and no equals override, so Action values are compared by
     * identity.
     */
    public static class Action {
 
	private Action(int value) {
	    this.value = value;
	}

	private int value;

	public int getValue() {
	    return value;
	}

	public static final Action DONT_PUBLISH = new Action(0);
	public static final Action PLEASE_PUBLISH = new Action(1);
    }

}
