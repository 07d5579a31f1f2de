/*
 * Reads a CMS signed-data structure as a stream. The header (version, digest algorithm set, start
 * of the enclosed content) is parsed lazily on first use. Content bytes go to the caller and are
 * fed to one MessageDigest per declared algorithm, and the trailer (certificates, CRLs, signer
 * infos) is parsed once the content ends. headerRead and endReached make readHeader and
 * readTrailer run at most once each after they succeed. Trailer accessors call terminate, which
 * skips any unread content first, and verifySignature checks a signer against the digest computed
 * over the content.
 */
package com.ixvetro.cert.cms;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1SetInputStream;
import com.ixvetro.cert.CRL;
import com.ixvetro.cert.IssuerAndSerialNo;
import com.ixvetro.cert.X509;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.AuthenticationException;
import com.ixvetro.crypto.MessageDigest;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.Utils;
import com.ixvetro.utils.VersionException;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class CMSSignedDataInputStream extends CMSInputStream
{

    private ASN1Integer version;
    private ContentInfoInputStream s;
    private Hashtable digests; //AlgorithmIdentifier -> MessageDigest
    /**
     * contentInfoStream and explicitStream exist only when reading a raw stream; with a connector
     * the input already starts at the SignedData SEQUENCE.
     */
    private ASN1ConstructedInputStream signedDataStream, contentInfoStream, explicitStream;
    private ASN1ObjectID enclosedContentType;
    private Vector certificates;
    private Vector crls;
    private boolean fromConnector;
    private Hashtable signerInfos; //IssuerAndSerialNo (V1) or hex SPKI string (V3)

    private boolean headerRead = false;
    private boolean endReached = false;

    public Enumeration getDigestAlgIDs() throws IOException
    {
	readHeader();

	return digests.keys();
    }

    public ASN1ObjectID getEnclosedContentType() throws IOException
    {
	readHeader();
	return enclosedContentType;
    }


    public CMSSignedDataInputStream(InputStream is)
    {
	super(is);
	endReached = false;
	fromConnector = false;
    }

    public CMSSignedDataInputStream(CMSInputConnector c)
    {
	super(c.getInputStream());
	endReached = false;
	fromConnector = true;

    }

    public ASN1Integer getVersion() throws IOException
    {
	readHeader();
	return version;
    }

    /**
     * Skips any remaining content before returning the certificates from the trailer; the result
     * is null if the set was absent.
     */
    public Vector getCertificates() throws IOException
    {
	terminate();
	return certificates;
    }

    public Vector getCRLs() throws IOException
    {
	terminate();

	return crls;
    }

    /**
     * The digest used is the one built up over the content for the signer's algorithm, so a signer
     * whose algorithm was missing from the header set fails.
     */
    public void verifySignature(X509 cert)
	throws AuthenticationException, UnknownSignerException
    {
	if (!headerRead)
	    throw new AuthenticationException("No input read");
	try {
	    readTrailer();
	}catch(IOException e) {
	    throw new AuthenticationException("Not at end of stream");
	}

	CMSSignerInfo csi = getSignerInfo(cert);
	MessageDigest md = (MessageDigest)digests.get(csi.getDigestAlgID());
	if(md == null) {
	    throw new AuthenticationException("Message digest algorithm was not declared.");
	}
	// The signer info gets the content digest and content type, not the content itself.
	csi.verifyAuthenticatedSignature(md.getDigestBits(), enclosedContentType, cert.getPublicKey());
    }


    public CMSSignerInfo getSignerInfo(X509 cert)
	throws UnknownSignerException
    {
	CMSSignerInfo csi;
	// Tries issuer-and-serial first, then the SPKI64 hex key, then the SPKI160 hex key, the forms
	// readTrailer stores.
	csi = (CMSSignerInfo) signerInfos.get(new IssuerAndSerialNo(cert));
	if(csi == null) {
	    csi = (CMSSignerInfo)signerInfos.get(Utils.toHexString(CMSUtils.generateSPKI64(cert)));
	}
	if(csi == null) {
	    csi = (CMSSignerInfo)signerInfos.get(Utils.toHexString(CMSUtils.generateSPKI160(cert)));
	}

	if (csi == null) {
	    throw new UnknownSignerException("Specified signer could not be found");
	}
	else return csi;
    }


    public Enumeration signers() throws IOException
    {
	terminate();
	return signerInfos.elements();
    }


    public int available() throws IOException
    {
	readHeader();
	return s.available();
    }


    public BigInteger getVersionNumber()
	throws IOException
    {
	readHeader();
	return version.getValue();
    }


    public void reset() throws IOException
    {
	throw new IOException("mark/reset not supported");
    }


    public int read() throws IOException
    {
	java.util.Enumeration e;
	readHeader();
	int tmp;
	// Each byte returned also goes into every digest; -1 marks the end of content and triggers
	// parsing of the trailer.
	tmp = s.read();
	if (tmp != -1) {
	    for(e = digests.elements(); e.hasMoreElements();) {
		((MessageDigest)e.nextElement()).update((byte) tmp);
	    }
	}
	else {
	    readTrailer();
	}
	return tmp;
    }


    public int read(byte[] b, int off, int len)
	throws IOException
    {
	java.util.Enumeration e;
	readHeader();
	int tmp;
	// Only the tmp bytes actually read, starting at off, are digested.
	tmp = s.read(b, off, len);
	if(tmp != -1) {
	    for(e = digests.elements(); e.hasMoreElements();) {
		((MessageDigest)e.nextElement()).update(b, off, tmp);
	    }
	}
	else {
	    readTrailer();
	}
	return tmp;

    }

    public void terminate() throws IOException
    {
    	if (endReached)
    	    return;
    	readHeader();
    	// Skipped content does not pass through this class's read methods, so it is not fed to the
    	// digests.
    	s.skipContent();
    	readTrailer();
    }



    public boolean markSupported()
    {
	return false;
    }
    public void mark(int readLimit)
    {
    }

    public long skip(long n) throws IOException
    {
	throw new IOException("Skip not implemented.");
    }

    private void readHeader() throws IOException
    {
	if(headerRead)
	return;

	// A raw stream starts with the outer ContentInfo: the id-signedData OID, then the explicit [0]
	// wrapper around the SignedData SEQUENCE.
	if(!fromConnector) {
	    contentInfoStream = new ASN1SequenceInputStream(in);
	    if( !CMS.id_signedData.equals(new ASN1ObjectID(contentInfoStream)) )
	    throw new InvalidInputException("Content-type 'id-signedData' expected.");

	    explicitStream = new ASN1ConstructedInputStream(contentInfoStream, 0);

	    signedDataStream = new ASN1SequenceInputStream(explicitStream);
	} else {
	    signedDataStream = new ASN1SequenceInputStream(in);
	}

	version = new ASN1Integer(signedDataStream);
	if(version.equals(1) == false&&
	   version.equals(3) == false) {
	    throw new VersionException("Expected Version 1 or 3 but got " + version.getValue());
	}


	digests = new Hashtable();
	AlgorithmIdentifier ai;
	MessageDigest md;

	try {
	    ASN1ConstructedInputStream as = new ASN1SetInputStream(signedDataStream);

	    while(as.hasMoreData()) {
		ai = new AlgorithmIdentifier(as);
		// Repeated algorithm identifiers share one digest; an unrecognized one is reported as
		// InvalidInputException.
		if (digests.get(ai) == null) {
		    md = MessageDigest.getInstance(ai);
		    digests.put(ai, md);
		}

	    }
	    as.terminate();
	} catch(AlgorithmIdentifierException ae) {
	    throw new InvalidInputException("Unrecognized algorithm identifier or invalid parameters");
	}

	// The content stream is opened here, so enclosedContentType is known before any content byte
	// is read.
	s = new ContentInfoInputStream(signedDataStream);


	enclosedContentType = s.getContentType();


	// Set only after every header step has succeeded.
	headerRead = true;

    }


    private void readTrailer() throws IOException
    {
	if (endReached)
	    return;

	// The optional [0] certificates and [1] CRLs are retagged as SET (17) to be read; when a set
	// is absent its field stays null.
	if(signedDataStream.getCurrentTag() == 0) {
	    signedDataStream.setCurrentTag(17);
	    certificates = new Vector();
	    ASN1ConstructedInputStream as = new ASN1SetInputStream(signedDataStream);
	    while(as.hasMoreData()) {
		certificates.addElement(new X509(as));
	    }
	    as.terminate();
	}
	if(signedDataStream.getCurrentTag() == 1) {
	    signedDataStream.setCurrentTag(17);
	    crls = new Vector();
	    ASN1ConstructedInputStream as = new ASN1SetInputStream(signedDataStream);
	    while(as.hasMoreData()) {
		crls.addElement(new CRL(as));
	    }
	    as.terminate();
	}


	// The signer info set is required, so running out of data here is an error.
	if(signedDataStream.hasMoreData() == false) {
	    throw new InvalidInputException("Unexpected end of stream");
	}
	signerInfos = new Hashtable();
	ASN1ConstructedInputStream as = new ASN1SetInputStream(signedDataStream);
	while(as.hasMoreData()) {
	    CMSSignerInfo csi = new CMSSignerInfo(as);
	    // An SPKI identifier takes precedence over issuer-and-serial as the map key.
	    if(csi.getSPKI() != null) {
		signerInfos.put(Utils.toHexString(csi.getSPKI()), csi);
	    } else if(csi.getIssuerAndSerialNo() != null) {
		signerInfos.put(csi.getIssuerAndSerialNo(), csi);
	    } else throw new InvalidInputException("Signer Identifier must be IASN or SPKI");
	}
	as.terminate();

	signedDataStream.terminate();
	// The outer wrappers were opened only for a raw stream, so they are closed only then.
	if(!fromConnector) {
	    explicitStream.terminate();
	    contentInfoStream.terminate();
	}


	MessageDigest md;

	java.util.Enumeration e;
	// computeCurrent runs on every digest after the whole content has passed through, before
	// verifySignature reads getDigestBits.
	for(e = digests.elements(); e.hasMoreElements();) {
	    md = (MessageDigest) e.nextElement();
	    md.computeCurrent();
	}
	endReached = true;
    }


}
