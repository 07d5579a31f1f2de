/*
 * Holds one ASN.1 character string as its universal tag, its decoded text and its content octets,
 * kept in step. The value constructor encodes the text with the tag's charset, and input decodes
 * the octets it reads the same way. Output and length rebuild a primitive universal header around
 * the stored octets, so what is written is exactly what was read or encoded.
 */
package com.ixvetro.ASN1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * This class represents the character string types of ASN1: UTF8String (12),
 * NumericString (18), PrintableString (19), T61String (20),
 * VideotexString (21), IA5String (22), GraphicString (25),
 * VisibleString (26), GeneralString (27), UniversalString (28) and
 * BMPString (30).
 **/
public class ASN1String implements ASN1TaggedObject {

  private int tag;
  private String value;
  /**
   * The content octets, as read or as encoded.
   **/
  private byte[] raw;

  /**
   * Constructs a string of the given universal tag.
   **/
  public ASN1String(String value, int tag) {
    // The tag is checked before any encoding, so an unsupported tag fails here; for example, 22
    // passes while 23 is refused.
    if (!isStringTag(tag)) {
      throw new IllegalArgumentException("Not a string tag: " + tag);
    }
    this.tag = tag;
    this.value = value;
    try {
      // charset gives UTF-8 for 12, UTF-32BE for 28, UTF-16BE for 30 and ISO-8859-1 for every
      // other string tag; a null value throws NullPointerException here.
      this.raw = value.getBytes(charset(tag));
    } catch (UnsupportedEncodingException e) {
      throw new IllegalArgumentException(e.toString());
    }
  }

  public ASN1String(InputStream in) throws IOException {
    input(in);
  }

  static boolean isStringTag(int tag) {
    return tag == 12 || (tag >= 18 && tag <= 22) || (tag >= 25 && tag <= 28) || tag == 30;
  }

  private static String charset(int tag) {
    switch (tag) {
      case 12:
        return "UTF-8";
      case 28:
        return "UTF-32BE";
      case 30:
        return "UTF-16BE";
      default:
        return "ISO-8859-1";
    }
  }

  public String getValue() {
    return value;
  }

  public static String inputValue(InputStream in) throws IOException {
    return new ASN1String(in).getValue();
  }

  public void input(InputStream in) throws IOException {
    ASN1Header h = new ASN1Header(in);
    h.checkTagClass(0);
    h.checkEncodingMethod(0);
    if (!isStringTag(h.getTag())) {
      throw new ASN1FormatException("Got tag " + h.getTag() + " instead of a string.");
    }
    raw = h.readBody(in);
    // The tag must be stored before the decoding below, because the charset is chosen from it.
    tag = h.getTag();
    value = new String(raw, charset(tag));
  }

  private ASN1Header makeHeader() {
    // The arguments are the tag, class 0, method 0 (primitive) and raw.length, the same order
    // ASN1Utils uses.
    return new ASN1Header(tag, 0, 0, raw.length);
  }

  public void output(OutputStream out) throws IOException {
    makeHeader().output(out);
    out.write(raw);
  }

  public int length() {
    // totalLength counts the header and the content octets together.
    return makeHeader().totalLength();
  }

  public String toString() {
    return value;
  }
}
