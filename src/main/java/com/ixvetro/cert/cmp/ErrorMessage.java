/*
 * Builds and parses an error message body: a SEQUENCE of a PKIStatusInfo, an optional INTEGER
 * error code and an optional SEQUENCE of UTF8String details. Construction or addErrorDetail fills
 * the fields and resets the encoding. buildContent assembles the sequence once and caches it,
 * while input caches the parsed sequence itself and then reads the fields from it in order.
 */
package com.ixvetro.cert.cmp;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1String;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Vector;

public class ErrorMessage extends PKIMessageBody {
   private PKIStatusInfo statusInfo = null;
   private BigInteger errorCode;
   private Vector errorDetails;
   private static final Type type;
   private transient ASN1Object cachedAsn1;

   public ErrorMessage(PKIStatusInfo pki) {
      this.statusInfo = pki;
   }

   ASN1Object buildContent() {
      if(this.cachedAsn1 == null) {
         ASN1Sequence s = new ASN1Sequence();
         // The status info is always written, and written first, matching the order in which input
         // reads it.
         s.addElement(this.statusInfo);
         if(this.errorCode != null) {
            s.addElement(new ASN1Integer(this.errorCode));
         }

         if(this.errorDetails != null) {
            ASN1Sequence es = new ASN1Sequence();
            int size = this.errorDetails.size();

            for(int i = 0; i < size; ++i) {
               // 12 is the UTF8String tag, and each detail must be a String or the cast fails. An
               // empty detail list still produces an empty SEQUENCE, while a null list omits the
               // element.
               es.addElement(new ASN1String((String)this.errorDetails.elementAt(i), 12));
            }

            s.addElement(es);
         }

         this.cachedAsn1 = s;
      }

      return this.cachedAsn1;
   }

   public Vector getErrorDetails() {
      return this.errorDetails;
   }

   public ErrorMessage(InputStream inStream) throws IOException {
      this.input(inStream);
   }

   public void addErrorDetail(String detail) {
      if(this.errorDetails == null) {
         this.errorDetails = new Vector();
      }

      this.errorDetails.addElement(detail);
      this.resetEncoding();
   }

   public void input(InputStream inStream) throws IOException {
      this.resetEncoding();
      this.cachedAsn1 = new ASN1Sequence(inStream);
      ASN1ConstructedInputStream seq = new ASN1SequenceInputStream(Utils.toStream(this.cachedAsn1));
      this.statusInfo = new PKIStatusInfo(seq);
      // Tag 2 is INTEGER; checking hasMoreData first covers a message that holds only status info.
      if(seq.hasMoreData() && seq.getCurrentTag() == 2) {
         this.errorCode = ASN1Integer.inputValue(seq);
      } else {
         this.errorCode = null;
      }

      if(seq.hasMoreData() && seq.getCurrentTag() == 16) {
         ASN1ConstructedInputStream edin = new ASN1SequenceInputStream(seq);
         // An existing detail Vector is emptied and reused rather than replaced, so a reference
         // obtained earlier from getErrorDetails sees the new contents.
         if(this.errorDetails == null) {
            this.errorDetails = new Vector();
         } else {
            this.errorDetails.removeAllElements();
         }

         while(edin.hasMoreData()) {
            this.errorDetails.addElement(ASN1String.inputValue(edin));
         }

         edin.terminate();
      } else {
         this.errorDetails = null;
      }

      seq.terminate();
   }

   public String getErrorDetail() {
      // Returns only the first detail, or null when there are none.
      return this.errorDetails != null && this.errorDetails.size() > 0?(String)this.errorDetails.elementAt(0):null;
   }

   public Type getType() {
      return type;
   }

   public PKIStatusInfo getStatusInfo() {
      return this.statusInfo;
   }

   public BigInteger getErrorCode() {
      return this.errorCode;
   }

   public ErrorMessage(PKIStatusInfo pki, BigInteger code, String detail) {
      this.statusInfo = pki;
      this.errorCode = code;
      // Goes through addErrorDetail so that a one-element list is created; the detail is stored
      // even when it is null.
      this.addErrorDetail(detail);
   }

   void clearState() {
      this.cachedAsn1 = null;
   }

   public String toString() {
      StringBuffer sbuf = new StringBuffer();
      sbuf.append(type + " { statusInfo = " + this.statusInfo);
      if(this.errorCode != null) {
         sbuf.append(", errorCode = " + this.errorCode);
      }

      if(this.errorDetails != null) {
         sbuf.append(", errorDetails = " + Utils.toString(this.errorDetails));
      }

      sbuf.append(" }");
      return sbuf.toString();
   }

   static {
      type = Type.ERROR_MESSAGE;
   }
}
