/*
 * Represents an ASN.1 OBJECT IDENTIFIER as an array of arcs plus its cached encoded body. Every
 * constructor funnels into initialize, which encodes the arcs once and builds the header from that
 * encoding, so equality and hashing work on bytes rather than arcs. Arcs come from an array, a
 * prefix joined with suffixes, a dotted string or a stream. decodeValue turns a body back into
 * arcs, and output re-encodes from the arcs with the same packing of the first two arcs.
 */
package com.ixvetro.ASN1;

import com.ixvetro.utils.InvalidFormatException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.StringTokenizer;

/**
 * This class represents the object identifier (OID) type of ASN1.
 **/
public class ASN1ObjectID implements ASN1TaggedObject {

  private ASN1Header header;
  private int[] value;
  /**
   * The encoded body, built once in initialize. equals and hashCode compare and hash these bytes.
   */
  private byte[] encoded;
  /**
   * Lazily computed hash code, where -1 means not yet computed. initialize resets it.
   */
  private int hash;

  public ASN1ObjectID(int[] value) {
    initialize(value);
  }

  public ASN1ObjectID(InputStream inp) throws IOException {
    input(inp);
  }

  /**
   * Concatenates the two arrays, so prefix {1, 2} and suffix {840} give the arcs 1.2.840.
   */
  public ASN1ObjectID(int[] prefix, int[] suffix) {
    int[] value = new int[prefix.length + suffix.length];
    System.arraycopy(prefix, 0, value, 0, prefix.length);
    System.arraycopy(suffix, 0, value, prefix.length, suffix.length);
    initialize(value);
  }

  public ASN1ObjectID(ASN1ObjectID prefix, int[] suffix) {
    this(prefix.getValue(), suffix);
  }

  public ASN1ObjectID(ASN1ObjectID prefix, int suffix) {
    this(prefix.getValue(), suffix);
  }

  public ASN1ObjectID(int[] prefix, int suffix) {
    this(prefix, new int[]{suffix});
  }

  public ASN1ObjectID(int[] prefix, int suffix1, int suffix2) {
    this(prefix, new int[]{suffix1, suffix2});
  }

  public ASN1ObjectID(int[] prefix, int suffix1, int suffix2, int suffix3) {
    this(prefix, new int[]{suffix1, suffix2, suffix3});
  }

  public ASN1ObjectID(int[] prefix,
      int suffix1, int suffix2, int suffix3, int suffix4) {
    this(prefix, new int[]{suffix1, suffix2, suffix3, suffix4});
  }

  public ASN1ObjectID(String str) {
    // StringTokenizer treats consecutive dots as one, so "1..2" yields two arcs. A non-numeric
    // token is reported as InvalidFormatException.
    StringTokenizer tok = new StringTokenizer(str, ".");
    int[] value = new int[tok.countTokens()];
    try {
      for (int i = 0, n = value.length; i < n; i++) {
        value[i] = Integer.parseInt(tok.nextToken());
      }
    } catch (NumberFormatException e) {
      throw new InvalidFormatException(e.toString());
    }
    initialize(value);
  }

  private void initialize(int[] value) {
    this.value = value;
    this.encoded = encodeValue(value);
    this.header = new ASN1Header(6, 0, 0, encoded.length);
    hash = -1;
  }

  public ASN1Header getHeader() {
    return header;
  }

  public int[] getValue() {
    return value;
  }

  public byte[] getEncodedValue() {
    return encoded;
  }

  /**
   * Returns the arcs after the prefix, e.g. {840, 113549} for prefix {1, 2} of 1.2.840.113549.
   * Returns null when ASN1Utils.isPrefix rejects the prefix.
   */
  public int[] suffix(int[] prefix) {
    int[] longForm = this.getValue();
    if (ASN1Utils.isPrefix(prefix, longForm)) {
      int[] ret = new int[(longForm.length - prefix.length)];
      System.arraycopy(longForm, prefix.length, ret, 0, ret.length);
      return ret;
    } else {
      return null;
    }
  }

  /**
   * Two OIDs are equal if they contain the same values.
   * Values with leading zeroes are equal to values without leading
   * zeroes, e.g. 1.2.3.4 is equal to 01.02.03.04
   **/
  public boolean equals(Object object) {
    if (this == object) return true;
    if (object == null || getClass() != object.getClass()) {
      return false;
    } else {
      // Comparing encodings is what makes leading zeroes irrelevant, since "01" and "1" both parse
      // to the arc 1 and encode alike.
      return Utils.areEqual(encoded,
          ((ASN1ObjectID) object).getEncodedValue());
    }
  }

  public boolean equals(int[] prefix, int[] suffix) {
    // Builds a temporary identifier from the parts, so this comparison goes through the same byte
    // encoding.
    return equals(new ASN1ObjectID(prefix, suffix));
  }

  public boolean equals(int[] stem, int leaf) {
    return equals(stem, new int[]{leaf});
  }

  public boolean equals(int[] stem, int leaf1, int leaf2) {
    return equals(stem, new int[]{leaf1, leaf2});
  }

  public boolean equals(int[] stem, int leaf1, int leaf2, int leaf3) {
    return equals(stem, new int[]{leaf1, leaf2, leaf3});
  }

  public boolean equals(int[] stem, int leaf1, int leaf2, int leaf3, int leaf4) {
    return equals(stem, new int[]{leaf1, leaf2, leaf3, leaf4});
  }

