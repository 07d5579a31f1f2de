package com.ixvetro.crypto;

/**
 * Thrown when a signature or other authentication can not be made or checked.
 */
public class AuthenticationException extends Exception {

    /**
     * TSPUtils replaces this message with a fixed text when verifying a token.
     */
    public AuthenticationException(String msg) {
	super(msg);
    }
}
