package com.ixvetro.ASN1;

import com.ixvetro.utils.FixedByteArrayOutputStream;
import com.ixvetro.utils.Streamable;
import com.ixvetro.utils.UnsyncByteArrayOutputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Holds information usually found in a BER-encoded header.
 * A header consists of two parts,
 * the tag and the length.
 **/
public class ASN1Header implements Streamable, ASN1 {

  private int tag;
  private int tagClass;
  private int method;
  private int bodyLength;

  public ASN1Header() {}

  /**
   * Constructs a header with the given tag and tag class, using
   * the indefinite-length encoding method, and -1 for the length.
   * (-1 is used because it is an illegal length value.)
   **/
  public ASN1Header(int tag, int tagClass) {
    this(tag, tagClass, 2, -1);
  }

  /**
   * Constructs a header with the given tag, tag class,
   * encoding method, and length.
   **/
  public ASN1Header(int tag, int tagClass, int method, int bodyLength) {
    this.tag = tag;
    this.tagClass = tagClass;
    this.method = method;
    this.bodyLength = bodyLength;
  }

  /**
   * Constructs a header reading its contents from the provided
   * input stream.
   **/
  public ASN1Header(InputStream inp) throws IOException {
    input(inp);
  }

  public int getTag() {
    return tag;
  }

  public int getTagClass() {
    return tagClass;
  }

  public int getEncodingMethod() {
    return method;
  }

  /**
   * The length of the value, excluding the encoding of the header.
   **/
  public int getBodyLength() {
    return bodyLength;
  }

  /**
   * The length of the encoding of this header.
   **/
  public int length() {
    return tagLength() + bodyLengthLength();
  }

  /**
   * The length of the tag field
   **/
  int tagLength() {
    // Tags 0..30 fit in the low five bits of the identifier byte. Larger tags set those bits to 31
    // and follow in base 128.
    return 1 + (tag < 31 ? 0 : ASN1Utils.lengthBase128(tag));
  }

  /**
   * The length of the length field in the encoding.
   **/
  int bodyLengthLength() {
    // Lengths below 128 use the one-byte short form; larger ones take a prefix byte plus the
    // length bytes. An indefinite length of -1 also counts as one byte, matching the 0x80 written
    // by outputLength.
    return 1 + (bodyLength < 128 ? 0 : ASN1Utils.lengthBase256(bodyLength));
  }

  /**
   * The length of the instance's encoding, including the header and
   * the value.  If the length is unknown,
   * the result is also unknown.
   **/
  public int totalLength() {
    return length() + bodyLength;
  }

  public String toString() {
    return new StringBuffer(
        tagClassToString(tagClass))
        .append(" ")
        .append(tagClass == 0 ? tagToString(tag) : Integer.toString(tag))
        .append(" ")
        .append(encodingMethodToString(method))
        .append(" length=")
        .append(method == 2 ? "unknown" : Integer.toString(bodyLength))
        .toString();
  }

  public String tagClassToString(int tagClass) {
    String names[] = {"universal", "application", "context-specific", "private"};
    // Tag class values are the top two identifier bits left in place (0, 64, 128, 192), so
    // shifting by 6 gives the indices 0..3.
    return names[tagClass >> 6];
  }

  public String tagToString(int tag) {
    String names[] = {
      "END OF CONTENTS",
      "BOOLEAN",
      "INTEGER",
      "BIT STRING",
      "OCTET STRING",
      "NULL",
      "OBJECT IDENTIFIER",
      "ObjectDescriptor",
      "EXTERNAL",
      "REAL",
      "ENUMERATED",
      "11",
      "12",
      "13",
      "14",
      "15",
      "SEQUENCE",
      "SET",
      "NumericString",
      "PrintableString",
      "T61String",
      "VideotexString",
      "IA5String",
      "UTCTime",
      "GeneralizedTime",
      "GraphicString",
      "VisibleString",
      "GeneralString",
      "UniversalString",
      "29",
      "BMPString"
    };
    return tag < names.length ? names[tag] : Integer.toString(tag);
  }

  public String encodingMethodToString(int encodingMethod) {
    // Method 2 is the indefinite-length form, which is also constructed.
    String names[] = {"primitive", "constructed", "constructed"};
    return names[encodingMethod];
  }

  public void checkTagClass(int allowed) throws ASN1FormatException {
    if (tagClass != allowed) {
      throw new ASN1FormatException("Got tag class "
          + tagClassToString(tagClass)
          + " instead of " + tagClassToString(allowed) + ".");
    }
  }

  public void checkTag(int allowed) throws ASN1FormatException {
    if (tag != allowed) {
      throw new ASN1FormatException("Got tag " + tag
          + " instead of " + allowed + ".");
    }
  }

  public void checkEncodingMethod(int allowed) throws ASN1FormatException {
    if (method != allowed) {
      throw new ASN1FormatException("Got encoding method "
          + encodingMethodToString(method)
          + " instead of "
          + encodingMethodToString(allowed) + ".");
    }
  }

  /**
   * Outputs this header's tag field to the specified output stream.
   **/
  void outputTag(OutputStream out) throws IOException {
    // Example: context-specific (128) tag 3, constructed, gives 128 | 3 | 32 = 0xA3.
    int firstByte = tagClass | (tag < 31 ? tag : 31);
    if (method != 0) {
      firstByte |= 32;
    }
    out.write(firstByte);
    if (tag >= 31) {
      ASN1Utils.outputBase128(tag, out);
    }
  }

