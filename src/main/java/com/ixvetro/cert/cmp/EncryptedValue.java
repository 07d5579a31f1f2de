/*
 * Holds an encrypted value and encodes it as an ASN.1 SEQUENCE. Its optional algorithm and key
 * fields carry implicit context tags [0] to [4], and the last element is the untagged BIT STRING
 * of ciphertext. The static encrypt method encrypts a value's encoding under a symmetric key and
 * wraps that key with a public key; decrypt reverses both steps with the matching private key.
 * Setters drop the cached encoding so that toAsn1 rebuilds it, and input replaces every field from
 * a parsed stream.
 */
package com.ixvetro.cert.cmp;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.Cipher;
import com.ixvetro.crypto.CipherException;
import com.ixvetro.crypto.InvalidKeyException;
import com.ixvetro.crypto.Padding;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.PublicKey;
import com.ixvetro.crypto.SymmetricKey;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class EncryptedValue implements ASN1Object {
   private AlgorithmIdentifier intendedAlg;
   private AlgorithmIdentifier symmAlg;
   private byte[] encSymmKey;
   private AlgorithmIdentifier keyAlg;
   private byte[] valueHint;
   private byte[] encValue;
   private transient ASN1Object cachedAsn1;

   public byte[] getEncValue() {
      return this.encValue;
   }

   public void setEncSymmKey(byte[] encSymmKey) {
      this.encSymmKey = encSymmKey;
      this.clearCache();
   }

   public void setKeyAlg(AlgorithmIdentifier keyAlg) {
      this.keyAlg = keyAlg;
      this.clearCache();
   }

   public String toString() {
      StringBuffer sbuf = new StringBuffer();
      sbuf.append("{");
      if(this.intendedAlg != null) {
         sbuf.append(" intendedAlg = ");
         sbuf.append(this.intendedAlg);
         sbuf.append(',');
      }

      if(this.symmAlg != null) {
         sbuf.append(" symmAlg = ");
         sbuf.append(this.symmAlg);
         sbuf.append(',');
      }

      if(this.encSymmKey != null) {
         sbuf.append(" encSymmKey = ");
         sbuf.append(Utils.toHexString(this.encSymmKey));
         sbuf.append(',');
      }

      if(this.keyAlg != null) {
         sbuf.append(" keyAlg = ");
         sbuf.append(this.keyAlg);
         sbuf.append(',');
      }

      if(this.valueHint != null) {
         sbuf.append(" valueHint = ");
         sbuf.append(Utils.toHexString(this.valueHint));
         sbuf.append(',');
      }

      // 44 is the comma character. When no optional field was written, the buffer ends with the
      // opening brace, so a comma is added here and one always precedes the encValue part.
      if(sbuf.charAt(sbuf.length() - 1) != 44) {
         sbuf.append(',');
      }

      sbuf.append(" encValue = ");
      sbuf.append(Utils.toHexString(this.encValue));
      sbuf.append(" }");
      return sbuf.toString();
   }

   public static EncryptedValue encrypt(ASN1Object value, SymmetricKey key, PublicKey pubKey) throws AlgorithmIdentifierException, CipherException, InvalidKeyException {
      // The value is serialized with Utils.toBytes and encrypted with PKCS5 padding. symmAlg
      // records the identifier the cipher reports, so decrypt can rebuild the same cipher.
      Cipher c = Cipher.getInstance(key.getAlgID(), key, Padding.PKCS5);
      byte[] encVal = c.encrypt(Utils.toBytes(value), true);
      // Fields are assigned directly because the new object has no cached encoding yet.
      EncryptedValue envVal = new EncryptedValue(encVal);
      envVal.symmAlg = c.getAlgID();
      Cipher pkC = Cipher.getInstance(pubKey);
      // Only the raw symmetric key bytes are wrapped with the public key, and keyAlg records that
      // cipher's identifier for the receiving side.
      envVal.encSymmKey = pkC.encrypt(key.getBytes());
      envVal.keyAlg = pkC.getAlgID();
      return envVal;
   }

   private void clearCache() {
      this.cachedAsn1 = null;
   }

   public EncryptedValue() {
   }

   public AlgorithmIdentifier getKeyAlg() {
      return this.keyAlg;
   }

   public byte[] getValueHint() {
      return this.valueHint;
   }

   public void setValueHint(byte[] valueHint) {
      this.valueHint = valueHint;
      this.clearCache();
   }

   public static byte[] decrypt(EncryptedValue envVal, PrivateKey privKey) throws AlgorithmIdentifierException, CipherException, InvalidKeyException {
      // keyAlg, symmAlg, encSymmKey and encValue must all be present; an object built from
      // ciphertext alone with the byte[] constructor lacks the first three.
      Cipher pkC = Cipher.getInstance(envVal.keyAlg, privKey);
      // The unwrapped bytes become a SymmetricKey for the algorithm in symmAlg, which then selects
      // the cipher and PKCS5 padding used to recover the plaintext.
      SymmetricKey symmKey = new SymmetricKey(pkC.decrypt(envVal.encSymmKey), envVal.symmAlg);
      Cipher sC = Cipher.getInstance(envVal.symmAlg, symmKey, Padding.PKCS5);
      byte[] value = sC.decrypt(envVal.encValue, true);
      return value;
   }

   public EncryptedValue(byte[] value) {
      this.encValue = value;
   }

   public EncryptedValue(InputStream inStream) throws IOException {
      this.input(inStream);
   }

   public void output(OutputStream outStream) throws IOException {
      this.toAsn1().output(outStream);
   }

   private ASN1Object toAsn1() {
      if(this.cachedAsn1 == null) {
         ASN1Sequence seq = new ASN1Sequence();
         if(this.intendedAlg != null) {
            // Each optional field is written with a context tag in place of its own tag, so input
            // must restore the universal tag before decoding it.
            seq.addElement(ASN1Utils.addImplicitTag(this.intendedAlg, 0));
         }

         if(this.symmAlg != null) {
            seq.addElement(ASN1Utils.addImplicitTag(this.symmAlg, 1));
         }

         if(this.encSymmKey != null) {
            seq.addElement(ASN1Utils.addImplicitTag(new ASN1BitString(this.encSymmKey), 2));
         }

         if(this.keyAlg != null) {
            seq.addElement(ASN1Utils.addImplicitTag(this.keyAlg, 3));
         }

         if(this.valueHint != null) {
            seq.addElement(ASN1Utils.addImplicitTag(new ASN1OctetString(this.valueHint), 4));
         }

         seq.addElement(new ASN1BitString(this.encValue));
         this.cachedAsn1 = seq;
      }

      return this.cachedAsn1;
   }

   public byte[] getEncSymmKey() {
      return this.encSymmKey;
   }

   public AlgorithmIdentifier getIntendedAlg() {
      return this.intendedAlg;
   }

   public void setIntendedAlg(AlgorithmIdentifier intendedAlg) {
      this.intendedAlg = intendedAlg;
      this.clearCache();
   }

   public AlgorithmIdentifier getSymmAlg() {
      return this.symmAlg;
   }

   public void setSymmAlg(AlgorithmIdentifier symmAlg) {
      this.symmAlg = symmAlg;
      this.clearCache();
   }

   public int length() {
      return this.toAsn1().length();
   }

   public void input(InputStream inStream) throws IOException {
      // The parsed sequence is not kept; after reading, the encoding is rebuilt from the fields on
      // the next output or length call.
      this.clearCache();
      ASN1Sequence seq = new ASN1Sequence(inStream);
      this.keyAlg = null;
      this.symmAlg = null;
      this.intendedAlg = null;
      this.encValue = null;
      this.encSymmKey = null;
      this.valueHint = null;
      ASN1ConstructedInputStream sin = new ASN1SequenceInputStream(Utils.toStream(seq));
      int size = seq.size();

      // Every element but the last is a tagged optional field, so at most size - 1 are read here.
      // For [1] symmAlg, [2] encSymmKey and the BIT STRING, size is 3, so the loop reads two
      // fields before encValue.
      for(int i = 0; i < size - 1 && sin.hasMoreData(); ++i) {
         int tag = sin.getCurrentTag();
         switch(tag) {
         case 0:
            // 16 is the universal SEQUENCE tag, 3 is BIT STRING and 4 is OCTET STRING; setting the
            // tag lets the ordinary decoders accept the implicitly tagged element.
            sin.setCurrentTag(16);
            this.intendedAlg = new AlgorithmIdentifier(sin);
            break;
         case 1:
            sin.setCurrentTag(16);
            this.symmAlg = new AlgorithmIdentifier(sin);
            break;
         case 2:
            sin.setCurrentTag(3);
            this.encSymmKey = ASN1BitString.inputValue(sin);
            break;
         case 3:
            sin.setCurrentTag(16);
            this.keyAlg = new AlgorithmIdentifier(sin);
            break;
         case 4:
            sin.setCurrentTag(4);
            this.valueHint = ASN1OctetString.inputValue(sin);
            break;
         default:
            // Any tag outside 0 to 4 ends parsing, and the fields not yet read stay null.
            throw new ASN1FormatException("Unexpected tag in sequence: " + tag);
         }
      }

      this.encValue = ASN1BitString.inputValue(sin);
      sin.terminate();
   }
}
