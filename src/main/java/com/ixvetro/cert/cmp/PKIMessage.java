/*
 * Represents a CMP PKI message made of a header, a body, an optional protection value and optional
 * extra certificates, and converts it to and from an ASN.1 sequence. Protection is computed and
 * checked over getProtectedPart, which is a sequence of only the header and body, so the
 * protection bits and extra certificates never feed into it. The full encoding built by encoding()
 * is cached in cachedEncoding and reused by output and length. computeProtection, addCertificate
 * and input discard that cache so the next write reflects the new fields. input parses the stream
 * in field order and takes the context-tagged [0] protection and [1] certificates only when their
 * tags come next.
 */
package com.ixvetro.cert.cmp;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.GeneralName;
import com.ixvetro.cert.X509;
import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.AuthenticationException;
import com.ixvetro.crypto.InvalidKeyException;
import com.ixvetro.crypto.InvalidMACException;
import com.ixvetro.crypto.PasswordBasedMAC;
import com.ixvetro.crypto.PublicKey;
import com.ixvetro.crypto.Signature;
import com.ixvetro.crypto.SignatureException;
import com.ixvetro.utils.Streamable;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class PKIMessage implements ASN1Object{

  private PKIMessageHeader header;
  private PKIMessageBody body;
  /**
   * Raw protection bits; null means the message carries none, and the [0] element is then left out
   * of the encoding.
   */
  private byte [] protection = null;
  /**
   * Holds X509 objects, since toString casts each element to X509; null or empty means no [1]
   * element is written.
   */
  private Vector extraCerts = null;
  /**
   * Transient, so a serialized copy rebuilds its encoding; null means encoding() must rebuild it
   * on next use.
   */
  private transient ASN1Object cachedEncoding;
  
  /**
    * @return Vector of extra certificates
    */
  public Vector getExtraCerts() {
    return extraCerts;
  }



  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("{ header = " + header);
    sb.append(", body = " + body);
    if (protection != null) {
      sb.append(", protection = " + Utils.toHexString(protection));
    }
    if (extraCerts != null) {
      sb.append(", extraCerts = {");
      int count = extraCerts.size();
      for (int i = 0; i< count; i++) {
        X509 cert = (X509) extraCerts.elementAt(i);
        sb.append(" (subject=" + cert.getSubject());
        sb.append(", issuer=" + cert.getIssuer() +  ")");
        // Puts a comma between certificates but not after the last one, so three certificates give
        // two commas.
        if (i != count -1) {
          sb.append(',');
        }
      }
      sb.append(" }");
    }
    sb.append(" }");
    return sb.toString();
  }
  /**
    * Constructor for PKIMessage
   * @param head of type PKIMessageHeader
   * @param b of type PKIMessageBody
   */
 public PKIMessage(PKIMessageHeader head,PKIMessageBody b) {
    header = head;
    body = b;
  }

  private void clearCachedEncoding() {
    cachedEncoding = null;
  }
 /**
    * @return boolean
   * @param key of type PublicKey
   */
  public boolean verifyProtection(PublicKey key) throws SignatureException {
    // Needs both an algorithm in the header and received protection bits; a message missing either
    // throws instead of returning false.
    AlgorithmIdentifier protectionAlg = header.getProtectionAlgID();
    if (protectionAlg==null || protection==null) {
      throw new SignatureException("Message not protected");
    }
    try {
      Signature sig = Signature.getInstance(protectionAlg);
      sig.setPublicKey(key);
      // Verification covers only the header and body, which is the same input computeProtection
      // passes to the header.
      byte [] msg = getProtectedPart();
      sig.setDocument(msg);
      sig.setSigBytes(protection);
      return sig.verify();
    } catch (AuthenticationException ae) {
      throw new SignatureException(ae.toString());
    } catch (AlgorithmIdentifierException aie) {
      throw new SignatureException(aie.toString());
    } catch (InvalidKeyException ike) {
      throw new SignatureException(ike.toString());
    }
  }
   /**
    * Builds a fresh sequence of header and body on each call and returns its bytes; both the
    * signature check and the MAC check use this as input.
    */
   public byte[] getProtectedPart() {
    ASN1Sequence seq = new ASN1Sequence();
    seq.addElement(header);
    seq.addElement(body);
    return Utils.toBytes(seq);
   }
   /**
    * Computes protection on first request when the header names an algorithm; with no algorithm
    * and no stored bits it returns null.
    */
   public byte[] getProtectionBytes() throws SignatureException {
     if (protection == null && header.getProtectionAlgID() != null)
       computeProtection();
     return protection;
   }
  /**
   * Constructor for PKIMessage
   * @param ins of type InputStream
   */
  public PKIMessage(InputStream ins) throws IOException {
    // Parses at once; see input for the order in which fields are read.
    input(ins);
  }

   /**
   * Method output.
   * @param os of type OutputStream
   */
  public void output(OutputStream os) throws IOException {
    ((Streamable) encoding()).output(os);
  }

  /**
   @return boolean
   * @param pass of type byte[]
   */
  public boolean verifyProtection(byte[] pass) throws InvalidMACException {
    AlgorithmIdentifier protectionAlg = header.getProtectionAlgID();
    if (protectionAlg==null || protection==null) {
      throw new InvalidMACException("Message not protected");
    }
    // Only the PasswordBasedMac OID is accepted here; a message protected by a signature must be
    // checked with the PublicKey overload.
    if (! protectionAlg.getOID().equals(AlgID.PasswordBasedMac.getOID())) {
      throw new InvalidMACException("Message not protected using " +
       "PasswordBasedMac");
    }
    try {
      PasswordBasedMAC mac = new PasswordBasedMAC(protectionAlg,pass);
      byte [] msg = getProtectedPart();
      // Recomputes the MAC using the parameters carried in the header's algorithm identifier, then
      // compares it byte for byte with the received value.
      byte [] digest = mac.computeDigest(msg);
      return Utils.areEqual(protection,digest);
    }  catch (AlgorithmIdentifierException aie) {
      throw new InvalidMACException(aie.toString());
    }
  }
  /**
   * Method encoding.
   * @return ASN1Object
   */
  private ASN1Object encoding() {
    // Element order is header, body, [0] protection, [1] certificates, which is the order input
    // reads them back.
    if (cachedEncoding == null) {
      ASN1Sequence sec = new ASN1Sequence();
      sec.addElement(header);
      sec.addElement(body);
      if (protection != null) {
        sec.addElement(new ASN1GenericConstructed
          (new ASN1BitString(protection),0));
      }
      if (extraCerts != null && extraCerts.size() > 0) {
        sec.addElement(new ASN1GenericConstructed
          (new ASN1Sequence(extraCerts),1));
      }
      cachedEncoding = sec;
    }
    return cachedEncoding;
  }
 
  /**
   * Method computeProtection.
   */
  public void computeProtection() throws SignatureException {
    // The header produces the protection over header and body; clearing the cache afterwards makes
    // the new bits appear in output and length.
    protection = header.computeProtection(getProtectedPart());
    clearCachedEncoding();
  }

  /**
   * Method getHeader.
   * @return PKIMessageHeader
   */
  public PKIMessageHeader getHeader() {
    return header;
  }

  /**
   * Method addCertificate.
   * @param cert of type X509
   */
  public void addCertificate(X509 cert) {
    // Creates the list lazily, so a message that never gets a certificate encodes without the [1]
    // element.
    if (extraCerts == null) {
      extraCerts = new Vector();
    }
    extraCerts.addElement(cert);
    clearCachedEncoding();
  }

 /**
    * @return AlgorithmIdentifier
   */
 public AlgorithmIdentifier getProtectionAlgID() {
    return header.getProtectionAlgID();
  }

 /**
   * Constructor for PKIMessage
   * @param sender of type GeneralName
   * @param recipient of type GeneralName
   */
  public PKIMessage(GeneralName sender, GeneralName recipient, 
                    PKIMessageBody body) throws CMPException {
    // Defaults the header version to CMP2000.
    this(sender,recipient,body,Version.CMP2000);
  }

   /**
   * Constructor for PKIMessage
   * @param sender of type GeneralName
   * @param recipient of type GeneralName
   */
  public PKIMessage(GeneralName sender, GeneralName recipient, 
                    PKIMessageBody body, Version vers) throws CMPException {
    this( new PKIMessageHeader(sender, recipient,vers), body);
  }

  
