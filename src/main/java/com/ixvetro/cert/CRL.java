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
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.AuthenticationException;
import com.ixvetro.crypto.InvalidKeyException;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.PublicKey;
import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.crypto.Signature;
import com.ixvetro.crypto.SignatureException;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.Utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/** Certificate Revocation Lists as defined in RFC 2459.
 *
 */
public class CRL implements ASN1Object {

    /**
     * Cached to-be-signed sequence. It is built lazily from the fields by getTBSCertList, or holds
     * the sequence exactly as read by input. reset clears it so the next signing re-encodes the
     * current fields.
     */
    private ASN1Sequence tbsCertList = null; /* cached; used to compute contents */
    private AlgorithmIdentifier sigAlgID = null;
    /**
     * A null value means not signed yet, and getSigBytes then signs on demand. After input it
     * holds the signature as read, which stays unchecked until verifySignature.
     */
    private byte[] sigBytes = null;

    /* ASN.1 components from RFC 2459 -- parsed out of input data for certificates. */

    private X500Name issuer;
    /**
     * Defaults to construction time, so a CRL built without dates still has a thisUpdate.
     */
    private Date thisUpdate = new Date();
    private Date nextUpdate = null;
    /**
     * Keyed by serial number, so a second entry with the same serial replaces the first. Encoding
     * follows the table's enumeration order, not insertion order.
     */
    private Hashtable revokedCertificates = null; /* key = serialNo; value = RevokedCertificate */

    /* extensions; written explicitly tagged. */
    private X509ExtensionSet extensions = null;

    /* instance variables used for signing; */
    private PrivateKey privKey;
    private PublicKey pubKey;
    private X509 issuerCert;

    /* cached ASN.1 output. */
    private ASN1Sequence contents = null; /* null if not yet computed. */


    /** Constructor. Used for creating from input.
     */
    public CRL() {
    }

    /** Read CRL ASN1 sequence from the input stream in.
     * @param in stream on which ASN1 sequence is read.
     * @exception IOException exceptional condition.
     */
    public CRL(java.io.InputStream in) throws IOException {
	this();
	input(in);
    }

    /** Read CRL ASN1 sequence from the inputFile.
     * @param inputFile ASN1 sequence is read from this file.
     * @exception IOException exceptional condition.
     */
    public CRL(java.io.File inputFile) throws java.io.IOException {
	this();
	FileInputStream fis = new FileInputStream(inputFile);
	try {
	    input(fis);
	} finally {
	    fis.close();
	}
    }
    
    /** Read CRL ASN1 sequence from the URL.
     * @param url ASN1 sequence is read from this url.
     * @exception IOException exceptional condition.
     */
    public CRL(java.net.URL url) throws java.io.IOException {
	this();
	java.io.InputStream in = url.openStream();
	try {
	    input(in);
	} finally {
	    in.close();
	}
    }

    /** Construct from ASN1 sequence c.
     * @param c ASN1 sequence from which CRL is constructed.
     * @exception IOException exceptional condition.
     */
    public CRL(ASN1Sequence c) throws IOException {
	// Issuer is still null here, so input accepts whatever issuer the data names.
	input(c);
    }

    /** Constructor. Used for verification operations.
     * This constructor sets issuer name and public key, using
     * given certificate. These provide the information necessary
     * to verify the signature.
     * Further settings on this object are allowed.
     * @param issuerCert certificate of CRL signer.
     */
    public CRL(X509 issuerCert) {
	// The issuer is set before any input, so a later input rejects a CRL whose issuer differs from
	// this certificate's subject.
	setIssuer(issuerCert.getSubject());
	setPublicKey(issuerCert.getPublicKey());
    }

    /** Constructor. Used for verification operations.
     * @param issuerCert certificate of CRL signer.
     * @param in stream on which ASN1 sequence is read.
     * @exception IOException exceptional condition.
     */
    public CRL(X509 issuerCert, java.io.InputStream in) throws IOException {
	// Must run before input so the parsed issuer is checked against the certificate subject.
	this(issuerCert);
	input(in);
    }

