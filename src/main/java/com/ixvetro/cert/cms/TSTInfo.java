/*
 * Models an RFC 3161 time-stamp token info as CMS content of type id_ct_TSTInfo, either built from
 * fields through the constructors or parsed from DER by inputContent. getExposedContent encodes
 * the fields in SEQUENCE order, writing accuracy, ordering, nonce, TSA name and extensions only
 * when they are set. It caches the resulting bytes until update clears them. The generation time
 * is held as a Date and converted to and from GeneralizedTime text in UTC by private helpers, with
 * milliseconds carried as an optional decimal fraction.
 */
package com.ixvetro.cert.cms;

import com.ixvetro.ASN1.ASN1Boolean;
import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Header;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.cert.GeneralName;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.utils.FixedByteArrayOutputStream;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.Streamable;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.UnsyncByteArrayOutputStream;
import com.ixvetro.utils.Utils;
import com.ixvetro.utils.VersionException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.Vector;

/**
 * TSTInfo
 * 
 * This class defines the TSTInfo object required by some RFC3161
 * Time Stamping services
 * <pre>
 *   TSTInfo ::= SEQUENCE  {
 * 	       version                      INTEGER  { v1(1) },
 * 	       policy                       TSAPolicyId,
 * 	       messageImprint               MessageImprint,
 *              -- MUST have the same value as the similar field in
 *              -- TimeStampReq
 * 	       serialNumber                 INTEGER,
 *              -- Time-Stamping users MUST be ready to accommodate integers
 *              -- up to 160 bits.
 * 	       genTime                      GeneralizedTime,
 * 	       accuracy                     Accuracy                 OPTIONAL,
 * 	       ordering                     BOOLEAN             DEFAULT FALSE,
 * 	       nonce                        INTEGER                  OPTIONAL,
 *              -- MUST be present if the similar field was present
 *              -- in TimeStampReq.  In that case it MUST have the same value.
 * 	       tsa                          [0] GeneralName          OPTIONAL,
 * 	       extensions                   [1] IMPLICIT Extensions   OPTIONAL  }
 * 
 * </pre>
 * 
 */
public class TSTInfo extends CMSContentInfo {
    /**
     * Set to 1 by the field constructor and checked to be 1 when parsing; null on an object from
     * the no-argument constructor.
     */
    private ASN1Integer version; //v1
    private ASN1ObjectID policyId;
    private AlgorithmIdentifier messageImprintAlgorithm;
    private ASN1OctetString messageImprintHash;
    private ASN1Integer serialNumber;
    /**
     * Held as a Date and written as UTC GeneralizedTime, so precision beyond milliseconds is not
     * kept.
     */
    private Date generalizedTime;
    /**
     * The three accuracy parts are independently optional: a null part is neither encoded nor
     * printed, and the Accuracy SEQUENCE is omitted when all three are null.
     */
    private ASN1Integer accuracySeconds = null;
    private ASN1Integer accuracyMilliSeconds = null;
    private ASN1Integer accuracyMicroSeconds = null;
    /**
     * DEFAULT FALSE field: it reads false both when absent from the input and when explicitly
     * encoded as false.
     */
    private boolean ordering = false;
    private ASN1Integer nonce;
    private GeneralName timeStampAuthority;
    private Vector extensions;
    /**
     * Cached DER encoding of the whole TSTInfo SEQUENCE, cleared by update.
     */
    private byte[] exposedContent = null;

    public boolean getOrdering() {
    	return ordering;
    }

    public BigInteger getVersion() {
    	// Throws NullPointerException on an object from the no-argument constructor, since version
    	// is set only by the field constructor or by parsing.
    	return version.getValue();
    }

    public Date getGeneralizedTime() {
    	return generalizedTime;
    }

    public GeneralName getTSA() {
    	return timeStampAuthority;
    }
    
    public Vector getExtensions() {
    	return extensions;
    }

    public ASN1ObjectID getPolicyID() {
    	return policyId;
    }

    /**
     * Unwraps the ASN1Integer to a BigInteger and returns null when the field is unset; the
     * optional getters below follow the same pattern.
     */
    public BigInteger getSerialNumber() {
    	if (serialNumber != null)
    		return serialNumber.getValue();
    	else
    		return null;
    }

