/*
 * Builds and reads CRS messages carried as CMS signed data. The CRS fields travel as signed
 * attributes, and the subclass body is enclosed either as plain data or as enveloped (encrypted)
 * data. On output, the subclass's getMessageContents supplies the body, which is enveloped when
 * envParams is set and then signed with sigParams; the signed form is cached in signedData and
 * reused until a setter clears it. On input, the signed structure is parsed and its attributes are
 * copied into fields through the setters. Plain bodies go straight to parseMessage, while
 * enveloped ones wait for removeEnclosed.
 */
package com.ixvetro.cert.crs;

import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.cert.AttributeSet;
import com.ixvetro.cert.CertificateTrustPolicy;
import com.ixvetro.cert.X509;
import com.ixvetro.cert.X509ExtensionSet;
import com.ixvetro.cert.cms.CMS;
import com.ixvetro.cert.cms.CMSContentInfo;
import com.ixvetro.cert.cms.CMSDataContentInfo;
import com.ixvetro.cert.cms.CMSEnvelopedDataContentInfo;
import com.ixvetro.cert.cms.CMSKeyTransRecipientInfoSpec;
import com.ixvetro.cert.cms.CMSSignedDataContentInfo;
import com.ixvetro.cert.cms.CMSSignerInfo;
import com.ixvetro.cert.cms.UnknownRecipientException;
import com.ixvetro.cert.cms.UnknownSignerException;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.AuthenticationException;
import com.ixvetro.crypto.CipherException;
import com.ixvetro.crypto.InvalidKeyException;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.crypto.SignatureException;
import com.ixvetro.utils.Streamable;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Enumeration;
import java.util.Vector;

/**
 * An abstract class for CRS messages.
 */
public abstract class CRSMessage implements Streamable {
  /**
   * Output needs these unless a cached signed form already exists; without them output throws
   * CRSException.
   */
  protected SigningParameters sigParams=null;    // Set by user
  /**
   * When non-null, output encrypts the body for the recipient certificate these parameters hold.
   */
  protected EnvelopingParameters envParams=null; // Set by user
  
  /**
   * Boxed so that null means the attribute is absent and is left out of the signed attributes.
   */
  private Integer version=null;
  private Integer messageType=null;
  private Integer pkiStatus=null;
  private Integer failInfo=null;
  
  boolean inputRead=false;
  
  protected Vector certs,crls;
  
  /**
   * Signed as an ASN.1 INTEGER built from these bytes as a two's-complement value, so leading zero
   * bytes do not survive a round trip: {0x00,0x05} is read back as {0x05}.
   */
  private byte[] transactionId;
  private byte[] senderNonce;
  
  private byte[] recipientNonce;
  
  private X509ExtensionSet extensionReq;
  
  /**
   * Cached signed encoding, non-null only after input or output and until a setter clears it;
   * while set, output re-emits it and getAuthenticatedAttributes reads from its first signer.
   */
  private CMSSignedDataContentInfo signedData=null;
  private CMSContentInfo encapsulated=null; // May be enveloped or just data.
  /**
   * hasEnvelope records whether input found enveloped content; encrypted stays true from input
   * until removeEnclosed decrypts it or a setter resets it.
   */
  private boolean hasEnvelope=false;
  private boolean encrypted=false;
  
  /**
   * Sets the version of the CRS message.
   */
  protected void setVersion(Integer version) {
    this.version=version;
    updateEncapsulatedContents();
  }
  
  /**
   * Sets the message type.
   */
  protected void setMessageType(Integer type) {
    this.messageType=type;
    updateEncapsulatedContents();
  }





     /**
   * Sets the transaction ID of this message.
   */
    public void setTransactionId(byte[] id) {
        transactionId=id;
        updateEncapsulatedContents();
    }
    
  
  /**
   * Sets the nonce to be sent to the recipient.
   */
  public void setSenderNonce(byte[] nonce) {
    this.senderNonce=nonce;
    updateEncapsulatedContents();
  }
  
