/*
 * Reads a CMS authenticated-data structure as a stream. The header is parsed on first use, the
 * enclosed content is passed to the caller as it is read, and the trailer is parsed once the
 * content runs out. readHeader walks the recipient infos until one of them yields the MAC key. It
 * then reads the MAC algorithm and the optional digest algorithm and opens the content stream.
 * Each read feeds every content byte into the optional digest and an in-memory copy. readTrailer
 * then reads the attributes and the MAC and closes the nested streams. verifyMAC works only after
 * the content is fully consumed, and it recomputes the HMAC over either the digested authenticated
 * attributes or the raw content.
 */
package com.ixvetro.cert.cms;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1SetInputStream;
import com.ixvetro.cert.AttributeSet;
import com.ixvetro.cert.IssuerAndSerialNo;
import com.ixvetro.cert.X509;
import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.AuthenticationException;
import com.ixvetro.crypto.CipherException;
import com.ixvetro.crypto.HMAC;
import com.ixvetro.crypto.InvalidKeyException;
import com.ixvetro.crypto.MessageDigest;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.SymmetricKey;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.Utils;
import com.ixvetro.utils.VersionException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Vector;

public class CMSAuthenticatedDataInputStream extends CMSInputStream{
   private PrivateKey privateKey;
   private SymmetricKey secretKey;
   /**
    * Compared, as hex text, with a key transport recipient's key identifier; set only by the
    * constructors that take a certificate.
    */
   private byte[] keyHash64;
   private byte[] keyHash160; 
   private ASN1Integer version;
   private OriginatorInfo originatorInfo;
   private IssuerAndSerialNo issuerAndSerialNo;
   private ASN1ConstructedInputStream contentInfoStream;
/**
 * Opened only when the stream is not from a connector, so it is null otherwise and readTrailer
 * does not touch it in that case.
 */
private ASN1ConstructedInputStream encapsulatedStream;
   private ASN1ConstructedInputStream authDataStream;
   private AlgorithmIdentifier macAlgorithm;
   private AlgorithmIdentifier digestAlgorithm;
   private MessageDigest digest;
   private ContentInfoInputStream contentStream;
/**
 * Replaced in readHeader by the type read from the encapsulated content.
 */
private ASN1ObjectID enclosedContentType = CMS.id_data;
   /**
    * Set at the end of readTrailer so that later calls to readTrailer and terminate do nothing.
    */
   private boolean finished;
   private boolean headerParsed;
   private AttributeSet authenticatedAttributes;
   private AttributeSet unauthenticatedAttributes;
   private byte[]mac;
   /**
    * Collects every content byte passed to the caller, so that verifyMAC can MAC the raw content
    * when no digest algorithm is present.
    */
   private ByteArrayOutputStream contentBuffer;
   private byte[] macKey = null;
   /**
    * When true, the input is already positioned at the authenticated-data sequence, so no outer
    * ContentInfo wrapper is read or terminated.
    */
   private final boolean fromConnector;
   private byte[] content;



    /**
     * Returns null when the header has no [1] digest algorithm.
     */
    public AlgorithmIdentifier getDigestAlgID()throws IOException{
     readHeader();
     return digestAlgorithm; 
    }

   /**
     * Not Supported
     */
    public void mark(int readLimit){}

    /**
     * Not Supported
     */
    public boolean markSupported(){return false;}
    
    /**
     * Not Supported.
     * 
     * @exception IOException
     */
    public void reset()throws IOException{
        throw new IOException("mark/reset not supported");
    }
    
  /**
   * Skipping is refused because read passes each byte into the digest and content buffer, and
   * skipped bytes would not reach them.
   */
  public long skip(long count)throws IOException{
     throw new IOException("Skip not implemented.");
 }
  

  /**
    * The CMSAuthenticatedDataInputStream constructor takes in an InputStream
    * that is encoded as specified in ASN.1 expressed in BER.
    * @param in The BER encoded input.
    * @param secretKey The secretKey used to recover the macKey.
    */        
  public CMSAuthenticatedDataInputStream (InputStream in, SymmetricKey secretKey){
    // With only a secret key, the MAC key can be recovered only from a KEK recipient info, since
    // privateKey stays null.
    super(in);
    headerParsed = false;
    finished = false;
    this.secretKey = secretKey;
    fromConnector = false;
    return;
  }



   
  /**
   * The connector's stream is read starting at the authenticated-data sequence itself.
   */
  public CMSAuthenticatedDataInputStream(CMSInputConnector connector, 
                                      SymmetricKey secretKey){
       super(connector.getInputStream());
       headerParsed= false;
       finished = false;
       this.secretKey = secretKey;
       fromConnector = true;
    }
 

 
  /**
   * The issuer-and-serial and the two key hashes derived from the certificate are what readHeader
   * matches against key transport recipients.
   */
  public CMSAuthenticatedDataInputStream (InputStream in, 
                                      PrivateKey privateKey, X509 cert){
    super(in);
    headerParsed = false;
    finished = false;
    this.privateKey = privateKey;
    issuerAndSerialNo = new IssuerAndSerialNo(cert);
    keyHash64 = CMSUtils.generateSPKI64(cert);
    keyHash160 = CMSUtils.generateSPKI160(cert);
    fromConnector = false;
  }
    
