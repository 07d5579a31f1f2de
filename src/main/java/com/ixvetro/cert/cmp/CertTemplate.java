package com.ixvetro.cert.cmp;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Date;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.cert.X500Name;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.cert.X509ExtensionSet;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.PublicKey;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.Streamable;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;

/**
  * CRMF CertTemplate.CMP/CRMF: Certificate template.  Contains field fillers.
  */
public class CertTemplate implements ASN1Object {

   /**
     * Get the template version.
     * @return The version.
     */
   public BigInteger getVersion() {
      return version;
   }
   
   /**
     *length of the encoded message body.
     *@return The length
     */
   public int length() {
      return ((Streamable)encode()).length();
   }

   /** 
     * Get notBefore date, if set.
     */
   public Date getNotBeforeDate() {
      return notBefore;
   }
   
   /**
     * Get notAfter date, if set.
     */
   public Date getNotAfterDate() {
      return notAfter;
   }

    /**
     * The template's AlgorithmIdentifier.  This refers to the signing algorithm
     * to be used with the certificate.
     * @return The AlgorithmIdentifier.
     */
    public AlgorithmIdentifier getSigAlgID() {
      return signingAlg;
    }

    /**
     * Set the version.
     * @param version The version.
     */
    public void setVersion(BigInteger version) {
      this.version = version;
      clearCache();
    }
    
    /**
     * Public key.
     * @param pubKey The public key.
     */
    public void setPublicKey(PublicKey pubKey) {
      publicKey = pubKey;
      clearCache();
    }
    /**
     * Set the issuer or EE name.
     * @param issuer The X500Name
     */
    public void setIssuer(X500Name issuer) {
      this.issuer = issuer;
      clearCache();
    }

    /**
     * Get the issuer's X500Name.
     * @return The issuer name.
     */
    public X500Name getIssuer() {
      return issuer;
    }
    
    /**
     * Set the subject's X500Name.
     * @param subj The X500 name.
     */
    public void setSubject(X500Name subj) {
      subject = subj;
      clearCache();
    }

    /**
     * Get the subject's X500Name.
     * @return The subject name.
     */
    public X500Name getSubject() {
      return subject;
    }

    /**
     * Validity notBefore.
     * @param date The notBefore date
     */
    public void setNotBeforeDate(Date date) {
      notBefore = date;
      clearCache();
    }
    /**
     * Set the template's AlgorithmIdentifier.  This refers to the signing algorithm
     * to be used with the certificate.
     * @param alg The signature algorithm ID.
     */
    public void setSigAlgID(AlgorithmIdentifier alg) {
      signingAlg = alg;
      clearCache();
    }
    
    
    /**
     * Set the certificate serial number.
     * @param serialNo The serial number.
     */
    public void setSerialNo(BigInteger serialNo) {
      this.serialNo = serialNo;
      clearCache();
    }

    /**
     * Get the certificate serial number.
     * @return The serial number.
     */
    public BigInteger getSerialNo() {
      return serialNo;
    }
    
    /**
     * Validity notAfter.
     * @param date The notAfter date.
     */
    public void setNotAfterDate(Date date) {
      this.notAfter = date;
      clearCache();
    }
    
    public void addExtension(X509Extension ext) {
      if (this.extensions == null) {
         extensions = new X509ExtensionSet();
      }
      extensions.addExtension(ext);
      clearCache();
   }
   
   public void setExtensions(X509ExtensionSet extensions) {
      this.extensions = extensions;
      clearCache();
    }
    
    public X509ExtensionSet getExtensions() {
      return extensions;
    }

   /**
     * Set the UID of the issuer.
     * @param issuerUID The issuer's unique identifier.
     */
    public void setIssuerUID(byte[] issuerUID) {
      this.issuerUID = issuerUID;
      clearCache();
    }

    public byte[] getIssuerUID() {
      return issuerUID;
    }
    
   /**
     * Set the UID of the subject.
     * @param subjectUID The subject's unique identifier.
     */
    public void setSubjectUID(byte[] subjectUID) {
      this.subjectUID = subjectUID;
      clearCache();
    }
    
