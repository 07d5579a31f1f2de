package com.ixvetro.crypto;

/**
 * Thrown when a Coder fails to code data.
 */
public class CoderException extends Exception {

    /**
     * This is a checked exception, so every coding call must declare or handle it.
     * CoderInputStream turns it into an IOException.
     */
    public CoderException(String msg) {
	super(msg);
    }
}