  public int hashCode() {
    if (hash == -1) {
      // Hashes the encoded bytes, so identifiers that are equal under equals get the same hash.
      hash = new String(encoded).hashCode();
    }
    return hash;
  }

  public String toString() {
    int[] value = this.getValue();
    StringBuffer buf = new StringBuffer();
    buf.append("OBJECT IDENTIFIER {");
    for (int i = 0, n = value.length; i < n; i++) {
      buf.append(value[i]);
      if (i < n - 1) {
        buf.append(" ");
      }
    }
    buf.append("}");
    return buf.toString();
  }

  /**
   * Produces the dotted form, e.g. 1.2.840, which the String constructor parses back.
   */
  public String toStringCompact() {
    StringBuffer buf = new StringBuffer();
    int[] value = this.getValue();
    for (int i = 0, n = value.length; i < n; i++) {
      if (i > 0) buf.append(".");
      buf.append(value[i]);
    }
    return buf.toString();
  }

  public void input(InputStream inp) throws IOException {
    initialize(inputValue(inp));
  }

  public static int[] inputValue(InputStream inp) throws IOException {
    byte[] encoded = inputEncoded(inp);
    int[] ret = decodeValue(encoded);
    return ret;
  }

  private static byte[] inputEncoded(InputStream inp) throws IOException {
    ASN1Header header = new ASN1Header(inp);
    header.checkTagClass(0);
    header.checkTag(6);
    header.checkEncodingMethod(0);
    return header.readBody(inp);
  }

  private static int[] decodeValue(byte[] encoded) throws IOException {
    // Starts with room for ten arcs. The loop doubles the array when it is full and the end trims
    // it, so a body with twelve arcs grows to 20 slots and is returned with 12.
    int[] value = new int[10];
    int valueIx = 0;
    UnsyncByteArrayInputStream bin = new UnsyncByteArrayInputStream(encoded);
    // The first subidentifier is 40 * first + second, in base 128.
    // Example: 0x2A = 42 decodes to 1.2, and 88 decodes to 2.8.
    int first = ASN1Utils.inputBase128(bin);
    if (first < 80) { // 2 * 40
      value[valueIx++] = first / 40; // in range 0..1
      value[valueIx++] = first % 40; // in range 0..39
    } else {
      value[valueIx++] = 2;
      value[valueIx++] = first - 80; // not reduced mod 40: under arc 2 the
      // second component may exceed 39
    }
    // Each remaining subidentifier is one arc, read until the body bytes run out.
    while (bin.available() > 0) {
      if (valueIx >= value.length) { // value too small, double it
        int[] value2 = new int[2 * value.length];
        System.arraycopy(value, 0, value2, 0, value.length);
        value = value2;
      }
      value[valueIx++] = ASN1Utils.inputBase128(bin);
    }
    if (valueIx < value.length) { // value too big, shorten it
      int[] value2 = new int[valueIx];
      System.arraycopy(value, 0, value2, 0, valueIx);
      return value2;
    } else {
      return value;
    }
  }

  public void output(OutputStream out) throws IOException {
    header.output(out);
    outputBody(out, getValue());
  }

  public int length() {
    return header.totalLength();
  }

  private static byte[] encodeValue(int[] value) {
    int length = bodyLength(value);
    byte[] body = new byte[length];
    // The first two arcs share one subidentifier, 40 * first + second, in base 128. At least two
    // arcs are required or the indexing fails. Example: 1.2.840 starts with 42.
    int bodyIx = 0;
    byte[] aValue;
    // Starts at index 1 so the first pass writes the combined first two arcs and each later pass
    // writes one arc. This matches the layout that bodyLength sized the array for.
    for (int i = 1, n = value.length; i < n; i++) {
      aValue = ASN1Utils.toBytesBase128(i == 1 ? 40 * value[0] + value[1] : value[i]);
      System.arraycopy(aValue, 0, body, bodyIx, aValue.length);
      bodyIx += aValue.length;
    }
    return body;
  }

  public static void outputValue(OutputStream out, int[] value)
    throws IOException {
    outputValueWithTag(out, value, 6, 0);
  }

  public static void outputValueWithTag(OutputStream out, int[] value, int tag)
    throws IOException {
    outputValueWithTag(out, value, tag, 128); // context-specific
  }

  private static int bodyLength(int[] value) {
    // The base-128 size of the first two arcs' subidentifier, plus that of each later arc.
    int length = ASN1Utils.lengthBase128(40 * value[0] + value[1]);
    for (int i = 2, n = value.length; i < n; i++) {
      length += ASN1Utils.lengthBase128(value[i]);
    }
    return length;
  }

  private static void outputValueWithTag(OutputStream o, int[] v,
      int t, int tc)
    throws IOException {
    // Writes one identifier byte, class plus tag, in primitive form. The length comes from
    // bodyLength, so it matches what outputBody writes.
    o.write(tc + t);
    int length = bodyLength(v);
    ASN1Utils.outputLengthBytes(o, length);
    outputBody(o, v);
  }

  private static void outputBody(OutputStream o, int[] v)
    throws IOException {
    // Writes the same bytes encodeValue produces, computed from the arcs directly to the stream
    // rather than taken from the cached encoding.
    ASN1Utils.outputBase128(40 * v[0] + v[1], o);
    for (int i = 2, n = v.length; i < n; i++) {
      ASN1Utils.outputBase128(v[i], o);
    }
  }
}