    /** Constructor. Used for verification operations.
     *
     * @param issuerCert certificate of CRL signer.
     * @param inputFile CRL is read from this file.
     * @exception FileNotFoundException exceptional condition.
     * @exception IOException exceptional condition.
     */
    public CRL(X509 issuerCert, java.io.File inputFile) throws java.io.FileNotFoundException, java.io.IOException {
	this(issuerCert);
	FileInputStream fis = new FileInputStream(inputFile);
	input(fis);
	fis.close();
    }

    /** Constructor. Used for verification operations.
     *
     * @param issuerCert certificate of CRL signer.
     * @param url CRL is read from this URL.
     * @exception IOException exceptional condition.
     */
    public CRL(X509 issuerCert, java.net.URL url) throws java.io.IOException {
	this(issuerCert);
	java.io.InputStream in = url.openStream();
	input(in);
	in.close();
    }

    /** Construct from ASN1 sequence c. Used for verification operations.
     * This constructor sets issuer name and public key, using
     * given certificate. These provide the information necessary
     * to verify the signature.
     * Further settings on this object are allowed.
     * @param issuerCert certificate of CRL signer.
     * @param c ASN1 sequence from which CRL is constructed.
     * @exception IOException exceptional condition.
     */
    public CRL(X509 issuerCert, ASN1Sequence c) throws IOException {
	this(issuerCert);
	input(c);
    }

    /** Constructor. Used for creating signed crl.
     *
     * @param issuer issuer name.
     * @param privateKey key used to sign crl.
     * @param date date for thisUpdate date field.
     * @param nextDate date for nextUpdate date field.
     * @param certs vector of RevokedCertificate instances.
     */
    public CRL(X500Name issuer, PrivateKey privateKey,
	       Date date, Date nextDate, Vector certs) {
	this(issuer, privateKey);
	setDates(date, nextDate);
	setRevokedCertificates(certs);
    }

    /** Constructor. Used for creating signed crl.
     *
     * @param issuer issuer name.
     * @param privateKey key used to sign crl.
     * @param daysInCurrency number of days until nextUpdate date.
     */
    public CRL(X500Name issuer, PrivateKey privateKey, int daysInCurrency) {
	this(issuer, privateKey);
	// A zero or negative count leaves nextUpdate null and thisUpdate at construction time.
	if (daysInCurrency > 0) {
	    setDates(daysInCurrency);
	}
    }

    /** Constructor. Used for creating signed crl.
     *
     * @param issuer issuer name.
     * @param privateKey key used to sign crl.
     */
    public CRL(X500Name issuer, PrivateKey privateKey) {
	setIssuer(issuer);
	setPrivateKey(privateKey);
    }

    /** Set issuer name for crl.
     * @param issuer name that identifies the crl signing entity.
     */
    public void setIssuer(X500Name issuer) {
	this.issuer = issuer;
	reset(); /* signature always needs recomputing */
    }

    /** Set the issuerCert for this CRL object. This is used for
     * verification operations only. setIssuerCertificate sets
     * the public key; verify does not care about the private key.
     * The issuerCert may or may not be trusted or valid -- that's
     * up to the verifier.
     * @param issuerCert certificate of CRL issuer.
     */
    public void setIssuerCertificate(X509 issuerCert) {
	this.issuerCert = issuerCert;
	if (issuer == null) {
	    // Fills the issuer only when it is unset. An issuer already set or parsed is kept and is
	    // not compared with this subject.
	    issuer = issuerCert.getSubject();
	}
	setPublicKey(issuerCert.getPublicKey());
    }

    /** Get issuer name for crl.
     * @return name that identifies the crl signing entity.
     */
    public X500Name getIssuer() {
	return issuer;
    }

    /** Set public key for crl; used for signature verification.
     * @param publicKey public key for signature verification.
     */
    public void setPublicKey(PublicKey publicKey) {
	// No reset here, because the public key is not part of the encoded CRL.
	this.pubKey = publicKey;
    }

