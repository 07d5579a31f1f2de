package com.ixvetro.ASN1;

import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class represents the SET and SET OF types of ASN1: universal tag 17,
 * definite length. Built in code the elements are written in DER order
 * (sorted by encoding); decoded, in the order read.
 **/
public class ASN1Set implements ASN1TaggedObject {

  private Vector elements;
  /**
   * 0 keeps the insertion order; 1 and 2 sort by encoding (DER).
   **/
  private int encodingType = 2;

  /**
   * encodingType starts at 2, so sets built in code are written sorted.
   */
  public ASN1Set() {
    elements = new Vector();
  }

  /**
   * The elements of v are copied; v itself is not kept.
   **/
  public ASN1Set(Vector v) {
    elements = (Vector) v.clone();
  }

  public ASN1Set(Enumeration e) {
    elements = new Vector();
    while (e.hasMoreElements()) {
      elements.addElement(e.nextElement());
    }
  }

  /**
   * Reads one SET, definite or indefinite length; the elements are parsed
   * generically and kept in the order read.
   **/
  public ASN1Set(InputStream in) throws IOException {
    input(in);
  }

  public void addElement(ASN1Object o) {
    elements.addElement(o);
  }

  /**
   * The elements in output order.
   **/
  public Vector elements() {
    // Any value but 0 sorts, not only 1 and 2. Both branches return a new Vector, so callers
    // cannot reorder the stored one.
    return encodingType == 0 ? (Vector) elements.clone() : sortByEncoding(elements);
  }

  /**
   * 0 keeps the insertion order; 2 (or 1) is DER, sorted by encoding.
   **/
  public void setEncodingType(int type) {
    encodingType = type;
  }

  /**
   * Returns a copy of v sorted ascending by the elements' encodings,
   * compared as unsigned octets with the shorter padded with zeros
   * (X.690 11.6).
   **/
  static Vector sortByEncoding(Vector v) {
    int n = v.size();
    Object[] objs = new Object[n];
    byte[][] enc = new byte[n][];
    for (int i = 0; i < n; i++) {
      objs[i] = v.elementAt(i);
      // Each element is encoded once up front, so comparisons reuse the bytes instead of encoding
      // again.
      enc[i] = Utils.toBytes((ASN1Object) objs[i]);
    }
    // insertion sort: stable, and sets are small
    for (int i = 1; i < n; i++) {
      Object o = objs[i];
      byte[] e = enc[i];
      int j = i - 1;
      // Strict > keeps elements with equal encodings in their original order.
      while (j >= 0 && compare(enc[j], e) > 0) {
        objs[j + 1] = objs[j];
        enc[j + 1] = enc[j];
        j--;
      }
      objs[j + 1] = o;
      enc[j + 1] = e;
    }
    Vector r = new Vector(n);
    for (int i = 0; i < n; i++) {
      r.addElement(objs[i]);
    }
    return r;
  }

  private static int compare(byte[] a, byte[] b) {
    for (int i = 0, n = Math.max(a.length, b.length); i < n; i++) {
      // Unsigned: 0x80 sorts after 0x7f, where signed bytes would put it first. Padding makes {01}
      // and {01 00} compare equal.
      int x = i < a.length ? a[i] & 0xff : 0;
      int y = i < b.length ? b[i] & 0xff : 0;
      if (x != y) {
        return x - y;
      }
    }
    return 0;
  }

  public void input(InputStream in) throws IOException {
    ASN1Header header = new ASN1Header(in);
    header.checkTagClass(0);
    header.checkTag(17);
    if (header.getEncodingMethod() == 0) {
      throw new ASN1FormatException("SET is not constructed.");
    }
    InputStream body = new UnsyncByteArrayInputStream(header.readBody(in));
    Vector v = new Vector();
    while (body.available() > 0) {
      v.addElement(ASN1Utils.inputASN1Object(body));
    }
    elements = v;
    // Sets read from input keep the order read, so output writes them as read and does not
    // re-sort. setEncodingType can change this later.
    encodingType = 0;
  }

  private ASN1Header makeHeader() {
    int len = 0;
    for (int i = 0, n = elements.size(); i < n; i++) {
      len += ((ASN1Object) elements.elementAt(i)).length();
    }
    // The length does not depend on element order, so no sort is needed here.
    return new ASN1Header(17, 0, 1, len);
  }

  public void output(OutputStream out) throws IOException {
    makeHeader().output(out);
    Vector v = elements();
    for (int i = 0, n = v.size(); i < n; i++) {
      ((ASN1Object) v.elementAt(i)).output(out);
    }
  }

  public int length() {
    return makeHeader().totalLength();
  }

  public String toString() {
    // Shows the stored order, which can differ from the output order.
    return "SET " + Utils.toString(elements);
  }
}
