package com.ixvetro.crypto;

import com.ixvetro.utils.Utils;

/**
 * <B>DES encryption algorithm</B> (FIPS 46-3).
 * <P>
 * This class implements single DES with an 8-byte key; the parity bits of the key
 * are ignored. Its static helpers also serve <CODE>DES_EDE</CODE>.
 * <P>
 * The key must be set with <CODE>setKey(SymmetricKey key)</CODE> method before
 * any block is encrypted or decrypted.
 */

public final class DES extends Cipher implements SymmetricCipher {

    /**
     * kEnc holds the 16 round keys in order and kDec the same keys reversed. Both are null until a
     * key is set and are rebuilt on each key change.
     */
    private int[] kEnc, kDec;
    /**
     * This is work space for processBlock that every call on this instance shares, so one instance
     * must not code blocks from two threads at once.
     */
    private int[] halves;

    /** Initial permutation. */
    private static final int[] IP = {
	58, 50, 42, 34, 26, 18, 10, 2,  60, 52, 44, 36, 28, 20, 12, 4,
	62, 54, 46, 38, 30, 22, 14, 6,  64, 56, 48, 40, 32, 24, 16, 8,
	57, 49, 41, 33, 25, 17,  9, 1,  59, 51, 43, 35, 27, 19, 11, 3,
	61, 53, 45, 37, 29, 21, 13, 5,  63, 55, 47, 39, 31, 23, 15, 7 };

    /** Permutation P applied to the S-box outputs. */
    private static final int[] P = {
	16,  7, 20, 21, 29, 12, 28, 17,  1, 15, 23, 26,  5, 18, 31, 10,
	 2,  8, 24, 14, 32, 27,  3,  9, 19, 13, 30,  6, 22, 11,  4, 25 };

    /** Permuted choice 1: 64 key bits to C (28) and D (28). */
    private static final int[] PC1 = {
	57, 49, 41, 33, 25, 17,  9,  1, 58, 50, 42, 34, 26, 18,
	10,  2, 59, 51, 43, 35, 27, 19, 11,  3, 60, 52, 44, 36,
	63, 55, 47, 39, 31, 23, 15,  7, 62, 54, 46, 38, 30, 22,
	14,  6, 61, 53, 45, 37, 29, 21, 13,  5, 28, 20, 12,  4 };

    /** Permuted choice 2: 56 bits of C and D to a 48-bit round key. */
    private static final int[] PC2 = {
	14, 17, 11, 24,  1,  5,  3, 28, 15,  6, 21, 10,
	23, 19, 12,  4, 26,  8, 16,  7, 27, 20, 13,  2,
	41, 52, 31, 37, 47, 55, 30, 40, 51, 45, 33, 48,
	44, 49, 39, 56, 34, 53, 46, 42, 50, 36, 29, 32 };

    /** Left rotations of C and D before each round. */
    private static final int[] SHIFTS = { 1, 1, 2, 2, 2, 2, 2, 2, 1, 2, 2, 2, 2, 2, 2, 1 };

