package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
Implements the encrypted form of the PKCS#8 private key syntax, wrapping a
PrivateKeyInfo structure.
<pre>
SEQUENCE {
            algorithm AlgorithmIdentifer,
            encryptedPrivateKey OCTET STRING
          }

</pre>
This class only deals with private keys, not parameters of private keys.  <p>

Also, when outputting, only one level of nesting is obtained.
<p>

To obtain a password-based encryption using PBE, for instance,
one only needs to create a PrivateKeyPKCS8 object.
Call the setPassword() method to set a passphrase.  
The output routine will call PKCS5.encrypt
on the PrivateKeyInfo encoding.


*/
public class PrivateKeyPKCS8 implements ASN1Object {
  /** Key encryption object. */
  private PKCS5 pkcs5;

  /** The private key. */
  private PrivateKey key;

  /** Cached ASN.1 encoding; cleared whenever the encryption settings change. */
      private ASN1Sequence contents;

  /** Contructor using a default PKCS5 object. */
  public PrivateKeyPKCS8() {
    super();
    // Uses the default PKCS5 settings. No key or password is set yet.
    pkcs5 = new PKCS5();
  }
  
  /** Contructor for PKCS5 object.
      @param mode The PBE mode to use when outputting.  
      See PKCS5 for details.
      @param source source of random bits needed.
      */
  public PrivateKeyPKCS8(int mode, RandomBitsSource source) {
    super();
    pkcs5 = new PKCS5(mode, source);
  }
  
  /** Contructor for PKCS5 object, using default random number generator.
      @param mode The PBE mode to use when outputting.  
      See PKCS5 for details.*/
  public PrivateKeyPKCS8(int mode) {
      this(mode, RandomBitsSource.getDefault());
  }
  
  /** Contructor for the given key, using PBE mode 3.
  @param key The private key.
  @param source source of random bits needed.
  */
  public PrivateKeyPKCS8(PrivateKey key, RandomBitsSource source) {
      // Mode 3 is the mode used when none is given.
      this(key, 3, source);
  }
  
  /** Contructor for the given key, using default random number generator.
  @param key The private key.
  */
  public PrivateKeyPKCS8(PrivateKey key) {
    this(key, RandomBitsSource.getDefault());
  }
  
  /** Contructor 
      @param key The private key.
      @param mode The PBE mode to use when outputting.  
      See PKCS5 for details.
      @param source source of random bits needed.
      */
  public PrivateKeyPKCS8(PrivateKey key, int mode, RandomBitsSource source) {
    this(mode, source);
    this.key = key;
  }
  
  /** Contructor for PKCS5 object, using default random number generator.
      @param key The private key.
      @param mode The PBE mode to use when outputting.  
      See PKCS5 for details.
      */
  public PrivateKeyPKCS8(PrivateKey key, int mode) {
      this(key, mode, RandomBitsSource.getDefault());
      
  }
  
  /** Contructor for encrypted private key
  @param password The password used for encrypting the private key
  @param key The private key.
  @param source source of random bits needed.
  */
  public PrivateKeyPKCS8(String password, PrivateKey key, RandomBitsSource source) {
      this(key, password, 3, source);
  }
  
  /** Contructor for encrypted private key, using default random number generator.
  @param password The password used for encrypting the private key
  @param key The private key.
  */
  public PrivateKeyPKCS8(String password, PrivateKey key) {
    this(password, key, RandomBitsSource.getDefault());
  }
  
  /** Contructor for encrypted private key.
      @param key The private key.
      @param password The password used for encrypting the private key
      @param mode The PBE mode to use when outputting.  
      See PKCS5 for details.
      @param source source of random bits needed.
      */
  public PrivateKeyPKCS8(PrivateKey key, String password, 
                         int mode, RandomBitsSource source) {
      this(mode, source);
      this.key = key;
      // The password is set after the mode, because the PKCS5 object is only created by this(mode,
      // source).
      setPassword(password);
  }
  
  /** Contructor for encrypted private key, using default random number generator.
      @param key The private key.
      @param password The password used for encrypting the private key
      @param mode The PBE mode to use when outputting.  
      See PKCS5 for details.
      */
  public PrivateKeyPKCS8(PrivateKey key, String password, int mode) {
    this(key, password, mode, RandomBitsSource.getDefault());
  }
  
  /** Contructor from input stream.  The object returned is capable of 
      decrypting what it inputs if the input stream describes
      an encrypted private key and password is used 
      for decryption.
      @param inStream The encoded key data.
      @param password The password to be used in decryption.
      */
  public PrivateKeyPKCS8(String password, InputStream inStream) 
      throws IOException {
      super();
      pkcs5 = new PKCS5();
      // The password must be set before input, because input decrypts at once.
      pkcs5.setPassword(password);
      input(inStream);
  }
  