    public byte[] getSubjectUID() {
      return subjectUID;
    }
    
   /**
     *Output the body to a stream.
     *@param s The ouput stream
     *@exception IOException if an I/O error occurs
     */
   public void output(OutputStream s) throws IOException {
      Streamable enc = (Streamable) encode();
      enc.output(s);
   }

    
   /** ASN.1 encoding here.
     */
   
   ASN1Object encode() {
   
      // Fields are added in tag order 0 to 9 and only when set, so an empty template encodes as an
      // empty sequence.
      if (encoded == null) {
        ASN1Sequence s = new ASN1Sequence();
        if (version != null) {
        	ASN1Integer ver = new ASN1Integer(version);
        	// Implicit tag 0 replaces the INTEGER tag; input restores it with setCurrentTag(0x02)
        	// before reading.
        	ASN1Object gen = ASN1Utils.addImplicitTag(ver, 0);
            
        	s.addElement(gen);
        }
        if (serialNo != null) {
        	ASN1Object serial = ASN1Utils.addImplicitTag(new ASN1Integer(serialNo), 1); 
        	s.addElement(serial);
        }
        if (signingAlg != null) {
        	ASN1Object sign = ASN1Utils.addImplicitTag(signingAlg, 2);
        	s.addElement(sign);
        }
        if (issuer != null) {
        	// Issuer and subject use an explicit (constructed) tag because a Name is a CHOICE,
        	// which cannot be implicitly tagged.
        	ASN1GenericConstructed iss = new ASN1GenericConstructed(issuer, 3);
        	s.addElement(iss);
        }
        // The validity sequence is written if either date is set; the missing one is simply left
        // out.
        if (notBefore != null || notAfter != null) {
        	ASN1Sequence optSeq = new ASN1Sequence();
			if (notBefore != null) {
    			Calendar cal = Calendar.getInstance();
    			cal.setTime(notBefore);
    			// Years after 2049 cannot be written as UTCTime, so GeneralizedTime is used from
    			// 2050 on; for example 2049 stays UTCTime and 2050 switches.
    			boolean useGeneralizedTime = (cal.get(Calendar.YEAR) > 2049);
        		// Each date sits inside an explicit tag, 0 for notBefore and 1 for notAfter,
        		// because the time is itself a CHOICE.
        		ASN1GenericConstructed beforeDate = new ASN1GenericConstructed (new ASN1Date(notBefore, useGeneralizedTime), 0);
                optSeq.addElement(beforeDate);
            }
			if (notAfter != null) {
    			Calendar cal = Calendar.getInstance();
    			cal.setTime(notAfter);
    			boolean useGeneralizedTime = (cal.get(Calendar.YEAR) > 2049);
        		ASN1GenericConstructed afterDate = new ASN1GenericConstructed (new ASN1Date(notAfter,useGeneralizedTime), 1);
                optSeq.addElement(afterDate);
            }
            // The validity sequence takes implicit tag 4; input resets it to 0x10 before reading
            // it as a SEQUENCE.
            ASN1Object opt = ASN1Utils.addImplicitTag(optSeq, 4);
            s.addElement(opt);
        }
        if (subject != null) {
            ASN1GenericConstructed sub = new ASN1GenericConstructed(subject, 5);
            s.addElement(sub);
        }
        if (publicKey != null) {
        	// The key is wrapped as a SubjectPublicKeyInfo and tagged 6; input reads it back with
        	// inputSPKI.
        	ASN1Object key = ASN1Utils.addImplicitTag(CryptoUtils.subjectPublicKeyInfo(publicKey), 6);
        	s.addElement(key);
            
        }
        if (issuerUID != null) {
        	// The UID bytes become BIT STRING content; input resets tag 7 or 8 to 0x03 to read
        	// them.
        	ASN1Object iss = ASN1Utils.addImplicitTag(new ASN1BitString(issuerUID), 7);
        	s.addElement(iss);
        }
        if (subjectUID != null) {
        	ASN1Object sub = ASN1Utils.addImplicitTag(new ASN1BitString(subjectUID), 8);
        	s.addElement(sub);
        }
        if (extensions != null) {
        	ASN1Object ext= ASN1Utils.addImplicitTag(extensions, 9);
        	s.addElement(ext);
        }
        encoded = s;
      }
      return encoded;
   }

