package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Set;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.PrivateKeyPKCS8;
import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 *  Object representing a PKCS#12 shrouded key bag, that is, a bag
 *  that contains an encrypted private key.
 */
public class PKCS12ShroudedKeyBag extends PKCS12Bag
{

	private PKCS12Safe parent;
	private PrivateKeyPKCS8 pkcs8;
	private ASN1Sequence contents;

	/**
	 *  Create an empty PKCS12ShroudedKeyBag.
	 *  @param safe the parent Safe.
	 */ 
	public PKCS12ShroudedKeyBag(PKCS12Safe safe)
	{
		this.parent = safe;
	}


	/**
	 *  Create a PKCS12ShroudedKeyBag containing the given PrivateKeyPKCS8.
	 *  @param safe the parent Safe.
	 *  @param key the PrivateKeyPKCS8.
	 */ 
	public PKCS12ShroudedKeyBag(PKCS12Safe safe, PrivateKeyPKCS8 key)
	{
		this(safe);
		this.pkcs8 = key;
	}


	/**
	 *  Create a PKCS12ShroudedKeyBag from an InputStream.
	 *  @param safe the parent Safe.
	 *  @param in the InputStream.
	 *
	 *  @exception IOException if there is a problem reading data from
	 *  in, or if the data is corrupt.
	 */
	public PKCS12ShroudedKeyBag(PKCS12Safe safe, InputStream in)
		throws IOException
	{
		this(safe);
		input(in);
	}


	/**
	 *  Create a PKCS12ShroudedKeyBag from a parsed ASN1Sequence.
	 *  @param safe the parent Safe.
	 *  @param seq the parsed data.
	 *
	 *  @exception IOException if the data is corrupt.
	 */
	public PKCS12ShroudedKeyBag(PKCS12Safe safe, ASN1Sequence seq)
		throws IOException
	{
		this(safe);
		input(seq);
	}



	/**
	 *  Input the contents of the PKCS12ShroudedKeyBag from an InputStream.
	 *  @param in the InputStream containing the PKCS12ShroudedKeyBag.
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
	 *  Input the contents of the PKCS12ShroudedKeyBag from a parsed ASN1Sequence.
	 *  @param seq the ASN1Sequence containing the PKCS12ShroudedKeyBag.
	 *
	 *  @exception IOException if there is a problem reading data, or
	 *  if the data is ill formed.
	 */
	public void input(ASN1Sequence seq)
		throws IOException
	{
		ASN1GenericConstructed keybody = (ASN1GenericConstructed)
			seq.elementAt(1);
		ASN1Sequence keyinfo = (ASN1Sequence)keybody.elementAt(0);
		// The key is decrypted with the parent safe's password, which must be available when the
		// bag is parsed.
		pkcs8 = new PrivateKeyPKCS8(parent.getPassword(), keyinfo);
	}



	/**
	 *  Output the PKCS12ShroudedKeyBag to an OutputStream.
	 *  @param out the OutputStream to which the PKCS12ShroudedKeyBag will be output.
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
	 *  PKCS12ShroudedKeyBag.
	 *  @return a parsed ASN1Sequence that represents the PKCS12ShroudedKeyBag.
	 *  @exception IOException if there is a problem converting the contents to ASN1 format.
	 */
	private ASN1Sequence outputASN1()
		throws IOException
	{
		// The encoding is cached, so the salt is drawn only once and repeated output() and
		// length() calls give identical bytes.
		if(contents != null){
			return contents;
		}
		// Before encoding, the key is re-encrypted with the parent's current password, mode 3,
		// 2048 iterations and a fresh 8-byte random salt. These settings overwrite whatever the
		// PrivateKeyPKCS8 carried from parsing.
		pkcs8.setPassword(parent.getPassword());
		pkcs8.setMode(3);
		pkcs8.setCount(2048);
		pkcs8.setSalt(RandomBitsSource.getDefault().randomBytes(new byte[8]));
		
		ASN1Sequence result = new ASN1Sequence();
		
		// The bag type id is pkcsID.12.10.1.2, the shrouded key bag. The plain key bag uses the id
		// ending in 1.
		ASN1ObjectID id = new ASN1ObjectID(ASN1Utils.pkcsID, 
			12, 10, 1, 2);
		result.addElement(id);

		result.addElement(new ASN1GenericConstructed(pkcs8, 0));
			
		ASN1Set attrs = outputAttrsASN1();
		// The attribute set is added only when present, so a bag without attributes has two
		// elements.
		if(attrs != null) result.addElement(attrs);

		contents = result;

		return contents;
	}


	/**
	 *  Get the number of bytes in the output produced by output().
	 *  @return the number of bytes in the output produced by output().
	 */
	public int length()
	{
		try{
			return outputASN1().length();
		}
		catch(IOException e){
			// length() declares no exception, so an encoding failure is reported as 0 bytes.
			return 0;
		}
	}


	/**
	 *  Get the PrivateKey in this PKCS12ShroudedKeyBag.
	 *  @return the PrivateKey in this PKCS12ShroudedKeyBag.
	 */
	public PrivateKey getPrivateKey()
	{
		// An empty bag yields null here rather than throwing.
		if(pkcs8 == null) return null;
		else return pkcs8.getKey();
	}


	/**
	 *  Get the PrivateKeyPKCS8 in this PKCS12ShroudedKeyBag.
	 *  @return the PrivateKeyPKCS8 in this PKCS12ShroudedKeyBag.
	 */
	public PrivateKeyPKCS8 getPKCS8()
	{
		return pkcs8;
	}


	/**
	 *  Set the PrivateKeyPKCS8 that is in the PKCS12ShroudedKeyBag.
	 *  @param key the new PrivateKeyPKCS8.
	 */
	public void setPKCS8(PrivateKeyPKCS8 key)
	{
		this.pkcs8 = key;
	}


	/**
	 * Get a human readable string that describes this PKCS12ShroudedKeyBag.
	 * @return a human readable description of this PKCS12ShroudedKeyBag.
	 */
	public String toString()
	{
		String result = "";		
		if(friendlyName != null){
			result += "friendlyName = \"" + friendlyName + "\", ";
		}
		if(localKeyID != null){
			result += "localKeyID = " + Utils.toHexString(localKeyID) + ", ";
		}
		result += pkcs8.toString();
		
		return result;
	}
}
