package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Set;
import com.ixvetro.ASN1.ASN1String;
import com.ixvetro.ASN1.ASN1Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 *  Base class of the bags in a PKCS12Safe. A bag is
 *  <pre>
 *  SafeBag ::= SEQUENCE {
 *      bagId          OBJECT IDENTIFIER,
 *      bagValue       [0] EXPLICIT ANY DEFINED BY bagId,
 *      bagAttributes  SET OF PKCS12Attribute OPTIONAL }
 *  </pre>
 *  Of the attributes, friendlyName and localKeyId are kept.
 *  Certificate, CRL, secret and nested bags are kept as read and written back unchanged.
 */
public abstract class PKCS12Bag implements ASN1Object
{

	/** The friendlyName attribute (1.2.840.113549.1.9.20), or null. */
	protected String friendlyName;

	/** The localKeyId attribute (1.2.840.113549.1.9.21), or null. */
	protected byte[] localKeyID;


	/**
	 *  Get the friendly name of this bag.
	 *  @return the friendly name, or null if there is none.
	 */
	public String getFriendlyName()
	{
		return friendlyName;
	}


	/**
	 *  Set the friendly name of this bag.
	 *  @param name the friendly name, or null for none.
	 */
	public void setFriendlyName(String name)
	{
		friendlyName = name;
	}


	/**
	 *  Produce the bag attributes.
	 *  @return the SET of attributes, or null if there are none.
	 */
	protected ASN1Set outputAttrsASN1()
	{
		// Returns null rather than an empty SET, so callers omit the optional field entirely.
		if(friendlyName == null && localKeyID == null) return null;

		ASN1Set attrs = new ASN1Set();
		if(friendlyName != null){
			// Universal tag 30 is BMPString, the string type of the PKCS#9 friendlyName.
			attrs.addElement(attribute(9, 20, new ASN1String(friendlyName, 30)));
		}
		if(localKeyID != null){
			attrs.addElement(attribute(9, 21, new ASN1OctetString(localKeyID)));
		}
		return attrs;
	}


	/**
	 *  Read a bag of any type.
	 *  @param safe the parent Safe.
	 *  @param bag the parsed SafeBag.
	 *  @return a PKCS12KeyBag, a PKCS12ShroudedKeyBag, or, for the other bag types,
	 *  a bag that writes back what was read.
	 *
	 *  @exception IOException if the data is corrupt or the bag type is unknown.
	 */
	public static PKCS12Bag inputBag(PKCS12Safe safe, ASN1Sequence bag)
		throws IOException
	{
		try{
			ASN1ObjectID id = (ASN1ObjectID)bag.elementAt(0);
			PKCS12Bag result;
			// 1.1 is a key bag and 1.2 a shrouded key bag. 1.3 to 1.6 are the certificate, CRL,
			// secret and nested bags, which are only kept.
			if(id.equals(ASN1Utils.pkcsID, 12, 10, 1, 1)){
				result = new PKCS12KeyBag(safe, bag);
			}
			else if(id.equals(ASN1Utils.pkcsID, 12, 10, 1, 2)){
				result = new PKCS12ShroudedKeyBag(safe, bag);
			}
			else if(id.equals(ASN1Utils.pkcsID, 12, 10, 1, 3)
				|| id.equals(ASN1Utils.pkcsID, 12, 10, 1, 4)
				|| id.equals(ASN1Utils.pkcsID, 12, 10, 1, 5)
				|| id.equals(ASN1Utils.pkcsID, 12, 10, 1, 6)){
				result = new KeptBag(bag);
			}
			else{
				throw new ASN1FormatException("Unknown bag type " + id);
			}

			// Attributes are set on the bag that was just built. Other attributes are ignored,
			// only the first value is read, and a repeated attribute overwrites the earlier one.
			if(bag.size() > 2){
				Enumeration en = ((ASN1Set)bag.elementAt(2)).elements().elements();
				while(en.hasMoreElements()){
					ASN1Sequence attr = (ASN1Sequence)en.nextElement();
					ASN1ObjectID type = (ASN1ObjectID)attr.elementAt(0);
					Vector values = ((ASN1Set)attr.elementAt(1)).elements();
					if(type.equals(ASN1Utils.pkcsID, 9, 20)){
						result.friendlyName = ((ASN1String)values.elementAt(0)).getValue();
					}
					else if(type.equals(ASN1Utils.pkcsID, 9, 21)){
						result.localKeyID = ((ASN1OctetString)values.elementAt(0)).getValue();
					}
				}
			}
			return result;
		}
		catch(ClassCastException e){
			throw new ASN1FormatException(e.toString());
		}
		catch(IndexOutOfBoundsException e){
			throw new ASN1FormatException(e.toString());
		}
	}


	/** SEQUENCE { pkcsID.type.n, SET { value } } */
	private static ASN1Sequence attribute(int type, int n, ASN1Object value)
	{
		ASN1Sequence attr = new ASN1Sequence();
		attr.addElement(new ASN1ObjectID(ASN1Utils.pkcsID, type, n));
		ASN1Set values = new ASN1Set();
		values.addElement(value);
		attr.addElement(values);
		return attr;
	}


	/**
	 *  A certificate, CRL, secret or nested bag: the parsed bag is written back unchanged.
	 */
	private static class KeptBag extends PKCS12Bag
	{
		private ASN1Sequence contents;

		KeptBag(ASN1Sequence bag)
		{
			// The whole SafeBag is kept, attributes included, so output writes them as read and a
			// friendlyName set later is not written.
			contents = bag;
		}

		public void input(InputStream in)
			throws IOException
		{
			contents = new ASN1Sequence(in);
		}

		public void output(OutputStream out)
			throws IOException
		{
			contents.output(out);
		}

		public int length()
		{
			return contents.length();
		}

		public String toString()
		{
			String result = "";
			if(friendlyName != null){
				result += "friendlyName = \"" + friendlyName + "\", ";
			}
			// Element 0 of the kept SafeBag is the bagId.
			return result + "bag type = " + contents.elementAt(0);
		}
	}
}
