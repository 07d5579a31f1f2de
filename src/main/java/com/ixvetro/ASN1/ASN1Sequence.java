package com.ixvetro.ASN1;

import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * This class represents the SEQUENCE type of ASN1: universal tag 16,
 * definite length, elements in insertion order.
 **/
public class ASN1Sequence implements ASN1TaggedObject {

  private Vector elements;

  public ASN1Sequence() {
    elements = new Vector();
  }

  /**
   * The elements of v are copied; v itself is not kept.
   **/
  public ASN1Sequence(Vector v) {
    // Vector.clone is shallow, so the element objects are shared with v.
    elements = (Vector) v.clone();
  }

  /**
   * Reads one SEQUENCE, definite or indefinite length; the elements are
   * parsed generically.
   **/
  public ASN1Sequence(InputStream in) throws IOException {
    input(in);
  }

  /**
   * The header of a SEQUENCE with the given definite body length.
   **/
  public static ASN1Header makeHeader(int bodyLength) {
    // Tag 16, universal, constructed (1), definite length.
    return new ASN1Header(16, 0, 1, bodyLength);
  }

  public void addElement(ASN1Object o) {
    elements.addElement(o);
  }

  public int size() {
    return elements.size();
  }

  /**
   * @exception ArrayIndexOutOfBoundsException if i is out of range
   **/
  public ASN1Object elementAt(int i) {
    return (ASN1Object) elements.elementAt(i);
  }

  public byte[] getEncoded() {
    return Utils.toBytes(this);
  }

  public void input(InputStream in) throws IOException {
    ASN1Header header = new ASN1Header(in);
    header.checkTagClass(0);
    header.checkTag(16);
    // Encoding method 0 is primitive, which a SEQUENCE may not be.
    if (header.getEncodingMethod() == 0) {
      throw new ASN1FormatException("SEQUENCE is not constructed.");
    }
    InputStream body = new UnsyncByteArrayInputStream(header.readBody(in));
    Vector v = new Vector();
    while (body.available() > 0) {
      v.addElement(ASN1Utils.inputASN1Object(body));
    }
    // Replaced only after the whole body parsed, so a failing read leaves the previous elements.
    elements = v;
  }

  public void output(OutputStream out) throws IOException {
    // The header length is summed from each element's length(), so that must equal the bytes its
    // output writes.
    makeHeader(bodyLength()).output(out);
    for (int i = 0, n = elements.size(); i < n; i++) {
      ((ASN1Object) elements.elementAt(i)).output(out);
    }
  }

  public int length() {
    return makeHeader(bodyLength()).totalLength();
  }

  private int bodyLength() {
    int len = 0;
    for (int i = 0, n = elements.size(); i < n; i++) {
      len += ((ASN1Object) elements.elementAt(i)).length();
    }
    return len;
  }

  public String toString() {
    return "SEQUENCE " + Utils.toString(elements);
  }
}
