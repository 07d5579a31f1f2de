package com.ixvetro.crypto;

import com.ixvetro.utils.Streamable;
import com.ixvetro.utils.UnsyncByteArrayInputStream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Private key for the RSA algorithm in PKCS #8 private key encrypted format.
 * This implementation is equivalent to RSAPrivateKey in use,
 * but reads and writes the PKCS #8 encrypted format.
 * 
 * @see RSA
 */
public class RSAPrivateKeyPKCS8 extends RSAPrivateKey implements Streamable {
  private PrivateKeyPKCS8 pkcs8;

  /**
   * Create an empty private key in PKCS #8 encrypted format.
   */
  public RSAPrivateKeyPKCS8() {
    pkcs8 = new PrivateKeyPKCS8();
    // Mode 0 matches the mode the key-wrapping constructor passes.
    pkcs8.setMode(0);
  }

  /**
   * De-serialize private key in PKCS #8 encrypted format from file.
   * @param password
   * @param pkcs8File Contains the encrypted private key.
   * @exception FileNotFoundException If the file cannot be opened.
   * @exception IOException For parsing or format problems.
   */
  public RSAPrivateKeyPKCS8(byte[] password, File pkcs8File) 
  	throws FileNotFoundException, IOException {
    // new String(byte[]) uses the platform default charset, so non-ASCII passwords depend on it.
    this(new String(password), pkcs8File);
  }
  
  /**
   * De-serialize private key in PKCS #8 encrypted format from file.
   * @param password
   * @param pkcs8File Contains the encrypted private key.
   * @exception FileNotFoundException If the file cannot be opened.
   * @exception IOException For parsing or format problems.
   */
  public RSAPrivateKeyPKCS8(String password, File pkcs8File) 
  	throws FileNotFoundException, IOException {
    pkcs8 = new PrivateKeyPKCS8(password, pkcs8File);
    // Decrypt the container first, then parse the inner key with super.input. The overridden input
    // expects the encrypted format and would reject the plain encoding.
    super.input(new UnsyncByteArrayInputStream(pkcs8.getKey().getEncoded()));
  }

  /**
   * Create a <code>RSAPrivateKeyPKCS8</code> key from RSAPrivateKey
   * with PKCS #8 encrypted representation.
   * 
   * @param key
   * @param random Source of random bits
   * @throws IOException
   */
  public RSAPrivateKeyPKCS8(RSAPrivateKey key, RandomBitsSource random) 
  	throws IOException {
    pkcs8 = new PrivateKeyPKCS8(key, 0, 
                                random);
    // super.input for the same reason: key.getEncoded gives the plain encoding, not the PKCS #8
    // one.
    super.input(new UnsyncByteArrayInputStream(key.getEncoded()));
  }

  /**
   * Set password to use for encryption.
   * @param password
   */
  public void setPassword(byte[] password) {
    setPassword(new String(password));
  }

  /**
   * Set password to use for encryption.
   */
  public void setPassword(String password) {
    // The password is held by the PKCS #8 container, not by this key.
    pkcs8.setPassword(password);
  }
  
  /**
   * Get the underlying key.
   * @return Private key suitable for decrypting a message
   * or signing.
   */
  public RSAPrivateKey getKey() {
    // This object already holds the decrypted key values, so it returns itself.
    return this;
  }

  /**
   * De-serialize private key from PKCS #8 encrypted format into
   * an RSAPrivateKey.
   * Previous content is lost.
   * @see #input
   */
  public void input(InputStream dciStream) throws IOException {
    // Replaces the container's contents, then reloads the RSA fields from the newly decrypted key.
    pkcs8.input(dciStream);
    super.input(new UnsyncByteArrayInputStream(pkcs8.getKey().getEncoded()));
  }
  
  /**
   * Serialize private key in PKCS #8 encrypted form.
   * @see #output
   */
  public void output(OutputStream dcoStream) throws IOException {
    // Writes the PKCS #8 container rather than the RSA fields of this key.
    pkcs8.output(dcoStream);
  }
  
  public int length() {
    // Length of the PKCS #8 encoding, matching what output writes.
    return pkcs8.length();
  }
}