  /**
   * Outputs this header's length field to the specified output stream.
   **/
  void outputLength(OutputStream out) throws IOException {
    if (method == 2) {
      out.write(0x80);
    } else {
      ASN1Utils.outputLengthBytes(out, bodyLength);
    }
  }

  /**
   * Outputs this header to the specified output stream.
   **/
  public void output(OutputStream out) throws IOException {
    outputTag(out);
    outputLength(out);
  }

  /**
   * Inputs this header from the specified input stream.
   **/
  public void input(InputStream inp) throws IOException {
    // Order matters: inputLength may overwrite the method set by inputTag with 2.
    inputTag(inp);
    inputLength(inp);
  }

  /**
   * Sets this header's tag field, method, and class by reading
   * from the provided input stream.
   **/
  void inputTag(InputStream inp) throws IOException {
    int firstByte = Utils.inputByte(inp) & 0xff;
    tagClass = firstByte & 0xc0; // 1100 0000
    method = (firstByte & 32) == 0 ? 0 : 1;
    tag = firstByte & 31; // 0001 1111
    if (tag == 31) { // all bits on
      tag = ASN1Utils.inputBase128(inp);
    }
  }

  /**
   * Sets this header's length field by reading from the given input stream.
   **/
  void inputLength(InputStream inp) throws IOException {
    int firstByte = Utils.inputByte(inp) & 0xff;
    if (firstByte < 0x80) { // determinate one byte
      bodyLength = firstByte;
    } else if (firstByte == 0x80) { // indeterminate
      method = 2;
      bodyLength = -1;
    } else { // determinate multiple bytes
      // Example: 0x82 0x01 0x2C gives two length bytes and a length of 0x012C = 300.
      int numBytes = firstByte & 0x7f; // clear the high bit
      if (numBytes > 4) {
        throw new ASN1FormatException("Length is too big:"
            + " takes " + numBytes + " bytes");
      } else {
        bodyLength = 0;
        for (int i = 0; i < numBytes; i++) {
          bodyLength <<= 8;
          bodyLength |= (Utils.inputByte(inp) & 0xff);
        }
        // Four bytes with the top bit set overflow int to a negative value, so lengths above
        // Integer.MAX_VALUE are rejected here.
        if (bodyLength < 0) {
          throw new ASN1FormatException("Length is too big:"
              + " takes " + numBytes + " bytes");
        }
      }
    }
  }

  /**
   * Skips this TLV's body contents.
   **/
  public void skipBody(InputStream inp) throws IOException {
    // Indefinite bodies are skipped one element at a time until the end-of-contents header
    // (universal tag 0, length 0). Nested indefinite elements recurse.
    if (method != 2) {
      for (int i = 0; i < bodyLength; i++) {
        Utils.inputByte(inp);
      }
    } else {
      for (; ; ) {
        ASN1Header inner = new ASN1Header();
        inner.input(inp);
        if (inner.tagClass == 0 && inner.tag == 0 && inner.bodyLength == 0) {
          break;
        }
        inner.skipBody(inp);
      }
    }
  }

  /**
   * Returns the contents of this TLV.
   **/
  public byte[] readBody(InputStream inp) throws IOException {
    if (method != 2) {
      // A negative length with a definite method can only come from the constructors, since
      // inputLength rejects it.
      if (bodyLength < 0) {
        throw new ASN1FormatException("Invalid length: " + bodyLength);
      }
      if (bodyLength <= 4096) {
        byte[] manifest = new byte[bodyLength];
        Utils.inputByteArray(manifest, inp);
        return manifest;
      }
      // read large bodies in pieces so that memory grows only with the
      // data actually present in the stream
      UnsyncByteArrayOutputStream chunks = new UnsyncByteArrayOutputStream();
      int remaining = bodyLength;
      while (remaining > 0) {
        byte[] chunk = new byte[Math.min(remaining, 4096)];
        Utils.inputByteArray(chunk, inp);
        chunks.write(chunk);
        remaining -= chunk.length;
      }
      return chunks.toByteArray();
    } else {
      UnsyncByteArrayOutputStream bout = new UnsyncByteArrayOutputStream();
      for (; ; ) {
        ASN1Header inner = new ASN1Header();
        inner.input(inp);
        // The end-of-contents marker ends the loop and is not copied. Every other inner element is
        // re-encoded as a definite-length header followed by its body.
        if (inner.tagClass == 0 && inner.tag == 0 && inner.bodyLength == 0) {
          break;
        }
        byte[] manifest2 = inner.readBody(inp);
        new ASN1Header(inner.tag, inner.tagClass, inner.method == 2 ? 1 : inner.method,
            manifest2.length).output(bout);
        bout.write(manifest2);
      }
      return bout.toByteArray();
    }
  }

  /**
   * Returns the contents of this TLV, including the header.
   **/
  public byte[] headerAndBody(InputStream inp) throws IOException {
    byte[] body = readBody(inp);
    // Re-encoded with a definite length; sized exactly: that header's length plus the bytes read.
    ASN1Header definite = new ASN1Header(tag, tagClass, method == 2 ? 1 : method, body.length);
    FixedByteArrayOutputStream bout =
      new FixedByteArrayOutputStream(definite.length()
          + body.length);
    definite.output(bout);
    bout.write(body);
    return bout.toByteArray();
  }

}
