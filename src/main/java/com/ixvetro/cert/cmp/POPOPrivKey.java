/*
 * Holds one alternative of the private-key proof-of-possession CHOICE: an encrypted key carried in
 * this message, a subsequent-message flag, or a DH MAC. Each constructor sets exactly one of the
 * three fields. input() decodes the choice by its context tag and clears the other two fields.
 * buildEncoding() turns whichever field is set into a SEQUENCE-free, implicitly tagged element and
 * caches it for output() and length().
 */
package com.ixvetro.cert.cmp;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.utils.Streamable;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.math.BigInteger;

/**
 * The ProofOfPossession.POPOPrivKey class.
 */
class POPOPrivKey implements ASN1Object {
    /*
    POPOPrivKey ::= CHOICE {
	thisMessage		[0] IMPLICIT BIT STRING,
	subsequentMessage	[1] IMPLICIT INTEGER,
        dhMAC                   [2] IMPLICIT BIT STRING }
    */

    private transient ASN1Object encoded = null;

    /**
     * Each of these three fields stands for one CHOICE arm, and at most one is non-null after
     * input() or any constructor.
     */
    private byte[] dhMAC;
    private EncryptedValue thisMessage;
    private BigInteger subsequentMessage;

    public POPOPrivKey(EncryptedValue encKey) {
	thisMessage = encKey;
    }

    public void output(OutputStream dst) throws IOException {
        ((Streamable) buildEncoding()).output(dst);
    }

    public BigInteger getSubsequentMsg() {
	return subsequentMessage;
    }

    public void input(InputStream src) throws IOException {
	PushbackInputStream choice = new PushbackInputStream(src);
	thisMessage = null;
	subsequentMessage = null;
        dhMAC = null;
	// Only the low five bits of the identifier byte are kept. So a context-specific primitive [0]
	// read as 0x80 yields 0, and [1] read as 0x81 yields 1.
	int tag = choice.read() & 0x1f;
	switch (tag) {
	case 0:
	    // replace the implicit tag with the universal BIT STRING tag
	    choice.unread(3);
	    byte[] encVal = ASN1BitString.inputValue(choice);
	    thisMessage = new EncryptedValue(new UnsyncByteArrayInputStream(encVal));
	    break;
	case 1:
	    // replace the implicit tag with the universal INTEGER tag
	    choice.unread(2);
	    // Only 0 and 1 are accepted. For example, an encoded 1 becomes BigInteger 1, while an
	    // encoded 2 is rejected with ASN1FormatException.
	    int subsequentMsg = ASN1Integer.inputValue(choice).intValue();
	    if ((subsequentMsg == 0) || (subsequentMsg == 1))
		subsequentMessage = BigInteger.valueOf(subsequentMsg);
	    else throw new ASN1FormatException("Unkown subsequentMessage value: " + subsequentMsg);
	    break;
        case 2:
            // replace the implicit tag with the universal BIT STRING tag
            choice.unread(3);
            dhMAC = ASN1BitString.inputValue(choice);
            break;
	default: throw new ASN1FormatException("Unexpected tag in choice: " + tag);
	}
        // Dropping the cache makes the next output() re-encode from the freshly decoded field
        // instead of reusing an older encoding.
        clearCache();
    }

    public byte[] getDHMac() { return dhMAC; }

    public POPOPrivKey(byte[] dhMAC) {
        this.dhMAC = dhMAC;
    }

    /**
     * The fields are checked in the order thisMessage, subsequentMessage, dhMAC, and the first
     * non-null one is encoded with tag 0, 1 or 2 respectively. If none is set,
     * IllegalStateException is thrown.
     */
    private ASN1Object buildEncoding() {
        if (encoded == null) {
            if (thisMessage != null)
                encoded = ASN1Utils.addImplicitTag(new ASN1BitString(Utils.toBytes(thisMessage)), 0);
            else if (subsequentMessage != null)
                encoded = ASN1Utils.addImplicitTag(new ASN1Integer(subsequentMessage), 1);
            else if (dhMAC != null)
                encoded = ASN1Utils.addImplicitTag(new ASN1BitString(dhMAC),2);
            else
                throw new IllegalStateException("POPOPrivKey has no contents");
        }
        return encoded;
    }

    public EncryptedValue getThisMessage() {
	return thisMessage;
    }

    public String toString() {
        StringBuffer res = new StringBuffer();
        res.append('{');
        if (thisMessage != null) {
            res.append(" thisMessage = ");
            res.append(thisMessage);
            res.append(',');
        }
        else if (subsequentMessage != null) {
            res.append(" subsequentMessage = ");
            res.append(subsequentMessage);
            res.append(',');
        }
        else if (dhMAC != null) {
            res.append(" dhMAC = ");
            res.append(Utils.toHexString(dhMAC));
            res.append(',');
        }
        else
            res.append(" null");
        // Strips the comma left by whichever arm was printed, so the text ends as "{ dhMAC = ...
        // }" rather than "{ dhMAC = ..., }".
        if (res.charAt(res.length() - 1) == ',')
            res.setLength(res.length() - 1);
        res.append(" }");
        return res.toString();
    }

    public int length() {
        return ((Streamable) buildEncoding()).length();
    }

    private void clearCache() {
        encoded = null;
    }

    public POPOPrivKey(InputStream src) throws IOException {
        input(src);
    }

    public POPOPrivKey(BigInteger subsequentMessage) {
        this.subsequentMessage = subsequentMessage;
    }
}
