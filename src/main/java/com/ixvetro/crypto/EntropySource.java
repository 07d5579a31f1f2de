package com.ixvetro.crypto;

/**
 * Source of entropy.
 * An entropy source must be secure, and come from a source of sufficient 
 * randomness.
 * The SpinnerEntropySource is used by default (as 
 * returned by getDefault()).
 * Users should substitute their own EntropySource if greater amounts of 
 * entropy, or more secure sources are necessary.
 * @see SpinnerEntropySource
 */
public abstract class EntropySource {

    private static EntropySource defaultEntropySource;
    private static final Object obj = new Object();

    protected EntropySource() {}

    /**
    * Generate a byte of randomness.
    */
    public abstract byte generateByte();

    /**
    * Generate bytes of randomness.
    * This can and should most probably be optimized to generate bytes
    * more efficiently than numberOfBitsNeeded * generateByte(), so 
    * multiple random bytes can be obtained from each execution.  The 
    * default implementation simply calls generateByte repeatedly.
    */
    public synchronized byte[] generateBytes(byte[] outputBytes) {
	// Synchronized, so concurrent callers of the default method do not interleave bytes.
	for (int i = 0; i < outputBytes.length; i++) {
	    outputBytes[i] = generateByte();
	}
	return outputBytes;
    }

    /**
    * clear
    * @see Cipher
    */
    public abstract void clear();

    /**
    * Get the default EntropySource object.
    */
    public static EntropySource getDefault() {
	// The lock makes sure only one default instance is created, even under concurrent first calls.
	synchronized(obj) {
	    if (defaultEntropySource == null) {
		defaultEntropySource = new SpinnerEntropySource();
	    }
	}
	// Read outside the lock, so a concurrent setDefault may or may not be seen.
	return defaultEntropySource;
    }

    /**
    * Set the default EntropySource object.
    */
    public static void setDefault(EntropySource p) {
	synchronized(obj) {
	    // Passing null makes the next getDefault create a new SpinnerEntropySource.
	    defaultEntropySource = p;
	}
    }

}