  /**
   * Sets the nonce received from the sender.
   */
  public void setRecipientNonce(byte[] nonce) {
    this.recipientNonce=nonce;
    updateEncapsulatedContents();
  }
  
  
  /**
   * Sets status information
   */
  public void setPkiStatus(Integer status) {
    this.pkiStatus=status;
    updateEncapsulatedContents();
  }


  /**
   * Sets failure information.
   */
  public void setFailInfo(Integer failInfo) {
    this.failInfo=failInfo;
    updateEncapsulatedContents();
  }
  
  
  /**
   * Sets the extension request attribute of this message.
   */
  public void setExtensionReq(X509ExtensionSet exts) {
    this.extensionReq=exts;
    // Only the signed form is cleared, not the cached body, because the extension request is a
    // signed attribute and not part of the encapsulated contents.
    updateSignedContents();
  }
  
  
  public void setCertificates(Vector certificates) {
      this.certs=certificates;
    updateEncapsulatedContents();
  }
  
  /**
   * Sets the list of CRLs associated with this message
   * Removes previous list, if there was one
   */
  public void setCRLs(Vector crls) {
      this.crls=crls;
    updateEncapsulatedContents();
  }
  
  
  
  
  /**
   * Sets the enveloping parameters for this message.  If enveloping parameters are
   * set, the contents are encrypted when the message is output.
   */
  public void setEnvelopingParameters(EnvelopingParameters envParams) {
    this.envParams=envParams;
    updateEncapsulatedContents();
    
  }
  
  /**
   * Sets signing parameters for this message.  They are used to sign
   * the message when it is output.
   */
  public void setSigningParameters(SigningParameters sigParams) {
    this.sigParams=sigParams;
    updateEncapsulatedContents();
  }
  
  /**
   * Returns the version of this message
   */
  public Integer getVersion() {
    return version;
  }
  
  /**
   * Returns the type of this message.
   */
  public Integer getMessageType() {
    return messageType;
  }
  
  /**
   * Returns the transactionId of this message.
   */
  public byte[] getTransactionId() { 
      return transactionId;
    }
  
  /**
   * Returns the Senders nonce.  If none is set and the message is not
   * signed yet, a random nonce is generated.
   */
  public byte[] getSenderNonce() {
    // A nonce is generated only before signing; once signedData is set, a missing nonce stays null
    // rather than reporting one the message never carried.
    if(senderNonce==null)
      if(signedData==null) 
        generateSenderNonce();
    return senderNonce;
  }
  
  /**
   * Returns the Recipients nonce, or null if none is set.
   */
  public byte[] getRecipientNonce() {
    return recipientNonce;
  }
  
  /**
   * Returns the status of this message
   */
  public Integer getPkiStatus() {
    return pkiStatus;
  }
  
  /**
   * Returns the failure information for this message
   */
  public Integer getFailInfo() {
    return failInfo;
  }
  
  /**
   * Returns a vector of digital certificates associated with this message.
   */
  public Vector getCertificates() {
    return certs;
  }
  
  /**
   * Returns a vector of CRLs associated with this message.
   */
  public Vector getCRLs() {
    return crls;
  }
  
