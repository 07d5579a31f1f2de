package com.ixvetro.cert.cmp.attribute;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1String;
import com.ixvetro.cert.GeneralName;
import com.ixvetro.cert.cmp.CMP;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class UTF8PairsRegInfo extends RegistrationInfo {

    private Vector pairNames   = new Vector();
    private Properties pairValues = new Properties();

    private transient StringBuffer scratch = new StringBuffer();

    private static final ASN1ObjectID oid = CMP.id_regInfo_utf8Pairs;


// -- constructors/factory
   
    public UTF8PairsRegInfo(InputStream in) throws IOException {
       this();
       input(in);
    }
    public UTF8PairsRegInfo() {
       super(oid, null);
    }
    public UTF8PairsRegInfo(String pairName, String buffer) {
       this();
       // Marked decoded before addPair so later reads do not try to parse the empty value.
       super.decoded = true;
       addPair(pairName, buffer);
    }
    public UTF8PairsRegInfo(ASN1String encoded) {
       super(oid, encoded);
       // The superclass constructor clears decoded, so it is cleared again here and the value
       // parsed at once. A malformed string fails at construction.
       super.decoded = false;
       decodeValue();
    }

/**
     * Return an Enumeration of the names of the regInfoUTF8Pairs that were in the structure.
     */
    public Enumeration names() {
        decodeValue();
        return pairNames.elements();
    }
/**
     * @return String containing the value for the given utf8Pair field name in the registration request.
     */
    public String getValue(String pairName) {
        decodeValue();
        return pairValues.getProperty(pairName);
    }

    private void clearPairs() {
        pairNames.removeAllElements();
        pairValues.clear();
    }
    /**
     * Set the Validity dates.
     */
    public String addPair(Date start, Date end) {
        DateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss");
        // Only start gives "start". Only end gives a value beginning with '-'. Both null store an
        // empty string.
        String v = "";
        if (start != null) {
            v += fmt.format(start);
        }
        if (end != null) {
            v += "-"+fmt.format(end);
        }
	return addPair("validity", v);
    }

/**
     * Add a new GeneralName field.
     * @param pairName name of field to set.
     * @return previous value of pair, null if wasn't present on entry.
     */
    public String addPair(String pairName, GeneralName gname) {
	String buffer = "";
	// The value is a type letter followed by gname.toString(). Types not listed get no letter. A
	// null gname throws.
	if (gname.getType() == GeneralName.Type.DIRECTORY_NAME) {
	    buffer = "X";
	} else if (gname.getType() == GeneralName.Type.OTHER_NAME) {
	    buffer = "O";
	} else if (gname.getType() == GeneralName.Type.RFC822_NAME) {
	    buffer = "E";
	} else if (gname.getType() == GeneralName.Type.DNS_NAME) {
	    buffer = "D";
	} else if (gname.getType() == GeneralName.Type.URI) {
	    buffer = "U";
	} else if (gname.getType() == GeneralName.Type.IP_ADDRESS) {
	    buffer = "I";
	}
	buffer += gname.toString();
	return addPair(pairName,buffer);
    }

    /**
     * Add a new UTF-8 translatable string field.
     * @param pairName name of field to set.
     * @param buffer string value of the field.
     * @return previous value of pair, null if wasn't present on entry.
     */
    public String addPair(String pairName, String buffer) {
        // Replacing a name moves it to the end of the order. A null name or value throws, because
        // Properties rejects nulls.
        if (getValue() != null) decodeValue();
        String old = pairValues.getProperty(pairName);
// Keep names unique: remove from vector if replacing.
        if (old != null) {
            pairNames.removeElement(pairName);
        }
        pairNames.addElement(pairName);
        pairValues.put(pairName,buffer);
        super.encoded = false;
        return old;
    }

    /**
     * Pairs are written in insertion order as name?value%, e.g. ("a","1"),("b","2") gives
     * "a?1%b?2%". There is no escaping, so '%' in a name or value, or '?' anywhere, does not
     * survive a round trip.
     */
    protected void encodeValue() {
        if (!super.encoded) {
            StringBuffer all = new StringBuffer();
            int max = pairNames.size();
            for (int i=0; i<max; i++) {
                String oneName = (String)pairNames.elementAt(i);
		all.append(oneName);
		all.append('?');
		all.append(pairValues.getProperty(oneName));
		all.append('%');
            }
            // With no pairs the value is "%", which decodes back to zero pairs.
            if (all.length()==0) all.append('%');
// So that at least the structure leader appears...
	    ASN1String bmp = new ASN1String(all.toString(),12);
            setValue(bmp);
            super.encoded = true;
            super.decoded = true;
        }
    }

    /**
     * Reads the stored value, which must be an ASN1String. A '%' ends each pair, and empty
     * segments such as "%%" are skipped. "a%" yields name "a" with value "". Text after the last
     * '%' throws IllegalArgumentException. addPair clears encoded, so a decoded instance is
     * re-encoded from its pairs on the next output.
     */
    protected void decodeValue() {
	if (!super.decoded) {
	    super.decoded = true;
	    StringBuffer data = new StringBuffer(((ASN1String)getValue()).getValue());
	    StringBuffer name = new StringBuffer();
	    StringBuffer value = new StringBuffer();
	    boolean readingValue = false;
	    clearPairs();
	    int max = data.length();
	    for (int i=0; i<max; i++) {
		char c = data.charAt(i);
		if (c == '?') {
		    readingValue = true;
		} else if (c == '%') {
		    if (name.length() > 0 || value.length() > 0) {
			addPair(name.toString(),value.toString());
		    }
		    name.setLength(0);
		    value.setLength(0);
		    readingValue = false;
		} else if (readingValue) {
		    value.append(c);
		} else {
		    name.append(c);
		}
	    }
// Edge condition: data ran out before end-of-pair terminator.
	    if (name.length() > 0 || value.length() > 0 || readingValue) {
		super.decoded = false;
		throw new IllegalArgumentException("Invalid utf8Pairs encoding");
	    }
	    super.decoded = true;
	}
    }

}
