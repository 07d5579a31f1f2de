/*
 * Base for CMP message bodies: each subclass supplies its content through buildContent and its tag
 * through getType, and this class wraps that content in a context-specific constructed element
 * numbered by the type. The wrapper is cached in encoding and shared by length and output until
 * resetEncoding drops it and asks the subclass to clear its own state through clearState. For
 * parsing, inputInstance reads the outer tag and dispatches to the matching subclass constructor,
 * while Type lists 25 body kinds with their tag numbers and short names.
 */
package com.ixvetro.cert.cmp;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.utils.Streamable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;

/**
 Base class for different CMP message bodies
 */

public abstract class PKIMessageBody implements ASN1Object {

  /**
   * @return int length of ASN.1 BER encoding in bytes
   */
  public int length() {
    // Returns the length of the whole tagged wrapper, not just the inner content.
    return ((Streamable) encoding()).length();
  }

  /**
   * Method output
   */
  public void output(OutputStream os) throws IOException{
    ((Streamable) encoding()).output(os);
  }

  /**
   * Method resetEncoding
   */
  void resetEncoding() {
    // Call this after changing a body's fields, so the next length or output rebuilds from
    // buildContent instead of reusing stale bytes.
    encoding = null;
    clearState();
  }
    
  /**
   * Transient cache of the tagged wrapper; null means it is rebuilt on next use.
   */
  private transient ASN1Object encoding;

  /**
   * Method buildContent
   * @return ASN1Object
   */
  abstract ASN1Object buildContent();

  /**
   * Method encoding
   * @return ASN1Object
   */
  private ASN1Object  encoding () {
    if (encoding == null) {
      // Uses the type's value as the tag number, so CERTIFICATION_REQUEST with value 2 is written
      // as context tag [2].
      encoding = 
        new ASN1GenericConstructed(buildContent(),getType().getValue());
    }
    return encoding;
  }

  /**
    Retrieve CMP value for particular message type
    @return The Type value
  */

  public abstract Type getType();


  /**
   * Method input
   * @param ins of type InputStream
   */
  public abstract void input(InputStream ins) throws java.io.IOException;

  /**
     Clear any cached state and intermediate state; called by
   resetEncoding().
  */
  abstract void clearState();



  /**
    Input an instance of a CMP message from an InputStream.  This is a
   convenience method to help ensure that the correct object is created and parsed.
   @param ins Contains encoded instance
   @return A PKIMessageBody-derived instance
  */
  public static PKIMessageBody inputInstance(InputStream ins) 
  throws java.io.IOException
  {
    // Pushback lets the first byte be inspected and then put back, so the tagged stream still
    // starts at the identifier byte.
    PushbackInputStream stream = new PushbackInputStream(ins);
    int b = stream.read();
    stream.unread(b);
    // Keeps the low five bits of the identifier octet as the tag number, so 0xA2 gives 2 and
    // selects CertificationRequest; the high-tag-number form gives 31, which no case matches.
    int tag = b & 0x1f; 
    ASN1ConstructedInputStream top = 
      new ASN1ConstructedInputStream(stream,tag);

    // The case numbers follow the values of the Type constants with the matching names, from 0 for
    // initialization request to 24 for certificate confirm.
    switch(tag) {
    case 0 : return new InitializationRequest(top) ;
    case 1 : return new InitializationResponse(top) ;
    case 2 : return new CertificationRequest(top) ;
    case 3 : return new CertificationResponse(top) ;
    case 4 : return new PKCS10CertReq(top) ;
    case 5 : return new POPChallenge(top) ;
    case 6 : return new POPResponse(top) ;
    case 7 : return new KeyUpdateRequest(top) ;
    case 8 : return new KeyUpdateResponse(top) ;
    case 9 : return new KeyRecoveryRequest(top) ;
    case 10 : return new KeyRecoveryResponse(top) ;
    case 11 : return new RevocationRequest(top) ;
    case 12 : return new RevocationResponse(top) ;
    case 13 : return new CrossCertRequest(top) ;
    case 14 : return new CrossCertResponse(top) ;
    case 15 : return new CAKeyUpdateAnn(top) ;
    case 16 : return new CertAnnouncement(top) ;
    case 17 : return new RevAnnouncement(top) ;
    case 18 : return new CRLAnnouncement(top) ;
    case 19 : return new Confirmation(top) ;
    case 20 : return new NestedMessage(top) ;
    case 21 : return new GeneralMessage(top) ;
    case 22 : return new GeneralResponse(top) ;
    case 23 : return new ErrorMessage(top) ;
    case 24 : return new CertConfirm(top) ;
    }
    // Tags 25 through 31 reach this line and fail as a format error.
    throw new ASN1FormatException("Unrecognized message body tag " + tag);
  }
    
