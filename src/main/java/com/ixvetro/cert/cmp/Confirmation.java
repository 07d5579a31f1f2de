/*
 * Represents a confirmation message body whose content is only an ASN.1 NULL. input parses one
 * from a stream, and buildContent creates one lazily and caches it.
 */
package com.ixvetro.cert.cmp;

import com.ixvetro.ASN1.ASN1Null;
import com.ixvetro.ASN1.ASN1Object;

import java.io.IOException;
import java.io.InputStream;

public class Confirmation extends PKIMessageBody {
   private transient ASN1Object cachedAsn1;
   private static final Type type;

   public String toString() {
      return "{ type = " + type + " }";
   }

   void clearState() {
      this.cachedAsn1 = null;
   }

   public Type getType() {
      return type;
   }

   public Confirmation(InputStream inStream) throws IOException {
      this.input(inStream);
   }

   public void input(InputStream inStream) throws IOException {
      this.resetEncoding();
      this.cachedAsn1 = new ASN1Null(inStream);
   }

   public Confirmation() {
   }

   /**
    * The NULL is created once and reused until clearState drops it.
    */
   ASN1Object buildContent() {
      if(this.cachedAsn1 == null) {
         this.cachedAsn1 = new ASN1Null();
      }

      return this.cachedAsn1;
   }

   static {
      type = Type.CONFIRMATION;
   }
}
