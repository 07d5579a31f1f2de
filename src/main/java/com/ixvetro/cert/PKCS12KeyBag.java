package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Set;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 *  Object representing a PKCS#12 key bag, that is, a bag that contains
 *  a private key.
 */
public class PKCS12KeyBag extends PKCS12Bag
{

	private PKCS12Safe parent;
	private PrivateKey key;
	private ASN1Sequence contents;

	/**
	 *  Create an empty PKCS12KeyBag.
	 *  @param safe the parent Safe.
	 */ 
	public PKCS12KeyBag(PKCS12Safe safe)
	{
		this.parent = safe;
	}


	/**
	 *  Create a PKCS12KeyBag containing the given PrivateKey.
	 *  @param safe the parent Safe.
	 *  @param key the PrivateKey.
	 */
	public PKCS12KeyBag(PKCS12Safe safe, PrivateKey key)
	{
		this(safe);
		this.key = key;
	}


	/**
	 *  Create a PKCS12KeyBag from an InputStream.
	 *  @param safe the parent Safe.
	 *  @param in the InputStream.
	 *
	 *  @exception IOException if there is a problem reading data from
	 *  in, or if the data is corrupt.
	 */
	public PKCS12KeyBag(PKCS12Safe safe, InputStream in)
		throws IOException
	{
		this(safe);
		input(in);		
	}


	/**
	 *  Create a PKCS12KeyBag from a parsed ASN1Sequence.
	 *  @param safe the parent Safe.
	 *  @param seq the parsed data.
	 *
	 *  @exception IOException if the data is corrupt.
	 */
	public PKCS12KeyBag(PKCS12Safe safe, ASN1Sequence seq)
		throws IOException
	{
		this(safe);
		input(seq);
	}


	/**
	 *  Input the contents of the PKCS12KeyBag from an InputStream.
	 *  @param in the InputStream containing the PKCS12KeyBag.
	 *
	 *  @exception IOException if there is a problem reading data, or
	 *  if the data is ill formed.
	 */
	public void input(InputStream in)
		throws IOException
	{
		input(new ASN1Sequence(in));
	}


	/**
	 *  Input the contents of the PKCS12KeyBag from a parsed ASN1Sequence.
	 *  @param seq the ASN1Sequence containing the PKCS12KeyBag.
	 *
	 *  @exception IOException if there is a problem reading data, or
	 *  if the data is ill formed.
	 */
	public void input(ASN1Sequence seq)
		throws IOException
	{
		// Clearing the cached encoding makes the next output() rebuild from the key just parsed.
		// Element 0, the bag type id, is not checked here; element 1 is the explicit [0] wrapper
		// around the key.
		contents = null;
		ASN1GenericConstructed keyfield = (ASN1GenericConstructed)seq.elementAt(1);  
		InputStream in = Utils.toStream((ASN1Sequence)keyfield.elementAt(0));
		key = CryptoUtils.inputPrivateKey(in);
	}


	/**
	 *  Output the PKCS12KeyBag to an OutputStream.
	 *  @param out the OutputStream to which the PKCS12KeyBag will be output.
	 *
	 *  @exception IOException if there is a problem writting data to out.
	 */
	public void output(OutputStream out)
		throws IOException
	{
		outputASN1().output(out);
	}


	/**
	 *  Produce an equivilant parsed ASN1Sequence for the
	 *  PKCS12KeyBag.
	 *  @return a parsed ASN1Sequence that represents the PKCS12KeyBag.
	 */
	private ASN1Sequence outputASN1()
	{
		// The encoding is built once and cached, so output() and length() always describe the same
		// bytes.
		if(contents == null){

			ASN1Sequence result = new ASN1Sequence();

			// The bag type id is pkcsID.12.10.1.1. The shrouded key bag uses the sibling id ending
			// in 2.
			ASN1ObjectID id = new ASN1ObjectID(ASN1Utils.pkcsID, 
				12, 10, 1, 1);
			result.addElement(id);
			
			result.addElement(new ASN1GenericConstructed(key, 0));

			
			ASN1Set attrs = outputAttrsASN1();
			// The attribute set is appended only when one exists, so a bag without attributes
			// encodes as two elements.
			if(attrs != null) result.addElement(attrs);
			
			contents = result;
		}
		return contents;
	}


	/**
	 *  Get the number of bytes in the output produced by output().
	 *  @return the number of bytes in the output produced by output().
	 */
	public int length()
	{
		return outputASN1().length();
	}


	/**
	 *  Get the PrivateKey in this PKCS12KeyBag.
	 *  @return the PrivateKey in this PKCS12KeyBag.
	 */
	public PrivateKey getPrivateKey()
	{
		return key;
	}


	public ASN1Sequence getPrivateKeyInfo()
	{
		// The PrivateKeyInfo is derived from the current key on every call, not taken from the
		// cached encoding.
		return CryptoUtils.privateKeyInfo(key);
	}


	/**
	 *  Set the PrivateKey that is in the PKCS12KeyBag.
	 *  @param key the new PrivateKey.
	 */
	public void setPrivateKey(PrivateKey key)
	{
		this.key = key;
		contents = null;
	}

	
	/**
	 * Get a human readable string that describes this PKCS12KeyBag.
	 * @return a human readable description of this PKCS12KeyBag.
	 */
	public String toString()
	{
		String result = "";
		if(friendlyName != null) {
			result += "friendlyName = \"" + friendlyName + "\", ";
		}
		if(localKeyID != null){
			result += "localKeyID = " + Utils.toHexString(localKeyID) + ", ";
		}
		result += key.toString();
		
		return result;
	}
}