    /** Set signing key for crl.
     * The algorithm identifier used to sign the crl will be derived
     * from the private key.
     *
     * @param privateKey private key for signing crl.
     */
    public void setPrivateKey(PrivateKey privateKey) {
	setPrivateKey(privateKey, null);
    }

    /** Set signing key for crl.
     * The algorithm identifier used to sign the crl will be derived
     * from the given algorithm id, which should be a signature algid.
     * If algID is null, it will instead be derived from the private key.
     *
     * @param privateKey private key for signing crl.
     * @param algID signature algorithm identifier to use for signing.
     */
    public void setPrivateKey(PrivateKey privateKey, AlgorithmIdentifier algID) {
	this.privKey = privateKey;
	// A null algID is allowed. getTBSCertList then derives one from the private key when it next
	// builds the sequence.
	setSigAlgID(algID);
    }

    /** Sets sigalgid. Do not call this directly; use setPrivateKey.
     * @param alg signature algorithm identifier to use with signing.
     */
    public void setSigAlgID(AlgorithmIdentifier alg) {
	sigAlgID = alg;
	reset(); /* signature always needs recomputing */
    }

    /* various acccessor methods follow. */

    /** This CRLs 'thisUpdate' date.
     * @return Date of this signature update.
     */
    public Date getDate() {
	return thisUpdate;
    }

    /** This CRLs 'nextUpdate' date field.
     * @return Date of next signature update.
     */
    public Date getNextDate() {
	return nextUpdate;
    }

    /** Get all revoked certificates as a vector of RevokedCertificate instances.
     * @return vector of RevokedCertificate instances for revoked certificates.
     */
    public Vector getRevokedCertificates() {
	// Returns null, not an empty vector, when nothing was ever revoked. The vector is new, so
	// adding to or removing from it leaves this CRL unchanged.
	Vector result = null;
	if (revokedCertificates != null) {
	    result = new Vector();
	    for (Enumeration en=revokedCertificates.elements(); en.hasMoreElements(); ) {
		result.addElement(en.nextElement());
	    }
	}
	return result;
    }

    /** Enumerate serial numbers of all revoked certificates.
     *
     * @return Enumeration of serial numbers for revoked certificates.
     */
    public Enumeration revokedSerialNos() {
	if (revokedCertificates != null) {
	    // This enumerates the live table, so mutating the CRL while iterating affects the
	    // enumeration.
	    return revokedCertificates.keys();
	}
	/* else return an empty enumeration */
	return new Hashtable().keys();
    }

    /** Set revoked certificates.
     * A null or empty vector leaves the current revoked certificates unchanged.
     * @param certs vector containing any revoked certificates.
     */
    public void setRevokedCertificates(Vector certs) {
	// A null or empty vector changes nothing and does no reset. A non-empty one replaces the whole
	// table, and for duplicate serials the last entry wins.
	if (certs != null && certs.size() > 0) {
	    revokedCertificates = new Hashtable();
	    for (Enumeration en = certs.elements(); en.hasMoreElements(); ) {
		RevokedCertificate cert = (RevokedCertificate) en.nextElement();
		revokedCertificates.put(cert.getSerialNo(), cert);
	    }
	    reset();
	}
    }

    /** Sets this crl 'thisUpdate' date field. This is the date from which
     * this crl is valid. 
     *
     * @param date the date of this crl update.
     */
    public void setDate(Date date) {
	thisUpdate = date;
	reset(); /* signature always needs recomputing */
    }

    /** Sets this crl 'thisUpdate' and 'nextUpdate' date fields.
     *
     * @param date the date of this crl update.
     * @param nextDate the date this this crl is assumed to be replaced.
     */
    public void setDates(Date date, Date nextDate) {
	thisUpdate = date;
	nextUpdate = nextDate;
	reset(); /* signature always needs recomputing */
    }

