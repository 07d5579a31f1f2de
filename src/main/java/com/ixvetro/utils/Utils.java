package com.ixvetro.utils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Vector;

/**
 * Static helpers for encoding, byte packing (big-endian) and stream input.
 */
public class Utils {

  private Utils() {
  }

  /**
   * Returns the encoding of s. Its length() is used only as the initial capacity.
   */
  public static byte[] toBytes(Streamable s) {
    UnsyncByteArrayOutputStream bout =
      new UnsyncByteArrayOutputStream(Math.max(s.length(), 0));
    try {
      s.output(bout);
    } catch (IOException e) {
      throw new StreamableOutputException(e);
    }
    return bout.toByteArray();
  }

  public static InputStream toStream(Streamable s) {
    return new UnsyncByteArrayInputStream(toBytes(s));
  }

  /**
   * Hash code of the encoding of s; equal encodings hash alike.
   */
  public static int hashBytes(Streamable s) {
    return Arrays.hashCode(toBytes(s));
  }

  /**
   * Compares contents; two nulls are equal.
   */
  public static boolean areEqual(byte[] a, byte[] b) {
    return Arrays.equals(a, b);
  }

  /**
   * Lowercase hex, two digits per byte; "null" for null.
   */
  public static String toHexString(byte[] b) {
    if (b == null) {
      return "null";
    }
    final String digits = "0123456789abcdef";
    StringBuffer buf = new StringBuffer(2 * b.length);
    for (int i = 0; i < b.length; i++) {
      buf.append(digits.charAt((b[i] >> 4) & 15));
      buf.append(digits.charAt(b[i] & 15));
    }
    return buf.toString();
  }

  /**
   * Parses hex digits of either case.
   */
  public static byte[] fromHexString(String s) {
    if (s.length() % 2 != 0) {
      throw new InvalidFormatException("Odd number of hex digits: " + s);
    }
    byte[] b = new byte[s.length() / 2];
    for (int i = 0; i < b.length; i++) {
      int hi = Character.digit(s.charAt(2 * i), 16);
      int lo = Character.digit(s.charAt(2 * i + 1), 16);
      if (hi < 0 || lo < 0) {
        throw new InvalidFormatException("Not a hex string: " + s);
      }
      b[i] = (byte) ((hi << 4) | lo);
    }
    return b;
  }

  public static String toBase64(byte[] b) {
    return Base64.getEncoder().encodeToString(b);
  }

