package com.ixvetro.crypto;

/**
 * Can be instantiated (or extended) to create a PRNG based on
 * a message digest algorithm like SHA, MD2, or MD5.
 * @see DigestRandomBitsSource#initialize
 */
public abstract class DigestRandomBitsSource extends RandomBitsSource {

    /**
     * current starts empty so that the first randomByte call refills it.
     */
    private byte[] pool, current = new byte[0];
    private long count;
    private int index;
    private MessageDigest md;
    private boolean seeded = false;
    private static final int DEFAULT_SEED_SIZE = 160;

    /**
    * Initialize the PRNG.
    * Note that this is not in the constructor so that subclasses may
    * initialize parameters before invoking this method.
    * @param id the digest algorithm to be used
    */
    protected void initialize(AlgorithmIdentifier id) {
	try {
	    md = MessageDigest.getInstance(id);
	} catch (AlgorithmIdentifierException e) {
	    throw new RuntimeException(e.toString());
	}
	// The pool starts as zeros of one digest block length until it is seeded.
	pool = new byte[md.blockSize()];
	seeded = false;
    }


    /**
    * Seed the PRNG.
    * @param initialPool the bytes to use to seed the PRNG
    */
    public void seed(byte[] initialPool) {
	md.init();
	// The old pool is hashed in, so reseeding adds to earlier seed material instead of replacing
	// it.
	md.update(pool);
	md.update(initialPool);
	md.computeCurrent();
	pool = (byte[]) md.digestBits.clone();
	index = 0;
	// Discards any buffered output from before the reseed.
	current = new byte[0];
	seeded = true;
    }

    /**
    * Adds the hashcode and toString representation of the
    * object to the seed pool.  No attempt is made to make this
    * additional entropy secure.
    * @param s the object whose hashCode and toString will be 
    * added to the
    * seed pool
    */
    public void seed(Object s) {
	md.init();
	md.update(pool);
	md.update(s.hashCode());
	md.update(s.toString());
	md.computeCurrent();
	pool = (byte[]) md.digestBits.clone();
	index = 0;
	current = new byte[0];
	seeded = true;
    }

    /**
    * Seed the PRNG using the default source of entropy.  The default 
    * entropy 
    * source is the SpinnerEntropy source; the default is set the first
    * time a seed() method without EntropySources is invoked on an 
    * instance of
    * this class.
    */
    public void seed() {
	seed(EntropySource.getDefault());
    }

    /**
    * Seed the PRNG using a EntropySource.
    * @param es the source of entropy
    */
    public void seed(EntropySource es) {
	// 160 bytes are drawn from the source and hashed into the pool.
	byte[] initialPool = new byte[DEFAULT_SEED_SIZE];
	es.generateBytes(initialPool);
	seed(initialPool);
    }


    /**
    * The implementation of randomByte() for this PRNG.
    */
    public byte randomByte() {
	if (!seeded) throw new IllegalStateException(
		"PRNG has not been seeded");
	// Each refill hashes the pool with an incrementing counter, so successive blocks differ.
	if (index == current.length) {
	    md.init();
	    md.update(pool);
	    md.update(count++);
	    md.computeCurrent();
	    current = (byte[]) md.digestBits.clone();
	    index = 0;
	}
	return current[index++];
    }

    /**
    * The implementation of randomBytes(byte[]) for this PRNG.
    */
    public byte[] randomBytes(byte[] fill) {
	if (!seeded) throw new IllegalStateException(
		"PRNG has not been seeded");
	// Any leftover bytes of the current block are used first.
	int filled = Math.min(current.length - index, fill.length);
	System.arraycopy(current, index, fill, 0, filled);
	index += filled;
	int len = fill.length;
	while (filled < len) {
	    md.init();
	    md.update(pool);
	    md.update(count++);
	    md.computeCurrent();
	    current = (byte[]) md.digestBits.clone();
	    // index marks how much of the new block was used; for a partial last block the remainder
	    // is kept for later calls.
	    index = Math.min(current.length, fill.length - filled);
	    System.arraycopy(current, 0, 
		fill, filled, index);
	    // May overshoot len on the last block, which only ends the loop.
	    filled += current.length;
	}
	return fill;
    }


    /**
    * clear
    * @see Cipher
    */
    public void clear() {
        if (pool != null) {
	    for (int i = 0; i < pool.length; i++) pool[i] = 0;
	}
	if (md != null) md.init();
	// current becomes null, so calling randomByte after clear and reseed needs seed to reset it,
	// which seed does.
	current = null;
	index = 0;
	count = 0;
	seeded = false;
    }

}
