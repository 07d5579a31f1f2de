/*
 * Holds a general message body as an ordered list of info type-and-value pairs. addInfo looks up a
 * class registered for the object identifier, falling back to a generic InfoTypeAndValue, then
 * appends the pair and resets the encoding. input replaces the list with pairs decoded from a
 * SEQUENCE and caches that parsed sequence. Otherwise buildContent hands out the list itself as
 * the encoding.
 */
package com.ixvetro.cert.cmp;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.AttributeTypeAndValueList;
import com.ixvetro.cert.cmp.attribute.InfoTypeAndValue;
import com.ixvetro.utils.OIDManager;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

public class GeneralMessage extends PKIMessageBody {
   private AttributeTypeAndValueList info;
   private transient ASN1Object cachedAsn1;
   private static final Type type;

   public GeneralMessage(ASN1ObjectID oid) {
      // A null value is passed through to addInfo, giving an entry that has only the identifier.
      this(oid, (ASN1Object)null);
   }

   public GeneralMessage(InfoTypeAndValue itv) {
      this.info = new AttributeTypeAndValueList();
      this.addInfo(itv);
   }

   public GeneralMessage() {
      this.info = new AttributeTypeAndValueList();
   }

   void clearState() {
      this.cachedAsn1 = null;
   }

   public GeneralMessage(ASN1ObjectID oid, ASN1Object o) {
      this.info = new AttributeTypeAndValueList();
      this.addInfo(oid, o);
   }

   ASN1Object buildContent() {
      if(this.cachedAsn1 == null) {
         // The list object itself is cached, not a copy.
         this.cachedAsn1 = this.info;
      }

      return this.cachedAsn1;
   }

   public Type getType() {
      return type;
   }

   public GeneralMessage(InputStream inStream) throws IOException {
      this.info = new AttributeTypeAndValueList();
      this.input(inStream);
   }

   public void addInfo(ASN1ObjectID oid) {
      this.addInfo((ASN1ObjectID)oid, (ASN1Object)null);
   }

   public String toString() {
      return type + " { info = " + this.info + " }";
   }

   public AttributeTypeAndValueList getInfo() {
      return this.info;
   }

   public void addInfo(ASN1ObjectID oid, ASN1Object o) {
      InfoTypeAndValue itv = null;
      // The OIDManager mapping under "infoTypeAndValue" picks a class for this identifier; it is
      // built through its no-argument constructor and receives only the value.
      Class clazz = OIDManager.getOIDManager().getMapping(oid, "infoTypeAndValue");
      if(clazz != null) {
         try {
            itv = (InfoTypeAndValue)clazz.newInstance();
            itv.setValue(o);
         } catch (IllegalAccessException e) {
            itv = null;
         } catch (InstantiationException e) {
            itv = null;
         } catch (ClassCastException e) {
            itv = null;
         }
      }

      if(itv == null) {
         itv = new InfoTypeAndValue(oid, o);
      }

      this.addInfo(itv);
   }

   public void input(InputStream inStream) throws IOException {
      this.resetEncoding();
      this.cachedAsn1 = new ASN1Sequence(inStream);
      this.info = new AttributeTypeAndValueList();
      ASN1ConstructedInputStream seq = new ASN1SequenceInputStream(Utils.toStream(this.cachedAsn1));

      while(seq.hasMoreData()) {
         // Reads pairs until the sequence is exhausted; an empty SEQUENCE yields an empty list.
         this.info.addAttribute(InfoTypeAndValue.inputInstance(seq));
      }

      seq.terminate();
   }

   public void addInfo(InfoTypeAndValue itv) {
      this.info.addAttribute(itv);
      this.resetEncoding();
   }

   static {
      type = Type.GENERAL_MESSAGE;
   }
}