  /** Contructor from input file.  The object returned is capable of 
      decrypting what it inputs if the input stream describes
      an encrypted private key and password is used 
      for decryption.
      @param password The password to be used in decryption
      @param inFile  File to input the encoded key data from.
      */
  public PrivateKeyPKCS8(String password, File inFile) 
       throws IOException, FileNotFoundException {
      super();
      pkcs5 = new PKCS5();
      pkcs5.setPassword(password);
      // The stream is closed even when parsing or decryption fails.
      FileInputStream inStream = new FileInputStream(inFile);
      try {
        input(inStream);
      }
      finally {
        inStream.close();
      }
      
  }
  
  /** Contructor from ASN1 object.
        The object returned is capable of 
        decrypting what it inputs if the input stream describes
        an encrypted private key and password is used 
        for decryption.
        @param contents The encoded key data.
        @param password The password to be used in decryption.    
  */
  public PrivateKeyPKCS8(String password, ASN1Sequence contents) 
    throws IOException {
      super();
      pkcs5 = new PKCS5();
      pkcs5.setPassword(password);
      input(contents);
  }
  
  
  public void input(InputStream i) throws IOException {
      ASN1Sequence seq = new ASN1Sequence(i);
      input(seq);
  }
  
  /**
   * Expects element 0 to be the algorithm SEQUENCE and element 1 the OCTET STRING. A decryption
   * failure is reported as IOException.
   */
  public void input(ASN1Sequence seq) throws IOException {
      ASN1Sequence s;
      
      s = (ASN1Sequence)seq.elementAt(0);
      // The algorithm identifier is read first, so decryption uses the settings carried in the
      // input.
      pkcs5.inputAlgID(s);
      
      byte[] enc_key = ((ASN1OctetString)seq.elementAt(1)).getValue();
      byte[] plain;
      
      try {
        plain = pkcs5.decrypt(enc_key);
      }
      catch (CoderException e) {
        throw new IOException(e.toString());
      }
      
      UnsyncByteArrayInputStream bIn = new UnsyncByteArrayInputStream(plain);
      
      // The decrypted bytes are parsed as a PrivateKeyInfo.
      key = CryptoUtils.inputPrivateKey(bIn);
  }
  
  public void output(OutputStream o) throws IOException {
      ASN1Sequence seq = outputASN1();
      seq.output(o);
  }
  
  private ASN1Sequence outputASN1() throws IOException {
        // The encoding is made once and reused until a setter clears it. This way length() and
        // output() describe the same bytes.
        if (contents != null)
            return contents;
        
        contents = new ASN1Sequence();
      
      // first element algorithm
      ASN1Sequence s = pkcs5.outputAlgIDASN1();
      contents.addElement(s);
      
      // second element encryptedPrivateKey
      ASN1Sequence priv_seq = CryptoUtils.privateKeyInfo(key);
      
      byte[] enc_key;
      
      try {
        // The whole PrivateKeyInfo encoding is encrypted, not just the key contents.
        enc_key = pkcs5.encrypt(Utils.toBytes(priv_seq));
      }
      catch (CipherException e) {
        throw new IOException(e.toString());
      }
      
      ASN1OctetString enc_str = new ASN1OctetString(enc_key);
      contents.addElement(enc_str);
      
      return contents;
  }
  
  
  public int length() {
      try {
          return outputASN1().length();
      }
      catch(IOException e) {
          // length() cannot throw IOException, so 0 is returned when the encoding fails.
          return 0;
      }
  }
  
  public void setPassword(String password) {
      pkcs5.setPassword(password);
      contents = null; // must recompute contents
  }
  
  public void setMode(int mode) {
      pkcs5.setMode(mode);
      // Each setter that changes the output must clear the cached encoding.
      contents = null;
  }
  
  public int getMode() {
      return pkcs5.getMode();
  }
  
  public void setCount(int count) {
      pkcs5.setCount(count);
      contents = null;
  }
  
  public void setSalt(byte[] salt) {
      pkcs5.setSalt(salt);
      contents = null;
  }
  
  public PrivateKey getKey() {
      return key;
  }
  
  public void setKey(PrivateKey key) {
      this.key = key;
      // A new key invalidates the cached encrypted form.
      contents = null;
  }
  
  
  public String toString() {
    StringBuffer buf = new StringBuffer();
    
    buf.append("pkcs5 = {");
    buf.append(pkcs5);
    buf.append("}");
    
    buf.append(", ");
    
    buf.append("key = {");
    buf.append(key);
    buf.append("}");
    
    return buf.toString();
  } 


}
