/*
 * Writes CMS SignedData as an output stream. Each content byte written is fed to one MessageDigest
 * per distinct digest AlgorithmIdentifier among the signer specs, and then passed to a
 * CMSContentEncryptor that encodes the encapsulated content. The header (optional ContentInfo
 * wrapper, SEQUENCE, version, digestAlgorithms, content header) is written lazily, either on the
 * first write or at terminate. terminate finalizes the digests, finishes the content, writes
 * certificates, CRLs and one SignerInfo per spec, then closes the open indefinite-length
 * encodings. close calls terminate only if it has not run yet.
 */
package com.ixvetro.cert.cms;

import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Set;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.cert.AttributeSet;
import com.ixvetro.cert.CRL;
import com.ixvetro.cert.Certificate;
import com.ixvetro.cert.X509;
import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.DigestInfo;
import com.ixvetro.crypto.MessageDigest;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.Signature;
import com.ixvetro.crypto.SignatureException;
import com.ixvetro.utils.OutputGenerationException;
import com.ixvetro.utils.Streamable;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Output stream producing CMS SignedData content; the signatures are
 * computed when the stream is terminated.
 */
public class CMSSignedDataOutputStream extends CMSOutputStream
{
  /**
   * Connector form: streaming defaults to true, and the stream counts as outermost.
   */
  public CMSSignedDataOutputStream(CMSOutputConnector connector,
				   Vector signerSpecs,
				   Vector certificates,
				   Vector crls,
				   ASN1ObjectID contentType)
    throws AlgorithmIdentifierException
  {
    this(connector,signerSpecs,certificates,crls,contentType,true);
  }

  /**
   * Content type defaults to id-data, with streaming off.
   */
  public CMSSignedDataOutputStream(OutputStream stream,
				   Vector signerSpecs,
				   Vector certificates,
				   Vector crls)
    throws AlgorithmIdentifierException
  {
    this(stream,signerSpecs,certificates,crls,CMS.id_data,false);
  }

  public CMSSignedDataOutputStream(OutputStream stream,
				   Vector signerSpecs,
				   Vector certificates,
				   Vector crls,
				   ASN1ObjectID contentType)
  throws AlgorithmIdentifierException
  {
    this(stream,signerSpecs,certificates,crls,contentType,false);
  }

  /**
   * With outermost false, writeHeader emits its own ContentInfo wrapper, and terminate closes that
   * wrapper with two extra end-of-contents markers.
   */
  public CMSSignedDataOutputStream(OutputStream stream,
				   Vector signerSpecs,
				   Vector certificates,
				   Vector crls,
				   ASN1ObjectID contentType,
				   boolean streaming)
    throws AlgorithmIdentifierException
  {
    super(stream);
    headerWritten=false;
    this.signerSpecs=signerSpecs;
    this.certificates=certificates;
    this.crls=crls;
    this.contentType=contentType;
    this.streaming=streaming;
    outermost=false;

    initDigests();
  }

  /**
   * With outermost true, no ContentInfo wrapper is written here. terminate instead casts the
   * connector's stream to CMSOutputStream and terminates it, so that stream must be one.
   */
  public CMSSignedDataOutputStream(CMSOutputConnector connector,
				   Vector signerSpecs,
				   Vector certificates,
				   Vector crls,
				   ASN1ObjectID contentType,
				   boolean streaming)
    throws AlgorithmIdentifierException
  {
    super(connector.getOutputStream());
    headerWritten=false;
    this.signerSpecs=signerSpecs;
    this.certificates=certificates;
    this.crls=crls;
    this.contentType=contentType;
    this.streaming=streaming;
    outermost=true;

    initDigests();
  }


  public void terminate()
  throws IOException
  {
    Enumeration e;

    // Digests are finalized before writeTrailer, because writeTrailer reads getDigestBits for each
    // signer.
    for (e=digests.elements();e.hasMoreElements();) {
      MessageDigest dig = (MessageDigest)e.nextElement();
      dig.computeCurrent();
    }

    // Writes the header even when no content was written, so empty content still yields a complete
    // structure.
    writeHeader();
    contentStream.finish();

    writeTrailer();

    // terminate SignedData sequence
    ASN1Utils.outputEndOfContents(out);

    // now terminate the explicit tag and ContentInfo
    if (!outermost) {
      ASN1Utils.outputEndOfContents(out); // Content-Specific
      ASN1Utils.outputEndOfContents(out); // ContentInfo
    } else {
      ((CMSOutputStream)out).terminate(); // encapsulated
    }
    terminated=true;
  }

