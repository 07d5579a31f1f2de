/*
 * An IOException subtype signalling invalid input, carrying an optional message.
 */
package com.ixvetro.utils;

import java.io.IOException;

public class InvalidInputException extends IOException {

    public InvalidInputException() {
    }

    public InvalidInputException(String msg) {
	super(msg);
    }

    /**
     * Uses only the wrapped exception's toString text; no cause is recorded.
     */
    public InvalidInputException(Exception e) {
	this(e.toString());
    }
}