  /**
   * Typesafe tags for body kinds; the private constructor limits instances to the constants below.
   */
  public static class Type {
      public static final Type INITIALIZATION_REQUEST = new Type(0);
      public static final Type INITIALIZATION_RESPONSE = new Type(1);
      public static final Type CERTIFICATION_REQUEST = new Type(2);
      public static final Type CERTIFICATION_RESPONSE = new Type(3);
      public static final Type PKCS10_CERT_REQUEST = new Type(4);
      public static final Type POP_CHALLENGE = new Type(5);
      public static final Type POP_RESPONSE = new Type(6);
      public static final Type KEY_UPDATE_REQUEST = new Type(7);
      public static final Type KEY_UPDATE_RESPONSE = new Type(8);
      public static final Type KEY_RECOVERY_REQUEST = new Type(9);
      public static final Type KEY_RECOVERY_RESPONSE = new Type(10);
      public static final Type REVOCATION_REQUEST = new Type(11);
      public static final Type REVOCATION_RESPONSE = new Type(12);
      public static final Type CROSS_CERT_REQUEST = new Type(13);
      public static final Type CROSS_CERT_RESPONSE = new Type(14);
      public static final Type CA_KEY_UPDATE_ANNOUNCEMENT = new Type(15);
      public static final Type CERTIFICATE_ANNOUNCEMENT = new Type(16);
      public static final Type REVOCATION_ANNOUNCEMENT = new Type(17);
      public static final Type CRL_ANNOUNCEMENT = new Type(18);
      public static final Type CONFIRMATION = new Type(19);
      public static final Type NESTED_MESSAGE = new Type(20);
      public static final Type GENERAL_MESSAGE = new Type(21);
      public static final Type GENERAL_RESPONSE = new Type(22);
      public static final Type ERROR_MESSAGE = new Type(23);
      public static final Type CERTIFICATE_CONFIRM = new Type(24);

      private int value;
      private Type(int val) {
        value = val;
      }

      /**
       * Returns the short CMP name for the body kind, so value 19 gives pkiconf and value 24 gives
       * certConf.
       */
      public String toString() {
        switch (value) {
          case 0 : return("ir");
          case 1 : return("ip");
          case 2 : return("cr");
          case 3 : return("cp");
          case 4 : return("p10cr");
          case 5 : return("popdecc");
          case 6 : return("popdecr");
          case 7 : return("kur");
          case 8 : return("kup");
          case 9 : return("krr");
          case 10 : return("krp");
          case 11 : return("rr");
          case 12 : return("rp");
          case 13 : return("ccr");
          case 14 : return("ccp");
          case 15 : return("ckuann");
          case 16 : return("cann");
          case 17 : return("rann");
          case 18 : return("crlann");
          case 19 : return("pkiconf");
          case 20 : return("nested");
          case 21 : return("genm");
          case 22 : return("genp");
          case 23 : return("error");
          case 24 : return("certConf");
        }
	return "tag" + value;
      }

      public int getValue() {
        return value;
      }
  }

}