  /**
   * Returns the attributes that this message will or did authenticate.
   * These will be signed as plaintext, so they must not contain any 
   * sensitive data.  
   */
  public AttributeSet getAuthenticatedAttributes() {
    
    AttributeSet attrs;
    
    // Before signing, the attributes are built from the current fields; afterwards they come from
    // the first signer, so they show what was actually signed.
    if(signedData==null) {
      attrs=new AttributeSet();
      Integer version=this.getVersion();
      if(version!=null)
        attrs.addAttribute(CRS.at_pki_version,new ASN1Integer(version.intValue()));
      
      Integer messageType=this.getMessageType();
      if(messageType!=null)
        attrs.addAttribute(CRS.at_pki_message_type,new ASN1Integer(messageType.intValue()));
      
      Integer status=this.getPkiStatus();
      if(status!=null)
        attrs.addAttribute(CRS.at_pki_status,new ASN1Integer(status.intValue()));
      
      Integer failInfo=this.getFailInfo();
      if(failInfo!=null)
        attrs.addAttribute(CRS.at_pki_failinfo,new ASN1Integer(failInfo.intValue()));
      
      byte[] transactionId=this.getTransactionId();
      // new BigInteger throws NumberFormatException on an empty array, so a zero-length
      // transaction ID cannot be signed.
      if(transactionId!=null) 
        attrs.addAttribute(CRS.at_pki_transactionid,new ASN1Integer(new BigInteger(transactionId)));
      
      // The getter may create and store a random nonce here, so the nonce that is signed is the
      // one the message keeps.
      byte[] senderNonce=this.getSenderNonce();
      if(senderNonce!=null)
        attrs.addAttribute(CRS.at_pki_sendernonce,new ASN1OctetString(senderNonce));
      
      byte[] recipientNonce=this.getRecipientNonce();
      if(recipientNonce!=null)
        attrs.addAttribute(CRS.at_pki_recipientnonce,new ASN1OctetString(recipientNonce));
      
      
      X509ExtensionSet set;
      
      if((set=this.getExtensionReq())!=null) 
        attrs.addAttribute(CRS.at_pki_extensionreq,set);
    } else { // signedData!=null
      // Only the first signer's attributes are returned, and null is returned when there are no
      // signers.
      if(signedData.signers().hasMoreElements()) 
        attrs=((CMSSignerInfo)signedData.signers().nextElement()).getSignedAttributes();
      else attrs=null;
    }
    
    return attrs;
  }
  
  
  
  public X509ExtensionSet getExtensionReq() {
    return extensionReq;
  }
  
  
  
  public boolean containsEnvelope() {
    return hasEnvelope;
  }
  
  /**
   * Returns true if the contents are still enveloped and not yet decrypted.
   */
  public boolean isEncrypted() {
    return encrypted;
  }
  
  /**
   * Decrypts the enveloped contents and parses them into this message.
   */
  public void removeEnclosed(PrivateKey rPrivKey,X509 rCert) throws IOException,
  InvalidKeyException,CipherException,AlgorithmIdentifierException,UnknownRecipientException {
    CMSDataContentInfo dataInfo;
    CMSEnvelopedDataContentInfo envInfo;
    
    // Only input sets encrypted, so a message built locally always reaches the CRSException
    // branch.
    if(encrypted && (encapsulated instanceof CMSEnvelopedDataContentInfo)) {
      envInfo=(CMSEnvelopedDataContentInfo)encapsulated;
      dataInfo=(CMSDataContentInfo)envInfo.getEnclosed(rPrivKey,rCert);
      
      // encrypted is cleared before parseMessage because subclass setters it calls refuse to run
      // while it is true; updateEncapsulatedContents then drops the cached signed form, so
      // verification is no longer possible and a later output signs again.
      encrypted=false;    
      parseMessage(dataInfo.getData());
      updateEncapsulatedContents();
    } else throw new CRSException("Contents not encrypted");
  }
  
  /**
   * getMessageContents encodes the subclass body for output, and parseMessage must accept what it
   * produces and fill the subclass fields from it.
   */
  protected abstract byte[] getMessageContents()  throws IOException;
  protected abstract void parseMessage(byte[] messageContents)  throws IOException;
  
  /**
   * mark fields as invalid.  Used to prevent decoding of signed data if change to
   * contents occurs after encoding.
   */
  protected void updateSignedContents()  {
    signedData=null;
  }   
  
  /**
   * Mark all parts of the message as invalid.  If contents are updated, the original
   * signature has no meaning.
   */
  protected void updateEncapsulatedContents() {
    // Clearing encapsulated forces output to rebuild the body, and resetting encrypted lets
    // subclass setters run again.
    this.encapsulated=null;
    this.encrypted=false;
    updateSignedContents();
  }
  
  
  
