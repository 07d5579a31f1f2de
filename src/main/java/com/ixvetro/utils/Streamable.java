package com.ixvetro.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Objects capable of generation and parsing ASN.1 bytes
 */
public
interface Streamable {
/**
 * Writes the ASN.1 equivalent bytes of the object.
 */
  public void output (OutputStream os) throws IOException;
/**
 * Initializes the state of the object from the ASN.1 bytes.
 */
  public void input (InputStream os) throws IOException;
/**
 * Returns the expected length of output in ASN.1 DER bytes.
 */
  public int length();
}
