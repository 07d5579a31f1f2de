package com.ixvetro.cert.tsp;

public class TSPException extends RuntimeException {

	// to suppress compiler warning about serializable
	private static final long serialVersionUID = -7227448605346660754L;
	private Exception exception;

	/**
	* Constructs a TSPException with no detail message.
	*/
	public TSPException() {
		super();
	}

	/** 
	 * Constructs a TSPException with an inner exception.
	 */
  public TSPException(Exception e) {
		// The message is the wrapped exception's toString; the original exception stays available
		// through getException.
		super(e.toString());
		exception = e;
	}

	/** 
	 * Constructs a TSPException with the specified detail message. 
	 */
  public TSPException(String message) {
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
