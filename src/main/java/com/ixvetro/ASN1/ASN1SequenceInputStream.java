package com.ixvetro.ASN1;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the elements of one SEQUENCE (universal tag 16), definite or
 * indefinite length.
 **/
public class ASN1SequenceInputStream extends ASN1ConstructedInputStream {

  public ASN1SequenceInputStream(InputStream in) throws IOException {
    super(in);
    header.checkTagClass(0);
    // Only the class and the tag are checked here, not the encoding method.
    header.checkTag(16);
  }
}
