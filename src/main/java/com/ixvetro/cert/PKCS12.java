package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.HMAC;
import com.ixvetro.crypto.PKCS5;
import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;
import com.ixvetro.utils.VersionException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 *  A PKCS#12 file (PFX) in password integrity mode:
 *  <pre>
 *  PFX ::= SEQUENCE {
 *      version     INTEGER {v3(3)},
 *      authSafe    ContentInfo,     -- data: OCTET STRING holding the AuthenticatedSafe
 *      macData     MacData OPTIONAL }
 *  AuthenticatedSafe ::= SEQUENCE OF ContentInfo   -- one per PKCS12Safe
 *  MacData ::= SEQUENCE {
 *      mac         DigestInfo,
 *      macSalt     OCTET STRING,
 *      iterations  INTEGER DEFAULT 1 }
 *  </pre>
 *  The MAC is HMAC-SHA1 over the AuthenticatedSafe, keyed with the PKCS#12 key derivation
 *  of the password. On output a MAC is always written (8-byte salt, 2048 iterations);
 *  on input a present MAC must verify.
 */
public class PKCS12 implements ASN1Object
{

	private String password;

	/**
	 * PKCS12Safe objects, written into the AuthenticatedSafe in this order.
	 */
	private Vector safes;


	/**
	 *  Create an empty PKCS12 with the given password. The password must be set
	 *  before input, since the safes and bags are decrypted while they are read.
	 *  @param password the password for the MAC and the encrypted safes and bags.
	 */
	public PKCS12(String password)
	{
		this.password = password;
		safes = new Vector();
	}


	/**
	 *  Get the password of this PKCS12.
	 *  @return the password.
	 */
	public String getPassword()
	{
		return password;
	}


	/**
	 *  Add a PKCS12Safe.
	 *  @param safe the PKCS12Safe to be added.
	 */
	public void addSafe(PKCS12Safe safe)
	{
		safes.addElement(safe);
	}


	/**
	 *  Get a Vector containing the PKCS12Safe objects of this PKCS12.
	 *  @return a Vector containing the PKCS12Safe objects.
	 */
	public Vector getSafes()
	{
		// The live Vector is returned, so changes to it appear in the next output.
		return safes;
	}


	/**
	 *  Input a PFX from an InputStream. Any safes held before are replaced.
	 *  @param in the InputStream.
	 *
	 *  @exception IOException if the data is corrupt, the MAC does not verify
	 *  (wrong password), or a safe or bag cannot be decrypted.
	 */
	public void input(InputStream in)
		throws IOException
	{
		try{
			ASN1Sequence pfx = new ASN1Sequence(in);

			ASN1Integer version = (ASN1Integer)pfx.elementAt(0);
			if(!version.equals(3)){
				throw new VersionException(version.getValue(), 3);
			}

			ASN1Sequence authSafe = (ASN1Sequence)pfx.elementAt(1);
			ASN1ObjectID cid = (ASN1ObjectID)authSafe.elementAt(0);
			// Only the data content type is accepted, as in the structure above.
			if(!cid.equals(ASN1Utils.pkcsID, 7, 1)){
				throw new IOException("Unsupported integrity mode, ContentType " + cid);
			}
			// The OCTET STRING sits inside the explicit [0] of the ContentInfo.
			byte[] data = ((ASN1OctetString)((ASN1GenericConstructed)
				authSafe.elementAt(1)).elementAt(0)).getValue();

			// Without macData the safes are read with no integrity check.
			if(pfx.size() > 2){
				ASN1Sequence macData = (ASN1Sequence)pfx.elementAt(2);
				ASN1Sequence digestInfo = (ASN1Sequence)macData.elementAt(0);
				AlgorithmIdentifier alg =
					new AlgorithmIdentifier((ASN1Sequence)digestInfo.elementAt(0));
				if(!alg.getOID().equals(AlgID.sha_1.getOID())){
					throw new IOException("Unsupported MAC digest " + alg);
				}
				byte[] mac = ((ASN1OctetString)digestInfo.elementAt(1)).getValue();
				byte[] salt = ((ASN1OctetString)macData.elementAt(1)).getValue();
				// iterations defaults to 1 when the field is absent.
				int iterations = 1;
				if(macData.size() > 2){
					iterations = ((ASN1Integer)macData.elementAt(2)).intValue();
				}
				// The MAC is checked before any safe is parsed, so a wrong password fails here and
				// not during decryption.
				if(!Utils.areEqual(mac, computeMac(data, salt, iterations))){
					throw new IOException("MAC verification failed (wrong password?)");
				}
			}

			ASN1Sequence contentInfos =
				new ASN1Sequence(new UnsyncByteArrayInputStream(data));
			Vector newSafes = new Vector();
			for(int i = 0, n = contentInfos.size(); i < n; i++){
				newSafes.addElement(new PKCS12Safe(this,
					(ASN1Sequence)contentInfos.elementAt(i)));
			}
			// Safes are replaced only after every one has parsed, so a failure leaves the earlier
			// safes in place.
			safes = newSafes;
		}
		catch(ClassCastException e){
			throw new ASN1FormatException(e.toString());
		}
		catch(IndexOutOfBoundsException e){
			throw new ASN1FormatException(e.toString());
		}
	}


