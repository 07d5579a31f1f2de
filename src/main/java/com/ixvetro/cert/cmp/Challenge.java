/*
 * Holds a challenge made of three parts: a random integer and a sender name encrypted to a
 * recipient's public key, a witness, and an optional digest algorithm. It is encoded as an ASN.1
 * SEQUENCE. The building constructors encrypt SEQUENCE { INTEGER, sender } at once and keep the
 * clear values. input keeps only the ciphertext, and the first getRandomInt or getSender call
 * decrypts it with the private key and caches both values. toAsn1 builds the encoding lazily and
 * keeps it until the next input.
 */
package com.ixvetro.cert.cmp;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.GeneralName;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.Cipher;
import com.ixvetro.crypto.CipherException;
import com.ixvetro.crypto.InvalidKeyException;
import com.ixvetro.crypto.MessageDigest;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.PublicKey;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

public class Challenge implements ASN1Object {
   private AlgorithmIdentifier digestAlg;
   private byte[] witness;
   private byte[] encryptedChallenge;
   private transient ASN1Object cachedAsn1;
   /**
    * True once randomInt and sender hold clear values; while it is true, decryptContents ignores
    * the key it is given.
    */
   private boolean decoded;
   private BigInteger randomInt;
   private GeneralName sender;

   private void decryptContents(PrivateKey key) throws CipherException {
      if(!this.decoded) {
         try {
            Cipher c = Cipher.getInstance(key);
            // The plaintext must be a SEQUENCE of an INTEGER followed by the sender name, which is
            // the layout the encrypting constructor writes.
            ASN1Sequence seq = new ASN1Sequence(new UnsyncByteArrayInputStream(c.decrypt(this.encryptedChallenge)));
            this.randomInt = ((ASN1Integer)seq.elementAt(0)).getValue();
            this.sender = new GeneralName(Utils.toStream(seq.elementAt(1)));
            this.decoded = true;
         } catch (AlgorithmIdentifierException e) {
            throw new CipherException(e.toString());
         } catch (InvalidKeyException e) {
            throw new CipherException(e.toString());
         } catch (IOException e) {
            throw new CipherException(e.toString());
         }
      }

   }

   public BigInteger getRandomInt(PrivateKey recipientKey) throws CipherException {
      this.decryptContents(recipientKey);
      return this.randomInt;
   }

   public AlgorithmIdentifier getDigestAlgID() {
      return this.digestAlg;
   }

   public Challenge() {
   }

   private ASN1Object toAsn1() {
      if(this.cachedAsn1 == null) {
         ASN1Sequence seq = new ASN1Sequence();
         // The digest algorithm is written only when present, which matches the tag check in
         // input.
         if(this.digestAlg != null) {
            seq.addElement(this.digestAlg);
         }
         seq.addElement(new ASN1OctetString(this.witness));
         seq.addElement(new ASN1OctetString(this.encryptedChallenge));
         this.cachedAsn1 = seq;
      }
      return this.cachedAsn1;
   }

   public Challenge(InputStream inStream) throws IOException {
      this.input(inStream);
   }

   public int length() {
      return this.toAsn1().length();
   }

   public String toString() {
      StringBuffer sbuf = new StringBuffer();
      if(this.digestAlg != null) {
         sbuf.append("digestAlg = " + this.digestAlg);
      }

      sbuf.append("witness = " + Utils.toHexString(this.witness));
      sbuf.append("challenge = " + Utils.toHexString(this.encryptedChallenge));
      return sbuf.toString();
   }

   private void clearCache() {
      this.cachedAsn1 = null;
   }

   public Challenge(AlgorithmIdentifier algid, BigInteger randomInt, GeneralName sender, PublicKey recipientsPubKey) throws AlgorithmIdentifierException, InvalidKeyException, CipherException {
      // The witness is the digest of randomInt's two's-complement bytes; for 128 those bytes are
      // {0x00, 0x80}, so the sign byte is hashed too.
      this(MessageDigest.getInstance(algid).computeDigest(randomInt.toByteArray()), randomInt, sender, recipientsPubKey);
      this.digestAlg = algid;
   }

   public GeneralName getSender(PrivateKey recipientKey) throws CipherException {
      this.decryptContents(recipientKey);
      return this.sender;
   }

   public Challenge(byte[] witness, BigInteger randomInt, GeneralName sender, PublicKey recipientsPubKey) throws AlgorithmIdentifierException, InvalidKeyException, CipherException {
      this.witness = witness;
      this.randomInt = randomInt;
      this.sender = sender;
      ASN1Sequence seq = new ASN1Sequence();
      seq.addElement(new ASN1Integer(randomInt));
      seq.addElement(sender);
      Cipher c = Cipher.getInstance(recipientsPubKey);
      this.encryptedChallenge = c.encrypt(Utils.toBytes(seq));
      this.decoded = true;
   }

   public byte[] getWitness() {
      return this.witness;
   }

   public void output(OutputStream outStream) throws IOException {
      this.toAsn1().output(outStream);
   }

   public void input(InputStream inStream) throws IOException {
      this.clearCache();
      // The parsed sequence becomes the cached encoding, so output writes back the received
      // structure.
      this.cachedAsn1 = new ASN1Sequence(inStream);
      ASN1ConstructedInputStream seq = new ASN1SequenceInputStream(Utils.toStream(this.cachedAsn1));
      // Tag 16 is the universal SEQUENCE tag, which begins an AlgorithmIdentifier, while the
      // witness is an OCTET STRING, so this check tells whether the optional digest algorithm is
      // present.
      if(seq.getCurrentTag() == 16) {
         this.digestAlg = new AlgorithmIdentifier(seq);
      } else {
         this.digestAlg = null;
      }

      this.witness = ASN1OctetString.inputValue(seq);
      this.encryptedChallenge = ASN1OctetString.inputValue(seq);
      // Clear values from earlier content are dropped so that the getters decrypt the new
      // ciphertext.
      this.randomInt = null;
      this.sender = null;
      this.decoded = false;
      seq.terminate();
   }
}
