package com.ixvetro.cert.crs;

import java.io.IOException;

/**
 * Signals a error during CRS message parsing.
 * 
 */

class CRSFormatException extends IOException {

    CRSFormatException() {
        super();
    }

    /**
     * An IOException subtype so parse and encode paths can report missing fields through their
     * existing signatures.
     */
    CRSFormatException(String msg) {
        super(msg);
    }

}
