package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1GenericPrimitive;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.crypto.CipherException;
import com.ixvetro.crypto.PKCS5;
import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 *  Class representing a PKCS#12 Safe(&#153;). A PKCS#12 safe(&#153; 
 *  is a container for one or more PKCS12Bags. A PKCS#12 file consists
 *  of one or more PKCS12Safes.
 */
public class PKCS12Safe implements ASN1Object
{

	private PKCS12 parent;

	private int mode;
	private PKCS5 pkcs5;
	private Vector bags;

	private ASN1Sequence contents;


	/**
	 * All constructors start here, so a new safe is unencrypted (mode -2) with an empty bag list
	 * until setMode or input changes it.
	 */
	public PKCS12Safe(PKCS12 pkcs)
	{
		// -2: unencrypted
		mode = -2;
		this.parent = pkcs;
		bags = new Vector();
	}


	/**
	 *  Create a PKCS12Safe with the given mode for encrypting the PKCS12Safe. The parent PKCS12 is needs so that if necessary it can supply a password. 
	 *  @param pkcs the parent PKCS12.
	 *  @param mode the encryption mode for the PKCS12Safe.
	 */
	public PKCS12Safe(PKCS12 pkcs, int mode)
	{
		this(pkcs);
		setMode(mode);
	}


	/**
	 *  Create a PKCS12Safe from an InputStream. The parent PKCS12 is needs so that if necessary it can supply a password. 
	 *  @param pkcs the parent PKCS12.
	 *  @param in the InputStream containing the PKCS12Safe.
	 *
	 *  @exception IOException if there's a problem reading the data from in, or the data is corrupt.
	 */
	public PKCS12Safe(PKCS12 pkcs, InputStream in)
		throws IOException
	{
		this(pkcs);
		input(in);
	}


	/**
	 *  Create a PKCS12Safe from an ASN1Sequence. The parent PKCS12 is needs so that if necessary it can supply a password. 
	 *  @param pkcs the parent PKCS12.
	 *  @param seq the parsed data.
	 *
	 *  @exception IOException if the data is corrupt.
	 */
	public PKCS12Safe(PKCS12 pkcs, ASN1Sequence seq)
		throws IOException
	{
		this(pkcs);
		input(seq);
	}


	/**
	 *  Input PKCS12Safe ASN1 data from an InputStream.
	 *  @param in the InputStream.
	 *
	 *  @exception IOException if there's a problem reading the data from in, or the data is corrupt.
	 */
	public void input(InputStream in)
		throws IOException
	{
		input(new ASN1Sequence(in));
	}


	/**
	 *  Input PKCS12Safe ASN1 data from an ASN1Sequence.
	 *  @param seq the ASN1Sequence.
	 *
	 *  @exception IOException if the data is corrupt.
	 */
	public void input(ASN1Sequence seq)
		throws IOException
	{
		try{

			ASN1ObjectID cid = (ASN1ObjectID)seq.elementAt(0);
			ASN1GenericConstructed content = (ASN1GenericConstructed)seq.elementAt(1);
			ASN1OctetString aso = null;
			byte[] plain =  null;

			// A content type of pkcsID.7.1 means plain data, and pkcsID.7.6 means encrypted data.
			// Any other id is rejected.
			if(cid.equals(ASN1Utils.pkcsID, 7, 1)){
				this.mode = -2;
				plain =  ((ASN1OctetString)content.elementAt(0)).getValue();
			}
			else{
				if(!cid.equals(ASN1Utils.pkcsID, 7, 6)){
					throw new IOException("Unrecognized ContentType " + cid);
				}
				// The path is content[0], which holds the encrypted data sequence. Its element 1
				// holds the content info, whose element 1 is the algorithm and whose element 2 is
				// the encrypted bytes.
				ASN1Sequence edcinfo = (ASN1Sequence)
					content.elementAt(0);
				
				ASN1Sequence eci = (ASN1Sequence)
					edcinfo.elementAt(1);

				ASN1Sequence algsel = (ASN1Sequence)eci.elementAt(1);
				pkcs5 = new PKCS5();
				pkcs5.inputAlgID(algsel);
				// The safe takes the mode read from the algorithm id, so a parsed safe re-encrypts
				// the same way on output.
				mode = pkcs5.getMode();

				ASN1Object encrypted = eci.elementAt(2);

				if(encrypted instanceof ASN1GenericPrimitive){
					// The primitive form is an implicit [0], so it is retagged as OCTET STRING
					// (tag 4) to read its bytes.
					aso = (ASN1OctetString)((ASN1GenericPrimitive)encrypted).withTag(4);
					plain = aso.getValue();
				}
				else if(encrypted instanceof ASN1GenericConstructed){
					// constructed encoding: concatenate the octet string segments
					Vector octstrs = ((ASN1GenericConstructed)encrypted).elements();
					// The constructed form splits the bytes into segments. For example, segments
					// of 3 and 5 bytes are joined in order into one 8-byte array.
					byte[][] data = new byte[octstrs.size()][];
					int datalength = 0;
					for(int i = 0, n = data.length; i < n; i++){
						aso = (ASN1OctetString)octstrs.elementAt(i);
						data[i] = aso.getValue();
						datalength += data[i].length;
					}


					plain = new byte[datalength];
					for(int i = 0, n = data.length, off = 0; i < n; i++){
						System.arraycopy(data[i], 0, plain, off, data[i].length);
						off += data[i].length;
					}
				}
				else{
					throw new InvalidInputException("Cound not read encrypted content.");
				}

				// The password is taken from the parent PKCS12 at parse time, so it must be set
				// before parsing an encrypted safe.
				pkcs5.setPassword(parent.getPassword());
				plain = pkcs5.decrypt(plain);

			}

			// The plaintext is a sequence of bags, read one bag at a time until the data runs out.
			ASN1ConstructedInputStream ccin =
				new ASN1SequenceInputStream(new UnsyncByteArrayInputStream(plain));
			while(ccin.hasMoreData()){
				ASN1Sequence cseq = new ASN1Sequence(ccin);
				PKCS12Bag newbag = PKCS12Bag.inputBag(this, cseq);
				addBag(newbag);
			}
			ccin.terminate();
		}
		catch(ClassCastException e){
			throw new ASN1FormatException(e.toString());
		}
		catch(IndexOutOfBoundsException e){
			throw new ASN1FormatException(e.toString());
		}
		catch(CipherException e){
			throw new ASN1FormatException(e.toString());
		}
	}


