package com.ixvetro.cert.cms;

/**
 * UnknownRecipientException
 * <p>
 * Reports a failure during CMS processing due to an unknown recipient.
 */
public class UnknownRecipientException extends Exception {
  /**
   * Without a message, getMessage() returns null.
   */
  public UnknownRecipientException() {
    super();
  }

  public UnknownRecipientException(String s) {
    super(s);
  }
}