    public byte[] getMessageImprintHashMsg() {
    	if (messageImprintHash != null)
    		return messageImprintHash.getValue();
    	else
    		return null;
    }

    public AlgorithmIdentifier getMessageImprintHashAlgID() {
    	return messageImprintAlgorithm;
    }

    public BigInteger getAccuracySeconds() {
    	if (accuracySeconds != null)
    		return accuracySeconds.getValue();
    	else
    		return null;
    }

    public BigInteger getAccuracyMilliSeconds() {
    	if (accuracyMilliSeconds != null)
    		return accuracyMilliSeconds.getValue();
    	else
    		return null;
    }

    public BigInteger getAccuracyMicroSeconds() {
    	if (accuracyMicroSeconds != null)
    		return accuracyMicroSeconds.getValue();
    	else
    		return null;
    }

    public BigInteger getNonce() {
    	if (nonce != null)
    		return nonce.getValue();
    	else
    		return null;
    }

    /**
     * Constructor
     */
    public TSTInfo(ASN1ObjectID policyID,
    		AlgorithmIdentifier algID,
    		ASN1OctetString msgDigest,
    		ASN1Integer serial,
    		Date genTime,
    		ASN1Integer seconds,
    		ASN1Integer milliSeconds,
    		ASN1Integer microSeconds,
    		boolean ordering,
    		ASN1Integer nonce,
    		GeneralName tsAuthority,
    		Vector v) {
    	// The version is fixed to 1. Every other argument is stored as given, and null optional
    	// fields are left out of the encoding.
    	super(CMS.id_ct_TSTInfo);
    	version = new ASN1Integer(1L);
    	policyId = policyID;
    	messageImprintAlgorithm = algID;
    	messageImprintHash = msgDigest;
    	serialNumber = serial;
    	generalizedTime = genTime;
    	accuracySeconds = seconds;
    	accuracyMilliSeconds = milliSeconds;
    	accuracyMicroSeconds  = microSeconds;
    	this.ordering = ordering;
    	this.nonce = nonce;
    	timeStampAuthority = tsAuthority;
    	extensions = v;
    }

    public TSTInfo(ASN1ObjectID policyID,
    		AlgorithmIdentifier algID,
    		ASN1OctetString msgDigest,
    		ASN1Integer serial,
    		Date genTime,
    		boolean ordering) {
    	// Shorter form with no accuracy, nonce, TSA name or extensions.
    	this(policyID, algID, msgDigest, serial, genTime,
    			null, null, null, ordering, null, null, null);
    }

    protected void update() {
    	super.update();
    	// Clears the cached encoding so the next getExposedContent call re-encodes from the
    	// fields.
    	exposedContent = null;
    }

    /**
     * Construct a TSTInfo from its DER representation
     * 
     * @param in
     *          the input stream containing the DER.
     * @exception IOException
     *              if an error occurs reading the stream, or the stream does not
     *              contain properly formatted DER form of the object.
     */
    public TSTInfo(InputStream in) throws IOException {
    	super(CMS.id_ct_TSTInfo);
    	// Parsing is delegated to the inherited input method.
    	this.input(in);
    }

    /**
     * Constructor
     */
    public TSTInfo() {
    	// Leaves all fields null and ordering false, so isDetached reports true until data is read
    	// in.
    	super(CMS.id_ct_TSTInfo);
    }

