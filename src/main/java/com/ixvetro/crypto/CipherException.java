package com.ixvetro.crypto;

/**
 * Thrown when a cipher fails to encrypt or decrypt data, e.g. on a bad padding.
 */
public class CipherException extends CoderException {

    /**
     * Being a CoderException, it is also caught and wrapped by CoderInputStream.read.
     */
    public CipherException(String msg) {
	super(msg);
    }
}