    /** Sets the current date and the next date using the given number of days.
     *
     * @param currency number of days until next date.
     */
    public void setDates(int currency) {
	setDates(new Date(), Utils.daysFromNow(currency));
    }

    /** Add a new RevokedCertificate to list of revoked certificates,
     * revoked as of now.
     * @param serialNo serial number of the certificate to add as revoked.
     */
    public void addCertificate(java.math.BigInteger serialNo) {
	addCertificate(serialNo, new Date());
    }

    /** Add a new RevokedCertificate to list of revoked certificates.
     * @param serialNo serial number of the certificate to add as revoked.
     * @param revocationDate date of revocation.
     */
    public void addCertificate(java.math.BigInteger serialNo, Date revocationDate) {
	addCertificate(new RevokedCertificate(serialNo, revocationDate));
    }

    /** Add a new RevokedCertificate to list of revoked certificates.
     * @param crt certificate to add as revoked.
     */
    public void addCertificate(RevokedCertificate crt) {
	if (revokedCertificates == null) {
	    revokedCertificates = new Hashtable();
	}
	// Replaces any entry with the same serial number.
	revokedCertificates.put(crt.getSerialNo(), crt);
	reset(); /* signature always needs recomputing */
    }

    /** Set attributes for certificate.
     * This takes the specified ASN.1 set of attributes and inserts the attributes as
     * X509 extensions into the X509 extension set of this certificate. The
     * attributes must all be X509Extension instances.
     * @param attrs attributes which must all be X509Extension instances.
     */
    public void setAttributes(X509Attributes attrs) {
	// The attribute-derived extensions come first; an existing one is appended to the new set
	// only if the attributes gave none of its type. The old set object is only read.
	X509ExtensionSet source = extensions;    /* leave original set alone */
	X509ExtensionSet dest = X509Attributes.toExtensionSet(attrs); /* new set */
	if (source != null) {
	    Vector v = source.getExtensions(); 
	    for (int i = 0, z = v.size(); i < z; i++) {
		X509Extension old = (X509Extension) v.elementAt(i);
		if (dest.getExtension(old.getType()) == null) {
		    dest.addExtension(old);
		}
	    }
	}
	setExtensions(dest);
    }

    /** Get extensions as a vector of X509Extension instances.
     *
     * @return vector of X509Extension instances for the extensions included in
     * this certificate.
     */
    public Vector getExtensions() {
	// Null rather than empty when no extensions were set or parsed.
	return (extensions != null) ? extensions.getExtensions() : null;
    }

    /** Get extensions as an X509ExtensionSet.
     *
     * @return X509ExtensionSet containing extensions included in this certificate.
     */
    public X509ExtensionSet getExtensionSet() {
	return extensions;
    }

    /** Get an extension indicated by an oid.
     *
     * @param oid object indentifier for the extension to be retrieved.
     * @return X509Extension for oid identified extension or null if there isn't one.
     */
    public X509Extension getExtension(ASN1ObjectID oid) {
	return (extensions != null) ? extensions.getExtension(oid) : null;
    }

    /** Set extensions to these specified by the given vector.
     * @param extensions vector of X509Extension instances.
     */
    public void setExtensions(Vector extensions) {
	setExtensions(new X509ExtensionSet(extensions));
    }

    /** Set X509 extensions from given set of extensions.
     *
     * @param extensions X509ExtensionSet used by this certificate.
     */
    public void setExtensions(X509ExtensionSet extensions) {
	this.extensions = extensions;
	reset(); /* signature always needs recomputing */
    }

    /** Add an X509 extension to this certificate.
     *
     * @param ext extension to add.
     */
    public void addExtension(X509Extension ext) {
	if (extensions == null) {
	    extensions = new X509ExtensionSet();
	}
	extensions.addExtension(ext);
	reset(); /* signature always needs recomputing */
    }

