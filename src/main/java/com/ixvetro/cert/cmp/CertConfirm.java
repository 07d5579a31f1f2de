package com.ixvetro.cert.cmp;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.X509;
import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.MessageDigest;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

// <p>This class models the body of a CertConfirm message, and can be thought
// of as a Hashtable that maps certificate hashes to a pkiStatusInfo
// structure. Clients can enumerate and test these mappings and may add new
// ones in a convenient manner, taking care of the actual hashing. </p>
//
// <p>A "missing" pkiStatusInfo is equivalent to a "granted" status. 
// This class does not alter this logic. To set a certificate status to something
// other than "granted", use <code>addCertificate()</code> with a non-null
// pkiStatusInfo. Adding the same certificate hash or certReqId twice
// is rejected. </p>
//
public class CertConfirm extends PKIMessageBody {

    /**
     * Holds each entry as SEQUENCE { hash, certReqId [, status] } in insertion order, which is the
     * order they are encoded in.
     */
    private Vector statusList;

    /**
     *  Indexes the entries of statusList for getStatusInfo(certReqId). The
     *  encoding still uses statusList, so order is preserved.
     */
    private Hashtable byCertReqId;
	
    /**
     * Indexes the entries of statusList for getStatusInfo(certHash). The
     * encoding still uses statusList, so order is preserved.
     */
    private Hashtable byHash = new Hashtable();

    /**
     * Cached encoding of statusList. It is rebuilt on demand and reset by clearState(); input()
     * sets it to the parsed sequence.
     */
    private transient ASN1Object encoded;

    /**
     * Shared instance returned by getStatusInfo when an entry carries no status, so callers never
     * see null for a known certificate.
     */
    private static final PKIStatusInfo GRANTED_INFO =
	new PKIStatusInfo(PKIStatusInfo.Status.GRANTED);
    	
    private static final Type TYPE = 
	PKIMessageBody.Type.CERTIFICATE_CONFIRM;

	
    public Enumeration certReqIDs(){
	return byCertReqId.keys();
    }

    ASN1Object buildContent() {
	if (encoded == null) {
	    encoded = new ASN1Sequence(statusList);
	}
		
	return encoded;
    }

    // <p>Create a CertConfirm message body confirming the given certificate
    // with "granted" status. </p>
    //
    public CertConfirm (X509 cert, BigInteger certReqId)
	throws AlgorithmIdentifierException {
		this(cert, certReqId, null);
    }

    // <p>Create a CertConfirm message body confirming the given certificate
    // with the given status. </p>
    //
    public CertConfirm (X509 cert, BigInteger certReqId, PKIStatusInfo status)
	throws AlgorithmIdentifierException {
		byCertReqId = new Hashtable();
		statusList = new Vector();
		addCertificate(cert, certReqId, status);
    }

    // <p>Create an empty CertConfirm message body, to be filled with certificates
    // that the client is requesting a confirmation for. </p>
    //
    public CertConfirm () {
		super();
		byCertReqId = new Hashtable();
		statusList = new Vector(); 
    }
	
	
    // <p>Add a certificate that the client confirms correctly received.
    // An empty status indicates "granted" status. </p>
    //
    // @param cert the certificate the confimation is for.
    // @param certReqId the certReqId the confirmation is for.
    // @throws AlgorithmIdentifierException if algorithm used for computing
    //		identifierHash is not supported.
    //
    public void addCertificate (X509 cert, BigInteger certReqId) 
	throws AlgorithmIdentifierException {
		addCertificate(cert, certReqId, null);
    }
    
