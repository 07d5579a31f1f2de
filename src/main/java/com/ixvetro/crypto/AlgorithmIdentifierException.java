package com.ixvetro.crypto;

/**
 * Thrown when an algorithm identifier is unknown or not usable for the operation.
 */
public class AlgorithmIdentifierException extends Exception {

    /**
     * Cipher.getInstance throws this with no message when an OID has no class name configured.
     */
    public AlgorithmIdentifierException() {
    }

    public AlgorithmIdentifierException(String msg) {
	super(msg);
    }
}