    /** Get RevokedCertificate instance corresponding to the given serial number.
     * @param serialNo certificate serial number.
     * @return revoked certificate corresponding to the given serial number.
     */
    public RevokedCertificate getRevokedCertificate(BigInteger serialNo) {
	RevokedCertificate result = null;
	if (revokedCertificates != null) {
	    result = (RevokedCertificate) revokedCertificates.get(serialNo);
	}
	return result;
    }

    /** Get revocation date for certificate with the given serial number.
     * @param serialNo certificate serial number.
     * @return revocation date for the certificate with the given serial number.
     */
    public Date revocationDate(java.math.BigInteger serialNo) {
	Date result = null;
	RevokedCertificate rc = getRevokedCertificate(serialNo);
	if (rc != null) {
	    result = rc.getRevocationDate();
	}
	return result;
    }

    /** Check to see if the certificate with the given serial number is revoked.
     * @param serialNo certificate serial number.
     * @return true if the certificate with the given serial number is revoked.
     */
    public boolean isRevoked(java.math.BigInteger serialNo) {
	return getRevokedCertificate(serialNo) != null;
    }

    /** Check to see if any extensions are present that are marked critical
     * and are unrecognized. This
     * includes checking the extensions of each revoked certificate.
     * @return true if there are unrecognized critical extensions.
     */
    public boolean hasUnrecognizedCriticalExtension() {
	boolean result = false;
	if (extensions != null) {
	    result = extensions.hasUnrecognizedCriticalExtension();
	}
	// Per-certificate extensions are scanned only if the CRL-level set found nothing. The loop
	// stops at the first hit.
	if (!result && revokedCertificates != null) {
	    for (Enumeration en = revokedSerialNos(); !result && en.hasMoreElements(); ) {
		BigInteger serialNo = (BigInteger) en.nextElement();
		RevokedCertificate crt = getRevokedCertificate(serialNo);
		if (crt != null && crt.getExtensionSet().hasUnrecognizedCriticalExtension()) {
		    result = true;
		}
	    }
	}
	return result;
    }

    /** Verify validity of crl, using issuer's public key.
     * The public key must previously have been set. See the setPublicKey method.
     * @return true if CRL is valid.
     * @exception AuthenticationException exceptional condition.
     */
    public boolean verify() throws AuthenticationException {
	// Checks run cheapest first: critical extensions, then dates, then signature. A failure yields
	// false rather than an exception, and later checks are skipped.
	boolean valid = true;
	if (hasUnrecognizedCriticalExtension()) {
	    valid = false;
	}
	if (valid) {
	    valid = verifyDate();
	}
	if (valid) {
	    valid = verifySignature();
	}
	return valid;
    }

    /** Verify that the current time lies between thisUpdate and nextUpdate.
     * @return true if verification was passed.
     */
    public boolean verifyDate() {
	boolean valid = true;
	Date now = new Date();
	// The comparisons are strict, so a time exactly equal to thisUpdate or nextUpdate passes. A
	// null nextUpdate means there is no upper bound.
	if (now.before(thisUpdate)) {
	    valid = false; /* not yet valid */
	}
	else if (nextUpdate != null && now.after(nextUpdate)) {
	    valid = false; /* now is past nextUpdate */
	}
	return valid;
    }

    /** Verify validity of crl signature, using issuer's public key.
     * The public key must previously have been set. See the setPublicKey method.
     * @return true if CRL is valid.
     * @exception AuthenticationException exceptional condition.
     */
    public boolean verifySignature() throws AuthenticationException {
	boolean valid = false;
	try {
	    // For a parsed CRL this checks the tbsCertList bytes as read. For a locally built,
	    // unsigned CRL, toASN1Sequence signs first.
	    valid = CryptoUtils.verifySignedASN1(toASN1Sequence(), pubKey);
	} catch (IOException e) {
	    throw new AuthenticationException(e.toString());
	}
	return valid;
    }    

