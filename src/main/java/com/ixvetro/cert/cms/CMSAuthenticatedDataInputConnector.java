package com.ixvetro.cert.cms;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.cert.X509;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.SymmetricKey;

import java.io.IOException;
import java.io.InputStream;

/** A class to provide CMS 'authenticatedData' object specific methods
    in conjunction with an InputStream. Initialize this object with
    an InputStream
*/

  public class CMSAuthenticatedDataInputConnector implements CMSInputConnector {
  
  /**
   * Every constructor builds this stream from either a symmetric key or a private key with its
   * certificate. getInputStream hands out this same object, and getEnclosedContentType asks it
   * directly. It is never replaced after construction. Callers that read from getInputStream
   * therefore share its position with the enclosed content type query.
   */
  private CMSAuthenticatedDataInputStream dataStream;

  /** Create a new property holder for the input stream from the
      specified InputStream. 
      @param istream The InputStream.
      @param key     A symmetric cryptographic key.
  */

  public CMSAuthenticatedDataInputConnector(InputStream istream,
					 SymmetricKey key) 
  { dataStream = new CMSAuthenticatedDataInputStream(istream, key); }

  /** Returns the subclass of CMSContentInfo that is contained within
      this CMS object
  */

  public ASN1ObjectID getEnclosedContentType() throws IOException 
  { return dataStream.getEnclosedContentType(); }

  /** Create a new property holder for input stream from the
      specified CMSInputConnector
      @param cmsic  The CMSInputConnector.
      @param key    A symmetric cryptographic key
  */

  public CMSAuthenticatedDataInputConnector(CMSInputConnector cmsic,
					 SymmetricKey key) 
  { dataStream = new CMSAuthenticatedDataInputStream(cmsic, key); }

  /** Return the InputStream wrapped by this object. */

  public InputStream getInputStream() { return dataStream; }


  /** Create a new property holder for the input stream from the
      specified InputStream.
      @param istream The InputStream.
      @param privKey A private key.
      @param senderCert The certificate matching the private key.
  */

  public CMSAuthenticatedDataInputConnector(InputStream istream,
				     PrivateKey privKey,
				     X509 senderCert) 
  { dataStream = new CMSAuthenticatedDataInputStream(istream, privKey,
                                                     senderCert); }

  /** Create a new property holder for input stream from the
      specified CMSInputConnector
      @param cmsic      The CMSInputConnector.
      @param privKey    A private key.
      @param senderCert The certificate matching the private key.
  */

  public CMSAuthenticatedDataInputConnector(CMSInputConnector cmsic,
				     PrivateKey privKey, X509 senderCert) 
  { dataStream = new CMSAuthenticatedDataInputStream(cmsic, privKey, senderCert); }

}
