package com.ixvetro.cert.cmp;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.AttributeTypeAndValueList;
import com.ixvetro.cert.cmp.attribute.RegistrationInfo;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.crypto.SignatureException;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.OIDManager;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CertReqMsg implements ASN1Object {

    private CertRequest certRequest;
    private ProofOfPossession pop;
    private AttributeTypeAndValueList regInfo;
	
    private transient ASN1Object encoded;
	
    private void clearEncoding(){
	encoded = null;
    }
  
    public CertReqMsg() {}
    
  /**
   * Construct a CertReqMsg with no proof of posession.
   *
   * @param certReq
   *
   */
  public CertReqMsg(CertRequest certReq) {
	this.certRequest = certReq;
  }
  
  /**
   * Construct a CertReqMsg with a proof-of-possession that is not
   * a signature.
   *
   * @param certReq
   * @param pop a non-signature proof of possession
   */
  public CertReqMsg(CertRequest certReq, ProofOfPossession pop) {
	this(certReq);
	this.pop = pop;
    // Checked after pop is assigned and dereferenced, so a null pop fails with
    // NullPointerException here.
    if (pop.getType() == ProofOfPossession.Type.SIGNATURE) {
		throw new IllegalArgumentException("SignaturePOP not allowed");
    }
  }

    /**
     * Construct a CertReqMsg with signature proof of posession. Proof
     * of posession uses a random bits source returned by <code>RandomBitsSource.getDefault()</code>.
     * If the proof of posession already carries a signature, it is used as is.
     *
     * @param certReq
     * @param pop a signature proof of posession
     * @param key key to be used in signing
     * @throws SignatureException in case of signature errors
     */
  public CertReqMsg(CertRequest certReq,
					SignaturePOP pop,
					PrivateKey key
					) throws SignatureException {
	  this(certReq, pop, key, RandomBitsSource.getDefault ());
  }

    /*
     * Same as above, with the given random bits source used for signing.
     */
  public CertReqMsg(CertRequest certReq,
    				SignaturePOP pop,
					PrivateKey key,
					RandomBitsSource rbs
    				) throws SignatureException {
	
	this(certReq);
	this.pop = pop;
	
	// A pop that already holds signature bytes is kept as is; no rule check or signing is done.
	if (pop.getSignatureBytes() == null) {

	  // check pop then cert request
	  try {
	    // The rules are checked before signing so that unsuitable template and pop combinations
	    // fail without any key use.
	    assertSigPOPRules();
	  } catch (InvalidInputException iie) {
		throw new IllegalArgumentException( iie.toString() );
	  }
	  
	  CertTemplate template = certReq.getCertTemplate();
	  
	  // When the template has both subject and public key, the request itself is signed. Otherwise
	  // the pop must carry its own public key and it signs that.
	  if ((template.getSubject () != null) && (template.getPublicKey() != null)) {
		pop.sign(certReq, key, rbs);
	  } else {
	   	if (pop.getPublicKey() != null) {
			pop.sign (key, rbs);
	   	}
	   	else {
			throw new IllegalArgumentException("Illegal SignaturePOP parameters for certTemplate missing " +
				"publicKey and/or subjectName");
	   	}
	  }
	  
	}
  }
  
  /**
   *
   * Throws InvalidInputException if a signature proof-of-possession is to be generated
   * and either the pop has a public key while the certTemplate has both subject and
   * public key set, or the pop has no public key while the certTemplate has no public key.
   */
  public void assertSigPOPRules () throws InvalidInputException {
  	// Does nothing for a missing or non-signature pop, so it can be called on any message.
  	if ( (pop == null) || (pop.getType() != ProofOfPossession.Type.SIGNATURE) ) 
  		return;
  	
  	CertTemplate template = certRequest.getCertTemplate ();
	if (((SignaturePOP)pop).getPublicKey() != null) {
		if ( (template.getPublicKey() != null) &&
			(template.getSubject() != null) )
	    	throw new InvalidInputException ("Illegal SignaturePOP parameters for certTemplate" +
				" containing both publicKey and subjectName");
	}
	else if (template.getPublicKey() == null)
		throw new InvalidInputException ("Illegal SignaturePOP parameters for certTemplate" +
			" missing publicKey and/or subjectName");
  }
  
  public CertRequest getCertRequest () {
	return certRequest;
  }
  
  public ProofOfPossession getPOP () {
	return pop;
  }


  public void addRegInfo (RegistrationInfo ri) {
		if (regInfo == null) {
	   		regInfo = new AttributeTypeAndValueList();
		}
		regInfo.addAttribute(ri);
		clearEncoding ();
  }

    /**
     * A quick 'n dirty method for callers to set RegistrationInfo without
     * having to worry about what class to instantiate.
     * The OIDManager will be searched for a known OID to class mappings.
     * If no mapping is found, a <code>RegistrationInfo</code> object with the given
     * args will be instantiated and added.
     *
     * @param oid OID identifying the RegistrationInfo.
     * @param value value for the RegistrationInfo.
     */
    public void addRegInfo(ASN1ObjectID oid, ASN1Object value) {
	RegistrationInfo ri =  null;
	Class ric = OIDManager.getOIDManager().
					getMapping(oid, "registrationInfo");
	// If the mapped class cannot be created or is not a RegistrationInfo, this falls back to the
	// generic RegistrationInfo below.
	if (ric != null) {
	    try {
		ri = (RegistrationInfo)ric.newInstance();
		ri.setValue(value);
	    } catch(IllegalAccessException | InstantiationException | ClassCastException e) {
		ri = null;
	    }
	}

	if (ri == null)
	    ri = new RegistrationInfo(oid, value);

	addRegInfo(ri);
    }

  public AttributeTypeAndValueList getRegInfo () {
		return regInfo;
  }
  
  /** 
	* String representation of this object.
	*/
  public String toString() {
	StringBuffer sb = new StringBuffer();
	sb.append("{ certReq = " + certRequest);
	if (pop != null) 
	  sb.append( ", pop = " + pop );
	if ( regInfo != null )
	  sb.append( ", regInfo = " + regInfo );
	sb.append(" }");
	
	return sb.toString();
  }

  // Streamable required methods
  
    /**
     * Construct a CertReqMsg from an input stream.
     */
	public CertReqMsg (InputStream in) throws IOException {
		input(in);
	}

	public int length () {
		return encodedValue().length();
	}

	public void input (InputStream in) throws IOException {

	clearEncoding();
    encoded = new ASN1Sequence(in);
	ASN1ConstructedInputStream sin = 
			new ASN1SequenceInputStream(Utils.toStream(encoded));
	
	certRequest = new CertRequest(sin);
	// Tag 0x10 is SEQUENCE. The pop is a tagged choice, so an untagged sequence here must be
	// regInfo.
	if (sin.hasMoreData() && sin.getCurrentTag() != 0x10 )
	  pop = ProofOfPossession.inputInstance(sin);
	else
	  pop = null;
	
	// Any remaining element is read as the regInfo sequence. An empty one parses to an empty list,
	// which encodedValue then leaves out.
	if(sin.hasMoreData()){

	    regInfo = new AttributeTypeAndValueList();
	    ASN1ConstructedInputStream rs = 
		new ASN1SequenceInputStream(sin);
	    while(rs.hasMoreData()){
		regInfo.addAttribute(RegistrationInfo.inputInstance(rs));
	    }
	    rs.terminate();  
	} else {
	    regInfo = null;
	}

	sin.terminate();   
    }

	public void output(OutputStream out) throws IOException {
		encodedValue().output(out);
    }
    
  private ASN1Object encodedValue () {
	
	if (encoded == null) {
	  ASN1Sequence seq = new ASN1Sequence();
	  // Only certRequest is required; pop and regInfo are optional in the encoding.
	  if (certRequest == null)
	    throw new StreamableOutputException("Missing CertRequest");
	  seq.addElement(certRequest);
	  if (pop != null) {
	    seq.addElement(pop);
	  }
	  // An empty regInfo is omitted, which matches how input treats an absent field.
	  if ((regInfo != null) && regInfo.size() > 0) {
	    seq.addElement(regInfo);
	  }
	  encoded = seq;
	}
	
	return encoded;
  }
}
