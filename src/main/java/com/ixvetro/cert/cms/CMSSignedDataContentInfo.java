/*
 * Holds a CMS signed-data structure in memory: the enclosed content, optional certificate and CRL
 * lists, and signer infos keyed by issuer-and-serial or by hex SPKI string. Signers come in
 * through addSignature or addSignerInfo, or from parsing in inputContent. verify and
 * verifySignature check a signer against the enclosed content or against content passed in.
 * getExposedContent builds the SEQUENCE encoding once and caches it in exposedContent, and every
 * mutator calls update(), which clears that cache so the next encoding shows the change. The
 * version field is set either while parsing or as a side effect of encoding.
 */
package com.ixvetro.cert.cms;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1Set;
import com.ixvetro.ASN1.ASN1SetInputStream;
import com.ixvetro.cert.AttributeSet;
import com.ixvetro.cert.CRL;
import com.ixvetro.cert.Certificate;
import com.ixvetro.cert.CertificateTrustPolicy;
import com.ixvetro.cert.CertificateVerifier;
import com.ixvetro.cert.IssuerAndSerialNo;
import com.ixvetro.cert.X509;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.AuthenticationException;
import com.ixvetro.crypto.InvalidKeyException;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.SignatureException;
import com.ixvetro.utils.FixedByteArrayOutputStream;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.UnsyncByteArrayOutputStream;
import com.ixvetro.utils.Utils;
import com.ixvetro.utils.VersionException;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class CMSSignedDataContentInfo extends CMSContentInfo
{


    /**
     * Holds 1 or 3; stays null until getExposedContent computes it or inputContent reads it, which
     * is why getVersionNumber may trigger a full encoding.
     */
    private ASN1Integer version;
    private CMSContentInfo enclosed;
    private Vector certificates;
    private Vector crls;
    private Hashtable signerInfos; //IssuerAndSerialNo (V1) or hex SPKI string (V3)
    /**
     * When true, the enclosed content info is written with the codec's second argument false;
     * inputContent also sets it when the parsed content is detached.
     */
    private boolean externalSignature = false;

    //cached encoding of the content
    private byte[] exposedContent = null;

    /**
     * Leaves enclosed and signerInfos null; inputContent fills both when the object is read from
     * input.
     */
    public CMSSignedDataContentInfo()
    {
	super(CMS.id_signedData);
    }

    public Enumeration signers()
    {
	return signerInfos.elements();
    }


    public void addSignature(AttributeSet signedAttrs,
			     PrivateKey pk, X509 c,
			     AlgorithmIdentifier digestAlgorithm,
			     AlgorithmIdentifier signatureAlgorithm,
			     AttributeSet unsignedAttrs)
	throws InvalidKeyException, SignatureException, AlgorithmIdentifierException
    {
	// The signer info is computed over the current enclosed content; a later setEnclosed only
	// clears the cached encoding and leaves existing signer infos unchanged.
	CMSSignerInfo signer = new CMSSignerInfo(enclosed,
						signedAttrs,
						pk,
						c,
						digestAlgorithm,
						signatureAlgorithm,
						unsignedAttrs);

	addSignerInfo(c, signer);

    }

    /**
     * Degenerate means content present but no signers; with no enclosed content at all this
     * reports false.
     */
    public boolean isDegenerate()
    {
	if (enclosed == null)
	    return false;

	if (signerInfos.size() == 0)
	    return true;
	else return false;
    }

    public void verify(CertificateTrustPolicy ctp)
	throws AuthenticationException
    {
	verify(ctp, enclosed);
    }


    public ASN1Integer getVersion()
    {
	return version;
    }

    public void addCertificate(X509 cert)
    {
	if (certificates == null) {
	    certificates = new Vector();
	}
	certificates.addElement(cert);
	update();
    }

    public void verifySignature(X509 cert, CMSContentInfo ci)
	throws AuthenticationException, AlgorithmIdentifierException, UnknownSignerException
    {
	// The signer lookup can throw UnknownSignerException before any check runs; passing ci lets a
	// detached signature be checked against content supplied separately.
	CMSSignerInfo csi = getSignerInfo(cert);
	csi.verifySignature(ci, cert.getPublicKey());
    }

    public CMSSignedDataContentInfo(CMSContentInfo eci)
    {
	super(CMS.id_signedData);
	if (eci == null)
	    throw new IllegalArgumentException("Null Content Info");
	enclosed = eci;
	signerInfos = new Hashtable();

    }

    public void verifySignature(X509 cert)
	throws AuthenticationException, AlgorithmIdentifierException, UnknownSignerException
    {
	verifySignature(cert, enclosed);
    }


    /**
     * Tries the issuer-and-serial key first, then the hex of the SPKI160 identifier, then the hex
     * of the SPKI64 one, covering the key forms that addSignerInfo and inputContent store.
     */
    public CMSSignerInfo getSignerInfo(X509 cert)
	throws AlgorithmIdentifierException, UnknownSignerException
    {
	CMSSignerInfo csi;
	csi = (CMSSignerInfo) signerInfos.get(new IssuerAndSerialNo(cert));
	if (csi == null) {
	    csi = (CMSSignerInfo)signerInfos.get(Utils.toHexString(CMSUtils.generateSPKI160(cert)));
	}
	if (csi == null) {
	    csi = (CMSSignerInfo)signerInfos.get(Utils.toHexString(CMSUtils.generateSPKI64(cert)));
	}

	if (csi == null) {
	    throw new UnknownSignerException("Signer is not present");
	}
	else return csi;
    }




    public String toString()
    {
	// An object with content and no signers is described by this short string alone.
	if (isDegenerate())
	    return "degenerate CMS 'signed-data' object";
	String detachedString = "";
	if (isDetached())
	    detachedString = " Detached ";
	String degenerateString = "";
	if (isDegenerate())
	    degenerateString = " Degenerate ";

	String externalString = "";
	if (isExternalSignature())
	    externalString = " ExternalSignature ";

	StringBuffer buf = new StringBuffer(detachedString +
					    degenerateString +
					    externalString +
					    "CMS 'signedData' object, encloses \n");
	buf.append(enclosed.toString());
	// getVersionNumber may build and cache the whole encoding just to learn the version.
	buf.append("Version: " + getVersionNumber().intValue() + "\n");

	buf.append(", " + Utils.plural(signerInfos.size(), "signature"));
	if (certificates != null)
	    buf.append(", " + Utils.plural(certificates.size(), "certificate"));
	if (crls != null)
	    buf.append(", " + Utils.plural(crls.size(), "CRL"));
	return buf.toString();
    }

    /**
     * Same as the six-argument overload except that store is passed through to the CMSSignerInfo
     * constructor.
     */
    public void addSignature(AttributeSet signedAttrs,
			     PrivateKey pk, X509 c,
			     AlgorithmIdentifier digestAlgorithm,
			     AlgorithmIdentifier signatureAlgorithm,
			     AttributeSet unsignedAttrs,boolean store)
	throws InvalidKeyException, SignatureException, AlgorithmIdentifierException
    {
	CMSSignerInfo signer = new CMSSignerInfo(enclosed,
						 signedAttrs,
						 pk,
						 c,
						 digestAlgorithm,
						 signatureAlgorithm,
						 unsignedAttrs,store);
	addSignerInfo(c, signer);
    }

    protected void setExposedContent(byte[] b)
    {
    	exposedContent = b;
    }



    /**
     * The structured CMS types (digested, signed, authenticated, encrypted, enveloped) count as
     * carried inline; any other type defers to the enclosed object, and missing content counts as
     * detached.
     */
    public boolean isDetached()
    {
	if (enclosed == null)
	    return true;
	ASN1ObjectID type = enclosed.getContentType();
	if(type.equals(CMS.id_digestedData) ||
	   type.equals(CMS.id_signedData) ||
	   type.equals(CMS.id_ct_authData) ||
	   type.equals(CMS.id_encryptedData) ||
	   type.equals(CMS.id_envelopedData))
	    return false;
	else return enclosed.isDetached();
    }


    protected byte[] getExposedContent()
    {
	if (exposedContent == null) {
	    if (enclosed == null)
		return null;
	    try {
		UnsyncByteArrayOutputStream ba = new UnsyncByteArrayOutputStream();

		// version 1 only if no signer uses SPKI, all certificates are X509 and the content is id-data
		boolean v1 = true;
		if (signerInfos != null) {
		    // The loop condition also tests v1, so scanning stops at the first SPKI signer.
		    for(Enumeration e = signerInfos.elements(); e.hasMoreElements() && v1;) {
			if(((CMSSignerInfo)e.nextElement()).isSPKI())
			    v1 = false;
		    }
		}
		if (certificates != null && v1) {
		    for(Enumeration e = certificates.elements(); e.hasMoreElements() && v1;) {
			if(!((Certificate)e.nextElement() instanceof X509))
			    v1 = false;
		    }
		}
		if (v1 && !enclosed.getContentType().equals(CMS.id_data))
		    v1 = false;

		// Example: one issuer-and-serial signer, only X509 certificates and id-data content gives
		// version 1; adding an SPKI signer or enclosing id-signedData gives 3.
		if (v1)
		    version = new ASN1Integer(1L);
		else version = new ASN1Integer(3L);
		version.output(ba);

		// Hashtable keys remove duplicates, so two signers with equal digest algorithm identifiers
		// put one entry into the SET.
		Hashtable ht = new Hashtable();
		for(Enumeration e = signerInfos.elements(); e.hasMoreElements();) {
		    ht.put(((CMSSignerInfo)e.nextElement()).getDigestAlgID(), "NOTHING");
		}
		new ASN1Set(ht.keys()).output(ba);

		// The codec receives the negation of externalSignature, so writeExternalSignature changes
		// how the enclosed content info is written.
		new ContentInfoCodec(enclosed, !externalSignature).output(ba);

		// Certificates and CRLs go under context tags 0 and 1, the tags inputContent looks for
		// when reading.
		if (certificates != null)
		    ASN1GenericConstructed.outputValue(ba, new ASN1Set(certificates).elements(), 0);
		if (crls != null)
		    ASN1GenericConstructed.outputValue(ba, new ASN1Set(crls).elements(), 1);

		new ASN1Set(signerInfos.elements()).output(ba);

		// The body is built in full first because the SEQUENCE header needs its length; header and
		// body are then copied into one array of exactly their combined size.
		byte[] body = ba.toByteArray();
		byte[] header = Utils.toBytes(ASN1Sequence.makeHeader(body.length));
		FixedByteArrayOutputStream out = new FixedByteArrayOutputStream(header.length + body.length);
		out.write(header, 0, header.length);
		out.write(body, 0, body.length);
		exposedContent = out.toByteArray();
	    }catch(IOException e) {
		throw new StreamableOutputException(e.toString());
	    }catch(NullPointerException e) {
		throw new StreamableOutputException("CMS Object is not initialized: " + e.toString());
	    }
	}
	return exposedContent;
    }

    public Vector getCertificates()
    {
	return certificates;
    }



    /**
     * A null vector is ignored; elements are appended one by one to this object's own list, so
     * later changes to the argument vector do not reach it.
     */
    public void addCRLs(Vector crls)
    {
	if(crls == null)
	    return;
	if(this.crls == null)
	    this.crls = new Vector();
	for(int i = 0; i < crls.size(); i++) {
	    this.crls.addElement(crls.elementAt(i));
	}
	update();
    }

    /**
     * Every mutator calls this, so the cached encoding is rebuilt the next time it is needed.
     */
    protected void update()
    {
	super.update();
	exposedContent = null;
    }

    /**
     * The null check is on ci, so null content is rejected.
     */
    public void setEnclosed(CMSContentInfo ci)
    {
	if (ci == null)
	    throw new IllegalArgumentException("Null Content Info");

	enclosed = ci;
	update();

	return;
    }


    public boolean isExternalSignature()
    {

    // True only when there is content, at least one signer, and the content reports itself
    // detached.
    if(enclosed == null)
	    return false;

	if (signerInfos.size() == 0)
	    return false;

	return enclosed.isDetached();
    }


    public BigInteger getVersionNumber()
    {
	if (version == null)
	    getExposedContent();
	return version.getValue();
    }


    /**
     * Equality is decided by hashCode, which hashes each object's full encoding.
     */
    public boolean equals(Object o)
    {
	if(!(o instanceof CMSSignedDataContentInfo))
	    return false;
	
	
	return this.hashCode() == ((CMSSignedDataContentInfo)o).hashCode();
    }
						       



    public java.util.Vector getCRLs()
    {
	return crls;
    }



    /**
     * Encodes the whole object through output and hashes the bytes as a String built with the
     * platform default charset.
     */
    public int hashCode()
    {
	try {
	    UnsyncByteArrayOutputStream ba = new UnsyncByteArrayOutputStream();
	    output(ba);
	    return new String(ba.toByteArray()).hashCode();
	}catch(IOException e) {
	    throw new StreamableOutputException(e.toString());
	}
    }


    public void addSignerInfo(X509 c, CMSSignerInfo signer)
	throws AlgorithmIdentifierException
    {
	// A signer whose key matches an existing entry replaces it, because the Hashtable keeps one
	// entry per key.
	if (signer.isSPKI())
	    signerInfos.put(Utils.toHexString(signer.getSPKI()), signer);
	else signerInfos.put(signer.getIssuerAndSerialNo(), signer);
	update();
    }


    public CMSSignedDataContentInfo(InputStream s)
	throws IOException
    {
	super(CMS.id_signedData);
	input(s);
    }


    public void writeExternalSignature(boolean b)
    {
	externalSignature = b;

	update();
    }

    public void addCertificates(Vector certs)
    {
	if(certs == null)
	    return;
	if(certificates == null) {
	    certificates = new Vector();
	}
	for(int i = 0; i < certs.size(); i++) {
	    certificates.addElement(certs.elementAt(i));
	}

	update();
    }


    public ASN1ObjectID getEnclosedContentType() {
    	return enclosed.getContentType();
    }

    public void verify(CertificateTrustPolicy ctp, CMSContentInfo ci)
	throws AuthenticationException
    {
	// The verifier is built only from the certificates and CRLs carried in this object.
	CertificateVerifier cv = ctp.makeCertificateVerifier(certificates, crls);
	X509 c;
	CMSSignerInfo csi;
	AuthenticationException lastException = null;

	// The first signer whose certificate validates and whose signature checks out ends with
	// success; signers with no valid certificate are skipped, and each AuthenticationException is
	// kept so the last one can be rethrown.
	for(Enumeration e = signers();e.hasMoreElements();) {
	    try {
		csi = (CMSSignerInfo) e.nextElement();
		c = cv.getValidCertificate(csi.getIssuerAndSerialNo());
		if(c != null) {
		    csi.verifySignature(ci, c.getPublicKey());
		    return;
		}
	    }catch(AuthenticationException ae) {
		lastException = ae;
	    }
	}
	// No recorded exception means no signer had a certificate the verifier accepted.
	if(lastException == null)
	    throw new AuthenticationException("Contains no signatures for which a certification path could be found.");
	else throw lastException;
    }

    public CMSContentInfo getEnclosed()
    {
    	return enclosed;
    }


    public void addCRL(CRL crl)
    {
	if(crls == null) {
	    crls = new Vector();
	}
	crls.addElement(crl);

	update();
    }



    protected void inputContent(InputStream s)
	throws IOException
    {
	ASN1ConstructedInputStream as = new ASN1SequenceInputStream(s);
	CMSSignerInfo csi;
	// Only versions 1 and 3 are accepted, the same two values getExposedContent produces.
	version = new ASN1Integer(as);
	if(version.equals(1) == false &&
	   version.equals(3) == false)
	    throw new VersionException("Expected Version 1 or 3 But Got " + version.getValue());
	// the digest algorithm set is skipped
	new ASN1SetInputStream(as).terminate(true);

	enclosed = (new ContentInfoCodec(as)).getCMSContentInfo();

	// An implicit [0] tag marks the certificate set; retagging it as 17, the SET tag, lets
	// ASN1SetInputStream read it, and a missing tag leaves certificates null.
	if(as.getCurrentTag() == 0) {
	    as.setCurrentTag(17);
	    certificates = new Vector();
	    ASN1ConstructedInputStream aso = new ASN1SetInputStream(as);
	    while(aso.hasMoreData()) {
		certificates.addElement(new X509(aso));
	    }
	    aso.terminate();
	}
	else certificates = null;

	// CRLs are read the same way under tag [1].
	if(as.getCurrentTag() == 1) {
	    as.setCurrentTag(17);
	    crls = new Vector();
	    ASN1ConstructedInputStream aso = new ASN1SetInputStream(as);
	    while(aso.hasMoreData()) {
		crls.addElement(new CRL(aso));
	    }
	    aso.terminate();
	}
	else crls = null;


	signerInfos = new Hashtable();
	ASN1ConstructedInputStream signers = new ASN1SetInputStream(as);
	while(signers.hasMoreData()) {
	    csi = new CMSSignerInfo(signers);
	    // The key follows each signer info's own version: version 1 needs issuer-and-serial, any
	    // other version needs an SPKI, matching the keys addSignerInfo uses.
	    if(csi.getVersion().equals(1)) {
		if(csi.getIssuerAndSerialNo() == null) {
		    throw new InvalidInputException("signed-data Version 1 must contain IASN as signer identifier");
		}
		signerInfos.put(csi.getIssuerAndSerialNo(), csi);
	    } else {
		if(csi.getSPKI() == null) {
		    throw new InvalidInputException("signed-data Version 3 must contain SPKI as signer identifier");
		}
		signerInfos.put(Utils.toHexString(csi.getSPKI()), csi);
	    }
	}

	signers.terminate();


	as.terminate();


	// Detached parsed content marks the signature as external, so encoding it again keeps that
	// form.
	if(enclosed.isDetached())
	    externalSignature = true;

    }






}