    /** S-boxes, each 4 rows of 16. */
    private static final int[][] S = {
	{ 14,  4, 13,  1,  2, 15, 11,  8,  3, 10,  6, 12,  5,  9,  0,  7,
	   0, 15,  7,  4, 14,  2, 13,  1, 10,  6, 12, 11,  9,  5,  3,  8,
	   4,  1, 14,  8, 13,  6,  2, 11, 15, 12,  9,  7,  3, 10,  5,  0,
	  15, 12,  8,  2,  4,  9,  1,  7,  5, 11,  3, 14, 10,  0,  6, 13 },
	{ 15,  1,  8, 14,  6, 11,  3,  4,  9,  7,  2, 13, 12,  0,  5, 10,
	   3, 13,  4,  7, 15,  2,  8, 14, 12,  0,  1, 10,  6,  9, 11,  5,
	   0, 14,  7, 11, 10,  4, 13,  1,  5,  8, 12,  6,  9,  3,  2, 15,
	  13,  8, 10,  1,  3, 15,  4,  2, 11,  6,  7, 12,  0,  5, 14,  9 },
	{ 10,  0,  9, 14,  6,  3, 15,  5,  1, 13, 12,  7, 11,  4,  2,  8,
	  13,  7,  0,  9,  3,  4,  6, 10,  2,  8,  5, 14, 12, 11, 15,  1,
	  13,  6,  4,  9,  8, 15,  3,  0, 11,  1,  2, 12,  5, 10, 14,  7,
	   1, 10, 13,  0,  6,  9,  8,  7,  4, 15, 14,  3, 11,  5,  2, 12 },
	{  7, 13, 14,  3,  0,  6,  9, 10,  1,  2,  8,  5, 11, 12,  4, 15,
	  13,  8, 11,  5,  6, 15,  0,  3,  4,  7,  2, 12,  1, 10, 14,  9,
	  10,  6,  9,  0, 12, 11,  7, 13, 15,  1,  3, 14,  5,  2,  8,  4,
	   3, 15,  0,  6, 10,  1, 13,  8,  9,  4,  5, 11, 12,  7,  2, 14 },
	{  2, 12,  4,  1,  7, 10, 11,  6,  8,  5,  3, 15, 13,  0, 14,  9,
	  14, 11,  2, 12,  4,  7, 13,  1,  5,  0, 15, 10,  3,  9,  8,  6,
	   4,  2,  1, 11, 10, 13,  7,  8, 15,  9, 12,  5,  6,  3,  0, 14,
	  11,  8, 12,  7,  1, 14,  2, 13,  6, 15,  0,  9, 10,  4,  5,  3 },
	{ 12,  1, 10, 15,  9,  2,  6,  8,  0, 13,  3,  4, 14,  7,  5, 11,
	  10, 15,  4,  2,  7, 12,  9,  5,  6,  1, 13, 14,  0, 11,  3,  8,
	   9, 14, 15,  5,  2,  8, 12,  3,  7,  0,  4, 10,  1, 13, 11,  6,
	   4,  3,  2, 12,  9,  5, 15, 10, 11, 14,  1,  7,  6,  0,  8, 13 },
	{  4, 11,  2, 14, 15,  0,  8, 13,  3, 12,  9,  7,  5, 10,  6,  1,
	  13,  0, 11,  7,  4,  9,  1, 10, 14,  3,  5, 12,  2, 15,  8,  6,
	   1,  4, 11, 13, 12,  3,  7, 14, 10, 15,  6,  8,  0,  5,  9,  2,
	   6, 11, 13,  8,  1,  4, 10,  7,  9,  5,  0, 15, 14,  2,  3, 12 },
	{ 13,  2,  8,  4,  6, 15, 11,  1, 10,  9,  3, 14,  5,  0, 12,  7,
	   1, 15, 13,  8, 10,  3,  7,  4, 12,  5,  6, 11,  0, 14,  9,  2,
	   7, 11,  4,  1,  9, 12, 14,  2,  0,  6, 10, 13, 15,  3,  5,  8,
	   2,  1, 14,  7,  4, 10,  8, 13, 15, 12,  9,  0,  3,  5,  6, 11 } };

    /** SP[i][x]: S-box i on the 6 bits x, placed and put through P. */
    private static final int[][] SP = new int[8][64];
    /** IPT[k][b], FPT[k][b]: initial and final permutation of byte b at position k. */
    private static final long[][] IPT = new long[8][256];
    private static final long[][] FPT = new long[8][256];

