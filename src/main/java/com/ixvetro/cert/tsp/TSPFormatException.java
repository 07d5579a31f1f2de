package com.ixvetro.cert.tsp;

import java.io.IOException;

public class TSPFormatException extends IOException {

	// to suppress compiler warning about serializable
	private static final long serialVersionUID = 8818325075154388480L;
	private Exception exception;

  public TSPFormatException() {
		super();
	}

  public TSPFormatException(Exception e) {
		// Wraps the cause so it can be retrieved through getException.
		super(e.toString());
		exception = e;
	}

  public TSPFormatException(String message) {
		super(message);
	}

	/**
	 * returns the inner exception that was not converted to a standard one
	 */

	public Exception getException() {
		// Returns this when nothing is wrapped, so the result is never null.
		if (exception != null) return exception;
		return this;
	}
}
