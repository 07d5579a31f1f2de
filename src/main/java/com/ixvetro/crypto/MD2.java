/*
 * Computes a 16-byte MD2 digest. Input bytes collect in a 16-byte buffer held in an MD2State,
 * together with the running state and checksum. Each full buffer is mixed in by transform.
 * computeCurrent pads the data and appends the checksum on the live state, reads the digest, then
 * puts back a saved copy, so hashing can continue after a result is taken.
 */
package com.ixvetro.crypto;

/**
 * This class implements the MD2 message digest algorithm.
 */

public final class MD2 extends MessageDigest {
    private MD2State state = new MD2State();
    /**
     * Zero-filled by Java default; MD2State.init uses it to clear all three arrays.
     */
    private static final byte[] INIT_BUF = new byte[16];
    public MD2() {
	digestBits = new byte[16];
	digestValid = false;
    }

    public void init() {
	if(state != null)
	    state.init();
	digestValid = false;
    }
    public AlgorithmIdentifier getAlgID() {
      return AlgID.md2;
    }
    public int blockSize() { return 64; }
    public int getDigestLength() { return 16; }

    public void update(byte by) {
	int newCount;
	newCount = state.count;
	// Count wraps modulo 16, and when it returns to 0 the buffer is full. For example, count 15
	// stores at index 15, becomes 0 and triggers transform.
	state.count = (newCount + 1) & 0x0F;
	state.buffer[newCount] = by;
	if(state.count == 0)
	    transform();
	digestValid = false;
    }
    public void computeCurrent() {
	int i;
	int paddingLen;
	MD2State origMD = (MD2State)state.clone();
	// preserve current state: padding and checksum are
	// fed through update, which changes the state,
	// so clone is used.
	paddingLen = 16 - state.count;
	for(i=0;i<paddingLen;i++) {
	    update((byte)paddingLen);
	}
	// The checksum is copied first because feeding it through update changes it.
	byte[] check = new byte[16];
	System.arraycopy(state.checksum, 0, check, 0, 16);
	update(check);
	// After the checksum block has been mixed in, the 16 state bytes are the digest.
	System.arraycopy(state.state, 0, digestBits, 0, 16);
	state = origMD;
	digestValid = true;
    }
    public String algName() { return "MD2"; }

    // MD2 substitution table
    private static final int S[] =
    {
41,46,67,201,162,216,124,1,61,54,84,161,236,240,6,19,
98,167,5,243,192,199,115,140,152,147,43,217,188,76,130,202,
30,155,87,60,253,212,224,22,103,66,111,24,138,23,229,18,
190,78,196,214,218,158,222,73,160,251,245,142,187,47,238,122,
169,104,121,145,21,178,7,63,148,194,16,137,11,34,95,33,
128,127,93,154,90,144,50,39,53,62,204,231,191,247,151,3,
255,25,48,179,72,165,181,209,215,94,146,42,172,86,170,198,
79,184,56,210,150,164,125,182,118,252,107,226,156,116,4,241,
69,157,112,89,100,113,135,32,134,91,207,101,230,45,168,2,
27,96,37,173,174,176,185,246,28,70,97,105,52,64,126,15,
85,71,163,35,221,81,175,58,195,92,249,206,186,197,234,38,
44,83,13,110,133,40,132,9,211,223,205,244,65,129,77,82,
106,220,55,200,108,193,171,250,36,225,123,8,12,189,177,74,
120,136,149,139,227,99,232,109,233,203,213,254,59,0,29,57,
242,239,183,14,102,88,208,228,166,119,114,248,235,117,75,10,
49,68,80,180,143,237,31,26,219,153,141,51,159,17,131,20
    };

    private void transform() {
	int i,j;
	int t;
	// Working block: the current state, then the 16 buffered bytes, then their XOR.
	byte []X = new byte[48];
	System.arraycopy(state.state, 0, X, 0, 16);
	System.arraycopy(state.buffer, 0, X, 16, 16);
	for(i = 0; i<16 ; i++)
	    X[i+32] = (byte)(state.state[i] ^ state.buffer[i]);
	t = 0;
	// 18 rounds over the 48 bytes. Each byte is XORed with the table entry chosen by the previous
	// result, and t carries over between rounds, gaining the round number modulo 256.
	for(i=0;i<18;i++) {
	    for(j=0;j<48;j++) {
		X[j] ^= S[t];
		t = X[j] & 0xFF;
	    }
	    t = (t + i) & 0xFF;
	}
	System.arraycopy(X,0,state.state,0,16);
	// The checksum update chains from its last byte. Each checksum byte is XORed with the table
	// entry for the buffer byte XOR the previous checksum byte.
	t = state.checksum[15] & 0xFF;
	for(j=0;j<16;j++) {
	    state.checksum[j] ^= S[(state.buffer[j] & 0xFF) ^ t];
	    t = state.checksum[j] & 0xFF;
	}
    }
    public Object clone() {
	MD2 newObj = new MD2();
	newObj.state = (MD2State)state.clone();
	System.arraycopy(digestBits, 0, newObj.digestBits, 0, digestBits.length);
	newObj.digestValid = digestValid;
	return newObj;
    }

    protected MDState getState() {
	return state;
    }

    /**
     * Copies the given state into this object's own arrays, so the caller's object is not aliased.
     * copyTo throws IllegalArgumentException if the argument is not an MD2State.
     */
    protected void setState(MDState state) {
	state.copyTo(this.state);
	digestValid = false;
    }

    final class MD2State extends MDState {
	byte[] state = new byte[16];
	byte[] checksum = new byte[16];
	byte[] buffer = new byte[16];
	int count;
	MD2State() {}
	public void init() {
	    System.arraycopy(INIT_BUF, 0, state, 0, state.length);
	    System.arraycopy(INIT_BUF, 0, checksum, 0, checksum.length);
	    System.arraycopy(INIT_BUF, 0, buffer, 0, buffer.length);
	    count = 0;
	}
	public Object clone() {
	    MD2State newObj = new MD2State();
	    copyTo(newObj);
	    return newObj;
	}
	public void copyTo(MDState state) {
	    // An exact class match is required, so only another MD2State can be copied into.
	    if(this.getClass() != state.getClass())
		throw(new IllegalArgumentException("MD2State required"));
	    MD2State md2state = (MD2State)state;
	    md2state.count = this.count;
	    System.arraycopy(this.state, 0, md2state.state, 0, 16);
	    System.arraycopy(this.checksum, 0, md2state.checksum, 0, 16);
	    System.arraycopy(this.buffer, 0, md2state.buffer, 0, 16);
	}
    }
}