    static {
	int[] fp = new int[64];
	// fp is the inverse of IP: IP[0] = 58 puts input bit 58 first, so fp[57] = 1 puts bit 1 back
	// at 58.
	for (int i = 0; i < 64; i++)
	    fp[IP[i] - 1] = i + 1;
	for (int k = 0; k < 8; k++) {
	    for (int b = 0; b < 256; b++) {
		// A permutation moves each bit on its own, so permuting a block equals ORing the
		// permutations of its eight bytes, each byte in its own position. These 8 x 256 entries
		// let processBlock do IP in eight lookups.
		long in = ((long)b) << (56 - 8 * k);
		IPT[k][b] = permute(in, IP, 64);
		FPT[k][b] = permute(in, fp, 64);
	    }
	}
	for (int i = 0; i < 8; i++) {
	    for (int x = 0; x < 64; x++) {
		// The outer bits select the row, the inner four the column.
		int row = ((x >> 4) & 2) | (x & 1);
		int col = (x >> 1) & 0xf;
		// For example, x = 33 (100001) gives row 3, column 0. The 4 output bits of box i go to
		// nibble i from the top of the 32-bit word.
		long v = ((long)S[i][row * 16 + col]) << (28 - 4 * i);
		// The eight boxes fill disjoint nibbles and P only moves bits, so ORing the eight SP
		// entries equals P of the whole S output.
		SP[i][x] = (int)permute(v, P, 32);
	    }
	}
    }

    /**
     * Bit j of the result (1 = most significant of table.length bits) is bit table[j-1]
     * of in (1 = most significant of inBits bits).
     */
    private static long permute(long in, int[] table, int inBits) {
	long out = 0;
	// For example, table {2, 1} with inBits 2 turns 0b10 into 0b01. A table shorter than inBits
	// drops bits, as PC1 and PC2 do.
	for (int i = 0; i < table.length; i++)
	    out = (out << 1) | ((in >>> (inBits - table[i])) & 1);
	return out;
    }

    /** Creates a <CODE>DES</CODE> cipher engine in ECB mode
	with no encryption/decryption key.
    */
    public DES() {
	halves = new int[2];
    }

    /**
       Computes the key schedule.
       @param key8 the 8 key bytes; parity bits are ignored.
       @param subkeys int[32] to hold the schedule, two ints for each of the 16 rounds.
       @param decrypt 0 for the encryption schedule, 1 for the decryption (reversed) one.
    */
    static void initKey(byte[] key8, int[] subkeys, int decrypt) {
	long k = 0;
	for (int i = 0; i < 8; i++)
	    k = (k << 8) | (key8[i] & 0xff);
	// PC1 keeps 56 of the 64 bits and leaves out the parity bits; c gets the upper 28 and d the
	// lower 28.
	long cd = permute(k, PC1, 64);
	int c = (int)(cd >>> 28) & 0xfffffff;
	int d = (int)cd & 0xfffffff;
	for (int r = 0; r < 16; r++) {
	    int s = SHIFTS[r];
	    // This rotates within 28 bits; the mask drops what was shifted past bit 27.
	    c = ((c << s) | (c >>> (28 - s))) & 0xfffffff;
	    d = ((d << s) | (d >>> (28 - s))) & 0xfffffff;
	    long sub = permute((((long)c) << 28) | d, PC2, 56);
	    // Decryption runs the same rounds with the round keys in reverse, so the decrypt schedule
	    // stores round r at slot 15 - r.
	    int j = (decrypt == 0) ? r : 15 - r;
	    // Each int holds four 6-bit groups of the 48-bit round key.
	    subkeys[2 * j] = (int)(sub >>> 24) & 0xffffff;
	    // The upper int feeds S-boxes 0 to 3 and the lower one boxes 4 to 7, 6 bits each from the
	    // top, matching the shifts in processBlock.
	    subkeys[2 * j + 1] = (int)sub & 0xffffff;
	}
    }

