package com.ixvetro.crypto;

/**
 * Thrown when a key is invalid or does not fit the algorithm.
 */
public class InvalidKeyException extends Exception {

    /**
     * Form with no message. getMessage then returns null.
     */
    public InvalidKeyException() {
    }

    public InvalidKeyException(String msg) {
	super(msg);
    }
}
