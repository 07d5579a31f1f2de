package com.ixvetro.ASN1;

import com.ixvetro.utils.FixedByteArrayOutputStream;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Static helpers of the BER/DER encoding, and the common OID prefixes.
 **/
public class ASN1Utils {

  /** PKCS: 1.2.840.113549.1 **/
  public static final int[] pkcsID = {1, 2, 840, 113549, 1};
  /** RSA Data Security: 1.2.840.113549 **/
  public static final int[] rsaID = {1, 2, 840, 113549};
  /** OIW secsig algorithms: 1.3.14.3.2 **/
  public static final int[] oiwAlgID = {1, 3, 14, 3, 2};
  /** X9.57 algorithms: 1.2.840.10040.4 **/
  public static final int[] xcmID = {1, 2, 840, 10040, 4};
  /** IANA security mechanisms: 1.3.6.1.5.5.8 **/
  public static final int[] iana = {1, 3, 6, 1, 5, 5, 8};
  /** Private enterprise arc of this toolkit. **/
  public static final int[] ixvetroID = {1, 3, 6, 1, 4, 1, 99999};

  private ASN1Utils() {
  }

  /**
   * Number of base-128 digits of v (at least 1).
   **/
  public static int lengthBase128(int v) {
    // The unsigned shift treats negatives as 32-bit unsigned. Examples: 127 gives 1, 128 gives 2,
    // 16384 gives 3, -1 gives 5.
    int n = 1;
    while ((v >>>= 7) != 0) {
      n++;
    }
    return n;
  }

  /**
   * Number of bytes of v (at least 1).
   **/
  public static int lengthBase256(int v) {
    // Examples: 255 gives 1, 256 gives 2, a negative value gives 4.
    int n = 1;
    while ((v >>>= 8) != 0) {
      n++;
    }
    return n;
  }

  /**
   * Big-endian 7-bit groups, with 0x80 set on every byte except the last.
   **/
  public static byte[] toBytesBase128(int v) {
    int n = lengthBase128(v);
    byte[] b = new byte[n];
    for (int i = n - 1; i >= 0; i--) {
      // Example: 840 gives 0x86 0x48, since 840 = 6 * 128 + 72.
      b[i] = (byte) ((v & 0x7f) | (i == n - 1 ? 0 : 0x80));
      v >>>= 7;
    }
    return b;
  }

  public static void outputBase128(int v, OutputStream out) throws IOException {
    out.write(toBytesBase128(v));
  }

  public static int inputBase128(InputStream in) throws IOException {
    int v = 0;
    int b;
    do {
      b = in.read();
      if (b < 0) {
        throw new EOFException();
      }
      // Checked before the shift: a v below 2^25 still fits in 32 bits after v << 7. Leading 0x80
      // bytes leave v at zero and are accepted. End of input in the middle of a value throws
      // EOFException.
      if ((v >>> 25) != 0) {
        throw new ASN1FormatException("Base-128 value too big");
      }
      v = (v << 7) | (b & 0x7f);
    } while ((b & 0x80) != 0);
    return v;
  }

  /**
   * Writes a DER length: below 128 one byte, otherwise 0x80|n followed by n bytes.
   **/
  public static void outputLengthBytes(OutputStream out, int len) throws IOException {
    // Examples: 200 gives 81 C8, and 300 gives 82 01 2C.
    if (len < 128) {
      out.write(len);
    } else {
      int n = lengthBase256(len);
      out.write(0x80 | n);
      for (int i = n - 1; i >= 0; i--) {
        // OutputStream.write keeps only the low 8 bits, so no mask is needed.
        out.write(len >>> (8 * i));
      }
    }
  }

  public static boolean isPrefix(int[] prefix, int[] value) {
    // An empty prefix matches any value, and equal arrays count as a prefix.
    if (prefix.length > value.length) {
      return false;
    }
    for (int i = 0; i < prefix.length; i++) {
      if (prefix[i] != value[i]) {
        return false;
      }
    }
    return true;
  }