   public String toString() {
      StringBuffer buf = new StringBuffer();
      buf.append('{');
      if (serialNo != null) {
         buf.append(" serialNo = ");
         buf.append(serialNo);
         buf.append(',');
      }
      if (signingAlg != null) {
         buf.append(" signingAlg = ");
         buf.append(signingAlg);
         buf.append(',');
      }
      if (issuer != null) {
         buf.append(" issuer = ");
         buf.append(issuer);
         buf.append(',');
      }
      if (subject != null) {
         buf.append(" subject = ");
         buf.append(subject);
         buf.append(',');
      }
      if (notBefore != null) {
         buf.append(" notBefore = ");
         buf.append(notBefore);
         buf.append(',');
      }
      if (notAfter != null) {
         buf.append(" notAfter = ");
         buf.append(notAfter);
         buf.append(',');
      }
      if (publicKey != null) {
         buf.append(" publicKey = ");
         buf.append(publicKey);
         buf.append(',');
      }
      if (issuerUID != null) {
         buf.append(" issuerUID = ");
         buf.append(Utils.toHexString(issuerUID));
         buf.append(',');
      }
      if (subjectUID != null) {
         buf.append(" subjectUID = ");
         buf.append(Utils.toHexString(subjectUID));
         buf.append(',');
      }
      if (extensions != null) {
         buf.append(" extensions = ");
         buf.append(extensions);
      }
      // Every field but extensions appends a trailing comma, so a final comma is trimmed before
      // the closing brace.
      if (buf.charAt(buf.length()-1) == ',')
         buf.setLength(buf.length()-1);
      buf.append(" }");
      return buf.toString();
   }

   /**
     * Public key.
     * @return The public key.
     */
   public PublicKey getPublicKey() {
      return publicKey;
   }


    /**
      *Construct a CertTemplate from an input stream.
      *@param is The stream containing the DER-encoded CertTemplate.
      *@exception IOException if an I/O error occurs.
      */
    public CertTemplate (InputStream is) throws IOException {
      input(is);
   }
   
