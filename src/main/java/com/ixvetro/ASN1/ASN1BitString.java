package com.ixvetro.ASN1;

import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * This class represents the BIT STRING type of ASN1 (universal tag 3).
 * The content is one octet giving the number of unused bits in the last
 * octet, followed by the bits.
 **/
public class ASN1BitString implements ASN1TaggedObject {

  private int unusedBits;
  private byte[] value;

  /**
   * A bit string of whole octets (0 unused bits).
   **/
  public ASN1BitString(byte[] value) {
    this.value = value;
    this.unusedBits = 0;
  }

  /**
   * A named-bit list: bit i of namedBits is named bit i, and bit 0 is the
   * most significant bit of the first octet. Trailing zero bits are dropped
   * (DER), e.g. 33 gives 03 02 02 84.
   **/
  public ASN1BitString(BigInteger namedBits) {
    // Example: 33 is binary 100001, so n is 6 and one octet is needed. Bits 0 and 5 give 0x80 |
    // 0x04 = 0x84, with 2 unused bits. Zero gives an empty value with 0 unused bits.
    int n = namedBits.bitLength();
    value = new byte[(n + 7) / 8];
    for (int i = 0; i < n; i++) {
      if (namedBits.testBit(i)) {
        value[i / 8] |= (byte) (0x80 >> (i % 8));
      }
    }
    unusedBits = value.length * 8 - n;
  }

  public ASN1BitString(InputStream in) throws IOException {
    input(in);
  }

  /**
   * The content without the unused-bits octet.
   **/
  public byte[] getValue() {
    return value;
  }

  /**
   * The named bits 0..31 as an int: bit i of the result is named bit i.
   **/
  public int intValue() {
    // Unused trailing bits are never read, and named bits from 32 on are dropped.
    int bits = value.length * 8 - unusedBits;
    int r = 0;
    for (int i = 0; i < bits && i < 32; i++) {
      if ((value[i / 8] & (0x80 >> (i % 8))) != 0) {
        r |= 1 << i;
      }
    }
    return r;
  }

  public static byte[] inputValue(InputStream in) throws IOException {
    return new ASN1BitString(in).getValue();
  }

  public void input(InputStream in) throws IOException {
    ASN1Header h = new ASN1Header(in);
    h.checkTagClass(0);
    h.checkTag(3);
    h.checkEncodingMethod(0);
    byte[] body = h.readBody(in);
    // The first octet must be 0..7, and a string with no content octets must give 0 unused bits.
    if (body.length == 0 || (body[0] & 0xff) > 7 || (body.length == 1 && body[0] != 0)) {
      throw new ASN1FormatException("Invalid BIT STRING contents.");
    }
    // The check above keeps this signed byte in 0..7.
    unusedBits = body[0];
    value = new byte[body.length - 1];
    System.arraycopy(body, 1, value, 0, value.length);
  }

  private ASN1Header makeHeader() {
    // The extra octet is the unused-bits count, written before value.
    return new ASN1Header(3, 0, 0, value.length + 1);
  }

  public void output(OutputStream out) throws IOException {
    makeHeader().output(out);
    out.write(unusedBits);
    out.write(value);
  }

  public int length() {
    return makeHeader().totalLength();
  }

  public String toString() {
    return "BIT STRING " + unusedBits + " " + Utils.toHexString(value);
  }
}