    /**
     * Left-pads a one-digit value to two characters; for example, 7 gives "07" and 12 stays "12".
     */
    private String padTwoDigits(int n) {
    	String s = Integer.toString(n);
    	if (s.length() == 2)
    		return s;
    	return "0" + s;
    }
    /*
     * Format a GeneralizedTime string (UTC) from a Date object:
     * 
     *  yyyyMMddhhmmss[.fff]Z
     * 
     @param genTime the Date object containing the time and date to format
     */
    private String formatGeneralizedTime(Date genTime) {
    	if (genTime == null)
    		return null;
    	// A zero-offset time zone makes the calendar fields come out in UTC regardless of the
    	// default zone.
    	Calendar cal = new GregorianCalendar(
    			new SimpleTimeZone(0,""));
    	cal.setTime(genTime);
    	StringBuffer buf = new StringBuffer();
    	// The year is split into century and year-of-century, each padded to two digits, giving
    	// four year digits; for example, year 905 gives "09" and "05".
    	buf.append(padTwoDigits(cal.get(Calendar.YEAR)/100));
    	buf.append(padTwoDigits(cal.get(Calendar.YEAR) % 100));
    	// Calendar months count from 0, so 1 is added to get the 01 to 12 form.
    	buf.append(padTwoDigits(cal.get(Calendar.MONTH) +1));
    	buf.append(padTwoDigits(cal.get(Calendar.DAY_OF_MONTH)));
    	// HOUR runs 0 to 11, so 12 is added for PM to get 24-hour time; for example, 3 PM gives
    	// 15, and noon (HOUR 0, PM) gives 12.
    	int hourOfDay = cal.get(Calendar.HOUR); 
    	if (cal.get(Calendar.AM_PM) == Calendar.PM)
    		hourOfDay = hourOfDay + 12;
    	buf.append(padTwoDigits(hourOfDay));
    	buf.append(padTwoDigits(cal.get(Calendar.MINUTE)));
    	buf.append(padTwoDigits(cal.get(Calendar.SECOND)));
    	// Whole seconds add nothing here, so the text ends directly in seconds and Z.
    	String decimal = formatFraction(cal.get(Calendar.MILLISECOND));
    	buf.append(decimal);
    	buf.append("Z");
    	return buf.toString();
    }
    /*
     * Format the fractional portion of a second.
     * Zero milliseconds generate no decimal string; otherwise trailing
     * zeros are dropped.
     * 
     @param n the number of milliSeconds 0 - 999 to format
     */
    private String formatFraction(int n) {
    	// Digits are emitted from tenths downward, stopping as soon as the remainder is zero, so
    	// trailing zeros never appear. For example, 120 gives ".12", 500 gives ".5" and 5 gives
    	// ".005". Zero yields an empty string with no decimal point.
    	StringBuffer buf = new StringBuffer();
    	if (n == 0)
    		return buf.toString();
    	buf.append(".");
    	buf.append(n/100);
    	n = n % 100;
    	if (n == 0)
    		return buf.toString();
    	buf.append(n/10);
    	n = n % 10;
    	if (n == 0)
    		return buf.toString();
    	buf.append(n);
    	return buf.toString();
    }

    /*
     * Parse the fractional digits of a second into milliseconds.
     * Fewer than three digits are right-padded with zeros, more than
     * three are truncated.
     * 
     @param s the string of decimal digits to parse
     @returns the time in milliSeconds
     */
    private int parseFraction(String s) throws IOException {
    	// Scales the digits to three places of milliseconds. For example, "5" gives 500, "25"
    	// gives 250, and "1234" gives 123 by truncation. An empty fraction is rejected, and
    	// non-digits fail in Integer.parseInt with NumberFormatException.
    	switch (s.length()) {
    	case 0:
    		throw new IOException("Invalid fractional second format");
    	case 1:
    		return Integer.parseInt(s + "00");
    	case 2:
    		return Integer.parseInt(s + "0");
    	case 3:
    		return Integer.parseInt(s);
    	default:
    		return Integer.parseInt(s.substring(0,3));
    	}
    }
    /*
     * Read a DER encoded GeneralizedTime (UTC) from a stream:
     * 
     *  yyyyMMddhhmmss[.fff]Z
     * 
     @param in the inputstream to read
     @returns the parsed Date
     */
    private Date parseGeneralizedTime(InputStream in) throws IOException  {
    	// Reads the tag and length header itself, then consumes exactly the body bytes from the
    	// stream; a negative body length is rejected.
    	int len = (new ASN1Header(in)).getBodyLength();
    	if (len < 0)
    		throw new IOException("Invalid GeneralizedTime length");
    	ByteArrayOutputStream collected = new ByteArrayOutputStream();
    	// Reads in chunks of at most 64 bytes, looping because a read may return fewer bytes than
    	// asked. An end of stream before len bytes are collected raises an IOException.
    	byte [] chunk = new byte[Math.min(len, 64)];
    	int got = 0;
    	while (got < len) {
    		int n = in.read(chunk, 0, Math.min(chunk.length, len - got));
    		if (n < 0)
    			throw new IOException("Unexpected end of GeneralizedTime");
    		collected.write(chunk, 0, n);
    		got = got + n;
    	}
    	byte [] value = collected.toByteArray();
    	String s = new String(value);
    	// Fixed character offsets hold the date and time fields: four year digits, then two digits
    	// each for month, day, hour, minute and second.
    	int year = Integer.parseInt(s.substring(0,4));
    	int month = Integer.parseInt(s.substring(4,6));
    	int day = Integer.parseInt(s.substring(6,8));
    	int hours = Integer.parseInt(s.substring(8,10));
    	int minutes = Integer.parseInt(s.substring(10,12));
    	int seconds = Integer.parseInt(s.substring(12,14));
    	int milliSeconds = 0;
    	// A '.' after the seconds starts a fraction running up to, but not including, the last
    	// character, which is taken to be the trailing Z. Without the '.', milliseconds stay 0.
    	if (s.charAt(14) == '.')
    		milliSeconds = parseFraction(s.substring(15, s.length() - 1));
    	Calendar g = Calendar.getInstance(
    			new SimpleTimeZone(0,""));
    	// The month is converted to Calendar's zero-based form. This call sets year through
    	// second, with values read in the zero-offset zone as UTC.
    	g.set(year, month - 1, day, hours, minutes, seconds);
    	// Milliseconds are set separately because getInstance starts from the current time, whose
    	// millisecond field would otherwise remain.
    	g.set(Calendar.MILLISECOND, milliSeconds);
    	return g.getTime();
    }