  public static String toURLEncoded(String s) {
    try {
      return URLEncoder.encode(s, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new InvalidFormatException(e.toString());
    }
  }

  public static String fromURLEncoded(String s) {
    try {
      return URLDecoder.decode(s, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new InvalidFormatException(e.toString());
    }
  }

  public static byte[] toUTF8(String s) {
    return s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
  }

  public static String fromUTF8(byte[] b) {
    return new String(b, java.nio.charset.StandardCharsets.UTF_8);
  }

  /**
   * UTF-16BE without a byte order mark.
   */
  public static byte[] unicodeToBytes(String s) {
    return s.getBytes(java.nio.charset.StandardCharsets.UTF_16BE);
  }

  /**
   * For example plural(2, "byte") gives "2 bytes".
   */
  public static String plural(int n, String word) {
    return n + " " + word + (n == 1 ? "" : "s");
  }

  /**
   * Lists the elements' toString(), e.g. "{ a, b }".
   */
  public static String toString(Vector v) {
    if (v == null) {
      return "null";
    }
    StringBuffer buf = new StringBuffer("{ ");
    for (int i = 0, n = v.size(); i < n; i++) {
      if (i > 0) {
        buf.append(", ");
      }
      buf.append(v.elementAt(i));
    }
    return buf.append(" }").toString();
  }

  public static Date daysFrom(Date d, int days) {
    return new Date(d.getTime() + days * 86400000L);
  }

  public static Date daysFromNow(int days) {
    return daysFrom(new Date(), days);
  }

  /**
   * Number of bytes of the magnitude.
   */
  public static int length(BigInteger b) {
    return (b.bitLength() + 7) / 8;
  }

  /**
   * Unsigned minimal magnitude, without the sign byte of toByteArray().
   */
  public static byte[] toByteArray(BigInteger b) {
    byte[] a = b.toByteArray();
    if (a.length > 1 && a[0] == 0) {
      byte[] r = new byte[a.length - 1];
      System.arraycopy(a, 1, r, 0, r.length);
      return r;
    }
    return a;
  }

  public static byte[] shortToBytes(short x) {
    return new byte[]{(byte) (x >> 8), (byte) x};
  }

  public static byte[] wordToBytes(int x) {
    return new byte[]{(byte) (x >> 24), (byte) (x >> 16), (byte) (x >> 8), (byte) x};
  }

  public static byte[] longToBytes(long x) {
    byte[] b = new byte[8];
    for (int i = 7; i >= 0; i--) {
      b[i] = (byte) x;
      x >>= 8;
    }
    return b;
  }

  public static void shortsToBytes(short[] a, byte[] b) {
    for (int i = 0; i < a.length; i++) {
      b[2 * i] = (byte) (a[i] >> 8);
      b[2 * i + 1] = (byte) a[i];
    }
  }

  public static void wordsToBytes(int[] a, byte[] b) {
    for (int i = 0; i < a.length; i++) {
      System.arraycopy(wordToBytes(a[i]), 0, b, 4 * i, 4);
    }
  }

  public static void longsToBytes(long[] a, byte[] b) {
    for (int i = 0; i < a.length; i++) {
      System.arraycopy(longToBytes(a[i]), 0, b, 8 * i, 8);
    }
  }

  public static int bytesToWord(byte b0, byte b1, byte b2, byte b3) {
    return ((b0 & 0xff) << 24) | ((b1 & 0xff) << 16) | ((b2 & 0xff) << 8) | (b3 & 0xff);
  }

  public static short bytesToShort(byte hi, byte lo) {
    return (short) (((hi & 0xff) << 8) | (lo & 0xff));
  }

  /**
   * Rotates the low 16 bits of x left by n.
   */
  public static short rotlShort(int x, int n) {
    x &= 0xFFFF;
    return (short) ((x << n) | (x >>> (16 - n)));
  }

  /**
   * Rotates the low 16 bits of x right by n.
   */
  public static short rotrShort(int x, int n) {
    x &= 0xFFFF;
    return (short) ((x >>> n) | (x << (16 - n)));
  }

  public static void setArray(byte[] a, byte v) {
    Arrays.fill(a, v);
  }

  public static void setArray(int[] a, int v) {
    Arrays.fill(a, v);
  }

  public static void setArray(short[] a, short v) {
    Arrays.fill(a, v);
  }

  /**
   * Reads one byte; EOFException at the end of the stream.
   */
  public static byte inputByte(InputStream in) throws IOException {
    int b = in.read();
    if (b < 0) {
      throw new EOFException();
    }
    return (byte) b;
  }

  public static void inputByteArray(byte[] b, InputStream in) throws IOException {
    inputByteArray(b, 0, b.length, in);
  }

  /**
   * Reads exactly len bytes into b at off; EOFException if the stream ends first.
   */
  public static void inputByteArray(byte[] b, int off, int len, InputStream in)
    throws IOException {
    while (len > 0) {
      int n = in.read(b, off, len);
      if (n < 0) {
        throw new EOFException();
      }
      off += n;
      len -= n;
    }
  }

  public static byte[] inputBytes(InputStream in, int n) throws IOException {
    // read as the bytes arrive, so a length the stream only claims sizes no buffer
    byte[] b = in.readNBytes(n);
    if (b.length < n) {
      throw new EOFException();
    }
    return b;
  }

  /**
   * Reads a big-endian 4-byte word.
   */
  public static int inputWord(InputStream in) throws IOException {
    byte[] b = inputBytes(in, 4);
    return bytesToWord(b[0], b[1], b[2], b[3]);
  }
}