    // <p>Add a certificate that the client confirms correctly received.
    // A null status indicates "granted" status. </p>
    //
    // @param cert the certificate the confimation is for.
    // @param certReqId the certReqId the confirmation is for.
    // @param status the status the cert received from the CA into
    //		the CertRepMessage.
    // @throws AlgorithmIdentifierException if algorithm used for computing
    //		identifierHash is not supported.
    //
    public void addCertificate (
		X509 cert, BigInteger certReqId, PKIStatusInfo status
	) throws AlgorithmIdentifierException {
		
		byte[] hash = digestOf(cert);

		ASN1Sequence newStatus = new ASN1Sequence();
		newStatus.addElement(new ASN1OctetString(hash));
		newStatus.addElement(new ASN1Integer(certReqId));
		if (status != null)
		    newStatus.addElement(status);

		// A duplicate hash throws, but only after put() has already replaced the mapping, so
		// byHash then points at the new, unlisted entry.
		Object old = byHash.put(new KeyHash(hash), newStatus);
		if (old != null)
		    throw new IllegalArgumentException("Duplicate certificate status");
			
		// This check runs after byHash was updated, so a duplicate certReqId leaves byHash holding
		// an entry that is never added to statusList.
		old = byCertReqId.put(certReqId, newStatus);
		if (old != null)
		    throw new IllegalArgumentException("Duplicate certificate status");

		statusList.addElement(newStatus);
		// Called after the entry is listed so that any cached encoding is dropped and the next
		// encode includes the new entry.
		resetEncoding();
    }
	
    // Returns the body type.
    public PKIMessageBody.Type getType() {
		return TYPE;
    }
	
    // <p>Returns the hashes of all certificates in this message. </p>
    //
    // @returns an <code>Enumeration</code> of <code>byte[]</code> values,
    //		each representing a certificate this message has a status for.
    //
    public Enumeration certHashes () {
		// Copies the keys into a new Vector, so the order follows the Hashtable, not the encoding
		// order.
		Vector v = new Vector();
		Enumeration keys = byHash.keys();
		while (keys.hasMoreElements())
		    v.addElement(((KeyHash)keys.nextElement()).getValue());

		return v.elements();
    }
	
    // <p>Return the status for the given certificate hash. </p>
    //
    // @param certHash the hash for which the status is requested.
    // @return the status for the certificate specified by the given hash.
    //		A missing status is returned as "granted".
    //		null is returned if this message has no status for the
    //		given hash.
    //
    public PKIStatusInfo getStatusInfo (byte[] certHash) {
		// Lookup is by byte content through KeyHash; a different array with the same bytes finds
		// the entry.
		ASN1Sequence status = (ASN1Sequence)byHash.get(new KeyHash(certHash));
		if (status == null)
		    return null;

		// last element missing means success
		if ((status.size() >= 3) && (status.elementAt(2) != null))
	    	return (PKIStatusInfo)status.elementAt(2);
		else
		    return GRANTED_INFO;
    }

    /**
     * Same lookup as the hash variant, but keyed by the BigInteger value of certReqId.
     */
    public PKIStatusInfo getStatusInfo (BigInteger certReqId) {
		ASN1Sequence status = (ASN1Sequence)byCertReqId.get(certReqId);
		if (status == null)
		    return null;

		// last element missing means success
		if ((status.size() >= 3) && (status.elementAt(2) != null))
			return (PKIStatusInfo)status.elementAt(2);
		else
		    return GRANTED_INFO;
    }
		
    // <p>Construct a new CertConfirm from an input stream. </p>
    //
    // @see Streamable
    //
    public CertConfirm (InputStream in) throws IOException {
		super();
		byCertReqId = new Hashtable();  
		statusList = new Vector();
		input(in);
    }
	