  public void close()
  throws IOException
  {
    if (!terminated) {
      terminate();
    }
    super.close();
  }

  public ASN1ObjectID getExposedContentType()
  {
    return CMS.id_signedData;
  }


  /**
   * The digest covers the raw content bytes as the caller supplies them, not their encoded form.
   */
  public void write(int c)
  throws IOException
  {
    Enumeration e;

    for (e=digests.elements();e.hasMoreElements();) {
      MessageDigest dig = (MessageDigest)e.nextElement();
      dig.update((byte)c);
    }

    writeHeader();
    contentStream.write(c);
  }


  public void write(byte[] b,
		    int off,
		    int len)
  throws IOException
  {
    Enumeration e;


    for (e=digests.elements();e.hasMoreElements();) {
      MessageDigest dig = (MessageDigest)e.nextElement();
      dig.update(b,off,len);
    }

    writeHeader();
    contentStream.write(b,off,len);
  }
  

  /**
   * Signers that share a digest AlgorithmIdentifier share one MessageDigest in the table. With no
   * signer specs the table stays empty.
   */
  private void initDigests()
  throws AlgorithmIdentifierException
  {
    Enumeration e;

    digests=new Hashtable();

    // initialize digests
    for (e=signerSpecs.elements();e.hasMoreElements();) {
      AlgorithmIdentifier digID =
	((CMSSignerInfoSpec)e.nextElement()).getDigestAlgID();
      if (digests.get(digID)==null) {
	digests.put(digID,MessageDigest.getInstance(digID));
      }
    }

  }

