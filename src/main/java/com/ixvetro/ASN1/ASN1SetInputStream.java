package com.ixvetro.ASN1;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the elements of one SET (universal tag 17), definite or
 * indefinite length.
 **/
public class ASN1SetInputStream extends ASN1ConstructedInputStream {

  public ASN1SetInputStream(InputStream in) throws IOException {
    super(in);
    header.checkTagClass(0);
    // Only the class and the tag are checked here, not the encoding method.
    header.checkTag(17);
  }
}