  /**
   * Sets the sender nonce to 16 random bytes.
   */
  private void generateSenderNonce() {
    byte[] randomBytes=new byte[16];
    // The nonce is the value returned by the library's default random source for a 16-byte buffer.
    senderNonce=RandomBitsSource.getDefault().randomBytes(randomBytes);
  }
  
  
  /**
   * Creates a message with the given version and message type.
   */
  protected CRSMessage
  (int version,int messageType,SigningParameters sigParams,
  EnvelopingParameters envParams) {
    // Fields are assigned directly rather than through the setters because nothing is encoded yet
    // that would need clearing.
    this.messageType= new Integer(messageType);
    this.version=new Integer(version);
    this.sigParams=sigParams;
    this.envParams=envParams;
  }
  
  
  /**
   * Extracts and stores information from the signed attributes.
   */
  private void readSignedAttributes(CMSSignedDataContentInfo signedData) throws IOException {
    Enumeration signedAttrsEnum;
    ASN1Integer intVal;
    ASN1Sequence seq;
    ASN1OctetString oct;
    AttributeSet signedAttrs=null;
    CMSSignerInfo signerInfo;
    
    // Only the first signer is consulted. Each attribute's first value is cast to the expected
    // ASN.1 type, so a value of another type raises ClassCastException.
    signedAttrsEnum=signedData.signers();
    
    if(signedAttrsEnum.hasMoreElements()) {
      signerInfo=(CMSSignerInfo)signedAttrsEnum.nextElement();
      signedAttrs=signerInfo.getSignedAttributes();
      
      // Each setter clears signedData and encapsulated, which is why input stores those two only
      // after this method returns.
      if(signedAttrs.hasAttribute(CRS.at_pki_version)) {
        intVal=(ASN1Integer)signedAttrs.getAttribute(CRS.at_pki_version).getValues().elementAt(0);
        setVersion(new Integer(intVal.intValue()));
      }
      
      if(signedAttrs.hasAttribute(CRS.at_pki_status)) {
        intVal=(ASN1Integer)signedAttrs.getAttribute(CRS.at_pki_status).getValues().elementAt(0);
        setPkiStatus(new Integer(intVal.intValue()));
      }
      
      
      if(signedAttrs.hasAttribute(CRS.at_pki_message_type)) {
        intVal=(ASN1Integer)signedAttrs.getAttribute(CRS.at_pki_message_type).getValues().elementAt(0);
        setMessageType(new Integer(intVal.intValue()));
      }
      
      if(signedAttrs.hasAttribute(CRS.at_pki_failinfo)) { 
        intVal=(ASN1Integer)signedAttrs.getAttribute(CRS.at_pki_failinfo).getValues().elementAt(0);
        setFailInfo(new Integer(intVal.intValue()));
      }
      
      if(signedAttrs.hasAttribute(CRS.at_pki_transactionid)) {
        intVal=(ASN1Integer)signedAttrs.getAttribute(CRS.at_pki_transactionid).getValues().elementAt(0);
        if(intVal!=null)
          setTransactionId(intVal.getValue().toByteArray());
      }
      
      if(signedAttrs.hasAttribute(CRS.at_pki_sendernonce)) {
        oct=(ASN1OctetString)signedAttrs.getAttribute(CRS.at_pki_sendernonce).getValues().elementAt(0);
        setSenderNonce(oct.getValue());
      }
      
      if(signedAttrs.hasAttribute(CRS.at_pki_recipientnonce)) {
        oct=(ASN1OctetString)signedAttrs.getAttribute(CRS.at_pki_recipientnonce).getValues().elementAt(0);
        setRecipientNonce(oct.getValue());
      }
          
      if(signedAttrs.hasAttribute(CRS.at_pki_extensionreq)) {
        seq=(ASN1Sequence)signedAttrs.getAttribute(CRS.at_pki_extensionreq).getValues().elementAt(0);
        // The sequence is re-encoded to a stream and decoded again as an extension set.
        setExtensionReq(new X509ExtensionSet(Utils.toStream(seq)));
      }
      
    }
    
  }
  