	/**
	 *  Output the PFX to an OutputStream.
	 *  @param out the OutputStream.
	 *
	 *  @exception IOException if there's a problem writing data to out.
	 */
	public void output(OutputStream out)
		throws IOException
	{
		outputASN1().output(out);
	}


	/**
	 *  Get the number of bytes in the output produced by output().
	 *  @return the number of bytes in the output produced by output().
	 */
	public int length()
	{
		// Each call draws a new salt. Salt, MAC and iteration count have fixed sizes, so the
		// length matches the output even though the bytes differ.
		return outputASN1().length();
	}


	/**
	 *  Build the PFX, with a MAC under a fresh salt.
	 */
	private ASN1Sequence outputASN1()
	{
		// The MAC covers exactly these bytes, the same ones placed in the OCTET STRING.
		byte[] data = Utils.toBytes(new ASN1Sequence(safes));

		ASN1Sequence authSafe = new ASN1Sequence();
		authSafe.addElement(new ASN1ObjectID(ASN1Utils.pkcsID, 7, 1));
		authSafe.addElement(new ASN1GenericConstructed(new ASN1OctetString(data), 0));

		byte[] salt = RandomBitsSource.getDefault().randomBytes(new byte[8]);
		int iterations = 2048;
		byte[] mac;
		try{
			mac = computeMac(data, salt, iterations);
		}
		catch(IOException e){
			// outputASN1 cannot throw IOException, so a missing password surfaces as
			// StreamableOutputException.
			throw new StreamableOutputException(e.toString());
		}

		ASN1Sequence digestInfo = new ASN1Sequence();
		digestInfo.addElement(AlgID.sha_1);
		digestInfo.addElement(new ASN1OctetString(mac));
		ASN1Sequence macData = new ASN1Sequence();
		macData.addElement(digestInfo);
		macData.addElement(new ASN1OctetString(salt));
		macData.addElement(new ASN1Integer(iterations));

		ASN1Sequence pfx = new ASN1Sequence();
		pfx.addElement(new ASN1Integer(3));
		pfx.addElement(authSafe);
		pfx.addElement(macData);
		return pfx;
	}


	/**
	 *  HMAC-SHA1 of the data, keyed with the PKCS#12 key derivation (ID 3, 20 bytes).
	 */
	private byte[] computeMac(byte[] data, byte[] salt, int iterations)
		throws IOException
	{
		if(password == null){
			throw new IOException("No password set");
		}
		// ID 3 selects MAC key material; 20 bytes is the SHA-1 output size.
		byte[] key = PKCS5.pkcs12KDF(password, salt, 3, iterations, 20);
		try{
			return (byte[])new HMAC(AlgID.sha_1, key).computeDigest(data).clone();
		}
		catch(AlgorithmIdentifierException e){
			throw new IOException(e.toString());
		}
	}

}
