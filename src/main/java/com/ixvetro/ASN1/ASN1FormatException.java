package com.ixvetro.ASN1;

import java.io.IOException;

/**
 * Thrown when the input is not the expected BER/DER encoding.
 **/
public class ASN1FormatException extends IOException {

  /**
   * Being an IOException, it needs no extra throws clause on the stream methods.
   */
  public ASN1FormatException() {
  }

  public ASN1FormatException(String msg) {
    super(msg);
  }
}