    // <p>Parse the contents of the given input stream as a CertConfirm
    // body. </p>
    //
    // @param in the input stream from which to construct a CertConfirm.
    // @exception IOException if an error occurs reading or parsing the contents.
    //
    public void input (InputStream in) throws IOException {
		// Drops any cached encoding before it is replaced by the parsed sequence below.
		resetEncoding();
		// The whole body is read first, and parsing then runs over a stream of this sequence, so
		// the cached encoding matches what was read.
		encoded = new ASN1Sequence(in);
		ASN1ConstructedInputStream sin =
	    	new ASN1SequenceInputStream(Utils.toStream(encoded));

		// Clearing happens only after the outer sequence has been read, so a read failure there
		// leaves the old contents intact.
		byHash.clear();
		byCertReqId.clear();
		statusList.removeAllElements();

		while (sin.hasMoreData()) {
		    ASN1ConstructedInputStream fin =
				new ASN1SequenceInputStream(sin);
	
			byte[] certHash = ASN1OctetString.inputValue(fin);
			java.math.BigInteger id = ASN1Integer.inputValue(fin);
	    	// The status is optional; when only the hash and id are present, the entry behaves as
	    	// granted.
	    	PKIStatusInfo status = (fin.hasMoreData()) ?
				new PKIStatusInfo(fin) : null;

			fin.terminate();

			// Rebuilds an entry in the same shape that addCertificate uses, so lookups and
			// encoding treat parsed and added entries alike.
			ASN1Sequence duplicate = new ASN1Sequence();
			duplicate.addElement(new ASN1OctetString(certHash));
			duplicate.addElement(new ASN1Integer(id));
			if(status != null)
				duplicate.addElement(status);
	
			// Duplicate hashes or ids are rejected as a format error. Entries read before the
			// failure stay in the tables.
			Object old = byHash.put(new KeyHash(certHash), duplicate);
			if (old != null) {
			    throw new ASN1FormatException
							("Duplicate certificate status on input");
			}

			old = byCertReqId.put(id, duplicate);
			if (old != null) {
	    		throw new ASN1FormatException
							("Duplicate certificate status on input");
			}
	    
			statusList.addElement(duplicate); 
		}

		sin.terminate();
    }
	
    // <p>Clear the encoded form of this message. </p>
    //
    void clearState() {
		encoded = null;
    }	
	
    /**
     * Hashes the certificate's full encoding with the digest of its own signature algorithm: MD5,
     * MD2 or SHA-1. Any other algorithm is rejected.
     */
    private byte[] digestOf (X509 cert) 
	throws AlgorithmIdentifierException {

		ASN1ObjectID signAlg = cert.getSigAlgOID();
		MessageDigest hasher = null;
	
		// Use the hash algorithm of the certificate's signature algorithm
		if (signAlg.equals(AlgID.md5WithRSAEncryption.getOID())) {
		    hasher = MessageDigest.getInstance(AlgID.md5);
		} else if (signAlg.equals(AlgID.md2WithRSAEncryption.getOID())) {
		    hasher = MessageDigest.getInstance(AlgID.md2);
		} else if (
			signAlg.equals(AlgID.sha_1WithRSAEncryption.getOID()) ||
			signAlg.equals(AlgID.dsaWithSHA.getOID()) ||
			signAlg.equals(AlgID.dsaWithSHA1.getOID()) ||
			signAlg.equals(AlgID.dsaWithSHA1Old.getOID()) ){

	    	hasher = MessageDigest.getInstance(AlgID.sha_1);
		}

		if (hasher == null)
		    throw new AlgorithmIdentifierException (
				"Unknown cert signature hash algorithm: " + signAlg);
        
		return hasher.computeDigest(Utils.toBytes(cert));
    }

    public String toString () {
		return TYPE + " { " +
				"statusList = " + Utils.toString(statusList) +
				" }";
    }
	
    // Wraps a certificate hash so that it can be used as a Hashtable key
    // compared by content.
    private class KeyHash {
		byte[] bytes;
    
		KeyHash (byte[] bytes) {
	    	this.bytes = bytes;
		}
      
		public byte[] getValue() {
	    	return bytes;
		}
		
		/**
		 * Hashes the bytes through BigInteger, so equal arrays give equal codes; an empty array
		 * makes BigInteger throw.
		 */
		public int hashCode () {
			return new BigInteger(bytes).hashCode();
		}
		
		public boolean equals(Object other) {
			if (other == null)
				return false;
      
            // The class check keeps keys comparable only with other KeyHash instances.
            if (other.getClass() != this.getClass())
                return false;

            return Utils.areEqual(this.bytes, ((KeyHash) other).bytes);
        }
    }

}
