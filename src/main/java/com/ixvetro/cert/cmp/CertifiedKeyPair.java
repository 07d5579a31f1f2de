package com.ixvetro.cert.cmp;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.X509;
import com.ixvetro.cert.cmp.attribute.PKIPubInfoRegControl;
import com.ixvetro.utils.Streamable;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
  * ASN.1 CMP CertifiedKeyPair.  Contains a certificate, a private key,
  *and publication information.
  *
  */
public class CertifiedKeyPair implements ASN1Object {
   /**
     * Get the certificate part of this object.
     * @return The certificate.
     */
   public X509 getCertificate() {
       return certificate;
   }

   /**
     * Get the encrypted private key part of this object.
     * @return The encrypted private key.
     */
   public EncryptedValue getPrivateKey() {
       return privateKey;
   }

   /**
     * Get the encrypted certificate.
     * @return the encrypted certificate.
     */
   public EncryptedValue getEncryptedCert() {
      return encryptedCert;
   }
   
   /**
     * Get the optional publication information about this object.
     * @return The publication information.
     */
   public PKIPubInfoRegControl getPublicationInfo() {
       return publicationInfo;
   }
   
   
    /**
      * Create a new cert+key object in cleartext.
      */
    public CertifiedKeyPair(X509 certificate) {
        // Casts pick the encrypted-key overload and leave the private key and publication info
        // unset.
        this(certificate, (EncryptedValue)null, (PKIPubInfoRegControl)null);
    }
    /**
      * Create a new certifiedkeypair, with cleartext cert and encrypted private key.
      * @param certificate Certificate.
      * @param privateKey Encrypted private key.
      */
    public CertifiedKeyPair(X509 certificate, EncryptedValue privateKey) {
        this(certificate, privateKey, (PKIPubInfoRegControl)null);
    }
    /**
      * Create a new certifiedkeypair, with cleartext cert and publication info.
      * @param certificate Certificate.
      * @param publicationInfo The publication information.
      */
    public CertifiedKeyPair(X509 certificate, PKIPubInfoRegControl publicationInfo) {
        this(certificate, (EncryptedValue)null, publicationInfo);
    }
    /**
      * Create a new certifiedkeypair, with cleartext cert, encrypted private key, and 
      * publication info.
      * @param certificate Certificate.
      * @param privateKey Encrypted private key.
      * @param publicationInfo The publication information.
      */
    public CertifiedKeyPair(X509 certificate, EncryptedValue privateKey, PKIPubInfoRegControl publicationInfo) {
        this.certificate = certificate;
        this.privateKey = privateKey;
        this.publicationInfo = publicationInfo;
    }
    /**
      * Create a new certifiedkeypair, with encrypted certificate.
      * @param encryptedCert Encrypted cert.
      */
    public CertifiedKeyPair(EncryptedValue encryptedCert) {
        // Builds a pair holding only an encrypted certificate, with no key and no publication
        // info.
        this(encryptedCert, (EncryptedValue)null, (PKIPubInfoRegControl)null);
    }
    /**
      * Create a new certifiedkeypair, with encrypted certificate and private key.
      * @param encryptedCert Encrypted cert.
      * @param privateKey Encrypted private key.
      */
    public CertifiedKeyPair(EncryptedValue encryptedCert, EncryptedValue privateKey) {
        this(encryptedCert, privateKey, (PKIPubInfoRegControl)null);
    }
    /**
      * Create a new certifiedkeypair, with encrypted certificate and publication info.
      * @param encryptedCert Encrypted cert.
      * @param publicationInfo The publication information.
      */
    public CertifiedKeyPair(EncryptedValue encryptedCert, PKIPubInfoRegControl publicationInfo) {
        this(encryptedCert, (EncryptedValue)null, publicationInfo);
    }
    /**
      * Create a new certifiedkeypair, with encrypted certificate, encrypted private key, and 
      * publication info.
      * @param encryptedCert Encrypted cert.
      * @param privateKey Encrypted private key.
      * @param publicationInfo The publication information.
      */
    public CertifiedKeyPair(EncryptedValue encryptedCert, EncryptedValue privateKey, PKIPubInfoRegControl publicationInfo) {
        this.encryptedCert = encryptedCert;
        this.privateKey = privateKey;
        this.publicationInfo = publicationInfo;
    }
   
   /**
    *Construct an  CertifiedKeyPair object from an input stream.
    *@param s The stream, which should contain a DER-encoded CertifiedKeyPair.
    *@exception IOException if an I/O error occurs
    */
    public CertifiedKeyPair(InputStream s) throws IOException {
      input(s);
    }