  public void input(InputStream stream) throws IOException {  
    inputRead=true;
    // The whole signed structure is parsed; certificates and CRLs are taken from it before the
    // attributes are read.
    CMSSignedDataContentInfo signedData=new CMSSignedDataContentInfo(stream);
    CMSContentInfo enclosed=signedData.getEnclosed();
    
    setCertificates(signedData.getCertificates());
    setCRLs(signedData.getCRLs());
    
    readSignedAttributes(signedData);
    
    // Plain data is parsed at once; enveloped data is kept encrypted until removeEnclosed is given
    // the recipient key.
    if(enclosed.getContentType()==CMS.id_data) {
      parseMessage(((CMSDataContentInfo)enclosed).getData());
      hasEnvelope=false;
      encrypted=false;
    }
    
    else if(enclosed.getContentType()==CMS.id_envelopedData) {
      hasEnvelope=true;
      encrypted=true;
    } else throw new CRSFormatException("Incorrect message format.");
        
    // Stored last because every setter called above, including those reached through parseMessage,
    // clears these fields.
    this.signedData=signedData;
    this.encapsulated=enclosed;
    
    
  }
  
  
  public void output(OutputStream stream) throws IOException  {
    CMSSignedDataContentInfo signedData;
    CMSDataContentInfo dataInfo;
    CMSEnvelopedDataContentInfo envInfo;
    
    // A cached signed form is written unchanged, so repeated output of an unmodified message
    // yields the same bytes.
    if(this.signedData!=null) {
      this.signedData.output(stream);
    } else if(sigParams==null) {
      throw new CRSException("No signing parameters defined.");
    } else  {
      
      // The body is rebuilt only when none is cached; setExtensionReq keeps a cached body because
      // it changes only the signed attributes.
      if(encapsulated==null) {
        dataInfo=new CMSDataContentInfo(getMessageContents());
        
        if(envParams!=null) {
          // Any failure while enveloping is rethrown as an IOException that carries the original
          // exception's text.
          try {
          
          encapsulated=envInfo=
            new CMSEnvelopedDataContentInfo(dataInfo,envParams.getEncryptionAlgId());
          envInfo.addRecipient(new CMSKeyTransRecipientInfoSpec(envParams.getRecipientCert()));
          
          } catch(Exception e) {
            throw new IOException(e.toString());
           }
        } else
          encapsulated=dataInfo;
      }
      
   
      // Each time this branch runs, a fresh signature over the current authenticated attributes is
      // computed.
      signedData=new CMSSignedDataContentInfo(encapsulated);
      
      try {
        if(certs!=null)
          signedData.addCertificates(certs);
        if(crls!=null) 
          signedData.addCRLs(crls);
        
        signedData.addSignature(getAuthenticatedAttributes(),sigParams.getSignerKey(),
                                  sigParams.getSignerCert(),
                                  sigParams.getDigestAlgId(),sigParams.getDigestEncryptionAlgId(),null);
        
        } catch(SignatureException e) {
          throw new IOException("An error occurred in the signature operation");
        } catch(AlgorithmIdentifierException e) {
          throw new IOException("Unknown algorithm identifier");
        } catch(InvalidKeyException e) {
          throw new IOException("Invalid key specified for signing.");
        }
                
        // The result is cached only after it has been written, so a failed write leaves the
        // message unsigned.
        signedData.output(stream);
        this.signedData=signedData;
         
    }
  }
  
  public int length() {
    // The length is found by writing the full encoding to memory, which signs and caches the
    // message if needed; an IOException from that becomes a StreamableOutputException.
    ByteArrayOutputStream arrayStream=new ByteArrayOutputStream();
    byte[] msgContents;
    
    try {
      output(arrayStream);
      msgContents=arrayStream.toByteArray();
      
      int l=msgContents.length;
      arrayStream.close();
      
      return l;
    } catch(IOException e) {
      throw new StreamableOutputException(e.toString());
    }
  }
  
  public void verify(CertificateTrustPolicy trustRoots) throws
    AuthenticationException {
        // Both verify methods need the cached signed form, so they work only after input or output
        // and before any setter is called.
        if(signedData==null) 
          throw new AuthenticationException("No signature could not be verified.  Contents have been changed since signature(s) last computed.");
        signedData.verify(trustRoots);   
      }
  