    /** Sign a crl, using the set signing key and signature algorithm id.
     * This method can be used only for crls created by setting issuer, algID, and key.
     * The resulting signedAlgorithmIdentifier will be set to the set algID.
     * @exception SignatureException unable to sign with the given key and algorithm id and default RandomBitsSource.
     * @exception IllegalStateException unable to sign with the given key and algorithm id.
     */
    public void sign() throws SignatureException {
	/* default; see below */
        sign(RandomBitsSource.getDefault());
    }

    /** Sign a crl, using the set signing key and signature algorithm id.
     * This method can be used only for crls created by setting issuer, algID, and private key.
     * The signature algorithm id for the algID field in this CRL will be set to the
     * value set on this crl.
     * @param bitsSource source of random bits to be used if required.
     * @exception SignatureException unable to sign with the given key and algorithm id and default RandomBitsSource.
     * @exception IllegalStateException unable to sign with the given key and algorithm id.
     */
    public void sign(RandomBitsSource bitsSource) throws SignatureException {
	// Must precede Signature.getInstance(sigAlgID), because building the sequence fills sigAlgID
	// from the private key when it is null.
	ASN1Sequence tbsSeq = getTBSCertList(); /* make sure its created; also sets sigAlgID if missing */
	try {
	    Signature signer;
	    signer = Signature.getInstance(sigAlgID);
            signer.setPrivateKey(privKey);
	    signer.setRandomBitsSource(bitsSource);
	    // The signature covers the encoded tbsCertList only, which is why any field change must
	    // clear it through reset.
	    signer.setDocument(Utils.toBytes(tbsSeq));
	    sigBytes = signer.sign();
	} catch (AlgorithmIdentifierException e) {
	    throw new SignatureException(e.toString());
	} catch (InvalidKeyException e) {
	    throw new SignatureException(e.toString());
	} finally {
	    /* the signature may have changed;
	     * make sure the cached output is recomputed. */
	    resetContents(); 
	}
    }

    /** Get signature bytes. If the signature has not yet been computed, this will
     * trigger signing.
     * @see #sign()
     */
    public byte[] getSigBytes() throws SignatureException {
	if (sigBytes == null) {
	    // Signing on demand uses the default RandomBitsSource. With no private key this ends in
	    // IllegalStateException from getTBSCertList.
	    sign(); /* only do this on demand. */
	}
	return sigBytes;
    }

    /** Generate the tbsCertList value for a crl by converting the current fields
     * into corresponding ASN1 objects and storing them in the ASN1Sequence.
     * The tbsCertList value is kept around as it is used to compute the signature
     * that must be included in the ASN1 output of the CRL. The reset method should
     * be used to ensure recomputation.
     * @returns Sequence representing to-be-signed crl fields.
     */
    private ASN1Sequence getTBSCertList() {
	// The cached sequence is reused until reset, so repeated signing and output encode identical
	// bytes.
	if (tbsCertList == null) {
	    tbsCertList = new ASN1Sequence();
	    /* version field is written only when some extension is present */
	    if (extensions != null && extensions.size() > 0) {
		// INTEGER 1 encodes version v2. It is emitted only when CRL-level or entry extensions
		// exist, and otherwise the optional field is omitted.
		tbsCertList.addElement(new ASN1Integer(1L));
	    }
	    else if (revokedCertificates != null && revokedCertificates.size() > 0) {
		for (Enumeration en = revokedCertificates.elements(); en.hasMoreElements(); ) {
		    RevokedCertificate crt = (RevokedCertificate) en.nextElement();
		    if (crt.getExtensions() != null && crt.getExtensions().size() > 0) {
			tbsCertList.addElement(new ASN1Integer(1L));
			break; /* one is enough */
		    }
		}
	    }
	    if (sigAlgID == null) {
		try {
		    // With no algorithm ID set, one is derived from the private key. Any failure here,
		    // including an absent key, becomes IllegalStateException.
		    sigAlgID = Signature.getInstance(privKey).getAlgID();
		} catch (SignatureException se) {
		    throw new IllegalStateException(se.toString());
		} catch (NullPointerException npe) {
		    throw new IllegalStateException("Issuer signing key must be set befor output");
		}
	    }
	    // The same sigAlgID also goes into the outer sequence, and input rejects data where the
	    // two differ.
	    tbsCertList.addElement(sigAlgID);
	    tbsCertList.addElement(issuer);
	    /* use generalized time for dates after 2049.
	     */
	    Calendar now = Calendar.getInstance();
	    now.setTime(thisUpdate);
	    // UTCTime through year 2049, GeneralizedTime from 2050 on. For example, 2049 encodes as
	    // UTCTime and 2050 as GeneralizedTime.
	    tbsCertList.addElement(new ASN1Date(thisUpdate, (now.get(Calendar.YEAR) > 2049)));
	    if (nextUpdate != null) {
		now = Calendar.getInstance();
		now.setTime(nextUpdate);
		tbsCertList.addElement(new ASN1Date(nextUpdate, (now.get(Calendar.YEAR) > 2049)));
	    }
	    if (revokedCertificates != null && revokedCertificates.size() > 0) {
		// Entries are written in Hashtable enumeration order.
		ASN1Sequence revokedSet = new ASN1Sequence();
		for (Enumeration en = revokedCertificates.elements(); en.hasMoreElements(); ) {
		    revokedSet.addElement((RevokedCertificate) en.nextElement());
		}
		tbsCertList.addElement(revokedSet);
	    }
	    if (extensions != null && extensions.size() > 0) {
		// Extensions are wrapped in an explicit [0] tag, matching the tag 0 check in input.
		tbsCertList.addElement(new ASN1GenericConstructed(extensions, 0));
	    }
	}

	return tbsCertList;
    }