    private byte[] encodeGeneralizedTime(Date genTime) throws IOException {
    	if (genTime == null)
    		return null;
    	// Builds the full element: a header carrying the text's byte count, followed by the
    	// formatted text. A null date returns null instead.
    	byte [] value = formatGeneralizedTime(genTime).getBytes();
    	ByteArrayOutputStream out = new ByteArrayOutputStream();
    	// universal tag 24: GeneralizedTime
    	ASN1Header h = new ASN1Header(24, 0, 0,
    			value.length);

    	h.output(out);
    	out.write(value);
    	out.close();
    	return out.toByteArray();
    }


    /**
     * True only when every field is null and ordering is false, which is the state left by the
     * no-argument constructor.
     */
    public boolean isDetached() {
        if (version == null 
                && policyId == null
                && messageImprintAlgorithm == null
                && messageImprintHash == null
                && serialNumber == null
                && generalizedTime == null
                && accuracySeconds == null
                && accuracyMilliSeconds == null
                && accuracyMicroSeconds == null) {
            if (!ordering 
                    && nonce == null
                    && timeStampAuthority == null
                    && extensions == null) {
                return true;
            }
        }
        return false;
    }

    public String toString() {
        if (isDetached()) {
            return "Uninitialized TSTInfo Object";
        }

        StringBuffer buf = new StringBuffer("'TSTInfo' object");
        // Fields are printed through their own toString; each optional field prints "Not Present"
        // when unset.
        buf.append("\nVersion: " + version);
        buf.append("\nPolicy:" + policyId);
        buf.append("\nMessageImprint Hash Algorithm: " + messageImprintAlgorithm);
        buf.append("\nMessageImprint Hash: " + messageImprintHash);
        buf.append("\nSerialNumber: " + serialNumber);
        buf.append("\nGenDate: " + generalizedTime);
        if (accuracySeconds != null)
            buf.append("\nAccuracy Secs: " + accuracySeconds);
        else
            buf.append("\nAccuracy Secs: Not Present");
        if (accuracyMilliSeconds != null)
            buf.append("\nAccuracy MilliSecs: " + accuracyMilliSeconds);
        else
            buf.append("\nAccuracy MilliSecs: Not Present");
        if (accuracyMicroSeconds != null)
            buf.append("\nAccuracy MicroSecs: " + accuracyMicroSeconds);
        else
            buf.append("\nAccuracy MicroSecs: Not Present");

        buf.append("\nOrdering: " + ordering);

        if (nonce != null)
            buf.append("\nNonce: " + nonce);
        else
            buf.append("\nNonce: Not Present");
        if (timeStampAuthority != null)
            buf.append("\nTimeStampAuthority: " + timeStampAuthority);
        else
            buf.append("\nTimeStampAuthority: Not Present");
        if (extensions != null && extensions.size() > 0) {
            buf.append("\nExtensions: " + extensions.size() + "\n");
            for (int i = 0, limit = extensions.size(); i < limit; i++) {
                // The cast requires every extension element to be an X509Extension, otherwise a
                // ClassCastException is thrown.
                buf.append("\t" + i + ". " + (X509Extension) extensions.elementAt(i)
                        + "\n");
            }
        }
        else {
            buf.append("\nExtensions: Not Present");
        }
        return buf.toString();
    }