  /**
   * Verifies the signature associated with this message.
   */
    public void verifySignature(X509 certificate) throws
      AuthenticationException,
      AlgorithmIdentifierException,UnknownSignerException  {
        if(signedData==null)
      throw new AuthenticationException("Signature could not be verified.  Contents have been changed since signature was computed.");
    
    signedData.verifySignature(certificate);
  }

/**
 * Returns a string representation of the attributes in this base class.
 */
protected String attributesToString() {
  StringBuffer buf=new StringBuffer();
  Integer integer;
  
  buf.append("Version: ");
  buf.append(((integer=this.getVersion())==null)?"":(integer.toString()));
  buf.append("\n");
  buf.append("Message Type: ");
  // Numeric codes are shown through the CRSNames lookups, while the version is printed as a plain
  // number.
  buf.append(((integer=this.getMessageType())==null)?"":(CRSNames.messageTypeName(integer.intValue())));
  buf.append("\n");
  buf.append("Status: ");
  buf.append(((integer=this.getPkiStatus())==null)?"":(CRSNames.statusName(integer.intValue())));
  buf.append("\n");
  buf.append("Fail Info: ");
   buf.append(((integer=this.getFailInfo())==null)?"":(CRSNames.errorName(integer.intValue())));
  buf.append("\n");
  
  byte[] bytes;
  
  buf.append("Sender Nonce: ");
  // getSenderNonce can generate and store a nonce on an unsigned message, so printing it fixes the
  // nonce that output will later sign.
  buf.append((bytes=this.getSenderNonce())==null?"\n":Utils.toBase64(this.getSenderNonce()));
  
  buf.append("Recipient Nonce: ");
  buf.append((bytes=this.getRecipientNonce())==null?"\n":Utils.toBase64(this.getRecipientNonce()));
  
  buf.append("Transaction ID: ");
  buf.append((bytes=this.getTransactionId())==null?"\n":Utils.toBase64(this.getTransactionId()));
  
  X509ExtensionSet extensionSet;
  
  buf.append("Extension Req:");
  buf.append((extensionSet=this.getExtensionReq())==null?"\n":(""+this.getExtensionReq().toString()));
    
  return buf.toString();
}

public static CRSMessage inputInstance(InputStream input) throws IOException {
  CMSSignedDataContentInfo signedData;
  int messageType=-1;
  AttributeSet attrs;
  CMSSignerInfo signer;
  Enumeration signers;

  // The stream is parsed once to learn the type and then re-encoded to bytes, so the chosen
  // subclass constructor can parse it again from the start.
  signedData=new CMSSignedDataContentInfo(input);
  
  input=new ByteArrayInputStream(Utils.toBytes(signedData));
  signers=signedData.signers();

  // The first signer that carries a message-type attribute decides the type; -1 remains only if
  // none does.
  while(signers.hasMoreElements()) {
    signer=(CMSSignerInfo)signers.nextElement();
    attrs=signer.getSignedAttributes();

    if(attrs.hasAttribute(CRS.at_pki_message_type)) {
      messageType=((ASN1Integer)(attrs.getAttribute(CRS.at_pki_message_type).getValues().elementAt(0))).intValue();
      break;
    }
  }

  if(messageType==-1) {
    throw new IOException("at_pki_message_type attribute missing from message.");
  }

  // For the subclasses defined here, the number matches the one their constructors pass to this
  // class: 19 for the request and 26 for the revocation reply.
  switch(messageType) {
  case 19: return new CRSPKCSReqMessage(input);
  case 3: return new CRSCertRepMessage(input);
  case 20: return new CRSGetCertInitialMessage(input);
  case 21: return new CRSGetCertMessage(input);
  case 22: return new CRSGetCRLMessage(input);
  case 25: return new CRSRevReqMessage(input);
  case 26: return new CRSRevRepMessage(input);
  }

  throw new IOException("Unsupported message type: "+messageType);
}

}
