package com.ixvetro.cert.cms;

/**
 * UnknownSignerException
 * <p>
 * Reports a failure during CMS processing due to an unknown signer.
 * 
 */
public class UnknownSignerException extends Exception {
  /**
   * Without a message, getMessage() returns null.
   */
  public UnknownSignerException() {
    super();
  }

  public UnknownSignerException(String s) {
    super(s);
  }
}
