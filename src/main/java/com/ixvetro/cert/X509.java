package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Date;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.extension.BasicConstraintsExtension;
import com.ixvetro.cert.extension.KeyUsageExtension;
import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.AuthenticationException;
import com.ixvetro.crypto.InvalidKeyException;
import com.ixvetro.crypto.MessageDigest;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.PublicKey;
import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.crypto.Signature;
import com.ixvetro.crypto.SignatureException;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.OutputGenerationException;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.Externalizable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public class X509
	extends Certificate
	implements ASN1Object, Externalizable
/**
 * X509 certificate. <P>
 *
 */
{

	/**
	 * Holds the TBS sequence exactly as read, so a parsed certificate re-encodes and verifies over
	 * the bytes that were signed; when null it is rebuilt from the fields by getTBSCert.
	 */
	private ASN1Sequence tbsCert;
	private AlgorithmIdentifier sigAlgID;
	/**
	 * Null until signed; getSigBytes signs on demand, so asking for the encoding of an unsigned
	 * certificate signs it with issuerPrivateKey.
	 */
	private byte [] sigBytes;

	private BigInteger serialNo;
	private X500Name issuer;
	private Date notBeforeDate;
	private Date notAfterDate;
	private X509ExtensionSet extensions = null;

	/**
	 * The issuer key, CRL and certificate are not part of the encoding, so setting them leaves the
	 * cached encodings in place.
	 */
	private PrivateKey issuerPrivateKey;
	private CRL issuerCRL;
	private X509 issuerCertificate;
	
	protected boolean isDecoded = false;
	/**
	 * Cached outer sequence. reset clears only this; resetAll also drops tbsCert and sigBytes, so
	 * the next encoding is rebuilt and signed again.
	 */
	private ASN1Sequence contents = null;


/**
 * Create an uninitialized certificate. Contents
 * should be set.
 *
 */
	public X509 ()
	{
	} // X509


/**
 * Initialize the certificate from the input stream.
 *
 * @param is the input stream containing the certificate
 * @exception IOException thrown due to IO errors or invalid input
 *
 */
	public X509 (InputStream is)
		throws IOException
	{
		input (is);
	} // X509



/**
 * Initialize the certificate from the file.
 *
 * @param f the file containing the certificate
 * @exception IOException thrown if the file could not be read
 *
 */
	public X509 (File f)
		throws IOException
	{
		FileInputStream strm = new FileInputStream (f);
		input (strm);
		strm.close ();
	} // X509



/**
 * Initialize the certificate from the URL.
 *
 * @param url the URL containing the embedded certificate
 * @exception IOException thrown if the file could not be read
 *
 */
	public X509 (URL url)
		throws IOException
	{
		InputStream strm = url.openStream ();
		input (strm);
		strm.close ();
	} // X509



/**
 * Initialize the certificate from raw bytes.
 *
 * @param data the DER bytes containing the certificate
 * @exception IOException thrown if the data is invalid.
 *
 */
	public X509 (byte [] data)
		throws IOException
	{
		// The whole array is parsed as one certificate.
		this (new UnsyncByteArrayInputStream (data));
	} // X509


	public X509 (CertificateRequest req,
				 X509 issuerCertificate,
				 PrivateKey key,
				 BigInteger serialNo,
				 int validityDays)
		throws SignatureException
	{
		this ();

		holder = req.getSubject ();
		this.key = req.getPublicKey ();
		// The issuer is still null here, so this also sets it from the issuer certificate's
		// subject.
		setIssuerCertificate (issuerCertificate);
		issuer = (X500Name) issuerCertificate.getHolder ();

		// Here key is the parameter, the issuer's private key; the field this.key set above holds
		// the subject public key.
		issuerPrivateKey = key;

		this.serialNo = serialNo;
		setValidity (validityDays);

		// Signing comes last: the TBS needs holder, key, issuer, serial number and both dates, and
		// takes its algorithm from issuerPrivateKey.
		sign ();
	} // X509



	public X509 (X500Name holder,
				 SPKAC spkac,
				 X509 issuerCertificate,
				 PrivateKey key,
				 BigInteger serialNo,
				 int validityDays)
		throws SignatureException
	{
		this ();

		this.holder = holder;
		this.key = spkac.getPublicKey ();

		setIssuerCertificate (issuerCertificate);
		issuer = (X500Name) issuerCertificate.getHolder ();

		this.issuerPrivateKey = key;

		this.serialNo = serialNo;
		setValidity (validityDays);

		sign ();
	} // X509



	public X509 (X500Name holder,
				 PublicKey key,
				 X500Name issuer,
				 PrivateKey issuerPrivateKey,
				 BigInteger serialNo,
				 int validityDays)
		throws SignatureException
	{
		this ();

		this.holder = holder;
		this.key = key;
		this.issuer = issuer;
		this.issuerPrivateKey = issuerPrivateKey;

		this.serialNo = serialNo;
		setValidity (validityDays);

		sign ();
	} // X509



	public X509 (X500Name holder,
				 PublicKey key,
				 X500Name issuer,
				 PrivateKey issuerPrivateKey,
				 BigInteger serialNo,
				 Date notBefore,
				 Date notAfter)
		throws SignatureException
	{
		this ();

		this.holder = holder;
		this.key = key;
		this.issuer = issuer;

		this.issuerPrivateKey = issuerPrivateKey;

		this.serialNo = serialNo;
		notBeforeDate = notBefore;
		notAfterDate = notAfter;
		
		sign ();
	} // X509



/**
 * Mark the certificate as decoded.
 *
 */
	protected void decode ()
	{
		// Accessors call this before reading fields; here it only sets the flag, since input
		// parses everything at once.
		isDecoded = true;
	} // decode



/**
 * Sign the content. The random source is obtained by the default
 * source from {@link com.ixvetro.crypto.RandomBitsSource RandomBitsSource}.
 *
 * @exception SignatureException thrown if the signing failed
 *
 */
	public void sign ()
		throws SignatureException
	{
		sign (RandomBitsSource.getDefault ());
	} // sign



/**
 * Sign the content.
 *
 * @param randSource the random source to be used in the signing
 * @exception SignatureException thrown if the signing failed
 *
 */
	public void sign (RandomBitsSource randSource)
		throws SignatureException
	{
		if (!isDecoded)
			decode ();

		// Built before the signer is created: it fills sigAlgID from issuerPrivateKey when none is
		// set, and that same ID is passed to the signer, so the algorithm inside the TBS and the
		// one used agree.
		ASN1Sequence tbsCert = getTBSCert ();

		try
		{
			Signature sig =
				Signature.getInstance (issuerPrivateKey);
			sig.setAlgID (sigAlgID);
			sig.setRandomBitsSource (randSource);
			sig.setDocument (Utils.toBytes (tbsCert));
			sigBytes = sig.sign ();
		}
		catch (AlgorithmIdentifierException e)
		{
			throw new SignatureException (e.toString ());
		}

		// Only the outer cache is dropped; tbsCert stays, since it is what was just signed.
		reset ();
	} // sign



/**
 * Retrieve the signature bytes. If the signature has not yet
 * been generated, generate it.
 *
 * @return the signature bytes
 * @exception SignatureException thrown if signature cannot be generated
 *
 */
	public byte [] getSigBytes ()
		throws SignatureException
	{
		if (!isDecoded)
			decode ();

		// sigBytes is null before the first signing and after any setter, so this signs with the
		// default random source.
		if (sigBytes == null)
			sign ();
		return sigBytes;
	} // getSigBytes



/**
 * Initialize this certificate object from a DER certificate.
 *
 * @param is the certificate input stream
 * @exception IOException thrown for input/decode error
 *
 */
	public void initialize (InputStream is)
		throws IOException
	{
		input (is);
	} // initialize



/**
 * Write the certificate in DER form to the stream.
 *
 * @param os the output stream for the certificate
 * @exception IOException thrown for output error
 *
 */
	public void save (OutputStream os)
		throws IOException
	{
		output (os);
	} // save



/**
 * Initialize the certificate from a DER certificate.
 *
 * @param is the DER certificate input stream
 * @exception IOException thrown for input/decoding error
 *
 */
	public void input (InputStream is)
		throws IOException
	{
		resetAll ();

		ASN1ConstructedInputStream strm = new ASN1SequenceInputStream (is);

		// The TBS part is kept as read; the fields below are parsed from a second pass over its
		// own encoding.
		tbsCert = new ASN1Sequence (strm);
		sigAlgID = new AlgorithmIdentifier (strm);
		sigBytes = ASN1BitString.inputValue (strm);

		strm.terminate ();

		ASN1ConstructedInputStream tbsStrm =
			new ASN1SequenceInputStream (Utils.toStream (tbsCert));

		// The [0] EXPLICIT version is optional; its value is read but not kept.
		if (tbsStrm.getCurrentTag () == 0)
		{
			ASN1ConstructedInputStream verStrm =
				new ASN1ConstructedInputStream (tbsStrm);

			ASN1Integer.inputValue (verStrm);

			verStrm.terminate ();
		}

		serialNo = ASN1Integer.inputValue (tbsStrm);

		AlgorithmIdentifier sigAlgID2 =
			new AlgorithmIdentifier (tbsStrm);
		// The algorithm inside the TBS must equal the outer signatureAlgorithm; a mismatch rejects
		// the certificate.
		if (!sigAlgID2.equals (sigAlgID))
			throw new IOException ("Inconsistent signature algorithm IDs");

		X500Name issuer2 = new X500Name (tbsStrm);
		// The issuer is not cleared by resetAll, so when this object already has one, set earlier
		// or from a previous input, the parsed issuer must equal it under X500Name.equals, else
		// IOException.
		if (issuer == null)
			issuer = issuer2;
		else if (!issuer.equals (issuer2))
			throw new IOException ("Expected issuer {" + issuer +
								   "}, got issuer {" + issuer2 + "}");

		ASN1ConstructedInputStream vldtyStrm =
			new ASN1SequenceInputStream (tbsStrm);

		notBeforeDate = ASN1Date.inputValue (vldtyStrm);
		notAfterDate =  ASN1Date.inputValue (vldtyStrm);

		vldtyStrm.terminate ();

		holder = new X500Name (tbsStrm);
		key = CryptoUtils.inputSPKI (tbsStrm);

		// The unique IDs are IMPLICIT BIT STRINGs, so the tag is rewritten to the universal BIT
		// STRING tag before reading; their values are discarded and are lost if the TBS is later
		// rebuilt from the fields.
		if (tbsStrm.getCurrentTag () == 1)
		{
			tbsStrm.setCurrentTag (3);		// BIT STRING
			ASN1BitString.inputValue (tbsStrm);	// skip issuer unique ID
		}

		if (tbsStrm.getCurrentTag () == 2)
		{
			tbsStrm.setCurrentTag (3);		// BIT STRING
			ASN1BitString.inputValue (tbsStrm);	// skip subject unique ID
		}

		// Extensions are [3] EXPLICIT; without them the field is null, not an empty set.
		if (tbsStrm.getCurrentTag () == 3)
		{
			ASN1ConstructedInputStream extStrm =
				new ASN1ConstructedInputStream (tbsStrm);

			extensions = new X509ExtensionSet (extStrm);

			extStrm.terminate ();
		}
		else
		{
			extensions = null;
		}

		tbsStrm.terminate ();
	} // input



/**
 * Initialize the certificate from a DER form.
 *
 * @param val the certificate in DER form
 * @exception IOException thrown for input/decoding error
 *
 */
	public void input (ASN1Sequence val)
		throws IOException
	{
		input (Utils.toStream (val));
	} // input



	private ASN1Sequence getTBSCert ()
	{
		if (!isDecoded)
			decode ();

		if (tbsCert == null)
		{
			tbsCert = new ASN1Sequence ();

			// The version is written only when there are extensions, and 2 encodes v3; without it
			// the field is omitted, which DER reads as v1.
			if (extensions != null &&
				extensions.size () > 0)
											// X.509 v3
			{
				tbsCert.addElement
					(new ASN1GenericConstructed
						(new ASN1Integer (2L),
						 0));
			}

			tbsCert.addElement (new ASN1Integer (serialNo));

			// Without an explicit algorithm the default of issuerPrivateKey is used; getSigAlgOID
			// relies on this to fill sigAlgID.
			if (sigAlgID == null)
			{
				try
				{
					Signature sig =
						Signature.getInstance (issuerPrivateKey);
					sigAlgID = sig.getAlgID ();
				}
				catch (SignatureException e)
				{
					// Unchecked because this is reached from methods that do not declare
					// SignatureException.
					throw new IllegalStateException (e.toString ());
				}
			}
			tbsCert.addElement (sigAlgID);

			tbsCert.addElement (issuer);

			ASN1Sequence vldty = new ASN1Sequence ();

			Calendar bCal = Calendar.getInstance ();
			bCal.setTime (notBeforeDate);

			Calendar aCal = Calendar.getInstance ();
			aCal.setTime (notAfterDate);

			// RFC 5280 wants UTCTime for years up to 2049 and GeneralizedTime from 2050; the flag
			// picks GeneralizedTime for years after 2049, e.g. 2050. The year is read in the JVM
			// default time zone.
			vldty.addElement (new ASN1Date (notBeforeDate,
											bCal.get (Calendar.YEAR) > 2049));
			vldty.addElement (new ASN1Date (notAfterDate,
											aCal.get (Calendar.YEAR) > 2049));
			
			tbsCert.addElement (vldty);
			tbsCert.addElement ((X500Name) holder);

			tbsCert.addElement (CryptoUtils.subjectPublicKeyInfo (key));

			if (extensions != null &&
				extensions.size () > 0)
											// X.509 v3
			{
				tbsCert.addElement
					(new ASN1GenericConstructed (extensions, 3));
			}
		}

		return tbsCert;
	} // getTBSCert



	private ASN1Sequence toASN1Sequence ()
		throws SignatureException
	{
		// Built once and reused until a setter or sign clears it; getTBSCert runs first so
		// sigAlgID is filled before it is added here a second time.
		if (contents == null)
		{
			ASN1Sequence seq = new ASN1Sequence ();

			seq.addElement (getTBSCert ());
			seq.addElement (sigAlgID);
			// getSigBytes signs here if no signature exists yet.
			seq.addElement (new ASN1BitString (getSigBytes ()));

			contents = seq;
		}

		return contents;
	} // toASN1Sequence



	private void reset ()
	{
		contents = null;
	} // reset



	private void resetAll ()
	{
		reset ();

		tbsCert = null;
		sigBytes = null;
	} // resetAll



/**
 * Write the certificate in DER form to the stream.
 *
 * @param os the output stream for the certificate
 * @exception IOException thrown for output error
 *
 */
	public void output (OutputStream os)
		throws IOException
	{
		try
		{
			toASN1Sequence ().output (os);
		}
		catch (SignatureException e)
		{
			// Signing failures become an IOException subtype, so callers need only handle
			// IOException.
			throw new OutputGenerationException (e.toString ());
		}
	} // output



/**
 * Retrieve the length of the encoded certificate,
 * including the signature algorithm and signature.
 *
 * @return the length of this certificate, or 0 if it cannot be signed
 *
 */
	public int length ()
	{
		try
		{
			return toASN1Sequence ().length ();
		}
		catch (SignatureException e)
		{
			// Zero marks a certificate that cannot be encoded; a real encoding always has a header
			// and is longer.
			return 0;
		}
	} // length



/**
 * Retrieve the TLV encoded certificate.
 *
 * @return the encoded bytes
 *
 */
	public byte [] getEncoded ()
	{
		try
		{
			return Utils.toBytes (toASN1Sequence ());
		}
		catch (SignatureException e)
		{
			throw new StreamableOutputException (e.toString ());
		}
	} // getEncoded



/**
 * Verify the certificate. The following checks are made:
 * <ul>
 * <li> there is no unrecognized critical extension;
 * <li> the certificate is within its validity period;
 * <li> if the issuer certificate is set, it is permitted to sign
 * certificates, its subject matches the issuer and the signature
 * verifies with its public key;
 * <li> if the issuer CRL is set, the certificate has not been revoked.
 * </ul>
 * If a check fails, false is returned instead of throwing
 * AuthenticationException.
 *
 * @return <code>true</code> if the certificate verified
 * @exception AuthenticationException thrown if there is security
 * error
 *
 */
	public boolean verify ()
		throws AuthenticationException
	{
		if (!isDecoded)
			decode ();

		// Each failed check returns false at once, in this order: critical extensions, dates,
		// issuer capability, issuer name, signature, revocation.
		if (hasUnrecognizedCriticalExtension ())
			return false;

		if (!verifyCertDate ())
			return false;

		// Without an issuer certificate neither the name nor the signature is checked, so true
		// then covers only extensions, dates and revocation.
		if (issuerCertificate != null)
		{
			if (!verifyCertSigner ())
				return false;

			// Compared with X500Name.equals, so case and white space differences in string values
			// do not matter.
			if (!issuer.equals (issuerCertificate.getSubject ()))
				return false;

			if (!verifyCertSignature ())
				return false;
		}

		if (issuerCRL != null)
		{
			if (!verifyCertCRL ())
				return false;
		}

		return true;
	} // verify



/**
 * Verify the issuer certificate as a certificate signer.
 *
 * @return true if the issuer certificate is authorized to sign
 * certificates
 *
 */
	private boolean verifyCertSigner ()
	{
		if (!isDecoded)
			decode ();

		BasicConstraintsExtension bcExt =
			(BasicConstraintsExtension)
				issuerCertificate.getExtension
					(PKIX.id_ce_basicConstraints);
		// A missing basicConstraints or keyUsage extension does not disqualify the issuer; only cA
		// false or a keyUsage without keyCertSign does.
		if (bcExt != null)
		{
			if (!bcExt.getCA ())
				return false;
		}

		KeyUsageExtension kuExt =
			(KeyUsageExtension)
				issuerCertificate.getExtension (PKIX.id_ce_keyUsage);
		if (kuExt != null)
		{
			// flag 5 is keyCertSign
			if (!kuExt.hasUsageFlag (5))
			{
				return false;
			}
		}

		return true;
	} // verifyCertSigner



/**
 * Check the certificate date.
 *
 * @return true if the current date is within the validity period.
 *
 */
	public boolean verifyCertDate ()
	{
		if (!isDecoded)
			decode ();

		Date now = new Date ();

		// Both ends are inclusive: a current time equal to notBefore or notAfter passes.
		if (now.before (notBeforeDate) || now.after (notAfterDate))
			return false;

		return true;
	} // verifyCertDate



/**
 * Check the certificate signature. The issuer certificate must be
 * set before hand.
 *
 * @return true if verified
 * @exception AuthenticationException Thrown if there is
 * security error
 *
 */
	public boolean verifyCertSignature ()
		throws AuthenticationException
	{
		if (!isDecoded)
			decode ();

		if (issuerCertificate == null)
			throw new IllegalStateException ("Issuer certificate not set");

		try
		{
			// Verifies over the cached or rebuilt encoding; for an unsigned certificate this first
			// signs it with issuerPrivateKey.
			return CryptoUtils.verifySignedASN1
				(toASN1Sequence (), issuerCertificate.getPublicKey ());
		}
		catch (SignatureException e)
		{
			throw new AuthenticationException (e.toString ());
		}
	} // verifyCertSignature



/**
 * Check the certificate against a CRL.
 *
 * @return true if this certificate is not revoked
 *
 */
	public boolean verifyCertCRL ()
	{
		if (!isDecoded)
			decode ();

		if (issuerCRL == null)
			throw new IllegalStateException ("Issuer CRL not set");

		// Only the serial number is looked up; the CRL issuer is matched in setIssuerCRL when an
		// issuer was already set.
		return !issuerCRL.isRevoked (serialNo);
	} // verifyCertCRL



/**
 * Set the certificate subject.
 *
 * @param holder the distinguished name of the newly issued certificate
 *
 */
	public void setHolder (X500Name holder)
	{
		this.holder = holder;
		// Every setter that changes encoded content calls resetAll, so the next encoding is
		// rebuilt and signed again.
		resetAll ();
	} // setHolder



	public void setKey (PublicKey key)
	{
		setPublicKey (key);
	} // setKey



/**
 * Set the public key of the certificate holder.
 *
 * @param key the public key of the newly issued certificate
 *
 */
	public void setPublicKey (PublicKey key)
	{
		this.key = key;
		resetAll ();
	} // setPublicKey



/**
 * Get validity starting date.
 *
 * @return the date from which this certificate starts to be valid
 *
 */
	public Date getNotBeforeDate ()
	{
		if (!isDecoded)
			decode ();

		return notBeforeDate;
	} // getNotBeforeDate



/**
 * Set validity starting date.
 *
 * @param date the date from which this certificate starts to be valid
 *
 */
	public void setNotBeforeDate (Date date)
	{
		notBeforeDate = date;
		resetAll ();
	} // setNotBeforeDate



/**
 * Get validity ending date.
 *
 * @return the date till which this certificate is valid
 *
 */
	public Date getNotAfterDate ()
	{
		if (!isDecoded)
			decode ();

		return notAfterDate;
	} // getNotAfterDate



/**
 * Set validity ending date.
 *
 * @param date the date till which this certificate is valid
 *
 */
	public void setNotAfterDate (Date date)
	{
		notAfterDate = date;
		resetAll ();
	} // setNotAfterDate



/**
 * Set the current date as the validity starting date
 * and the validity ending date the given number of days later.
 *
 * @param days the number of days the certificate is valid
 *
 */
	public void setValidity (int days)
	{
		notBeforeDate = new Date ();
		notAfterDate = Utils.daysFrom (notBeforeDate, days);
		resetAll ();
	} // setValidity



/**
 * Get the certificate subject.
 *
 * @return the X500Name for the certificate subject
 *
 */
	public X500Name getSubject ()
	{
		if (!isDecoded)
			decode ();

		return (X500Name) holder;
	} // getSubject



/**
 * Set the certificate subject.
 *
 * @param name the X500Name for the certificate subject
 *
 */
	public void setSubject (X500Name name)
	{
		holder = name;
		resetAll ();
	} // setSubject



/**
 * Get the certificate issuer.
 *
 * @return the X500Name for the certificate issuer
 *
 */
	public X500Name getIssuer ()
	{
		if (!isDecoded)
			decode ();

		return issuer;
	} // getIssuer



/**
 * Set the certificate issuer. If CRL is also set, check that
 * the issuer for the CRL is actually the same as the issuer for
 * the certificate.
 *
 * @param name the X500Name for the certificate issuer
 *
 */
	public void setIssuer (X500Name name)
	{
		issuer = name;

		if (issuerCRL != null &&
			!issuer.equals (issuerCRL.getIssuer ()))
		{
			throw new IllegalStateException
				("Certificate issuer does not match CRL issuer");
		}

		resetAll ();
	} // setIssuer



/**
 * Set the signer certificate. If the issuer is not yet set,
 * it is taken from the signer certificate's subject.
 *
 * @param issuerCertificate the signing certificate
 *
 */
	public void setIssuerCertificate (X509 issuerCertificate)
	{
		this.issuerCertificate = issuerCertificate;

		// Only fills a missing issuer; an issuer set earlier is kept even if it differs from this
		// certificate's subject.
		if (issuer == null)
			setIssuer (issuerCertificate.getSubject ());
	} // setIssuerCertificate



/**
 * Set the issuer private key.
 *
 * @param key the issuer's private key
 *
 */
	public void setIssuerPrivateKey (PrivateKey key)
	{
		// A null algorithm ID makes the next TBS build take the default algorithm of the key.
		setIssuerPrivateKey (key, null);
	} // setIssuerPrivateKey



/**
 * Both the issuer private key and the algorithm ID are set.
 *
 * @param key the issuer's private key
 * @param sigAlg the signing algorithm ID
 *
 */
	public void setIssuerPrivateKey (PrivateKey key, AlgorithmIdentifier sigAlg)
	{
		issuerPrivateKey = key;
		setSigAlgID (sigAlg);
	} // setIssuerPrivateKey



/**
 * Set the signing algorithm.
 *
 * @param algid the algorithm ID of the signing algorithm
 *
 */
	public void setSigAlgID (AlgorithmIdentifier algid) // algorithm ID
	{
		sigAlgID = algid;
		resetAll ();
	} // setSigAlgID



/**
 * Set the issuer CRL. If the issuer is set, check that
 * the issuer for the CRL is the same as the issuer for the certificate.
 *
 * @param crl the current CRL of the signer
 *
 */
	public void setIssuerCRL (CRL crl)
	{
		if (!isDecoded)
			decode ();

		// The CRL is not part of the encoding, so no cached bytes are dropped.
		issuerCRL = crl;

		if (issuer != null &&
			!issuer.equals (issuerCRL.getIssuer ()))
		{
			throw new IllegalStateException
				("CRL issuer does not match certificate issuer");
		}
	} // setIssuerCRL



/**
 * Get the serial number for this certificate
 *
 * @return the certificate serial number
 *
 */
	public BigInteger getSerialNo ()
	{
		if (!isDecoded)
			decode ();

		return serialNo;
	} // getSerialNo



/**
 * Set the serial number for this certificate
 *
 * @param num the serial number of the newly issued certificate
 *
 */
	public void setSerialNo (BigInteger num)
	{
		serialNo = num;
		resetAll ();
	} // setSerialNo



/**
 * Check whether the verification would fail because of some
 * unrecognized critical extension.
 *
 * @return true if certificate verification would fail
 *
 */
	public boolean hasUnrecognizedCriticalExtension ()
	{
		if (!isDecoded)
			decode ();

		if (extensions != null)
		{
			if (extensions.hasUnrecognizedCriticalExtension ())
				return true;
		}

		return false;
	} // hasUnrecognizedCriticalExtension



/**
 * Retrieve the extensions. The returned object has to be cast
 * into some
 * {@link com.ixvetro.cert.extension com.ixvetro.cert.extension.*}
 *
 * @return the extensions
 *
 */
	public Vector getExtensions ()
	{
		if (!isDecoded)
			decode ();

		return extensions != null ? extensions.getExtensions () : null;
	} // getExtensions



/**
 * Retrieve the extension set.
 *
 * @return the extension set
 *
 */
	public X509ExtensionSet getExtensionSet ()
	{
		if (!isDecoded)
			decode ();

		return extensions;
	} // getExtensionSet



/**
 * Retrieve a certificate extension. Checks <code>instanceof</code>
 * should be done on the result and it may be cast into some
 * {@link com.ixvetro.cert.extension com.ixvetro.cert.extension.*}
 *
 * @param id the extension ID
 * @return the extension
 *
 */
	public X509Extension getExtension (ASN1ObjectID id)
	{
		if (!isDecoded)
			decode ();

		return extensions != null ? extensions.getExtension (id) : null;
	} // getExtension



/**
 * Set the extensions. They have to be output-able
 * {@link X509Extension X509Extension}s.
 *
 * @param extensions the certificate extensions
 *
 */
	public void setExtensions (Vector extensions)
	{
		setExtensions (new X509ExtensionSet (extensions));
	} // setExtensions



/**
 * Set the extension set.
 *
 * @param extensions the certificate extension set
 *
 */
	public void setExtensions (X509ExtensionSet extensions)
	{
		this.extensions = extensions;
		resetAll ();
	} // setExtensions



/**
 * Add an extension.
 *
 * @param extension the extension to be added
 *
 */
	public void addExtension (X509Extension extension)
	{
		if (!isDecoded)
			decode ();

		// The first added extension makes the certificate v3 when the TBS is rebuilt.
		if (extensions == null)
			extensions = new X509ExtensionSet ();
		extensions.addExtension (extension);

		resetAll ();
	} // addExtension



	public X509Attributes getAttributes ()
	{
		if (!isDecoded)
			decode ();

		return X509Attributes.fromExtensionSet
			(extensions, 0);
	} // getAttributes



	public void setAttributes (X509Attributes attributes)
	{
		if (!isDecoded)
			decode ();

		X509ExtensionSet tmp = extensions;
		extensions = X509Attributes.toExtensionSet (attributes);
		if (tmp != null)
		{
			// old extensions are kept only where the attributes set none of the same type
			Enumeration e = tmp.getExtensions ().elements ();
			while (e.hasMoreElements ())
			{
				X509Extension old = (X509Extension) e.nextElement ();
				if (extensions.getExtension (old.getType ()) == null)
					extensions.addExtension (old);
			}
		}

		resetAll ();
	} // setAttributes



/**
 * Retrieve the fingerprint, the MD5 of the certificate.
 *
 * @return the fingerprint
 *
 */
	public byte [] getFingerprint ()
	{
		if (!isDecoded)
			decode ();

		MessageDigest md = null;
		try
		{
			// The fingerprint covers the full signed encoding, so an unsigned certificate is
			// signed first.
			md = MessageDigest.getInstance (AlgID.md5);
			md.update (Utils.toBytes (toASN1Sequence ()));
		}
		catch (AlgorithmIdentifierException e)
		{
			throw new IllegalStateException ("MD5 class not found. " + e.toString ());
		}
		catch (SignatureException e)
		{
			throw new IllegalStateException (e.toString ());
		}

		md.computeCurrent ();

		return md.digestBits;
	} // getFingerprint



/**
 * Get the certificate ID. The certificate ID is the
 * hash of the issuer distinguished name and the
 * serial number.
 *
 * @param md the message digest to be used, initalized or not
 * @return the certificate ID
 *
 */
	public static byte [] getCertID (X500Name issuer,
									 BigInteger serialNo,
									 MessageDigest md)
	{
		// Re-initialized here, so a digest with earlier input gives the same result.
		md.init ();

		// Hashes the RFC 4514 text of the issuer and the decimal serial number, not DER; issuers
		// equal under X500Name.equals but differing in case or spacing give different IDs.
		md.updateASCII (issuer.toString ());
		md.updateASCII (serialNo.toString ());

		md.computeCurrent ();

		return md.digestBits;
	} // getCertID



	public byte [] getCertID (MessageDigest md)
	{
		if (!isDecoded)
			decode ();

		return getCertID (issuer, serialNo, md);
	} // getCertID



/**
 * Retrieve the signature algorithm ID.
 *
 * @return the signature algorithm ID
 *
 */
	public ASN1ObjectID getSigAlgOID ()
	{
		// Builds the TBS if needed, which fills sigAlgID from issuerPrivateKey when unset, or
		// throws IllegalStateException if no signer can be made.
		getTBSCert ();
		
		if (sigAlgID != null)
			return sigAlgID.getOID ();
		else
			throw new IllegalStateException ("Sig alg not defined");
	} // getSigAlgOID



/**
 * Retrieve the signature algorithm ID as a compact string.
 *
 */
	public String getSigAlgString ()
	{
		ASN1ObjectID oid = getSigAlgOID ();
		return oid.toStringCompact ();
	} // getSigAlgString



/**
 * Checks the signature of a byte array and a byte array
 * signature, and check whether they match.
 *
 * @param bytes the content of the signed document to be checked
 * @param signature the signature bytes to be checked
 * @return true if the signature matches
 * @exception AuthenticationException thrown if there is security
 * error
 *
 */
	public boolean verifySignature (byte [] bytes, byte [] signature)
		throws AuthenticationException
	{
		if (!isDecoded)
			decode ();

		return CryptoUtils.verifySignature (key, bytes, signature);
	} // verifySignature



/**
 * Checks the signature of the byte array and signature,
 * for the given signature algorithm ID.
 *
 * @param bytes the content of the signed document to be checked
 * @param signature the signature bytes to be checked
 * @param algid the signature algorithm to be used
 * @return true if the signature matches
 * @exception AuthenticationException thrown if there is security error
 *
 */
	public boolean verifySignature (byte [] bytes,
									byte [] signature,
									AlgorithmIdentifier algid)
		throws AuthenticationException
	{
		if (!isDecoded)
			decode ();

		try
		{
			Signature sig = Signature.getInstance (algid);
			sig.setPublicKey (key);
			sig.setDocument (bytes);
			sig.setSigBytes (signature);
			return sig.verify ();
		}
		catch (AlgorithmIdentifierException e)
		{
			throw new AuthenticationException (e.toString ());
		}
		catch (InvalidKeyException e)
		{
			throw new AuthenticationException (e.toString ());
		}
	} // verifySignature



/**
 * Check whether an object equals this certificate.
 * The method checks whether refers to a certificate having
 * the same encoded form as this certificate.
 *
 * @return <code>true</code> if the object is a certificate having
 * the same encoding
 *
 */
	public boolean equals (Object obj)
	{
		if (!isDecoded)
			decode ();

		if (obj != null && obj instanceof X509)
			return equals ((X509) obj);
		else
			return false;
	} // equals



/**
 * Check whether a certificate equals this certificate.
 * The method checks whether it has
 * the same encoded form as this certificate.
 *
 * @return <code>true</code> if the certificate has
 * the same encoding
 *
 */
	private boolean equals (X509 cert)
	{
		if (!isDecoded)
			decode ();

		// Compares complete encodings, signatures included, so two certificates with the same
		// fields but different signatures are not equal.
		return Utils.areEqual (Utils.toBytes (this), Utils.toBytes (cert));
	} // equals



/**
 * Generate hash code for this object from its encoded form.
 *
 * @return hash code for this object
 *
 */
	public int hashCode ()
	{
		if (!isDecoded)
			decode ();

		// Hashes the same encoding that equals compares, keeping the two consistent.
		return (new String (Utils.toBytes (this))).hashCode ();
	} // hashCode



/**
 * Retrieve a readable String description.
 */
	public String toString ()
	{
		if (!isDecoded)
			decode ();

		String result = "";

		// getFingerprint encodes the certificate, so this signs an unsigned certificate as a side
		// effect.
		result += "fingerprint = " + Utils.toHexString (getFingerprint ());

		result += ", not before = " + notBeforeDate;
		
		result += ", not after = " + notAfterDate;

		result += ", holder = " + holder;

		result += ", issuer = " + issuer;

		result += ", serialNo = " + serialNo;

		result += ", sigAlgOID = " + getSigAlgString ();

		result += ", key = " + key;

		if (extensions != null && extensions.size () > 0)
		{
			result += ", extensions = {";
			boolean started = false;
			Enumeration e = extensions.getExtensions ().elements ();
			while (e.hasMoreElements ())
			{
				if (started)
					result += ", ";

				result += "[" + (X509Extension) e.nextElement () + "]";
				started = true;
			}
			result += "}";
		}

		return result;
	} // toString



/**
 * Write the object fields.
 *
 * @param os output stream for the object
 * @exception IOException thrown if the object could not be encoded
 * for output reason
 *
 */
	public void writeExternal (ObjectOutput os)
		throws IOException
	{
		// Stored as one DER byte array, so readExternal can parse it with input.
		os.writeObject (Utils.toBytes (this));
	} // writeExternal



/**
 * Read the object. Very handy, but must be used with care.
 * The objects to be passed here
 * have to be initialized with the default constructor.
 *
 * @param is input stream containing the object stream
 * @exception IOException thrown if there is IO error
 * @exception ClassNotFoundException thrown if the serialized
 * object's class cannot be found
 *
 */
	public void readExternal (ObjectInput is)
		throws IOException,
			   ClassNotFoundException
	{
		byte [] bytes;
		try
		{
			bytes = (byte []) is.readObject ();
		}
		catch (ClassCastException e)
		{
			// A stream object that is not a byte array is reported as invalid input.
			throw new InvalidInputException (e);
		}

		// Goes through input, so on a reused object the parsed issuer must match the one already
		// held.
		input (new UnsyncByteArrayInputStream (bytes));
	} // readExternal


} // X509