    /**
       Encrypts or decrypts one 8-byte block, depending on the schedule given.
       All input bytes are read before any is written, so in and out may be the same.
       @param halves int[2] work space for the two halves of the block.
    */
    static void processBlock(byte[] in, int inOff, byte[] out, int outOff,
			     int[] subkeys, int[] halves) {
	long x = 0;
	for (int k = 0; k < 8; k++)
	    x |= IPT[k][in[inOff + k] & 0xff];
	// halves[0] is the left 32 bits after IP and halves[1] the right.
	halves[0] = (int)(x >>> 32);
	halves[1] = (int)x;
	for (int r = 0; r < 16; r++) {
	    int right = halves[1];
	    // E expansion: the 32 bits with the neighbouring bit added at each end.
	    long e = ((right & 1L) << 33) | ((right & 0xffffffffL) << 1) | ((right >>> 31) & 1);
	    long k0 = subkeys[2 * r], k1 = subkeys[2 * r + 1];
	    // e is 34 bits, and box i reads 6 bits at shift 28 - 4i, so neighbouring boxes share two
	    // bits. Box 0 reads the last bit of right followed by its top five bits.
	    int f = SP[0][(int)(((e >>> 28) ^ (k0 >>> 18)) & 0x3f)]
		| SP[1][(int)(((e >>> 24) ^ (k0 >>> 12)) & 0x3f)]
		| SP[2][(int)(((e >>> 20) ^ (k0 >>> 6)) & 0x3f)]
		| SP[3][(int)((e >>> 16 ^ k0) & 0x3f)]
		| SP[4][(int)(((e >>> 12) ^ (k1 >>> 18)) & 0x3f)]
		| SP[5][(int)(((e >>> 8) ^ (k1 >>> 12)) & 0x3f)]
		| SP[6][(int)(((e >>> 4) ^ (k1 >>> 6)) & 0x3f)]
		| SP[7][(int)((e ^ k1) & 0x3f)];
	    // new right = left XOR f(right), new left = old right.
	    halves[1] = halves[0] ^ f;
	    halves[0] = right;
	}
	// The halves are swapped after the last round.
	long y = (((long)halves[1]) << 32) | (halves[0] & 0xffffffffL);
	long z = 0;
	for (int k = 0; k < 8; k++)
	    z |= FPT[k][(int)(y >>> (56 - 8 * k)) & 0xff];
	for (int k = 0; k < 8; k++)
	    out[outOff + k] = (byte)(z >>> (56 - 8 * k));
    }

    /**
       Fills the array with the value.
       @param a the array; may be null, then nothing is done.
    */
    static void setArray(int[] a, int v) {
	if (a == null)
	    return;
	for (int i = 0; i < a.length; i++)
	    a[i] = v;
    }

    /**
       Sets the fields specific to this cipher according to
       the algorithm identifier: desECB gives ECB mode; desCBC gives CBC
       mode with the IV of the parameters (random if absent) and PKCS#5 padding.
    */
    public void setAlgID(AlgorithmIdentifier algID) throws AlgorithmIdentifierException {
	if (algID.getOID().equals(AlgID.desCBC.getOID())) {
	    CBCAlgorithmIdentifier cbcAlgID = null;
	    if (algID instanceof CBCAlgorithmIdentifier)
		cbcAlgID = (CBCAlgorithmIdentifier)algID;
	    else
		cbcAlgID = new CBCAlgorithmIdentifier(algID.getOID(),
						 algID.getParameters());

	    byte[] iv = cbcAlgID.getIV();
	    // With no IV in the parameters, a random one of block size is drawn. It must reach the
	    // decrypting side, for example through the identifier getAlgID builds from getIV.
	    if (iv == null) {
		iv = new byte[blockSize()];
		RandomBitsSource.getDefault().randomBytes(iv);
	    }
	    setMode(CBC);
	    try {
		setIV(iv);
	    } catch (CipherException e) {
		throw new AlgorithmIdentifierException(e.toString());
	    }
	    // Padding is set only on the CBC path; the ECB branch leaves it as it was.
	    setPadding(PKCS5_PADDING);
	} else if (algID.getOID().equals(AlgID.desECB.getOID())) {
	    setMode(ECB);
	} else
	    throw new AlgorithmIdentifierException("Unknown AlgorithmIdentifier for DES");
    }

