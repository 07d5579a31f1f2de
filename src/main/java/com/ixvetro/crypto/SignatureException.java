package com.ixvetro.crypto;

/**
 * Thrown when a signature can not be made or checked.
 */
public class SignatureException extends Exception {

    /**
     * Carries only a message; the wrapping code passes the cause's toString, not the cause.
     */
    public SignatureException(String msg) {
	super(msg);
    }
}
