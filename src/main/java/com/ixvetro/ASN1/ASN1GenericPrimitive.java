package com.ixvetro.ASN1;

import com.ixvetro.utils.FixedByteArrayOutputStream;
import com.ixvetro.utils.StreamableInputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Use this class to input data with a known tag but an unknown type.
 * This class implements the {@link ASN1TaggedObject} interface so it can
 * be used to temporarily tag an object using a context-dependent tag.
 **/
public class ASN1GenericPrimitive implements ASN1TaggedObject {

  /**
   * Stays primitive with a definite length: initialize always builds it with method 0 and the
   * length of body.
   */
  private ASN1Header header;
  private byte[] body;

  /**
   * Constructs a GenericPrimitive instance using the context-specific
   * tag class and the provided tag.
   **/
  public ASN1GenericPrimitive(byte[] body, int tag) {
    this(body, tag, 128); // context-specific
  }

  /**
   * Constructs a GenericPrimitive instance using the provided tag
   * and tag class.
   **/
  public ASN1GenericPrimitive(byte[] body, int tag, int tagClass) {
    initialize(body, tag, tagClass);
  }

  /**
   * Constructs a GenericPrimitive instance from an ASN1 object, using
   * the context-specific tag class and the provided tag.
   **/
  public ASN1GenericPrimitive(ASN1Object contents, int tag) {
    this(contents, tag, 128); // context-specific
  }

  /**
   * Constructs a GenericPrimitive instance from an ASN1 object, using
   * the given tag class and the provided tag.
   **/
  public ASN1GenericPrimitive(ASN1Object contents, int tag, int tagClass) {
    // The contents are fully encoded and only their body is kept. Their own tag is dropped and
    // replaced by the given one, so the result is always primitive with that tag.
    UnsyncByteArrayInputStream bin
      = new UnsyncByteArrayInputStream(Utils.toBytes(contents));
    try {
      ASN1Header header = new ASN1Header(bin);
      byte[] body = header.readBody(bin);
      initialize(body, tag, tagClass);
    } catch (IOException e) {
      // This constructor declares no IOException, so encoding or parsing failures come out as an
      // unchecked exception.
      throw new StreamableInputException(e.toString());
    }
  }

  /**
   * Constructs a GenericPrimitive instance reading its contents, tag
   * and tag class from the provided input stream.
   **/
  public ASN1GenericPrimitive(InputStream inp) throws IOException {
    input(inp);
  }

  /**
   * Constructs a GenericPrimitive instance reading its contents from
   * the provided input stream.  Checks that the tag is as expected, and
   * that the tag class is context-specific.
   **/
  public ASN1GenericPrimitive(InputStream inp, int tag)
    throws IOException {
    this(inp, tag, 128); // context-specific
  }

  /**
   * Constructs a GenericPrimitive instance reading its contents from
   * the provided input stream.  Checks that the tag is as expected, and
   * that the tag class is as expected.
   **/
  public ASN1GenericPrimitive(InputStream inp, int tag, int tagClass)
    throws IOException {
    // The whole element is consumed from the stream before the tag checks run, so a mismatch still
    // leaves the stream past it.
    input(inp);
    header.checkTag(tag);
    header.checkTagClass(tagClass);
  }

  private void initialize(byte[] body, int tag, int tagClass) {
    this.body = body;
    // Method 0 marks the header primitive with a definite length equal to body.length. A null body
    // fails here.
    this.header = new ASN1Header(tag, tagClass, 0, body.length);
  }

  public ASN1Header getHeader() {
    return header;
  }

  public int getTag() {
    return header.getTag();
  }

  public int getTagClass() {
    return header.getTagClass();
  }

  public byte[] getBody() {
    return body;
  }

  /**
   * Tags an object with the given tag, assuming a universal tag
   * class.
   **/
  public ASN1Object withTag(int tag) throws IOException {
    return withTag(tag, 0); // universal
  }

  /**
   * Tags an object with the given tag and tag class.
   **/
  public ASN1Object withTag(int tag, int tagClass) throws IOException {
    // Builds a full encoding with the new tag over the same body and lets
    // ASN1Utils.inputASN1Object parse it back.
    ASN1Header header = new ASN1Header(tag, tagClass, 0, body.length);
    FixedByteArrayOutputStream bout
      = new FixedByteArrayOutputStream(header.length() + body.length);
    header.output(bout);
    bout.write(body);
    UnsyncByteArrayInputStream bin
      = new UnsyncByteArrayInputStream(bout.getBytes());
    return ASN1Utils.inputASN1Object(bin);
  }

  public void input(InputStream inp) throws IOException {
    ASN1Header header = new ASN1Header(inp);
    // Constructed encodings are rejected. This includes indefinite lengths, which inputLength
    // records as method 2.
    header.checkEncodingMethod(0); // primitive
    byte[] body = header.readBody(inp);
    initialize(body, header.getTag(), header.getTagClass());
  }

  public void output(OutputStream out) throws IOException {
    header.output(out);
    out.write(body);
  }

  public int length() {
    return header.totalLength();
  }

}