	/**
	 *  Output the PKCS12Safe ASN1 representation, to an OutputStream.
	 *  @param out the OutputStream.
	 *
	 *  @exception IOException if there's a problem writting data to out.
	 */
	public void output(OutputStream out)
		throws IOException
	{
		outputASN1().output(out);
	}


	/**
	 *  Output the PKCS12Safe ASN1 representation, to an ASN1Sequence.
	 *  @return the parsed ASN1 output of this object.
	 */
	private ASN1Sequence outputASN1()
	{
		// After the first call the cached encoding is returned, and later changes to mode or bags
		// are not re-encoded.
		if(contents != null) return contents;

		ASN1Sequence seq = new ASN1Sequence();
		ASN1OctetString aso = null;
		byte[] plain =  Utils.toBytes(new ASN1Sequence(bags));
		
		if(mode == -2){
			ASN1ObjectID oid = new ASN1ObjectID(ASN1Utils.pkcsID, 
				7, 1);
			seq.addElement(oid);
			aso = new ASN1OctetString(plain);
			seq.addElement(new ASN1GenericConstructed(aso, 0));
		}
		else{
			// Each build creates a new PKCS5 with a fresh random source and an iteration count of
			// 2048. It replaces any PKCS5 kept from input.
			pkcs5 = new PKCS5(parent.getPassword(), mode, 2048, 
				RandomBitsSource.getDefault());

			byte[] encrypted = null;
			try{
				encrypted = pkcs5.encrypt(plain);
			}
			catch(CipherException e){
				throw new StreamableOutputException(e.toString());
			}
	
			ASN1ObjectID oid = new ASN1ObjectID(ASN1Utils.pkcsID, 
				7, 6);
			seq.addElement(oid);

			ASN1Sequence eci = new ASN1Sequence();
			// Version 0 of the encrypted data structure.
			eci.addElement(new ASN1Integer(0L));

			ASN1Sequence algsel = new ASN1Sequence();
			// The inner content type is data (pkcsID.7.1), because the encrypted payload is the
			// encoded bag sequence.
			algsel.addElement(new ASN1ObjectID(ASN1Utils.pkcsID, 
				7, 1));
			algsel.addElement(pkcs5.outputAlgIDASN1());
			aso = new ASN1OctetString(encrypted);

			// The encrypted bytes are written as a primitive implicit [0], the form the primitive
			// branch of input() reads back.
			algsel.addElement(
				new ASN1GenericPrimitive(aso, 0));
			eci.addElement(algsel);

			seq.addElement(new ASN1GenericConstructed(eci, 0));
		}
		contents = seq;

		return seq;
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
	 *  Get the password required for encrypting this object.
	 *  @return the password for this Safe.
	 */
	public String getPassword()
	{
		return parent.getPassword();
	}

	
	/**
	 *  Get a Vector containing the PKCS12Bag objects in this PKCS12Safe.
	 *  @return a Vector containing the PKCS12Bag objects in this PKCS12Safe.
	 */
	public Vector getBags()
	{
		return bags;
	}


	/**
	 *  Set the PKCS12Bag objects for this Safe. (<i>Note:</i> any existing objects will be replaced.)
	 *  @param bags a Vector containing the PKCS12Bag objects that will belong to this PKCS12Safe.
	 */
	public void setBags(Vector bags)
	{
		this.bags = bags;
	}
	

	/**
	 *  Add a PKCS12Bag to the PKCS12Safe.
	 *  @param bag the PKCS12Bag to ba added.
	 */
	public void addBag(PKCS12Bag bag)
	{
		bags.addElement(bag);
	}


	/**
	 *  Get the mode used to encrypt this PKCS12Safe.
	 */
	public int getMode()
	{
		return mode;
	}


	/**
	 *  Set the mode used to encrypt this PKCS12Safe.
	 *  @param mode the new mode.
	 */
	public void setMode(int mode)
	{
		this.mode = mode;
	}

	public PKCS5 getPKCS5()
	{
		return pkcs5;
	}


	/**
	 * Get a human readable string that describes this PKCS12Safe.
	 */
	public String toString()
	{
		String result;

		if(pkcs5 != null) result = "pkcs5 = {" + pkcs5 + "}";
		else result = "mode = " + PKCS5.modeString(mode);

		Enumeration en = bags.elements();		
		while(en.hasMoreElements()){
			PKCS12Bag bag = (PKCS12Bag)en.nextElement();
			result += ", {" + bag + "}";
		}
		return result;
	}

	
}
