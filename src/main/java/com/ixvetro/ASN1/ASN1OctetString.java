/*
 * Represents an ASN.1 OCTET STRING as a byte array with a universal primitive header sized to it.
 * Decoding accepts primitive and constructed encodings, flattening the constructed form into one
 * array. Every output path writes the primitive form: either the cached header plus the bytes, or,
 * in the static methods, an identifier byte, a length and a slice of the caller's array.
 */
package com.ixvetro.ASN1;

import com.ixvetro.utils.UnsyncByteArrayOutputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class represents the OCTET STRING type of ASN1.
 **/

public class ASN1OctetString implements ASN1TaggedObject {

  private ASN1Header header;
  private byte[] value;

  public ASN1OctetString(byte[] value) {
    initialize(value);
  }

  public ASN1OctetString(InputStream inp) throws IOException {
    initialize(inputValue(inp));
  }

  private void initialize(byte[] value) {
    this.value = value;
    header = makeHeader(value.length);
  }

  public ASN1Header getHeader() {
    return header;
  }

  public byte[] getValue() {
    return value;
  }

  /**
   * Builds the universal primitive header, tag 4, for a body of the given length.
   */
  public static ASN1Header makeHeader(int length) {
    return new ASN1Header(4, 0, 0, length);
  }

  public String toString() {
    return new StringBuffer("OCTET STRING ").append(Utils.toHexString(value)).toString();
  }

  public void input(InputStream inp) throws IOException {
    initialize(inputValue(inp));
  }

  public static byte[] inputValue(InputStream inp) throws IOException {
    ASN1Header header = new ASN1Header(inp);
    header.checkTagClass(0);
    header.checkTag(4);
    int method = header.getEncodingMethod();
    if (method == 0) {
      return header.readBody(inp);
    } else {
      // constructed encoding: concatenate the nested octet strings
      UnsyncByteArrayOutputStream bout = new UnsyncByteArrayOutputStream();
      // Reads the nested elements through a stream built from the outer header. Each element is
      // decoded by this same method, so segments that are themselves constructed are flattened
      // recursively. terminate is called only after the last element.
      ASN1ConstructedInputStream in2 = new ASN1ConstructedInputStream(inp, header);
      while (in2.hasMoreData()) {
        bout.write(inputValue(in2));
      }
      in2.terminate();
      return bout.toByteArray();
    }
  }

  public void output(OutputStream out) throws IOException {
    header.output(out);
    out.write(value);
  }

  public int length() {
    return header.totalLength();
  }

  public static void outputValue(OutputStream out, byte value[])
    throws IOException {
    outputValueWithTag(out, value, 4, 0);
  }

  public static void outputValue(OutputStream out, byte value[], int offset, int length)
    throws IOException {
    outputValueWithTag(out, value, offset, length, 4, 0);
  }

  public static void outputValueWithTag(OutputStream out, byte value[], int tag)
    throws IOException {
    outputValueWithTag(out, value, tag, 128); // context-specific
  }


  public static void outputValueWithTag(OutputStream out, byte value[], int offset, int length, int tag)
    throws IOException {
    outputValueWithTag(out, value, offset, length, tag, 128); // context-specific
  }

  private static void outputValueWithTag(OutputStream o, byte[] v,
      int t, int tc)
    throws IOException {
    outputValueWithTag(o, v, 0, v.length, t, tc);
  }

  private static void outputValueWithTag(OutputStream o, byte[] v, int offset, int length,
      int t, int tc)
    throws IOException {
    // Class and tag are added into one identifier byte with the constructed bit clear. Only length
    // bytes starting at offset are written, e.g. offset 2 and length 3 of a 10-byte array write
    // bytes 2 to 4.
    o.write(tc + t);
    ASN1Utils.outputLengthBytes(o, length);
    o.write(v, offset, length);
  }

}
