/*
 * Models an X.509 GeneralName choice as a Type, which carries the context tag number and a display
 * name, plus the inner ASN.1 value. Decoding reads the first tag byte and maps its low five bits
 * to a Type. It then pushes back a universal tag so the ordinary parser for an octet string, IA5
 * string, object identifier or X500Name can read the value. Encoding is built lazily in
 * getContents and cached in contents, which initialize clears; output, length, equals and hashCode
 * all work from that encoding.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1String;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.utils.Utils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.util.Arrays;

public class GeneralName implements ASN1Object {

	private Type type;
	private ASN1Object value;

	private ASN1Object contents = null;

	public GeneralName(Type type, ASN1Object value) {
		initialize(type, value);
	}

	/** Create a GeneralName from a String by creating an equivalent
	    IA5 ASN String.
	**/
	public GeneralName(Type type, String str) {
		// 22 is the universal IA5String tag, the same 0x16 that input pushes back for text names.
		this(type, new ASN1String(str, 22));
	}
	

	public GeneralName(X500Name name) {
		this(Type.DIRECTORY_NAME, name);
	}

	public GeneralName(InputStream in) throws IOException {
		input(in);
	}

	/**
	 * Clearing contents here makes the next output or length rebuild the encoding from the new
	 * type and value.
	 */
	private void initialize(Type type, ASN1Object value) {
		contents = null;
		this.type = type;
		this.value = value;
	}

	/**
	 * Instances exist only as these constants because the constructor is private, so types are
	 * compared by identity, as toString does.
	 */
	public static class Type {

		public static final Type OTHER_NAME = new Type(0, "otherName");
		public static final Type RFC822_NAME = new Type(1, "rfc822Name");
		public static final Type DNS_NAME = new Type(2, "dNSName");
		public static final Type X400_ADDRESS = new Type(3, "x400Address");
		public static final Type DIRECTORY_NAME = new Type(4, "directoryName");
		public static final Type EDI_PARTY_NAME = new Type(5, "ediPartyName");
		public static final Type URI = new Type(6, "uniformResourceIdentifier");
		public static final Type IP_ADDRESS = new Type(7, "iPAddress");
		public static final Type REGISTERED_ID = new Type(8, "registeredID");

		private int tag;
		private String name; 

		private Type(int tag, String name) {
			this.tag = tag;
			this.name = name;
		}

		private int getTag() {
			return tag;
		}

		public String toString() {
			return name;
		}
	}
			
	public Type getType() {
		return type;
	}
		

	public ASN1Object getValue() {
		return value;
	}

	public void input(InputStream in) throws IOException {

		PushbackInputStream pin;
		if (in instanceof PushbackInputStream) {
			pin = (PushbackInputStream)in;
		} else {
			pin = new PushbackInputStream(in);
		}

		// Only one identifier byte is read, so the tag number must fit its low five bits; the
		// length and content bytes stay in the stream for the value parser.
		int tagByte = pin.read();
		if (tagByte == -1) {
			throw new EOFException();
		}
		// keep the constructed bit; the implicit tag is replaced by the universal one
		// (4 = OCTET STRING, 0x16 = IA5String, 6 = OBJECT IDENTIFIER)
		int constructed = (tagByte & 0x20);
		Type type;
		ASN1Object val;
		
		// For example, tag byte 0x82 gives 0x82 & 0x1f = 2, so DNS_NAME, and 0x82 & 0x20 = 0, so
		// 0x16 is pushed back and the value is parsed as an IA5String.
		switch (tagByte & 0x1f) {
		case 0:
			type = Type.OTHER_NAME;
			pin.unread(constructed | 4);
			val = new ASN1OctetString(pin);
			break;
		case 1:
			type = Type.RFC822_NAME;
			pin.unread(constructed | 0x16);
			val = new ASN1String(pin);
			break;
		case 2:
			type = Type.DNS_NAME; 
			pin.unread(constructed | 0x16);
			val = new ASN1String(pin);
			break;
		case 3:
			type = Type.X400_ADDRESS;
			pin.unread(constructed | 4);
			val = new ASN1OctetString(pin);
			break;
		case 4:
			type = Type.DIRECTORY_NAME;
			// A directoryName is wrapped in a constructed [4] (byte 0xA4), so the original byte
			// goes back and the X500Name is read from inside that wrapper.
			pin.unread(tagByte);
			ASN1ConstructedInputStream inTmp = new ASN1ConstructedInputStream(pin, 4);
			val = new X500Name(inTmp);
			inTmp.terminate();
			break;
		case 6:
			type = Type.URI;
			pin.unread(constructed | 0x16);
			val = new ASN1String(pin);
			break;
		case 7:
			type = Type.IP_ADDRESS;
			pin.unread(constructed | 4);
			val = new ASN1OctetString(pin);
			break;
		case 8:
			type = Type.REGISTERED_ID;
			pin.unread(constructed | 6);
			val = new ASN1ObjectID(pin);
			break;
		default:
			throw new ASN1FormatException("Unrecognized tag for GeneralName");
		}
		initialize(type, val);
	}

	/**
	 * Mirrors input: most types swap the universal tag for the implicit context tag, while a
	 * directory name is wrapped in a constructed tag 4.
	 */
	private ASN1Object getContents() {
		if (contents == null) {
			switch (type.getTag()) {
			case 0: 
				contents = ASN1Utils.addImplicitTag(value, type.getTag());
				break;
			case 1:
				contents = ASN1Utils.addImplicitTag(value, type.getTag());
				break;
			case 2:
				contents = ASN1Utils.addImplicitTag(value, type.getTag());
				break;
			case 3:
				contents = ASN1Utils.addImplicitTag(value, type.getTag());
				break;
			case 4:
				contents = new ASN1GenericConstructed(value, type.getTag());
				break;
			case 5:
				break;
			case 6:
				contents = ASN1Utils.addImplicitTag(value, type.getTag());
				break;
			case 7:
				contents = ASN1Utils.addImplicitTag(value, type.getTag());
				break;
			case 8:
				contents = ASN1Utils.addImplicitTag(value, type.getTag());
				break;
			default:
				break;
			}
		}
		return contents;
	}

	public void output(OutputStream out) throws IOException {
		getContents().output(out);
	}

	public int length() {
		return getContents().length();
	}

	/**
	 * Equal when the encodings are equal.
	 */
	public boolean equals(Object obj) {
		// Two names built differently but encoding to the same bytes are equal, and hashCode
		// hashes those same bytes so the two stay consistent.
		if (!(obj instanceof GeneralName)) {
			return false;
		}
		return Utils.areEqual(Utils.toBytes(this), Utils.toBytes((GeneralName)obj));
	}

	public int hashCode() {
		return Arrays.hashCode(Utils.toBytes(this));
	}

	/**
	 * The value as text: the RFC 4514 string of a directoryName, the text of an rfc822Name,
	 * dNSName or URI, the dotted OID of a registeredID, the dotted quad of an IPv4 address, and
	 * hex otherwise.
	 */
	public String toString() {
		// A directoryName holds an X500Name rather than an ASN1String, so it takes the
		// value.toString() branch.
		if (type == Type.DIRECTORY_NAME || type == Type.RFC822_NAME || type == Type.DNS_NAME || type == Type.URI) {
			return (value instanceof ASN1String) ? ((ASN1String)value).getValue() : value.toString();
		}
		if (type == Type.REGISTERED_ID && value instanceof ASN1ObjectID) {
			return ((ASN1ObjectID)value).toStringCompact();
		}
		if (value instanceof ASN1OctetString) {
			byte[] b = ((ASN1OctetString)value).getValue();
			if (type == Type.IP_ADDRESS && b.length == 4) {
				// Masking with 0xff turns each signed byte into 0 to 255, so a byte of -1 prints
				// as 255.
				return (b[0] & 0xff) + "." + (b[1] & 0xff) + "." + (b[2] & 0xff) + "." + (b[3] & 0xff);
			}
			return Utils.toHexString(b);
		}
		// Values that are neither text, an OID nor an octet string are shown as hex of their whole
		// encoding.
		return Utils.toHexString(Utils.toBytes(value));
	}

}