  /**
   * Writes a constructed, indefinite-length header, e.g. 30 80 for (16, 0).
   **/
  public static void outputHeader(OutputStream out, int tag, int tagClass) throws IOException {
    new ASN1Header(tag, tagClass).output(out);
  }

  /**
   * Writes the end-of-contents octets 00 00.
   **/
  public static void outputEndOfContents(OutputStream out) throws IOException {
    out.write(0);
    out.write(0);
  }

  public static ASN1Object inputASN1Object(byte[] b) throws IOException {
    return inputASN1Object(new UnsyncByteArrayInputStream(b));
  }

  /**
   * Reads exactly one element and returns it as the matching value class,
   * or as a generic one. Indefinite lengths are turned into definite ones.
   **/
  public static ASN1Object inputASN1Object(InputStream in) throws IOException {
    ASN1Header header = new ASN1Header(in);
    byte[] body = header.readBody(in);
    int tag = header.getTag();
    int tagClass = header.getTagClass();
    // Any nonzero method is treated as constructed (1).
    int method = header.getEncodingMethod() == 0 ? 0 : 1;
    // Primitives that are not universal or have no value class keep their tag and class as generic
    // objects.
    if (method == 0 && (tagClass != 0 || !isUniversalPrimitive(tag))) {
      return new ASN1GenericPrimitive(body, tag, tagClass);
    }
    // A definite header is rebuilt around the body, and the whole element is parsed again by the
    // value class.
    ASN1Header definite = new ASN1Header(tag, tagClass, method, body.length);
    FixedByteArrayOutputStream bout =
      new FixedByteArrayOutputStream(definite.length() + body.length);
    definite.output(bout);
    bout.write(body);
    InputStream bin = new UnsyncByteArrayInputStream(bout.getBytes());
    // Of the constructed forms, only universal OCTET STRING, SEQUENCE and SET get value classes.
    // Constructed strings become generic.
    if (method == 1 && (tagClass != 0 || (tag != 4 && tag != 16 && tag != 17))) {
      return new ASN1GenericConstructed(bin);
    }
    // Only string tags reach the default, since other primitive tags were handled above.
    switch (tag) {
      case 1:
        return new ASN1Boolean(bin);
      case 2:
        return new ASN1Integer(bin);
      case 3:
        return new ASN1BitString(bin);
      case 4:
        return new ASN1OctetString(bin);
      case 5:
        return new ASN1Null(bin);
      case 6:
        return new ASN1ObjectID(bin);
      case 16:
        return new ASN1Sequence(bin);
      case 17:
        return new ASN1Set(bin);
      case 23:
      case 24:
        return new ASN1Date(bin);
      default:
        return new ASN1String(bin);
    }
  }

  /**
   * Universal primitive tags that have a value class.
   **/
  private static boolean isUniversalPrimitive(int tag) {
    return (tag >= 1 && tag <= 6) || tag == 23 || tag == 24 || ASN1String.isStringTag(tag);
  }

  /**
   * Returns o with an IMPLICIT context-specific [tag]: a primitive o becomes
   * an ASN1GenericPrimitive, a constructed o an ASN1GenericConstructed with
   * the same body.
   **/
  public static ASN1Object addImplicitTag(ASN1Object o, int tag) {
    try {
      // o is fully encoded and parsed back, so the result holds freshly parsed children, not the
      // original objects.
      InputStream bin = new UnsyncByteArrayInputStream(Utils.toBytes(o));
      ASN1Header header = new ASN1Header(bin);
      byte[] body = header.readBody(bin);
      if (header.getEncodingMethod() == 0) {
        return new ASN1GenericPrimitive(body, tag);
      }
      Vector v = new Vector();
      InputStream in2 = new UnsyncByteArrayInputStream(body);
      while (in2.available() > 0) {
        v.addElement(inputASN1Object(in2));
      }
      return new ASN1GenericConstructed(v, tag);
    } catch (IOException e) {
      // IOException is rethrown unchecked.
      throw new StreamableOutputException(e);
    }
  }
}
