package com.ixvetro.utils;

import java.math.BigInteger;

/**
 * Thrown when an object does not understand the underlying
 * version number.
 */
public
class VersionException extends InvalidInputException {
/**
 * Creates a VersionException.
 */
	public VersionException () {}
/**
 * Creates a VersionException.
 */
	public VersionException (String s) {
		super (s);
	}
/**
 * Creates a VersionException when problems
 * occur due to an unexpected version identifier.
 */
	public VersionException (BigInteger newVersion, int maxVersion) {
		// For example, a newVersion of 3 with a maxVersion of 1 gives "Got version 3 instead of
		// 1."
		this ("Got version " + newVersion + " instead of " + maxVersion +
			".");
	}
}
