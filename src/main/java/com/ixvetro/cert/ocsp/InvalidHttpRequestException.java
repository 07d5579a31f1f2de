/*
 * Thrown when an incoming HTTP request has an unsupported method or a missing or wrong content
 * type.
 */
package com.ixvetro.cert.ocsp;

import java.io.IOException;

public class InvalidHttpRequestException extends IOException {
    public InvalidHttpRequestException() {
    }
    
    public InvalidHttpRequestException(String s) {
	super(s);
    }

    public InvalidHttpRequestException(Exception e) {
	this(e.toString());
    }
}