  public CMSAuthenticatedDataInputStream(CMSInputConnector connector, 
                                      PrivateKey privateKey, X509 cert){
       super(connector.getInputStream());
       headerParsed= false;
       finished = false;
       this.privateKey = privateKey;
       issuerAndSerialNo = new IssuerAndSerialNo(cert);
       keyHash64 = CMSUtils.generateSPKI64(cert);
       keyHash160 = CMSUtils.generateSPKI160(cert);
       fromConnector = true;
    }
 

    /**
     * Drains the rest of the content through skipToEnd, so those bytes go neither to the digest
     * nor to the content buffer, and then parses the trailer.
     */
    public void terminate() throws IOException{
        if(!finished){
            readHeader();
            contentStream.skipToEnd();
            readTrailer();
        }
        return;
    }
  

  public ASN1ObjectID getEnclosedContentType() throws IOException{
      readHeader();
      return enclosedContentType;
  }
  
  /**
   * Forces header parsing so that contentStream exists before it is queried.
   */
  public int available()throws IOException{
      readHeader();
      return contentStream.available();
 }

    public AlgorithmIdentifier getMACAlgID()throws IOException{
        readHeader();
        return macAlgorithm;
    }

/**
 * Reaching the end of the content (-1) triggers trailer parsing. Every other byte updates the
 * digest, if any, and the content copy.
 */
public int read() throws IOException{
           readHeader();
        int out = contentStream.read();
        if(out == -1){
            readTrailer();
     }
     else{
         if(digest != null)
            digest.update((byte)out);
         contentBuffer.write((byte)out);
        }
    return out;
    }

    /**
     * Calls terminate because the attributes follow the content and are only known once the
     * trailer is parsed.
     */
    public AttributeSet getAuthenticatedAttributes()throws IOException{
      terminate();
     return authenticatedAttributes;
    }


   public ASN1Integer getVersion()throws IOException{
         readHeader();
       return version;
    }

   public BigInteger getVersionNumber()throws IOException{
         readHeader();
       return version.getValue();
    }
  
    public byte[] getMAC ()throws IOException {
          terminate();
         return mac;
    }
  
  public AttributeSet getUnauthenticatedAttributes()throws IOException{
    terminate();
    return unauthenticatedAttributes;
  }

