package com.ixvetro.cert.ocsp;

import java.io.IOException;

/**
 * An <code>IOException</code> for unrecognized or poorly formatted
 * protocol requests.
 */

public class MalformedRequestException extends IOException {
    public MalformedRequestException() {
    }
    
    public MalformedRequestException(String s) {
	super(s);
    }

    /**
     * Keeps only the toString() text of e; no cause is chained.
     */
    public MalformedRequestException(Exception e) {
	this(e.toString());
    }
}