  /**
   * The headerWritten flag makes this run once, whichever of write or terminate calls it first.
   */
  private void writeHeader()
  throws IOException
  {
    if (!headerWritten) {
      Enumeration e;

      if (!outermost) {
	// ContentInfo
	ASN1Utils.outputHeader(out,
			       16,
			       0);
	
	CMS.id_signedData.output(out);
	// Tag 16 is a universal SEQUENCE. The 128 argument here gives the context-specific [0] that
	// terminate later closes.
	ASN1Utils.outputHeader(out,0,
			       128);
      }
      ASN1Utils.outputHeader(out,
			     16,
			     0);
      
      // version number; calculated
      boolean version1=true;
      if (signerSpecs!=null) {
	for (e=signerSpecs.elements();e.hasMoreElements()&&version1;) {
	  CMSSignerInfoSpec spc = (CMSSignerInfoSpec)e.nextElement();
	  if (spc.isSPKI()) {
	    version1=false;
	  }
	}
      }
      // non-X.509 certificates also require version 3
      if (certificates!=null) {
      	for (e=certificates.elements();e.hasMoreElements()&&version1;) {
     	   Certificate c = (Certificate)e.nextElement();
     	   if (!(c instanceof X509)) {
     	     version1=false;
     	   }
      	}
      }      	 
      if (!contentType.equals(CMS.id_data)) {
	version1=false; 
      }
      
      if (version1) {
	ASN1Integer.outputValue(out,1);
      } else {
	ASN1Integer.outputValue(out,3);
      }

      // digestAlgorithms
      ASN1Set set = new ASN1Set(digests.keys());
      set.setEncodingType(0); // set
      set.output(out);

      // Content Info (finish header, but not contents)
      contentStream=
	new CMSContentEncryptor(out,contentType,streaming);
      // The flag passed is true only when at least one signer spec is present.
      if (signerSpecs!= null && signerSpecs.size()>0) { 
	contentStream.writeContentHeader(true);
      } else {
	contentStream.writeContentHeader(false);
      }
      headerWritten=true;
    }
  }
  /**
   * Certificates go under [0] and CRLs under [1], written only when their Vector is non-null. An
   * empty non-null Vector still yields an empty tagged block.
   */
  private void writeTrailer() throws IOException
  { 
    // now output trailer
    // add certificates
    Enumeration e;
    if (certificates!=null) {
      ASN1Utils.outputHeader(out,
			     0,
			     128);
      for (e=certificates.elements();e.hasMoreElements();) {
	// Each certificate is output through the Streamable type, so non-X509 entries are accepted.
	Streamable cert = (Streamable)e.nextElement();
	cert.output(out);
      }
      ASN1Utils.outputEndOfContents(out);
    }

    if (crls!=null) {
      ASN1Utils.outputHeader(out,
			     1,
			     128);
      for (e=crls.elements();e.hasMoreElements();) {
	CRL crl = (CRL)e.nextElement();
	crl.output(out);
      }
      ASN1Utils.outputEndOfContents(out);
    }

    // generate Signer List
    // SignerInfos ::= SET OF SignerInfo
    ASN1Utils.outputHeader(out,
			   17,
			   0);

    for (e=signerSpecs.elements();e.hasMoreElements();) {
      CMSSignerInfoSpec spec = (CMSSignerInfoSpec)e.nextElement();

      // need to get the right digest; we might not be using SHA-1!
      MessageDigest dig=
	(MessageDigest)digests.get(spec.getDigestAlgID());

      byte[] hp,toDigest;
      
      // if normal data, with no attributes,
      // then the thing we RSA sign is the
      // digest
      AttributeSet attributes =spec.getAuthenticatedAttributes();
      // Signed attributes are used when the spec supplies some or the content type is not id-data.
      // In that case the signature covers the encoded attribute set, not the content digest.
      if (!contentType.equals(CMS.id_data)||attributes!=null) {
	// otherwise we have to fit it in an attribute set,
	// which also contains the content-type attribute.
	
	
	if (attributes==null) {
	  attributes=new AttributeSet();
	}
	
	// add content type attribute
	attributes.addAttribute(CMS.id_contentType,
				contentType);

	// add messageDigest attribtue
	attributes.addAttribute(CMS.id_messageDigest,
				new ASN1OctetString(dig.getDigestBits()));

	// compute digest of attribute set
	try {
	  // this is not dig
	  MessageDigest dig2 = 
	    MessageDigest.getInstance(spec.getDigestAlgID());
	  hp = dig2.computeDigest(Utils.toBytes(attributes));
	} catch (AlgorithmIdentifierException ex) {
	  throw new IOException(ex.toString());
	}
      } else {
	hp=dig.getDigestBits();
      }


      // sign toDigest
      byte[] signedDigest;
      PrivateKey signerKey=spec.getSignerKey();

      // For RSA the hash is wrapped in a DigestInfo naming the digest algorithm. Other algorithms
      // sign the bare hash.
      if (spec.getDigestEncryptionAlgID().equals(AlgID.rsaEncryption)) {
	// with RSA, we need also to store the digest type
	DigestInfo digInfo = new DigestInfo(spec.getDigestAlgID(),hp);
	toDigest=Utils.toBytes(digInfo);
      } else {
	toDigest=hp;
      }

      try {
	Signature sig=Signature.getInstance(signerKey);
	sig.setHash(toDigest);
	signedDigest=sig.sign();
      } catch (SignatureException ex) {
	// Signature failures are rethrown as OutputGenerationException.
	throw new OutputGenerationException(ex);
      }
      
      // generate signed structure
      CMSSignerInfo signer;
      // The signer is identified by issuer and serial number unless it uses an SPKI identifier
      // (64 or 160 bits, as the spec chose).
      if (!spec.isSPKI()) {
	// The same attributes, including the added contentType and messageDigest entries, are stored
	// in the SignerInfo, so verifiers can rebuild the signed bytes.
	signer=new CMSSignerInfo(spec.getIssuerAndSerialNo(),
				 spec.getDigestAlgID(),
				 spec.getDigestEncryptionAlgID(),
				 attributes,
				 spec.getUnauthenticatedAttributes(),
				 signedDigest);
      } else {
	// Public key info hash signing
	signer = new CMSSignerInfo(spec.getActiveSPKI(),
				   spec.getDigestAlgID(),
				   spec.getDigestEncryptionAlgID(),
				   attributes,
				   spec.getUnauthenticatedAttributes(),
				   signedDigest);
      }

      // generate output
      signer.output(out);    
    }

    // end set
    ASN1Utils.outputEndOfContents(out);
    
  }

  private Vector crls;
  private Vector certificates;
  /**
   * Maps each digest AlgorithmIdentifier to its running MessageDigest.
   */
  private Hashtable digests;
  private boolean outermost;

  private boolean headerWritten;

  /**
   * Stays null until writeHeader creates it.
   */
  private CMSContentEncryptor contentStream;
  private boolean streaming=false;
  private Vector signerSpecs;
  /**
   * Set by terminate, so that close does not terminate a second time.
   */
  private boolean terminated=false;
  private ASN1ObjectID contentType;

}