    /** Convert this CRL to ASN1 sequence form.
     * This can be used to capture the ASN1 form of original input data.
     * @exception IOException exceptional condition.
     */
    public ASN1Sequence outputASN1() throws java.io.IOException {
	return toASN1Sequence();
    }

    /** Convert this CRL to ASN1 sequence form. Contents are computed and
     * stored so that later changes do not change output.
     * @exception IOException exceptional condition.
     */
    private ASN1Sequence toASN1Sequence() throws java.io.IOException {
	// Built once and cached, so output, length and getEncoded agree until a mutator calls reset.
	if (contents == null) {
	    ASN1Sequence c = new ASN1Sequence();
	    c.addElement(getTBSCertList());
	    c.addElement(sigAlgID);
	    try {
		c.addElement(new ASN1BitString(getSigBytes()));
	    } catch (SignatureException e) {
		throw new IOException(e.toString());
	    }
	    contents = c;
	}
	return contents;
    }    

    /** Write CRL ASN1 sequence to given output stream.
     * @param out stream to write to.
     * @exception IOException exceptional condition.
     */
    public void output(java.io.OutputStream out) throws java.io.IOException {
	toASN1Sequence().output(out);
    }    

    /** Read CRL ASN1 sequence from the input stream.
     * @param in stream on which ASN1 sequence is read.
     * @exception IOException exceptional condition.
     */
    public void input(java.io.InputStream in) throws java.io.IOException {
	// Clears caches so nothing from an earlier state leaks into output. The issuer is not cleared,
	// so one set beforehand is enforced below.
	reset();
	ASN1ConstructedInputStream is = new ASN1SequenceInputStream(in);
	/* CRL contents */
	tbsCertList = new ASN1Sequence(is);
	sigAlgID = new AlgorithmIdentifier(is);
	sigBytes = ASN1BitString.inputValue(is); /* not checked yet. */
	is.terminate(); /* close stream */
	is = new ASN1SequenceInputStream(Utils.toStream(tbsCertList));
	/* TBSCertList contents */
	if (is.getCurrentTag() == 2) {
	    ASN1Integer.inputValue(is); /* version field; ignore */
	}
	AlgorithmIdentifier tbsSigAlgID = new AlgorithmIdentifier(is);
	// The outer and inner algorithm IDs must match, or the data is rejected.
	if (! tbsSigAlgID.equals(sigAlgID)) {
	    throw new IOException("Inconsistent signature algorithm IDs");
	}
	X500Name me = new X500Name(is);
	if (issuer == null) { /* accept any issuer */
	    issuer = me;
	}
	else if (! issuer.equals(me)) {
	    // The issuer set by a certificate or an earlier input must match the parsed one exactly.
	    throw new IOException("Expected issuer {"+issuer+"}, got issuer {"+me+"}");
	}

	// nextUpdate is optional; it may be a UTC time or a generalized time.

	thisUpdate = ASN1Date.inputValue(is);
	// Tag 24 is GeneralizedTime and tag 23 is UTCTime. Any other tag means nextUpdate is absent.
	if (is.getCurrentTag() == 24 /* generalized time */ || is.getCurrentTag() == 23 /* UTCTime */) {
	    nextUpdate = ASN1Date.inputValue(is);
	}
	else {
	    nextUpdate = null;
	}
	/* Read in revoked certificates; may be nothing */
	if (is.getCurrentTag() == 16) {
	    ASN1ConstructedInputStream cis = new ASN1SequenceInputStream(is);
	    revokedCertificates = new Hashtable();
	    while (cis.hasMoreData()) {
		RevokedCertificate c = new RevokedCertificate(cis);
		revokedCertificates.put(c.getSerialNo(), c);
	    }
	    cis.terminate(); /* terminate revokedCertificate reading. */
	}
	else {
	    revokedCertificates = null;
	}
	// Tag 0 is the explicit [0] wrapper around the optional extensions.
	if (is.getCurrentTag() == 0) {
	    ASN1ConstructedInputStream cis = new ASN1ConstructedInputStream(is);
	    extensions = new X509ExtensionSet(cis);
	    cis.terminate(); /* terminate extensions reading. */
	}
	else {
	    extensions = null;
	}
	is.terminate(); /* terminate tbsCertList reading. */
    }

