package com.ixvetro.cert.cms;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1SetInputStream;
import com.ixvetro.cert.CRL;
import com.ixvetro.cert.X509;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * OriginatorInfo
 * 
 * From CMS:
 * <pre>
 * OriginatorInfo ::= SEQUENCE {
 * 	     certs  [0]  IMPLICIT CertificateSet OPTIONAL,
 * 	     crls   [1]  IMPLICIT CertificateRevocationLists OPTIONAL }
 * </pre>
 * 
 */
public class OriginatorInfo implements ASN1Object {
    /**
     * Cached SEQUENCE built from the two vectors. Every mutator sets it back to null so the next
     * output or length call rebuilds it.
     */
    private ASN1Sequence encodedSequence = null;

    private Vector certificates;

    private Vector revocationLists;

    /**
     * Output a DER representation of the object to the specified stream
     * 
     * @param out
     *          the stream to which to write the object.
     * @exception IOException
     *              if an error occurs writing to the stream.
     */
    public void output(OutputStream out) throws IOException {
        // Output and length share the cached sequence, so each one encodes the same bytes.
        buildSequence().output(out);
    }
    
    /**
     * add a Revocation List to this structure
     * 
     * @param crl the Revocation List
     *      
     */
    public void addCRL(CRL crl) {
    	if (revocationLists == null)
    		revocationLists = new Vector();
    	revocationLists.addElement(crl);
        encodedSequence = null;
    }
    
    public Vector getCertificateSet() {
    	return certificates;
    }

    /**
     * Reads a DER representation of the object from an input stream, and sets
     * the state of the object to the read in value
     * 
     * @param in
     *          the input stream to read from
     */
    public void input(InputStream in) throws IOException {
    	// Each field is optional, but certificates at tag [0] must come before CRLs at tag [1].
    	ASN1ConstructedInputStream inSeq = new ASN1SequenceInputStream(in);
    	
    	if (inSeq.hasMoreData() && inSeq.getCurrentTag() == 0) {
    		// The implicit [0] tag replaces the SET tag. Retagging it as SET (17) lets
    		// ASN1SetInputStream parse the body.
    		inSeq.setCurrentTag(17);
    		ASN1ConstructedInputStream inSet = new ASN1SetInputStream(inSeq);
    		// An empty SET leaves the vector null, so re-encoding omits the field. Existing
    		// vectors are appended to rather than replaced.
    		while (inSet.hasMoreData()) {
    			if (certificates == null)
    				certificates = new Vector();
    			certificates.addElement(new X509(inSet));
    		}
    		inSet.terminate();
    	}
    	
    	if (inSeq.hasMoreData() && inSeq.getCurrentTag() == 1) {
    		// Same retagging for the implicit [1] CRL set.
    		inSeq.setCurrentTag(17);
    		ASN1ConstructedInputStream inSet = new ASN1SetInputStream(inSeq);
    		while (inSet.hasMoreData()) {
    			if (revocationLists == null)
    				revocationLists = new Vector();
    			revocationLists.addElement(new CRL(inSet));
    		}
    		inSet.terminate();
    	}
        // Fails if anything follows the CRL field.
        inSeq.terminate();
    }

    public Vector getCertificateRevocationLists() {
    	return revocationLists;
    }

    /**
     * add a Certificate to this structure
     * 
     * @param x509 the Certificate
     *      
     */
    public void addCertificate(X509 x509) {
    	if (certificates == null)
    		certificates = new Vector();
    	certificates.addElement(x509);
        encodedSequence = null;
    }
    /**
     * Construct a CMS OriginatorInfo from a Vector of Certificate and Revocation Lists
     * 
     * @param certs
     *          A Vector of com.ixvetro.cert.X509 objects
     * @param crls
     *          A Vector of com.ixvetro.cert.CRL objects 
     * 
     */
    public OriginatorInfo(Vector certs, Vector crls) {
    	// The vectors are kept by reference, not copied. Later changes made through the caller's
    	// vectors do not clear an already built cache.
    	certificates = certs;
    	revocationLists = crls;
        encodedSequence = null;
    }
    
    /**
     * add Certificate(s) to this structure
     * 
     * @param V the Vector containing Certificate(s): com.ixvetro.cert.X509
     *      
     */
    public void addCertificate(Vector V) {
    	if (certificates == null)
    		certificates = new Vector();
    	// A null vector throws NullPointerException here, before anything is added.
    	int count = V.size();
    	for (int i = 0; i < count; i++)
    		certificates.addElement(V.elementAt(i));
        encodedSequence = null;
    }

    /**
     * Get the length of the DER representation of the object.
     * 
     * @return the length of the DER representation.
     */
    public int length() {
        return buildSequence().length();
    }

    /**
     * keep an internal representation of the object as an ASN1Sequence
     * containing ASN1Objects.
     */
    private ASN1Sequence buildSequence() {
        // A null vector omits its field. An empty, non-null vector still emits an empty tagged
        // element.
        if (encodedSequence == null) {
            encodedSequence = new ASN1Sequence(); 
            if (certificates != null)
            	encodedSequence.addElement(new ASN1GenericConstructed( certificates, 0));
            if (revocationLists != null)
            	encodedSequence.addElement(new ASN1GenericConstructed( revocationLists, 1));
            	}
        return encodedSequence;
    }

    /**
     * Constructor
     */
    public OriginatorInfo() {
    }

    /**
     * Construct a OriginatorInfo from its DER representation
     * 
     * @param in
     *          the input stream containing the DER.
     * @exception IOException
     *              if an error occurs reading the stream, or the stream does not
     *              contain properly formatted DER form of the object.
     */
    public OriginatorInfo(InputStream in) throws IOException {
        input(in);
        // input does not clear the cache itself, so the constructor does.
        encodedSequence = null;
    }
	public void addCRL(Vector V) {
    	if (revocationLists == null)
    		revocationLists = new Vector();
    	// A null vector throws NullPointerException here, before anything is added.
    	int count = V.size();
    	for (int i = 0; i < count; i++)
    		revocationLists.addElement(V.elementAt(i));
        encodedSequence = null;
	}
}
