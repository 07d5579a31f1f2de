package com.ixvetro.cert.crs;

/**
 * Signals an error during an operation on a CRS message.
 * 
 */
class CRSException extends RuntimeException {

    CRSException() {
        super();
    }

    /**
     * Unchecked, so content accessors can throw it on encrypted messages without a throws clause.
     */
    CRSException(String msg) {
        super(msg);
    }

}
