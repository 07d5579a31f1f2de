/*
 * Creates a random bit source driven by the MD5 digest, seeding it unless the caller passes false.
 */
package com.ixvetro.crypto;

public class MD5RandomBitsSource extends DigestRandomBitsSource{

	private final static int DEFAULT_SEED_SIZE = 160;
	
	public MD5RandomBitsSource(boolean useDefaultSeed){
		initialize(AlgID.md5);
		
		if (useDefaultSeed)
			seed();
	}
	
	public MD5RandomBitsSource(){
		this(true);
	}

}