    /** Read CRL ASN1 sequence from sequence c.
     * @param c sequence with data containing CRL.
     * @exception IOException exceptional condition.
     */
    private void input(ASN1Sequence c) throws java.io.IOException {
	input(Utils.toStream(c));
    }

    /** Reset internal state, as required after mutator methods.
     */
    private void reset() {
	resetContents();
	// Clearing both the sequence and the signature forces a fresh signing with current fields.
	// resetContents alone keeps them.
	tbsCertList = null;
	sigBytes = null;
    }

    /** Reset the cached ASN1 output.
     */
    private void resetContents() {
	contents = null;
    }

    /** Cause ASN1 data to be generated and return length.
     * @returns length for ASN1 representation.
     */
    public int length() {
	try {
	    // Computing the length may trigger signing. Failures surface as IllegalStateException.
	    return toASN1Sequence().length();
	} catch (IOException ie) {
	    throw new IllegalStateException(ie.toString());
	}
    }

    /** Generate string representation of CRL.
     * @return string representation of CRL.
     */
    public String toString() {
	String result = "issuer = "+issuer+", thisUpdate = "+thisUpdate;
	if (nextUpdate != null) {
	    result += ", nextUpdate = "+nextUpdate;
	}
	result += ", revokedCertificates = {";
	if (revokedCertificates != null) {
	    for (Enumeration en = revokedCertificates.elements(); en.hasMoreElements(); ) {
		RevokedCertificate crt = (RevokedCertificate) en.nextElement();
		result += "("+crt+")";
		if (en.hasMoreElements()) {
		    result += ", ";
		}
	    }
	}
	result += "}";
	if (extensions != null && extensions.size() > 0) {
	    result += ", extensions = "+extensions;
	}
	return result;
    }

    /** Get DER-encoded represenation of crl.
     */
    public byte[] getEncoded() {
	try {
	    // As with length, this may sign on first use, and failures become IllegalStateException.
	    return toASN1Sequence().getEncoded();
	} catch (IOException ie) {
	    throw new IllegalStateException(ie.toString());
	}
    }
}
