package com.ixvetro.ASN1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class represents the BOOLEAN type of ASN1 (universal tag 1).
 **/
public class ASN1Boolean implements ASN1TaggedObject {

  /**
   * This header is shared by every instance: universal tag 1, primitive, length 1, three bytes in
   * all.
   */
  private final static ASN1Header header = new ASN1Header(1, 0, 0, 1);
  /**
   * The content octet as read, so that a decoded value re-encodes unchanged.
   **/
  private int raw;

  /**
   * Encodes as 01 01 ff or 01 01 00.
   **/
  public ASN1Boolean(boolean value) {
    raw = value ? 0xff : 0;
  }

  public ASN1Boolean(InputStream in) throws IOException {
    input(in);
  }

  public boolean getValue() {
    // Any nonzero content octet counts as true.
    return raw != 0;
  }

  public static boolean inputValue(InputStream in) throws IOException {
    return new ASN1Boolean(in).getValue();
  }

  public void input(InputStream in) throws IOException {
    ASN1Header h = new ASN1Header(in);
    h.checkTagClass(0);
    h.checkTag(1);
    h.checkEncodingMethod(0);
    // The length is checked before reading, so readBody returns exactly one byte and index 0
    // exists.
    if (h.getBodyLength() != 1) {
      throw new ASN1FormatException("BOOLEAN has length " + h.getBodyLength());
    }
    raw = h.readBody(in)[0] & 0xff;
  }

  public void output(OutputStream out) throws IOException {
    header.output(out);
    out.write(raw);
  }

  public int length() {
    return header.totalLength();
  }

  public String toString() {
    return "BOOLEAN " + getValue();
  }
}