   /**
     *length of the encoded object.
     *@return The length
     */
    public int length() {
      return ((Streamable)encode()).length();
    }
   /**
     *Write the ASN.1 encoding of the encoded object to an output stream.
     *@param s The ouput stream
     *@exception IOException if an I/O error occurs
     *@see #encode()
     */
   public void output(OutputStream s) throws IOException {
      Streamable enc = (Streamable) encode();
      enc.output(s);
   }

   /** ASN.1 encoding here.
     */
   private ASN1Object encode() {
   
      if (encoded == null) {
         ASN1Sequence s = new ASN1Sequence();
         // Exactly one certificate form is encoded: the cleartext certificate wins, under explicit
         // tag 0, and the encrypted one is used only when it is absent.
         if (certificate != null) {
            ASN1GenericConstructed cert = new ASN1GenericConstructed(certificate, 0); 
            s.addElement(cert);
         }
         else if (encryptedCert != null) {
            ASN1GenericConstructed encrCert = new ASN1GenericConstructed(encryptedCert, 1); 
            s.addElement(encrCert);
         }
         else
            throw new StreamableOutputException("Missing certificate or encrypted certificate");
         
         if (privateKey != null) {
            // The private key reuses tag 0 and publication info reuses tag 1; they are told apart
            // from the certificate choice only by position.
            s.addElement(new ASN1GenericConstructed(privateKey, 0));
         }
         if (publicationInfo != null) {
            s.addElement(new ASN1GenericConstructed(publicationInfo, 1));
         }
         
         encoded = s;
         
       }
      return encoded;
   }

    /**
      *Set the body of this CertifiedKeyPair from the contents of an input stream.
      *@param s The input stream
      *@exception IOException if an I/O error occurs.
      *@see #CertifiedKeyPair(InputStream)
      */
    public void input(InputStream s) throws IOException {
      clearCache();
      encoded = new ASN1Sequence(s);
      ASN1ConstructedInputStream in = new ASN1SequenceInputStream(Utils.toStream(encoded));
		
      // The first element must be the certificate choice; any other tag, or an empty sequence, is
      // rejected.
      if (in.getCurrentTag() == 0) {
			ASN1ConstructedInputStream cert = new ASN1ConstructedInputStream(in, 0);
			certificate = new X509(cert);
			cert.terminate();
      }
    	else if (in.getCurrentTag() == 1) {
			ASN1ConstructedInputStream encrCert = new ASN1ConstructedInputStream(in, 1);
			encryptedCert = new EncryptedValue(encrCert);
			encrCert.terminate();
		   	
   	}
    	else
    		throw new ASN1FormatException("Unexpected tag for cert or encrypted cert: " + in.getCurrentTag());
    
    	// After the certificate, tag 0 means the private key and tag 1 the publication info, each
    	// present only if its tag follows.
    	if (in.hasMoreData() && (in.getCurrentTag() == 0) ) {
			ASN1ConstructedInputStream key = new ASN1ConstructedInputStream(in, 0);
			privateKey = new EncryptedValue(key);
			key.terminate();
    	}
    	else {
    		privateKey = null;
    	}
    	
    	if (in.hasMoreData() && (in.getCurrentTag() == 1) ) {
			ASN1ConstructedInputStream pkiPub = new ASN1ConstructedInputStream(in, 1);
			publicationInfo = new PKIPubInfoRegControl(pkiPub);
			pkiPub.terminate();
    	}
    	else {
    		publicationInfo = null;
    	}
    	in.terminate();
    }
    
    /**
     * Drops the cached encoding.
     */
    private void clearCache() {
        encoded = null;
    }
    
	/**
	  *Return a string representation of this object.
	  *@return The string.
	  */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("{ ");
        // Prints the cleartext certificate when present, otherwise the encrypted one.
        if (certificate != null) {
			buf.append("cert = " + certificate);
        }
        else if (encryptedCert != null) {
			buf.append("encryptedCert = " + encryptedCert);
        }
        
		if (privateKey != null)
			buf.append(", privKey = " + privateKey);
		if (publicationInfo != null)
			buf.append(", pubInfo = " + publicationInfo);
		buf.append(" }");
		return buf.toString();
	}
   
   private X509 certificate;
   private EncryptedValue privateKey;
   private PKIPubInfoRegControl publicationInfo;
   private ASN1Object encoded;
   private EncryptedValue encryptedCert;  

}
