package com.ixvetro.cert.ocsp;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.X509;
import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.MessageDigest;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/**
    This class represents the certificate for which the validity
    is to be checked.
 */

public class CertID implements ASN1Object {
    /**
     * The fields are set only by the constructors and input(). cachedSequence holds their
     * encoding, and input() clears it before reading.
     */
    private AlgorithmIdentifier hashAlgID;
    private byte[] issuerNameHash;
    private byte[] issuerKeyHash;
    private BigInteger serialNo;
    private ASN1Sequence cachedSequence;

    public boolean compareTo(X509 cert, X509 issuer) throws AlgorithmIdentifierException, IOException {
	// SHA-1 is used, so this matches only a CertID hashed with SHA-1; with any other algorithm the
	// algorithm IDs differ.
	return compareTo(cert, issuer, AlgID.sha_1);
    }


    /**
     * Create CertID using given certificate and its issuer's certificate,
     * using SHA-1 as hash algorithm
     * @exception AlgorithmIdentifierException Hash algorithm isn't supported by provider
     * @exception IOException Problem encoding data
     */
    public CertID(X509 cert, X509 issuer) throws AlgorithmIdentifierException, IOException {
	this(cert, issuer, AlgID.sha_1);
    }

    public void output(OutputStream out) throws IOException {
		buildSequence().output(out);
    }

    public int length() {
	return buildSequence().length();
    }

    public boolean equals(Object o) {
	if (!(o instanceof CertID))
	    return false;
	CertID id=(CertID)o;
	// All four parts must match, including the hash algorithm, so the same certificate hashed with
	// two algorithms gives unequal IDs.
	if (getHashAlgID().equals(id.getHashAlgID()) && Utils.areEqual(getIssuerNameHash(),id.getIssuerNameHash()) &&
	  Utils.areEqual(getIssuerKeyHash(),id.getIssuerKeyHash()) && getSerialNo().equals(id.getSerialNo()))
	    return true;
	return false;
    }

    /**
     * Calculate hash with algorithm ID
     * @exception AlgorithmIdentifierException Hash algorithm isn't supported by provider
     * @exception IOException Problem with encoding data
     */
    public CertID(X509 cert, X509 issuer, AlgorithmIdentifier id) throws AlgorithmIdentifierException, IOException {
	hashAlgID=id;
	MessageDigest digest=MessageDigest.getInstance(id);
	// The name hash covers the issuer name taken from cert, and the key hash covers the public key
	// of issuer, so the two arguments must not be swapped.
	// computeDigest returns the digest's own buffer, which the second call overwrites: keep a copy.
	issuerNameHash=(byte[])digest.computeDigest(Utils.toBytes(cert.getIssuer())).clone();
	issuerKeyHash=digest.computeDigest(Utils.toBytes(issuer.getPublicKey().getContents()));
	serialNo=cert.getSerialNo();
    }

    public CertID(InputStream in) throws IOException {
		input(in);
    }

    private void clearCachedSequence() {
	cachedSequence=null;
    }

    /**
     * Check whether this CertID matches the given certificate and issuer,
     * hashed with the given algorithm ID
     * @exception AlgorithmIdentifierException Hash algorithm isn't supported by provider
     * @exception IOException Problem with encoding data
     */
    public boolean compareTo(X509 cert, X509 issuer, AlgorithmIdentifier id) throws AlgorithmIdentifierException, IOException {
	CertID alternate=new CertID(cert,issuer,id);
	return equals(alternate);
    }

    public int hashCode() {
	// Equal byte arrays give equal strings, so this agrees with equals().
	return hashAlgID.hashCode() ^ new String(issuerNameHash).hashCode() ^
	  new String(issuerKeyHash).hashCode() ^ serialNo.hashCode();
    }

    public String toString() {
	return "hashAlgID = " + hashAlgID + "; nameHash = " + Utils.toHexString(issuerNameHash)
	  + "; keyHash = " + Utils.toHexString(issuerKeyHash) + "; serialNo = " + serialNo;
    }

    public void input(InputStream in) throws IOException {
	try {
	    // Cleared first so that output() and length() encode the newly read fields.
	    clearCachedSequence();
	    ASN1ConstructedInputStream s=new ASN1SequenceInputStream(in);
	    // Read in the same order buildSequence() writes: algorithm, name hash, key hash, serial
	    // number.
	    hashAlgID=new AlgorithmIdentifier(s);
	    issuerNameHash=ASN1OctetString.inputValue(s);
	    issuerKeyHash=ASN1OctetString.inputValue(s);
	    serialNo=ASN1Integer.inputValue(s);
	    s.terminate();
	}
	catch (ClassCastException e) {
	    // Map onto the exception type of the underlying API
	    throw new ASN1FormatException(e.toString());
	}
	catch (IndexOutOfBoundsException e) {
	    // Again, map onto underlying API
	    throw new ASN1FormatException(e.toString());
	}
    }

    /**
     * Built once and then reused by output() and length().
     */
    private ASN1Sequence buildSequence() {
	if (cachedSequence!=null)
	    return cachedSequence;
	cachedSequence=new ASN1Sequence();
	cachedSequence.addElement(hashAlgID);
	cachedSequence.addElement(new ASN1OctetString(issuerNameHash));
	cachedSequence.addElement(new ASN1OctetString(issuerKeyHash));
	cachedSequence.addElement(new ASN1Integer(serialNo));
	return cachedSequence;		
    }

    public AlgorithmIdentifier getHashAlgID() {
	return hashAlgID;
    }

    public byte[] getIssuerNameHash() {
	return issuerNameHash;
    }

    public byte[] getIssuerKeyHash() {
	return issuerKeyHash;
    }

    public BigInteger getSerialNo() {
	return serialNo;
    }
}