/**
    * @return PKIMessageBody
   */
 public PKIMessageBody getBody() {
    return body;
  }

 /**
    * @return Version of CMP: either CMP1999 or CMP2000
   */
  public Version getVersion() {
    return header.getVersion();
  }
  /**
   * @return int length of ASN.1 BER encoding in bytes
   */
  public int length() {
    return ((Streamable) encoding()).length();
  }

  public void input(InputStream ins) throws IOException {
    // The whole sequence is read into cachedEncoding first and then re-read as a stream, so a
    // later output writes back this parsed encoding until a mutating call clears it.
    clearCachedEncoding();
    cachedEncoding = new ASN1Sequence(ins);
    ASN1ConstructedInputStream ais = 
      new ASN1SequenceInputStream(Utils.toStream(cachedEncoding));
    // Header and body are mandatory and read in this order; inputInstance picks the body's
    // subclass from its tag.
    header = new PKIMessageHeader(ais);
    body = PKIMessageBody.inputInstance(ais);
    // An absent [0] element sets protection to null, so a value from an earlier parse does not
    // persist.
    if (ais.hasMoreData() && ais.getCurrentTag() == 0) {
      ASN1ConstructedInputStream cais = 
        new ASN1ConstructedInputStream(ais,0);
      protection = com.ixvetro.ASN1.ASN1BitString.inputValue(cais);
      cais.terminate();
    } else {
      protection = null;
    }
    if (ais.hasMoreData() && ais.getCurrentTag() == 1) {
      // Empties any existing list before reuse, so certificates from a previous parse are dropped.
      if (extraCerts == null) {
        extraCerts = new Vector();
      } else {
        extraCerts.removeAllElements();
      }
      ASN1ConstructedInputStream extras = 
        new ASN1ConstructedInputStream(ais,1);
      ASN1ConstructedInputStream cais = 
        new ASN1SequenceInputStream(extras);
      // Reads certificates until the inner SEQUENCE is exhausted; an empty sequence leaves an
      // empty list.
      while (cais.hasMoreData()) {
        extraCerts.addElement(new X509(cais));
      }
      cais.terminate();
      extras.terminate();
    } else {
      extraCerts = null;
    }
    ais.terminate();
  }

   /**
    * typesafe Version tags.  Includes CMP1999 and CMP2000
    */
    public static class Version {
      public static final Version CMP1999 = new Version(1);
      public static final Version CMP2000 = new Version(2);
      private int value;
      private Version(int v) {
        value = v;
      }
     /**
      * Maps a numeric version to its constant, so 2 gives CMP2000; any other number gives null.
      */
     static Version fromValue(int v) {
       switch (v) {
       case 1 : return CMP1999;
       case 2 : return CMP2000;
       default : return null;
       }
     }
     public int getValue() {
       return value;
     }
     public String toString() {
        switch (value) {
        case 1 : return "CMP1999";
        case 2 : return "CMP2000";
        default : return "CMP v" + value;
        }
     }
    }

    /**
     * Leaves header and body null, so input must be called before encoding, verifying or printing.
     */
    public PKIMessage () {
    }
}
