/*
 * Carries a certificate request whose body is the end entity's request, either a PKCS#10 request
 * or an SPKAC, plus optional registration text. getMessageContents and parseMessage encode and
 * decode that body as an ASN.1 sequence, and the base class signs, envelopes and caches it. The
 * setters and getters refuse to run while input content is still enveloped, so removeEnclosed must
 * be called first.
 */
package com.ixvetro.cert.crs;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.CertificateRequest;
import com.ixvetro.cert.SPKAC;
import com.ixvetro.crypto.PublicKey;
import com.ixvetro.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CRSPKCSReqMessage extends CRSMessage {
  /**
   * Holds either kind of request; getMessageContents throws CRSFormatException for anything else,
   * including null.
   */
  private ASN1Object endEntityInfo;
  protected String regInfo;
  
 /**
  * Changing this clears the cached encoding, so the next output builds and signs the message
  * again.
  */
 public void setRegInfo(String regInfo) {
    if(isEncrypted()) 
      throw new CRSException("Enveloped data must be decrypted before contents  can be modified.");
   this.regInfo=regInfo;
   this.updateEncapsulatedContents();
 }
  
  public void setEndEntityInfo(CertificateRequest certReq) {
    if(isEncrypted()) 
      throw new CRSException("Enveloped data must be decrypted before contents  can be modified.");
    endEntityInfo=certReq;
    this.updateEncapsulatedContents();
  }
  
  public void setEndEntityInfo(SPKAC spkac) {
    if(isEncrypted()) 
      throw new CRSException("Enveloped data must be decrypted before contents  can be modified.");
    endEntityInfo=spkac;
    this.updateEncapsulatedContents();
  }
  

  protected byte[] getMessageContents()  throws IOException {
    ASN1Sequence seq=new ASN1Sequence();

    // A PKCS#10 request goes in as is, and an SPKAC is wrapped in constructed tag [0], so
    // parseMessage can tell them apart by tag.
    if(endEntityInfo instanceof CertificateRequest)
      seq.addElement(endEntityInfo);
    else if(endEntityInfo instanceof SPKAC)
      seq.addElement(new ASN1GenericConstructed(endEntityInfo,0));
    else throw new CRSFormatException("Invalid format for endEntityInfo");

    // Encoded with the platform default charset, and parseMessage decodes with the same default.
    if(regInfo!=null)
      seq.addElement(new ASN1OctetString(regInfo.getBytes()));

    return Utils.toBytes(seq);
  }
  
  
   protected void parseMessage(byte[] messageContents) throws IOException {
     ASN1SequenceInputStream seq;
     ASN1OctetString nSeq;
     int tag;
     ASN1ConstructedInputStream stream;
     
     seq=new ASN1SequenceInputStream(new ByteArrayInputStream(messageContents));
     // The tag of the first element picks the request type before any of it is read.
     tag=seq.getCurrentTag();
     
     // tag 0: SPKAC, tag 16 (SEQUENCE): PKCS#10 request
     if(tag==0) {
      stream=new ASN1ConstructedInputStream(seq);
      // Going through the setter works during decryption because removeEnclosed clears encrypted
      // before calling parseMessage.
      setEndEntityInfo(new SPKAC(stream));
      stream.terminate();
    }
     
    else if(tag==16) 
      setEndEntityInfo(new CertificateRequest(seq));
    
    else throw new ASN1FormatException("Invalid tag for endEntityInfo: ("+tag+")");
      
      // Any data after the request is read as the regInfo octet string and assigned directly
      // rather than through setRegInfo.
      if(seq.hasMoreData()) {
        nSeq=new ASN1OctetString(seq);
        regInfo=new String(nSeq.getValue());
      }
      
      seq.terminate();
 }

  
  public CRSPKCSReqMessage(SigningParameters sigParams,EnvelopingParameters envParams) {
    // Version 0 and message type 19, the type that inputInstance maps back to this class.
    super(0,19,sigParams,envParams);
    
  }
   public CRSPKCSReqMessage() {
    this(null,null);
  }
  
  public CRSPKCSReqMessage(InputStream input) throws IOException {
    this(null,null);
    
    // input parses and stores the signed message, and parseMessage runs only when the content is
    // not enveloped.
    input(input);
  }
  
  
  public CRSPKCSReqMessage(SPKAC spkac,SigningParameters sigParams,
  EnvelopingParameters envParams) {
    this(spkac,null,sigParams,envParams);
  }
  
  public CRSPKCSReqMessage(SPKAC spkac,String regInfo,SigningParameters sigParams,
  EnvelopingParameters envParams) {
    this(sigParams,envParams);
    // Fields are set directly because nothing has been encoded yet that would need clearing.
    endEntityInfo=spkac;
    this.regInfo=regInfo;
   }
  
  public CRSPKCSReqMessage(CertificateRequest certReq,SigningParameters sigParams,
  EnvelopingParameters envParams) {
    this(certReq,null,sigParams,envParams);
  }
  
  public CRSPKCSReqMessage(CertificateRequest certReq,String regInfo,SigningParameters sigParams,
  EnvelopingParameters envParams) {
    this(sigParams,envParams);
    this.endEntityInfo=certReq;
    this.regInfo=regInfo;
   }
      
    /**
     * Gets the public key from the end entity info
     */
     protected PublicKey getPublicKey() {
       // Returns null when no request is set.
       if(isEncrypted())
         throw new CRSException("Enveloped data must be decrypted before contents  can be read.");
      
      if(endEntityInfo instanceof CertificateRequest)
         return ((CertificateRequest)endEntityInfo).getPublicKey();
       else if(endEntityInfo instanceof SPKAC)
         return ((SPKAC)endEntityInfo).getPublicKey();
       else return null;
     }
     
     /**
      * Return endEntityInfo as a spkac, if it is a spkac.  Otherwise
      * return null.
      */
     public SPKAC getSPKAC() {
        if(isEncrypted()) 
          throw new CRSException("Enveloped data must be decrypted before contents  can be read.");
       if(endEntityInfo instanceof SPKAC)
         return (SPKAC)endEntityInfo;
       else return null;
     }
     
     /**
      * Return endEntityInfo as a pkcs10 request, if it is a pkcs10 request.  Otherwise
      * return null.
      */
     public CertificateRequest getPKCS10() {
        if(isEncrypted()) 
          throw new CRSException("Enveloped data must be decrypted before contents  can be read.");
       if(endEntityInfo instanceof CertificateRequest)
         return (CertificateRequest)endEntityInfo;
       else return null;
     }
     
      public String getRegInfo() {
        if(isEncrypted()) 
          throw new CRSException("Enveloped data must be decrypted before contents  can be read.");
       return regInfo;
     }
     
     public String toString() {
       StringBuffer buf=new StringBuffer();
       
       buf.append(attributesToString());
       buf.append("\n");
       
       // While encrypted, the body has not been parsed, so only the signed attributes are printed.
       if(isEncrypted()) {
         buf.append("{Contents Encrypted}");
         buf.append("\n");
         
       } else {
         buf.append("EndEntityInfo: ");
         buf.append((endEntityInfo==null)?"":(endEntityInfo.toString()));
         buf.append("\n");
         buf.append("RegInfo: ");
         buf.append((regInfo==null)?"":regInfo);
         buf.append("\n");
       }
       
       
       return buf.toString();
       
     }
}
