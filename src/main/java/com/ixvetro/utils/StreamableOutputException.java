package com.ixvetro.utils;

/**
 * Thrown when something goes wrong while writing bytes
 * into a byte array
 */
public
class StreamableOutputException extends RuntimeException {
    public StreamableOutputException ()
    {
    }
    public StreamableOutputException (String msg) {
	super (msg);
    }
    /**
     * Keeps only the text of e and does not chain it.
     */
    public StreamableOutputException (Exception e) {
	this (e.toString());
    }
}