    public byte[] getTSTInfoData() throws IOException { 
        // Returns the cached encoding, building it on the first call.
        return getExposedContent();
    }

    protected void setExposedContent(byte[] theExposedContent) {
        exposedContent = theExposedContent;
    }

    protected byte[] getExposedContent() {
        if (exposedContent == null) {
            try {
                // Body fields are encoded in TSTInfo order into a growable buffer first, because
                // the outer SEQUENCE header depends on the body length.
                UnsyncByteArrayOutputStream b = new UnsyncByteArrayOutputStream();
                version.output(b);
                policyId.output(b);
                // MessageImprint is a nested SEQUENCE of the hash algorithm identifier followed by
                // the hash value.
                ASN1Sequence messageImprint = new ASN1Sequence();
                messageImprint.addElement(messageImprintAlgorithm);
                messageImprint.addElement(messageImprintHash);
                messageImprint.output(b);
                serialNumber.output(b);
                b.write(encodeGeneralizedTime(generalizedTime));
                // Seconds are written as a plain INTEGER, while milliseconds and microseconds get
                // implicit tags [0] and [1], matching the tags inputContent checks.
                if (accuracySeconds != null
                        || accuracyMilliSeconds != null
                        || accuracyMicroSeconds != null) {
                    ASN1Sequence a = new ASN1Sequence();
                    if (accuracySeconds != null)
                        a.addElement(accuracySeconds);
                    if (accuracyMilliSeconds != null)
                        a.addElement(ASN1Utils.addImplicitTag(
                                accuracyMilliSeconds,0));
                    if (accuracyMicroSeconds != null)
                        a.addElement(ASN1Utils.addImplicitTag(
                                accuracyMicroSeconds,1));
                    a.output(b);
                }
                // DEFAULT FALSE: the flag is written only when true, as DER requires.
                if (ordering)
                    (new ASN1Boolean(ordering)).output(b);
                // The nonce is a plain INTEGER and the TSA name is wrapped in context tag [0].
                // Extensions are written as a SEQUENCE implicitly re-tagged [1], and only when the
                // vector is non-empty.
                if (nonce != null)
                    nonce.output(b);
                if (timeStampAuthority != null)
                    (new ASN1GenericConstructed(timeStampAuthority, 0)).output(b);
                if (extensions != null && extensions.size() > 0) {
                    ASN1Sequence extSeq = new ASN1Sequence(extensions);
                    ((Streamable) ASN1Utils.addImplicitTag(extSeq, 1)).output(b);
                }
                byte[] buf = b.toByteArray();
                // The SEQUENCE header is prefixed to the body in a buffer sized exactly to both.
                byte[] header = Utils.toBytes(ASN1Sequence.makeHeader(buf.length));
                FixedByteArrayOutputStream s = new FixedByteArrayOutputStream(header.length + buf.length);
                s.write(header, 0, header.length);
                s.write(buf, 0, buf.length);
                exposedContent = s.toByteArray();
            } 
            catch (IOException e) {
                throw new StreamableOutputException(e.toString());
            }
            catch (NullPointerException e) {
                // A null field dereferenced during encoding, as on an object from the no-argument
                // constructor, is reported as a StreamableOutputException.
                throw new StreamableOutputException("CMS Object is Uninitialized " + e.toString());
            }
        }

        return exposedContent;
    }

