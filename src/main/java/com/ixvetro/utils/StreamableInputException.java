package com.ixvetro.utils;

/**
 * Thrown when something goes wrong while reading bytes
 * where no IOException can be declared.
 */
public
class StreamableInputException extends RuntimeException {
    /**
     * Unchecked, so it can leave methods that declare no IOException.
     */
    public StreamableInputException (String msg) {
	super (msg);
    }
}
