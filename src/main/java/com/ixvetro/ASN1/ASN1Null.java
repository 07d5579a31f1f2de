/*
 * Represents ASN.1 NULL, which carries no value. Every instance shares one fixed header, tag 5
 * with an empty body, so output writes just two bytes and input only validates.
 */
package com.ixvetro.ASN1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class represents the NULL type of ASN1.
 **/
public class ASN1Null implements ASN1TaggedObject {

  private final static ASN1Header header =
    new ASN1Header(5, 0, 0, 0);

  public ASN1Null() {
  }

  public ASN1Null(InputStream inp) throws IOException {
    input(inp);
  }

  public ASN1Header getHeader() {
    return header;
  }

  public String toString() {
    return "NULL";
  }

  public void input(InputStream inp) throws IOException {
    ASN1Header header = new ASN1Header(inp);
    header.checkTagClass(0);
    header.checkTag(5);
    header.checkEncodingMethod(0);
    // The body is never read here, so a NULL with a non-empty body is rejected rather than
    // skipped.
    if (header.getBodyLength() != 0) {
      throw new ASN1FormatException("NULL object has non-zero length.");
    }
  }

  public int length() {
    return header.totalLength();
  }

  public void output(OutputStream out) throws IOException {
    header.output(out);
  }
}
