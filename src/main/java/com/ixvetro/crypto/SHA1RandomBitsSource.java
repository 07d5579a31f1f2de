package com.ixvetro.crypto;

/**
 * A random bit generator that uses SHA-1.
 */
public class SHA1RandomBitsSource extends DigestRandomBitsSource {
 
    private static final int DEFAULT_SEED_SIZE = 160;

    /**
     * Default constructor.
     * The object will seed itself from the default entropy source.
     */
    public SHA1RandomBitsSource() {
	this(true);
    }
   
  /**
     * Allows constructor options.
     * @param init true if the object seeds itself from the default
     * entropy source; false otherwise.
     */
 public SHA1RandomBitsSource(boolean init) { 
	// The digest algorithm is selected before seeding, so seed() runs with SHA-1 already set.
	initialize(AlgID.sha1);
	// With init false no seeding happens here; seeding is left to the caller.
	if (init) 
	    seed();
    }
}
