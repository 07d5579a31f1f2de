/*
 * Models an ASN.1 INTEGER as a BigInteger with a universal primitive header whose length is
 * computed from the value. Instances decode through the static inputValue and write the header
 * followed by the value's two's-complement bytes. The static outputValue methods encode a number
 * without building an instance.
 */
package com.ixvetro.ASN1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * This class represents the INTEGER type of the ASN1 standard.
 **/
public class ASN1Integer implements ASN1TaggedObject {

  private ASN1Header header;
  private BigInteger value;

  public ASN1Integer(BigInteger value) {
    initialize(value);
  }

  /**
   * Initialize an ASN1Integer object from a Java long
   **/
  public ASN1Integer(long value) {
    this(BigInteger.valueOf(value));
  }

  public ASN1Integer(InputStream inp) throws IOException {
    initialize(inputValue(inp));
  }

  private void initialize(BigInteger value) {
    this.value = value;
    // Tag 2, class 0 and method 0 form the universal primitive INTEGER header. Its length must
    // equal the byte count that outputBody later writes.
    this.header = new ASN1Header(2, 0, 0, bodyLength(value));
  }

  public ASN1Header getHeader() {
    return header;
  }

  public BigInteger getValue() {
    return value;
  }

  public int intValue() {
    return value.intValue();
  }

  public long longValue() {
    return value.longValue();
  }

  /**
   * A bit length of at most 31 means the value fits in an int, so intValue is exact. For example,
   * 2^31 has bit length 32 and returns false instead of comparing a truncated value.
   */
  public boolean equals(int value) {
    return (this.value.bitLength() > 31)
      ? false
      : (this.value.intValue() == value);
  }

  public String toString() {
    return new StringBuffer("INTEGER ").append(value.toString()).toString();
  }

  public void input(InputStream inp) throws IOException {
    initialize(inputValue(inp));
  }

  public static BigInteger inputValue(InputStream inp) throws IOException {
    ASN1Header header = new ASN1Header(inp);
    header.checkTagClass(0);
    header.checkTag(2);
    header.checkEncodingMethod(0);
    byte[] manifest = header.readBody(inp);
    // BigInteger reads the body as big-endian two's complement, so 0xFF gives -1 and 0x00 0xFF
    // gives 255. An empty body makes this constructor throw NumberFormatException.
    return new BigInteger(manifest);
  }

  public void output(OutputStream out) throws IOException {
    header.output(out);
    outputBody(out, value);
  }

  public int length() {
    return header.totalLength();
  }

  public static void outputValue(OutputStream out, BigInteger value)
    throws IOException {
    outputValueWithTag(out, value, 2, 0);
  }

  /**
   * Output a Java int as an ASN1 Integer object
   **/
  public static void outputValue(OutputStream out, int value)
    throws IOException {
    outputValue(out, BigInteger.valueOf(value));
  }

  public static void outputValueWithTag(OutputStream out, BigInteger value, int tag)
    throws IOException {
    outputValueWithTag(out, value, tag, 128); // context-specific
  }

  private static int bodyLength(BigInteger value) {
    // Equals the size of BigInteger.toByteArray, which always keeps a sign bit. So 127 (bit length
    // 7) takes 1 byte, and 128 (bit length 8) takes 2 bytes, 0x00 0x80.
    return ((value.bitLength() / 8) + 1);
  }

  private static void outputValueWithTag(OutputStream o, BigInteger v,
      int t, int tc)
    throws IOException {
    o.write(tc + t);
    int length = bodyLength(v);
    ASN1Utils.outputLengthBytes(o, length);
    outputBody(o, v);
  }

  private static void outputBody(OutputStream o, BigInteger v)
    throws IOException {
    byte[] manifest = v.toByteArray();
    o.write(manifest);
  }

}
