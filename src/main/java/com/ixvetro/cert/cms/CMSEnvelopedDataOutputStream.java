/*
 * Streams CMS EnvelopedData. Each constructor generates a fresh content-encryption key and a
 * cipher from the algorithm ID but writes nothing. The first write, or terminate, calls
 * writeHeaders once. It emits the optional ContentInfo wrapper, the version, the originator info
 * and a SET of recipient infos, each wrapping that key. It then opens a
 * CMSEncryptedContentOutputStream that all later bytes pass through. terminate finishes the
 * encrypted content, adds the unprotected attributes and end-of-contents markers, and either
 * closes its own wrapper or terminates the enclosing stream. close runs terminate only if it has
 * not run yet.
 */
package com.ixvetro.cert.cms;

import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.cert.AttributeSet;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.Cipher;
import com.ixvetro.crypto.CipherException;
import com.ixvetro.crypto.InvalidKeyException;
import com.ixvetro.crypto.SymmetricKey;
import com.ixvetro.crypto.SymmetricKeyGenerator;
import com.ixvetro.utils.OutputGenerationException;
import com.ixvetro.utils.Streamable;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * An OutputStream class that will do encryption (enveloping).
 *
 **/
 
 
public class CMSEnvelopedDataOutputStream extends CMSOutputStream {

  /**
   * Passed to the encrypted-content stream's writeHeader to choose how that part is encoded.
   */
  private boolean indefinite;
  private ASN1ObjectID contentType;
  private AlgorithmIdentifier contentAlgorithm;

  private Vector recipientInfos;
  private Cipher cipher;
  private SymmetricKey contentKey;
  /**
   * Null until writeHeaders runs; after the headers, every write goes through this stream.
   */
  private CMSEncryptedContentOutputStream contentStream;
  private OriginatorInfo originatorInfo;
  private AttributeSet unprotectedAttributes;
  /**
   * True for connector-built streams. writeHeaders then skips the ContentInfo wrapper, and
   * terminate ends by terminating the enclosing CMSOutputStream instead of writing two more
   * closing markers.
   */
  private boolean nested;
  /**
   * Guards writeHeaders so the headers go out exactly once, on the first write or at terminate.
   */
  private boolean headerWritten=false;
  private boolean terminated=false;

  public ASN1ObjectID getExposedContentType() {
	return CMS.id_envelopedData;
	}

  public CMSEnvelopedDataOutputStream(OutputStream os,
		AlgorithmIdentifier contentAlgID,
		Vector recipientInfos)
		throws AlgorithmIdentifierException {
	    this(os,CMS.id_data,contentAlgID,
		recipientInfos,true,null,null);
	}

  public CMSEnvelopedDataOutputStream(OutputStream os,
		ASN1ObjectID contentType,
		AlgorithmIdentifier contentAlgID,
		Vector recipientInfos)
		throws AlgorithmIdentifierException {
	    this(os,contentType,contentAlgID,
		recipientInfos,true,null,null);
	}

  public CMSEnvelopedDataOutputStream(OutputStream os,
		ASN1ObjectID contentType,
		AlgorithmIdentifier contentAlgID,
		Vector recipientInfos,
		boolean indefinite)
		throws AlgorithmIdentifierException {
	    this(os,contentType,contentAlgID,
		recipientInfos,indefinite,null,null);
	}
	

  public CMSEnvelopedDataOutputStream(OutputStream os,
		ASN1ObjectID contentType,
		AlgorithmIdentifier contentAlgID,
		Vector recipientInfos,
		boolean indefinite,
		OriginatorInfo origInfo,
		AttributeSet unprotectedAttrs)
		throws AlgorithmIdentifierException {
	    super(os);
	this.contentType=contentType;
	// A fresh content key is generated per stream; every recipient info written later wraps this
	// same key.
	SymmetricKeyGenerator g=SymmetricKeyGenerator.getInstance(contentAlgID);
        contentKey=g.generateKey();
        cipher=null;
	// Key or cipher failures are rethrown as AlgorithmIdentifierException, so the constructor
	// declares a single checked exception.
	try {
            cipher=Cipher.getInstance(contentAlgID, contentKey);
	    }
	catch (InvalidKeyException e) {
	    throw new AlgorithmIdentifierException(e.toString());
	    }
	catch (CipherException c) {
	    throw new AlgorithmIdentifierException(c.toString());
	    }
        this.contentAlgorithm=contentAlgID;
	this.recipientInfos=recipientInfos;
	this.indefinite=indefinite;
	this.originatorInfo=origInfo;
	this.unprotectedAttributes=unprotectedAttrs;
	nested=false;
	}