    /**
       Returns the appropriate algorithm identifier.
    */
    public AlgorithmIdentifier getAlgID() {
	if (getMode() == CBC)
	    return new CBCAlgorithmIdentifier(AlgID.desCBC.getOID(), getIV());
	else if (getMode() == ECB)
	    return AlgID.desECB;
	else
	    throw new IllegalStateException("Invalid cipher mode " + getMode());
    }

    /**
       Returns the algorithm name: "DES".
    */
    public String algName() { return "DES";}

    /**
       Sets the key to this cipher.
       @param key should be an 8-byte DES key (<CODE>SymmetricKey</CODE>)
    */
    public void setKey(SymmetricKey key) throws InvalidKeyException {
	setKeyMaterial(key);
    }

    /**
       Sets the key to this cipher.
       @param key should be an instance of <CODE>SymmetricKey</CODE>.
    */
    public void setEncryptionKey(Key key) throws InvalidKeyException {
	if (key instanceof SymmetricKey)
	    setKeyMaterial((SymmetricKey)key);
	else throw new InvalidKeyException("The key is not an instance of SymmetricKey");
    }

    /**
       Sets the key to this cipher.
       @param key should be an instance of <CODE>SymmetricKey</CODE>.
    */
    public void setDecryptionKey(Key key) throws InvalidKeyException {
	if (key instanceof SymmetricKey)
	    setKeyMaterial((SymmetricKey)key);
	else throw new InvalidKeyException("The key is not an instance of SymmetricKey");
    }

    private void setKeyMaterial(SymmetricKey key) throws InvalidKeyException {
	// The length is checked before any field changes, so a wrong key leaves the previous key and
	// schedules in place. The error is IllegalArgumentException, not InvalidKeyException.
	if (key.getBytes().length != 8)
	    throw new IllegalArgumentException("DES key must be 8 bytes long.");

	super.setEncryptionKey(key);
	super.setDecryptionKey(key);

	kEnc = new int[32];
	kDec = new int[32];
	initKey(key.getBytes(), kEnc, 0);
	initKey(key.getBytes(), kDec, 1);
    }

    /** 
	Returns the block size of the algorithm.
    */
    public int blockSize() { return 8;}

    /**
       Generates a key (octet string) of the given length
       and sets the key.
       @see #setKey
    */
    public void generateKey(RandomBitsSource rbs, int keysizeBytes) {
	try {
	    setKey(new SymmetricKey(SymmetricKeyGenerator.genKey(rbs, keysizeBytes),
				    algName()));
	} catch (InvalidKeyException e) {
	    throw new IllegalStateException("This exception should not occur: " + e.toString());
	}
    }

    /**
       Generates an 8-byte encryption key and sets the key.
       @see #generateKey
    */
    public void generateKey(RandomBitsSource rbs) { generateKey(rbs, 8);}

    /**
       Generates an encryption key and sets the key.
       @see #generateKey
    */
    public void generateKey() { generateKey(RandomBitsSource.getDefault());}

    /**
       Encrypts an 8-byte block.
       All parameters should be set before invoking this method.
       @see #setKey
    */
    public void encryptOp(byte[] clearBlock, int inOff, byte[] buf, int outOff)
	throws CipherException {
	processBlock(clearBlock, inOff, buf, outOff, kEnc, halves);
    }

    /**
       Decrypts an 8-byte block.
       All parameters should be set before invoking this method.
       @see #setKey
    */
    public void decryptOp(byte[] encryptedBlock, int inOff, byte[] buf, int outOff)
	throws CipherException {
	processBlock(encryptedBlock, inOff, buf, outOff, kDec, halves);
    }

    /**
       Erases all the secret fields.
    */
    public void erase() {
	// The arrays are zeroed in place, not released; the next key set allocates new ones.
	setArray(kEnc, 0);
	setArray(kDec, 0);
	setArray(halves, 0);
	if (iv != null)
	    Utils.setArray(iv, (byte)0);
    }
}