  /**
   * Expects, in this order, optional [2] authenticated attributes, the MAC octet string and
   * optional [3] unauthenticated attributes.
   */
  private void readTrailer() throws IOException{
    if(finished)
     return;
     if(this.authDataStream.getCurrentTag() == 2){
       // got auth attr
         authDataStream.setCurrentTag(17);
         authenticatedAttributes = new AttributeSet(authDataStream);
     }
     // else the mac
     ASN1OctetString st = new ASN1OctetString(authDataStream);
     mac = st.getValue();          
     if(authDataStream.hasMoreData()){
        
        // Anything after the MAC must be the [3] unauthenticated attributes, or the input is
        // rejected.
        if(authDataStream.getCurrentTag() != 3)
            // error
          throw new InvalidInputException(
                   "Expected Unauthenticated Attributes");
         authDataStream.setCurrentTag(17);
         unauthenticatedAttributes = new AttributeSet(authDataStream);
     }
     authDataStream.terminate();
    
     // The outer ContentInfo streams exist only when this stream opened them itself.
     if(!fromConnector){
         encapsulatedStream.terminate();
         contentInfoStream.terminate();
     }
    
     // Finalizes the digest over all content bytes read, for getDigestBits in verifyMAC.
     if(digest != null)
         digest.computeCurrent();
     content = contentBuffer.toByteArray();
     contentBuffer.close();
     if(!enclosedContentType.equals(CMS.id_data)
        &&(authenticatedAttributes == null))
         throw new IOException("AuthenticatedAttributes MUST be present"+
                               " if the  Encapsulated Content-Type is"+
                               " not CMS.id_data ");
     // The digest algorithm and the authenticated attributes must both be present or both be
     // absent. For example, a [1] digest algorithm with no [2] attributes is rejected here.
     if((digestAlgorithm == null)
        &&(authenticatedAttributes != null)
        ||((digestAlgorithm != null)
           &&(authenticatedAttributes == null)))
         throw new InvalidInputException("Digest Algorithm and "+
                                         "AuthenticatedAttributes "+
                                         " MUST Both be present or Not "+
                                         "at all");
   finished = true;
 }

  
  /**
   * Requires that reading has begun. If the content has not reached its end, the trailer parse
   * fails and is reported as an authentication failure.
   */
  public void verifyMAC()throws AuthenticationException 
  {
    if (!headerParsed)
    {
      throw new AuthenticationException("No input read");
    }
    try
    {
          readTrailer();  // throws IOException if not atEnd
    }
    catch (java.io.IOException e)
    {
      throw new AuthenticationException("Not at end of stream");
    }

    byte[] digestValue = null;

    byte [] cv;
    
    // With a digest, the contentType attribute must equal the enclosed type and the messageDigest
    // attribute must equal the computed digest. The MAC input is then a digest of the encoded
    // attributes. Without a digest, the MAC input is the raw content.
    if(digest != null) {
     cv = digest.getDigestBits();
     ASN1ObjectID aa; 

    try
    {
          // should only be one value here
          // and it has to match the enclosed content type.

      Vector vec = authenticatedAttributes.getAttributeValues(
                                                       CMS.id_contentType);
      if (vec == null)
      {
        throw new AuthenticationException(
                                  "The 'contentType' attribute is missing");
      }
      else if (vec.size() != 1)
      {
        throw new AuthenticationException(
                             "The 'contentType' attribute is not single valued");
      }

      aa = 
         (ASN1ObjectID) vec.elementAt(0);
    }
    catch (ClassCastException e)
      {
        throw new AuthenticationException(
                        "The value of the 'contentType' attribute has the wrong type");
    }

      if (!(aa.equals(enclosedContentType)))
      {
        throw new AuthenticationException(
           "The value of the 'contentType' attribute is incorrect");
      }

      byte[] messageDigest;

    try
    {
          // should only be one byte[] value here
          // and it has to match what get computed over the content.

      Vector vec = authenticatedAttributes.getAttributeValues(
                                                CMS.id_messageDigest);
      if (vec == null)
      {
        throw new AuthenticationException(
                                  "The 'messageDigest' attribute is missing");
      }
      else if (vec.size() != 1)
      {
        throw new AuthenticationException(
                             "The 'messageDigest' attribute is not single valued");
      }

      messageDigest = 
         ((ASN1OctetString) vec.elementAt(0)).getValue();

    }
    catch (ClassCastException e)
      {
        throw new AuthenticationException(
                        "The value of the 'messageDigest' attribute has the wrong type");
    }

      if (!(Utils.areEqual(cv,messageDigest)))
      {
        throw new AuthenticationException(
           "The value of the 'messageDigest' attribute is incorrect");
      }
  
     try
      {
         // Uses the same digest algorithm as for the content, applied to the byte encoding of the
         // authenticated attribute set.
         MessageDigest md =     
            MessageDigest.getInstance(digestAlgorithm);
         digestValue = md.computeDigest(Utils.toBytes(
                                            authenticatedAttributes));
     }
    catch (AlgorithmIdentifierException e)
     {
         throw new AuthenticationException(e.toString());
      }
   } else 
     digestValue = content;

  try
  {
   AlgorithmIdentifier algID = null; 
      // Only hmac_SHA_1 is accepted, and it maps to the sha_1 hash for the HMAC.
      if (macAlgorithm.equals(CMS.hmac_SHA_1)){
       algID = AlgID.sha_1;
      } else
      throw new AuthenticationException("unsupported HMAC Algorithm: "
                                   + macAlgorithm);
      
      HMAC	hmac = new HMAC(algID, macKey);
   
    // A null input is MACed as zero bytes.
    if(digestValue == null)
        digestValue = new byte[0];


    if (!Utils.areEqual(mac, (hmac.computeDigest(digestValue)))) {
        throw new AuthenticationException(" MAC is invalid");
      }
  }
  catch (AlgorithmIdentifierException e)
  {
    throw new AuthenticationException(e.toString());
  }
}

/**
 * Runs once. It reads the optional ContentInfo wrapper, the version, optional [0] originator info,
 * the recipient set, the MAC algorithm, optional [1] digest algorithm and the encapsulated content
 * start.
 */
private void readHeader()throws IOException{
  if(headerParsed)
     return;
  if(!fromConnector){
    contentInfoStream = new ASN1SequenceInputStream(in);
    // The outer ContentInfo must announce authenticated data before its explicit [0] content is
    // opened.
    if(!CMS.id_ct_authData.equals(new ASN1ObjectID(contentInfoStream)))
          throw new InvalidInputException(
               "Content-type 'authenticatedData' expected.");
      encapsulatedStream = new ASN1ConstructedInputStream(
                         contentInfoStream,
                         0);
     authDataStream = new ASN1SequenceInputStream(encapsulatedStream);
  } else {
     authDataStream = new ASN1SequenceInputStream(in);
  }
  version  = new ASN1Integer(authDataStream); // version Integer (0/2)
  if(!version.equals(0)
     &&!version.equals(2))
      throw new VersionException("Expected Version 0 or 2 but Got "
                                  + version.getValue());
  // The implicit [0] tag is rewritten to 16 (SEQUENCE) so that OriginatorInfo can parse it.
  if(authDataStream.getCurrentTag()==0/*SPECIFIC CONTEXT TAG*/){
   // got originatorinforrmation
      authDataStream.setCurrentTag(16);
      originatorInfo = new OriginatorInfo (authDataStream);
  }
  CMSRecipientInfo reci = null;
  try {
       boolean gotKey = false;
      ASN1ConstructedInputStream in2 =
          new ASN1SetInputStream(authDataStream);
      // Recipients are tried in order. A key transport recipient matches by issuer and serial when
      // it has no key identifier, and otherwise by either key hash. Any KEK recipient is used when
      // a secret key is held. If the set runs out with no key, the input is rejected.
      do{
          if(!in2.hasMoreData())
              throw new InvalidInputException("Recipient not found.");
          reci = CMSRecipientInfo.inputInstance(in2);
          if(reci instanceof CMSKeyTransRecipientInfo){
              CMSKeyTransRecipientInfo reci1
                  = (CMSKeyTransRecipientInfo)reci;
              if(reci1.getSPKI() == null){
                if(reci1.getIASN().equals(issuerAndSerialNo)){
                    if(privateKey != null){
                        macKey = reci1.getContentAuthenticationKey(privateKey);
                        gotKey = true;
                    }
                }
            } else{
                if(Utils.toHexString(reci1.getSPKI())
                   .equals(Utils.toHexString(keyHash64))){
                   if(privateKey != null){
                       macKey = reci1.getContentAuthenticationKey(privateKey);
                       gotKey = true;
                   }
                }else if(Utils.toHexString(reci1.getSPKI())
                         .equals(Utils.toHexString(keyHash160))){
                    if(privateKey != null){
                        macKey = reci1.getContentAuthenticationKey(privateKey);
                        gotKey = true;
                    }
                } // match not found 
             }
          } else if (reci instanceof CMSKEKRecipientInfo){
              CMSKEKRecipientInfo reci2
                  = (CMSKEKRecipientInfo)reci;
              if(this.secretKey != null){
                     macKey = reci2.getContentAuthenticationKey(secretKey);
                     gotKey = true;
              }
          }
          // Skips the remaining recipients so that authDataStream is positioned at the MAC
          // algorithm.
          if(gotKey)
              in2.terminate(true);
      } while (!gotKey);
  }catch (InvalidKeyException ke){
      // Key recovery failures are reported as invalid input.
      throw new InvalidInputException(ke);
  }catch (CipherException ce){
      throw new InvalidInputException(ce);
  }catch (AlgorithmIdentifierException ase){
      throw new InvalidInputException(ase);
  }
  macAlgorithm = new AlgorithmIdentifier(authDataStream);  // mac id
  // The implicit [1] tag is rewritten to 16 so that the digest AlgorithmIdentifier can be parsed.
  if(authDataStream.getCurrentTag()==1/*SPECIFIC CONTEXT TAG*/){
      authDataStream.setCurrentTag(16);
      digestAlgorithm = new AlgorithmIdentifier(authDataStream);  // digest id
  }
  contentStream = new ContentInfoInputStream(authDataStream);
  enclosedContentType = contentStream.getContentType();
// set up for mac stuff later
  
  if(digestAlgorithm != null){
      try{
          digest = MessageDigest.getInstance(digestAlgorithm);
      }catch (AlgorithmIdentifierException ase){
          throw new IOException("Message Digest Algorithm not Supported "+
                                ase.toString()); 
      }
  }
  // Created only here, so read must never reach contentBuffer before readHeader has run.
  contentBuffer = new ByteArrayOutputStream();
  headerParsed = true;
  return;
}

/**
 * Mirrors read(): -1 triggers the trailer, and otherwise exactly the bytes returned are digested
 * and buffered.
 */
public int read(byte[] buffer, int offset, int length)throws IOException {
       readHeader();
        int bytesread = 
           contentStream.read(buffer,offset,length);

        if(bytesread == -1){
            readTrailer();
        } else {
          if(digest != null)
            digest.update(buffer, offset,bytesread);
           contentBuffer.write(buffer, offset,bytesread);
        }
        return bytesread;
       
}

/**
 * Returns null when the header has no [0] originator info.
 */
public OriginatorInfo getOriginatorInfo()throws IOException{
        readHeader();
        return originatorInfo;
}
}
