package com.ixvetro.cert;

/** Thrown when a certificate validator cannot come to a verdict.
 */
public class ValidationException extends Exception {

    public ValidationException(String msg) {
	// Only a message is kept; no cause exception is chained.
	super(msg);
    }
}