    //ASN1 TSTInfo
    public void inputContent(InputStream in)
    throws IOException
    { 

        ASN1ConstructedInputStream s = new ASN1SequenceInputStream(in);

        try {
            // Required fields are read in fixed order; a version other than 1 aborts with a
            // VersionException.
            version = new ASN1Integer(s);

            if (version.equals(1) == false) {
                throw new VersionException((version.getValue()), 1);
            }
            policyId = new ASN1ObjectID(s);

            //MessageImprint
            ASN1ConstructedInputStream mti = new ASN1SequenceInputStream(s);
            // The algorithm and hash are read from the nested MessageImprint SEQUENCE, which
            // terminate then closes before the outer fields continue.
            messageImprintAlgorithm = new AlgorithmIdentifier(mti);
            messageImprintHash = new ASN1OctetString(mti);
            mti.terminate();
            //end MessageImprint

            serialNumber = new ASN1Integer(s);
            // GeneralizedTime is read by this class's own parser, which consumes both header and
            // body directly from the sequence stream.
            generalizedTime = parseGeneralizedTime(s);
            // Optional fields are reset before parsing so that a reused object keeps no values
            // from an earlier parse.
            accuracyMicroSeconds = null;
            accuracyMilliSeconds = null;
            accuracySeconds = null;
            // Tag 16 (universal SEQUENCE) marks Accuracy. Inside it, INTEGER tag 2 is seconds,
            // while context tags 0 and 1 are milliseconds and microseconds, retagged to 2 so
            // ASN1Integer accepts them. They are checked in that order, so they must appear in
            // that order.
            if (s.hasMoreData() && s.getCurrentTag() == 16) {
            	ASN1ConstructedInputStream accuracy = new ASN1SequenceInputStream(s);
            	if (accuracy.getCurrentTag() == 2)
            		accuracySeconds = new ASN1Integer(accuracy);
            	if (accuracy.getCurrentTag() == 0) {
            		accuracy.setCurrentTag(2);
            		accuracyMilliSeconds = new ASN1Integer(accuracy);
            	}
            	if (accuracy.getCurrentTag() == 1) {
            		accuracy.setCurrentTag(2);
            		accuracyMicroSeconds = new ASN1Integer( accuracy );
            	}
            	accuracy.terminate();
            }

            // Ordering reverts to its default false unless a tag-1 BOOLEAN follows.
            ordering = false;
            if (s.hasMoreData() && s.getCurrentTag() == 1) {
                ordering = (new ASN1Boolean(s)).getValue();
            }

            // A tag-2 INTEGER at this point is the nonce.
            if (s.hasMoreData() && s.getCurrentTag() == 2) {
                nonce = new ASN1Integer(s);
            }
            else {
                nonce = null;
            }


            // Tag 0 marks the TSA name, read as a GeneralName from inside its explicit [0]
            // wrapper.
            if (s.hasMoreData() && s.getCurrentTag() == 0) {
                ASN1ConstructedInputStream t = 
                    new ASN1ConstructedInputStream(s, 0);
                timeStampAuthority = new GeneralName(t);
                t.terminate();
            }
            else {
                timeStampAuthority = null;
            }

            // Tag 1 marks the implicit [1] extensions. It is retagged to 16 so the sequence stream
            // accepts it, and each element is parsed as an X509Extension. An empty [1] gives an
            // empty Vector, not null.
            if (s.hasMoreData() && s.getCurrentTag() == 1) {
                s.setCurrentTag(16);
                extensions = new Vector();
                ASN1ConstructedInputStream extSeq =
                    new ASN1SequenceInputStream(s);
                while (extSeq.hasMoreData()) {
                    extensions.addElement(new X509Extension(extSeq));
                }
                extSeq.terminate();
            }
            else {
                extensions = null;
            }

            // Ends reading of the outer TSTInfo SEQUENCE after the last optional field.
            s.terminate();
        }
        catch(ClassCastException e) {
            // Malformed input that surfaces as a bad cast or out-of-range indexing is rethrown as
            // InvalidInputException.
            throw new InvalidInputException(e.toString());
        }
        catch(ArrayIndexOutOfBoundsException e) {
            throw new InvalidInputException(e.toString());
        }
    }


}
