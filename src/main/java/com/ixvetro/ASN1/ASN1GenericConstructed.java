package com.ixvetro.ASN1;

import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * A constructed element with any tag. Built in code its tag class is
 * context-specific: with one object it is an EXPLICIT [tag], with a Vector
 * an IMPLICIT [tag] SET/SEQUENCE OF.
 **/
public class ASN1GenericConstructed implements ASN1TaggedObject {

  private int tag;
  private int tagClass;
  private Vector elements;
  /**
   * 0 keeps the insertion order; 1 and 2 sort by encoding (DER SET OF).
   **/
  private int encodingType;

  /**
   * EXPLICIT [tag]: the full encoding of o inside a context-specific tag.
   **/
  public ASN1GenericConstructed(ASN1Object o, int tag) {
    this(tag);
    elements.addElement(o);
  }

  /**
   * [tag] IMPLICIT SET/SEQUENCE OF: the encodings of the elements of v,
   * which are copied.
   **/
  public ASN1GenericConstructed(Vector v, int tag) {
    this.tag = tag;
    // 128 is the context-specific tag class.
    this.tagClass = 128;
    // Vector.clone is shallow: later changes to v do not reach this element, but the ASN1Object
    // elements themselves are shared.
    this.elements = (Vector) v.clone();
  }

  /**
   * An empty context-specific [tag], filled with addElement.
   **/
  public ASN1GenericConstructed(int tag) {
    this(new Vector(), tag);
  }

  /**
   * Reads any constructed element; its tag and class are kept and its
   * elements parsed generically.
   **/
  public ASN1GenericConstructed(InputStream in) throws IOException {
    input(in);
  }

  /**
   * Writes the same bytes as new ASN1GenericConstructed(elements, tag).output(out).
   **/
  public static void outputValue(OutputStream out, Vector elements, int tag) throws IOException {
    new ASN1GenericConstructed(elements, tag).output(out);
  }

  public void addElement(ASN1Object o) {
    elements.addElement(o);
  }

  /**
   * @exception ArrayIndexOutOfBoundsException if i is out of range
   **/
  public ASN1Object elementAt(int i) {
    return (ASN1Object) elements.elementAt(i);
  }

  /**
   * The elements in output order.
   **/
  public Vector elements() {
    // With encodingType 0 a copy is returned, so callers cannot reorder the stored elements
    // through it.
    return encodingType == 0 ? (Vector) elements.clone() : ASN1Set.sortByEncoding(elements);
  }

  /**
   * 0 keeps the insertion order (the default), 2 (or 1) writes the elements in DER SET order.
   **/
  public void setEncodingType(int type) {
    encodingType = type;
  }

  public void input(InputStream in) throws IOException {
    ASN1Header header = new ASN1Header(in);
    if (header.getEncodingMethod() == 0) {
      throw new ASN1FormatException("Element is not constructed.");
    }
    // The whole body is read into memory first, with an indefinite one already flattened to
    // definite lengths by readBody. It is then parsed until empty.
    InputStream body = new UnsyncByteArrayInputStream(header.readBody(in));
    Vector v = new Vector();
    while (body.available() > 0) {
      v.addElement(ASN1Utils.inputASN1Object(body));
    }
    // The fields change only after every element has parsed, so a failed input leaves the old
    // state.
    tag = header.getTag();
    tagClass = header.getTagClass();
    elements = v;
    // A decoded element keeps the order in which its elements arrived.
    encodingType = 0;
  }

  private ASN1Header makeHeader() {
    int len = 0;
    for (int i = 0, n = elements.size(); i < n; i++) {
      len += ((ASN1Object) elements.elementAt(i)).length();
    }
    // The header is always definite (method 1), so an element read with an indefinite length is
    // written with a definite one. The length is a sum and does not depend on the order output
    // uses.
    return new ASN1Header(tag, tagClass, 1, len);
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
    return "[" + tag + "] " + Utils.toString(elements);
  }
}