   /**
     *Set the body of this CMP message from the contents of an input stream.
     *@param s The input stream
     *@exception IOException if an I/O error occurs
     */
    public void input(InputStream s) throws IOException {
      clearCache();
      // The parsed sequence is kept as the cache, so re-encoding after input writes the received
      // bytes.
      encoded = new ASN1Sequence(s);
    	ASN1ConstructedInputStream in = new ASN1SequenceInputStream(Utils.toStream(encoded));
    
	   	// Each optional field is read only if the next tag matches, in ascending order; a field
	   	// whose tag arrives out of order is not read here and the later terminate sees leftover
	   	// data.
	   	if (in.hasMoreData() && (in.getCurrentTag() == 0) ) {
    		// Restores the universal INTEGER tag that implicit tag 0 replaced, so the plain
    		// INTEGER reader accepts it.
    		in.setCurrentTag(0x02);
    		version = ASN1Integer.inputValue(in);
    	}
    	else {
    		version = null;
    	}
    	
    	if (in.hasMoreData() && (in.getCurrentTag() == 1)) {
    		in.setCurrentTag(0x02);
    		serialNo = ASN1Integer.inputValue(in);	
    	}
    	else {
    		serialNo = null;
    	}
    
    	if (in.hasMoreData() && (in.getCurrentTag() == 2)) {
         // 0x10 is the SEQUENCE tag the AlgorithmIdentifier reader expects.
         in.setCurrentTag(0x10);
    		signingAlg= new AlgorithmIdentifier(in);
    	}
    	else {
    		signingAlg = null;
    	}
    	
    	if (in.hasMoreData() && (in.getCurrentTag() == 3)) {
    		// Opens the explicit tag 3 wrapper around the issuer Name.
    		ASN1ConstructedInputStream exp = new ASN1ConstructedInputStream(in, 3);
    		issuer = new X500Name(exp);
			exp.terminate();
    	}
    	else {
    		issuer = null;
    	}
    
    	if (in.hasMoreData() && (in.getCurrentTag() == 4)) {
    		in.setCurrentTag(0x10);
    		ASN1SequenceInputStream seq = new ASN1SequenceInputStream(in);
    		// Inside the validity sequence the dates carry explicit tags 0 and 1, and either may
    		// be absent.
    		if (seq.hasMoreData() && (seq.getCurrentTag() == 0)) {
    			ASN1ConstructedInputStream exp = new ASN1ConstructedInputStream(seq);
    			notBefore = ASN1Date.inputValue(exp);
    			exp.terminate();
    		}
    		else
    			notBefore = null;
    		if (seq.hasMoreData() && (seq.getCurrentTag() == 1)) {
    			ASN1ConstructedInputStream exp = new ASN1ConstructedInputStream(seq);
    			notAfter = ASN1Date.inputValue(exp);
    			exp.terminate();
    		}
    		else
    			notAfter = null;
    		seq.terminate();
    	}
    	else {
    		notBefore = null;
    		notAfter = null;
    	}
    
    	if (in.hasMoreData() && (in.getCurrentTag() == 5)) {
    		ASN1ConstructedInputStream exp = new ASN1ConstructedInputStream(in, 5);
			subject = new X500Name(exp);
			exp.terminate();
    	}
    	else {
    		subject = null;
    	}
    
    	if (in.hasMoreData() && (in.getCurrentTag() == 6)) {
    		in.setCurrentTag(0x10);
    		publicKey = CryptoUtils.inputSPKI(in);
    	}
    	else {
    		publicKey = null;
    	}
    
    	if (in.hasMoreData() && (in.getCurrentTag() == 7)) {
    		in.setCurrentTag(0x03);
    		issuerUID = ASN1BitString.inputValue(in);
    	}
    	else {
    		issuerUID = null;
    	}
    
    	if (in.hasMoreData() && (in.getCurrentTag() == 8)) {
    		in.setCurrentTag(0x03);
    		subjectUID = ASN1BitString.inputValue(in);
    	}
    	else {
    		subjectUID = null;
    	}
    
    	// Extensions use tag 9 restored to SEQUENCE before the set is read.
    	if (in.hasMoreData() && (in.getCurrentTag() == 9)) {
    		in.setCurrentTag(0x10);
    		extensions = new X509ExtensionSet(in);
    	}
    	else {
    		extensions = null;
    	}
    	in.terminate();
    }
   
    public CertTemplate() {}
   
   private void clearCache() {
      encoded = null;
   }
   
   public boolean equals(Object other) {
      // Templates are equal only when their encodings match byte for byte, so field order and time
      // format count.
      if (other == null || !(other instanceof CertTemplate))
         return false;
      return Utils.areEqual(Utils.toBytes(this), Utils.toBytes( (CertTemplate)other));
   }
   
   private ASN1Object encoded;
   private AlgorithmIdentifier signingAlg;
   /**
     * Certificate serial number.
     */
   private BigInteger serialNo;
   /**
     * Template version.
     */
   private BigInteger version;
   /**
     * X.500 name of certificate issuer.
     */
   private X500Name issuer;
   /**
     * The notBefore date from the template or null.
     */
   private Date notBefore;
   /**
     * The notAfter date from the template or null.
     */
   private Date notAfter;
   /**
     * X500 name of the subject (EE).
     */
   private X500Name subject;
   /**
     * Subject's public key.
     */
   private PublicKey publicKey;
   /**
     * Unique ID of issuer.
     */
   private byte[] issuerUID;
   /**
     * Unique ID of subject.
     */
   private byte[] subjectUID;
   /**
     * Extensions field.
     */
   private X509ExtensionSet extensions;
}