    /**
     * Checking terminated means a close after an explicit terminate does not write the trailer a
     * second time.
     */
    public void close() throws IOException {
	if (!terminated) terminate();
	super.close();
	}

    public CMSEnvelopedDataOutputStream(CMSOutputConnector os,
		ASN1ObjectID contentType,
		AlgorithmIdentifier contentAlgID,
		Vector recipientInfos,
		boolean indefinite)
		throws AlgorithmIdentifierException {
	    // Writes into the connector's stream, which terminate later casts to CMSOutputStream, so
	    // the connector must supply one.
	    super(os.getOutputStream());
	SymmetricKeyGenerator g=SymmetricKeyGenerator.getInstance(contentAlgID);
        contentKey=g.generateKey();
        cipher=null;
	try {
            cipher=Cipher.getInstance(contentAlgID, contentKey);
	    }
	catch (InvalidKeyException e) {
	    throw new AlgorithmIdentifierException(e.toString());
	    }
	catch (CipherException c) {
	    throw new AlgorithmIdentifierException(c.toString());
	    }
        this.contentAlgorithm=contentAlgID;
	this.recipientInfos=recipientInfos;
	this.indefinite=indefinite;
	this.contentType=contentType;
	nested=true;
	}
	

	/**
	 * Headers are emitted lazily, which is why constructing the stream writes no bytes.
	 */
	public void write(int b) throws IOException {
	    writeHeaders();
	    contentStream.write(b);
	
	}

  public void write(byte[]b, int off, int len) throws IOException {
	writeHeaders();
	contentStream.write(b, off, len);
    }
  
    public void terminate() throws IOException {
	
	// Calling writeHeaders here means empty content still yields a complete structure with its
	// recipient infos.
	writeHeaders();
	contentStream.finish();
	
	// Unprotected attributes follow the encrypted content under implicit tag [1].
	if (unprotectedAttributes!=null)
	    ((Streamable)ASN1Utils.addImplicitTag(
		unprotectedAttributes,1)).output(out);
	
	// Closes the EnvelopedData SEQUENCE opened in writeHeaders.
	ASN1Utils.outputEndOfContents(out);
	
	
	// A standalone stream also closes the explicit [0] and the ContentInfo SEQUENCE that
	// writeHeaders opened for it.
	if (!nested) {
	    ASN1Utils.outputEndOfContents(out);
	    ASN1Utils.outputEndOfContents(out);
	    
	    }
	else
	    ((CMSOutputStream)out).terminate();
	
	terminated=true;
	}


