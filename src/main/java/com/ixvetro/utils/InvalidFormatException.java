package com.ixvetro.utils;

/**
 * Thrown when a string or value is not in the expected format.
 */
public
class InvalidFormatException extends IllegalArgumentException {
    /**
     * Unchecked, as a subclass of IllegalArgumentException, so callers need not declare it.
     */
    public InvalidFormatException (String msg) {
	super (msg);
    }
}
