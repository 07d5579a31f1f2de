package com.ixvetro.crypto;

/**
 * Thrown when a message authentication code can not be made or does not match.
 */
public class InvalidMACException extends Exception {

    /**
     * Only this constructor exists, so every throw carries a message.
     */
    public InvalidMACException(String msg) {
	super(msg);
    }
}