    public CMSEnvelopedDataOutputStream(CMSOutputConnector os,
		ASN1ObjectID contentType,
		AlgorithmIdentifier contentAlgID,
		Vector recipientInfos,
		boolean indefinite,
		OriginatorInfo origInfo,
		AttributeSet unprotectedAttrs)
		throws AlgorithmIdentifierException {
	    super(os.getOutputStream());
	this.contentType=contentType;
	SymmetricKeyGenerator g=SymmetricKeyGenerator.getInstance(contentAlgID);
        contentKey=g.generateKey();
        cipher=null;
	try {
            cipher=Cipher.getInstance(contentAlgID, contentKey);
	    }
	catch (InvalidKeyException e) {
	    throw new AlgorithmIdentifierException(e.toString());
	    }
	catch (CipherException c) {
	    throw new AlgorithmIdentifierException(c.toString());
	    }
        this.contentAlgorithm=contentAlgID;
	this.recipientInfos=recipientInfos;
	this.indefinite=indefinite;
	this.originatorInfo=origInfo;
	this.unprotectedAttributes=unprotectedAttrs;
	nested=true;
	}
	
	
  private void writeHeaders() throws IOException {
	if (headerWritten) return;
	
	
	if (!nested) {
	    // ContentInfo wrapper: SEQUENCE, the enveloped-data OID, then the explicit context tag
	    // [0]. Each header opened here is matched by an end-of-contents marker in terminate.
	    ASN1Utils.outputHeader(out,16,0);
	    CMS.id_envelopedData.output(out);
	    ASN1Utils.outputHeader(out, 0, 128);
	    }
	
        ASN1Utils.outputHeader(out,16,0);
	// Version is 0 only when there is no originator info, no unprotected attributes, and every
	// recipient is key-transport without a SPKI; otherwise it is 2. Example: a single KEK
	// recipient sets version0 false in the loop, so 2 is written.
	boolean version0=true;
	if (originatorInfo!=null)
	    version0=false;
	Enumeration e=recipientInfos.elements();
	while (version0 && e.hasMoreElements()) {
            CMSRecipientInfoSpec spec=(CMSRecipientInfoSpec)e.nextElement();
            if (spec instanceof CMSKeyTransRecipientInfoSpec) {
                CMSKeyTransRecipientInfoSpec kt=(CMSKeyTransRecipientInfoSpec)spec;
                if (kt.getSPKI()!=null)
                    version0=false;
                }
            else {
                version0=false;
                }
            }
	if (unprotectedAttributes!=null)
	    version0=false;
	if (version0)
	    ASN1Integer.outputValue(out, 0);
	else {
	    ASN1Integer.outputValue(out, 2);
	    }
	// Originator info is written under implicit tag [0].
	if (originatorInfo!=null) 
	    ((ASN1GenericConstructed)ASN1Utils.addImplicitTag(originatorInfo,
	        0)).output(out);
	
	// SET of recipient infos, one per spec in vector order, each wrapping contentKey.
	ASN1Utils.outputHeader(out, 17, 0);
	try {
	    e=recipientInfos.elements();
	    while (e.hasMoreElements()) {
		CMSRecipientInfoSpec spec=(CMSRecipientInfoSpec)e.nextElement();
                if (spec instanceof CMSKeyTransRecipientInfoSpec) {
                    CMSKeyTransRecipientInfoSpec ktr=(CMSKeyTransRecipientInfoSpec)spec;
                    // Without a SPKI the recipient is identified by the getIASN value; with one,
                    // it is identified by the SPKI.
                    if (ktr.getSPKI()==null) {
                        CMSKeyTransRecipientInfo r=new CMSKeyTransRecipientInfo(contentKey, 
                                                        ktr.getRecipientKey(), 
                                                        ktr.getIASN(), 
                                                        ktr.getKeyEncryptionAlgID());
                        r.output(out);
                        }
                    else {
                        CMSKeyTransRecipientInfo r=new CMSKeyTransRecipientInfo(contentKey, 
                                                        ktr.getRecipientKey(), 
                                                        ktr.getSPKI(), 
                                                        ktr.getKeyEncryptionAlgID());
                        r.output(out);
                        }
                    }
                else if (spec instanceof CMSKEKRecipientInfoSpec) {
                    CMSKEKRecipientInfoSpec ktr=(CMSKEKRecipientInfoSpec)spec;
                    CMSKEKRecipientInfo r=new CMSKEKRecipientInfo(contentKey, ktr);
                    // KEK recipient infos are written under implicit tag [2].
                    ASN1GenericConstructed rtmp = 
                              (ASN1GenericConstructed) ASN1Utils.addImplicitTag(r,2);
                    rtmp.output(out);
                    }
                else {
                    // An unrecognised spec aborts here with headerWritten still false, after part
                    // of the header has already been written.
                    throw new IOException("unknown CMSRecipientInfo ");
                    }
		}
	    }
	catch (CipherException c) {
	    throw new OutputGenerationException(c);
	    }
	catch (InvalidKeyException i) {
	    throw new OutputGenerationException(i);
	    }
	catch (AlgorithmIdentifierException a) {
	    throw new OutputGenerationException(a);
	    }
	
	ASN1Utils.outputEndOfContents(out);
	
        // From here on, plaintext goes through this stream. It is encrypted with the cipher built
        // in the constructor and labelled with contentType.
        contentStream=new CMSEncryptedContentOutputStream(out, cipher, contentType);
        contentStream.writeHeader(indefinite);
	headerWritten=true;
	}
				
    }
