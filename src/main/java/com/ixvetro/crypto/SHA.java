/*
 * Computes a 160-bit SHA-1 digest over bytes supplied in pieces, as a MessageDigest subclass.
 * update collects input in a 64-byte buffer inside an SHAState and runs do_block on each full
 * block. do_block reads the block as sixteen big-endian words and mixes them into five chaining
 * words over eighty rounds. computeCurrent appends the 0x80 marker, zero padding and the 64-bit
 * bit count, runs the last compression inline, and writes the result into digestBits. It then
 * swaps back a copy of the state taken before padding, so the caller can keep calling update after
 * reading a digest.
 */
package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Null;

public final class SHA extends MessageDigest {

  /**
   * The live state that update, do_block and computeCurrent change; getState hands out this very
   * object rather than a copy.
   */
  private SHAState state = new SHAState();
  /**
   * A spare state: computeCurrent copies state into it before padding and then swaps the two
   * references, so the padded copy ends up here and is overwritten on the next call.
   */
  private SHAState old = new SHAState();

  /**
   * Bytes per input block and the size of SHAState.bdata; the mask 63 used for the buffer offset
   * depends on this being 64.
   */
  private static final int DATASIZE = 64;
  /**
   * Digest length in bytes: five 32-bit chaining words written out big-endian.
   */
  private static final int DIGESTSIZE = 20;

  /**
   * digestBits starts zeroed and marked invalid until computeCurrent has run.
   */
  public SHA() {
    digestBits = new byte[DIGESTSIZE];
    digestValid = false;
  }

  /**
   * Identifies the algorithm by the SHA-1 object identifier, with an ASN.1 NULL as its parameters.
   */
  public AlgorithmIdentifier getAlgID() {
    return new AlgorithmIdentifier(AlgID.sha1.getOID (), new ASN1Null());
  }

  /** The amount of input data that correspond to one block for this
   *  algorithm (SHA).
   *  @returns the number of bytes per block (in bytes).
   */
  public int blockSize() {
    return DATASIZE;
  }
  // Constants for SHA
  private static final int K1 = 0x5a827999;
  private static final int K2 = 0x6ed9eba1;
  private static final int K3 = 0x8f1bbcdc;
  private static final int K4 = 0xca62c1d6;

  // initial values for buffers

  private static final int h0init = 0x67452301;
  private static final int h1init = 0xefcdab89;
  private static final int h2init = 0x98badcfe;
  private static final int h3init = 0x10325476;
  private static final int h4init = 0xc3d2e1f0;

  /* functions used in SHA */

  private static int f1 (int X, int Y, int Z)
  { return (Z ^ (X & (Y ^ Z))); }

  /**
   * f1 above takes Y's bit where X is 1 and Z's bit where X is 0, written as Z ^ (X & (Y ^ Z)) to
   * save an operation; this parity function and f4 are identical, and the rounds pair them with K2
   * and K4 respectively.
   */
  private static int f2 (int X, int Y, int Z)
  { return (X ^ Y ^ Z); }

  /**
   * Majority function: each result bit is the value held by at least two of X, Y and Z.
   */
  private static int f3 (int X, int Y, int Z)
  { return ((X & Y) | (Z & (X | Y))); }

  private static int f4 (int X, int Y, int Z)
  { return (X ^ Y ^ Z); }

  /**
   * Callers pass N of 1, 5 or 30; the unsigned right shift brings the N high bits around to the
   * bottom.
   */
  private static int ROTL (int N, int X)		//   Rotate left.
  { return (X << N) | (X >>> (32 - N)); }

  /**
   * Computes schedule word t for t of 16 or more in a 16-entry ring. For t = 16 it reads w[0],
   * w[2], w[8] and w[13], which hold the words 16, 14, 8 and 3 places back, then overwrites w[0]
   * with the result. Calls must therefore come in increasing t.
   */
  private static int expand (int w[], int t)
  { 
    int x = ROTL(1,w[t & 15] ^ w[(t - 14) & 15] ^ 
		 w[(t - 8) & 15] ^ w[(t - 3) & 15]);
    w[t & 15] = x;
    return x;
  }

  /**
   * Computes one round's new value: e, plus a rotated left by 5, plus the round function, constant
   * and schedule word, with int addition wrapping modulo 2^32.
   */
  private static int subRound (int a, int e, int f, int k, int w)
  { return (e + ROTL(5,a) + f + k + w); }

  /* initializes the message digest */
  public void init() {
    // Resets the chaining words and the bit count; bdata is left as is, since the buffer offset is
    // taken from countLo, which is now zero.
    if (state != null)
      state.init();
    digestValid = false;
  }

  /* processes one 64-byte block */

  private void do_block (byte[] block, int start)
  { 
    // h is changed in place; x and w are scratch words rebuilt from the block on each call.
    int h[] = state.digest, x[] = state.data, w[] = state.eData;

    int a, b, c, d, e;
    // Reads bytes start to start+63, so the caller must supply a full 64-byte block.
    BArrToArrBig(block, start, x, 0, DATASIZE);
    // w starts as a copy of the sixteen message words; expand then overwrites it round by round.
    System.arraycopy(x, 0, w, 0, 16);

    a = h[0];
    b = h[1];
    c = h[2];
    d = h[3];
    e = h[4];

    // The variables trade roles instead of shifting: each round's result lands in the variable
    // that held e, and the old b is rotated by 30 in place, so the pattern repeats every five
    // rounds. Rounds 0 to 19 use f1 with K1.
    e = subRound(a,e,f1(b,c,d),K1,w[0]);
    b = ROTL(30, b);

    d = subRound(e,d,f1(a,b,c),K1,w[1]);
    a = ROTL(30, a);

    c = subRound(d,c,f1(e,a,b),K1,w[2]);
    e = ROTL(30, e);

    b = subRound(c,b,f1(d,e,a),K1,w[3]);
    d = ROTL(30, d);

    a = subRound(b,a,f1(c,d,e),K1,w[4]);
    c = ROTL(30, c);

    e = subRound(a,e,f1(b,c,d),K1,w[5]);
    b = ROTL(30, b);

    d = subRound(e,d,f1(a,b,c),K1,w[6]);
    a = ROTL(30, a);

    c = subRound(d,c,f1(e,a,b),K1,w[7]);
    e = ROTL(30, e);

    b = subRound(c,b,f1(d,e,a),K1,w[8]);
    d = ROTL(30, d);

    a = subRound(b,a,f1(c,d,e),K1,w[9]);
    c = ROTL(30, c);

    e = subRound(a,e,f1(b,c,d),K1,w[10]);
    b = ROTL(30, b);

    d = subRound(e,d,f1(a,b,c),K1,w[11]);
    a = ROTL(30, a);

    c = subRound(d,c,f1(e,a,b),K1,w[12]);
    e = ROTL(30, e);

    b = subRound(c,b,f1(d,e,a),K1,w[13]);
    d = ROTL(30, d);

    a = subRound(b,a,f1(c,d,e),K1,w[14]);
    c = ROTL(30, c);

    e = subRound(a,e,f1(b,c,d),K1,w[15]);
    b = ROTL(30, b);

    // From round 16 on, each schedule word comes from expand, called for t = 16, 17, ... in order.
    d = subRound(e,d,f1(a,b,c),K1,expand(w, 16));
    a = ROTL(30, a);

    c = subRound(d,c,f1(e,a,b),K1,expand(w, 17));
    e = ROTL(30, e);

    b = subRound(c,b,f1(d,e,a),K1,expand(w, 18));
    d = ROTL(30, d);

    a = subRound(b,a,f1(c,d,e),K1,expand(w, 19));
    c = ROTL(30, c);

    // Rounds 20 to 39 use parity with K2, rounds 40 to 59 majority with K3, and rounds 60 to 79
    // parity with K4.
    e = subRound(a,e,f2(b,c,d),K2,expand(w, 20));
    b = ROTL(30, b);

    d = subRound(e,d,f2(a,b,c),K2,expand(w, 21));
    a = ROTL(30, a);

    c = subRound(d,c,f2(e,a,b),K2,expand(w, 22));
    e = ROTL(30, e);

    b = subRound(c,b,f2(d,e,a),K2,expand(w, 23));
    d = ROTL(30, d);

    a = subRound(b,a,f2(c,d,e),K2,expand(w, 24));
    c = ROTL(30, c);

    e = subRound(a,e,f2(b,c,d),K2,expand(w, 25));
    b = ROTL(30, b);

    d = subRound(e,d,f2(a,b,c),K2,expand(w, 26));
    a = ROTL(30, a);

    c = subRound(d,c,f2(e,a,b),K2,expand(w, 27));
    e = ROTL(30, e);

    b = subRound(c,b,f2(d,e,a),K2,expand(w, 28));
    d = ROTL(30, d);

    a = subRound(b,a,f2(c,d,e),K2,expand(w, 29));
    c = ROTL(30, c);

    e = subRound(a,e,f2(b,c,d),K2,expand(w, 30));
    b = ROTL(30, b);

    d = subRound(e,d,f2(a,b,c),K2,expand(w, 31));
    a = ROTL(30, a);

    c = subRound(d,c,f2(e,a,b),K2,expand(w, 32));
    e = ROTL(30, e);

    b = subRound(c,b,f2(d,e,a),K2,expand(w, 33));
    d = ROTL(30, d);

    a = subRound(b,a,f2(c,d,e),K2,expand(w, 34));
    c = ROTL(30, c);

    e = subRound(a,e,f2(b,c,d),K2,expand(w, 35));
    b = ROTL(30, b);

    d = subRound(e,d,f2(a,b,c),K2,expand(w, 36));
    a = ROTL(30, a);

    c = subRound(d,c,f2(e,a,b),K2,expand(w, 37));
    e = ROTL(30, e);

    b = subRound(c,b,f2(d,e,a),K2,expand(w, 38));
    d = ROTL(30, d);

    a = subRound(b,a,f2(c,d,e),K2,expand(w, 39));
    c = ROTL(30, c);

    e = subRound(a,e,f3(b,c,d),K3,expand(w, 40));
    b = ROTL(30, b);

    d = subRound(e,d,f3(a,b,c),K3,expand(w, 41));
    a = ROTL(30, a);

    c = subRound(d,c,f3(e,a,b),K3,expand(w, 42));
    e = ROTL(30, e);

    b = subRound(c,b,f3(d,e,a),K3,expand(w, 43));
    d = ROTL(30, d);

    a = subRound(b,a,f3(c,d,e),K3,expand(w, 44));
    c = ROTL(30, c);

    e = subRound(a,e,f3(b,c,d),K3,expand(w, 45));
    b = ROTL(30, b);

    d = subRound(e,d,f3(a,b,c),K3,expand(w, 46));
    a = ROTL(30, a);

    c = subRound(d,c,f3(e,a,b),K3,expand(w, 47));
    e = ROTL(30, e);

    b = subRound(c,b,f3(d,e,a),K3,expand(w, 48));
    d = ROTL(30, d);

    a = subRound(b,a,f3(c,d,e),K3,expand(w, 49));
    c = ROTL(30, c);

    e = subRound(a,e,f3(b,c,d),K3,expand(w, 50));
    b = ROTL(30, b);

    d = subRound(e,d,f3(a,b,c),K3,expand(w, 51));
    a = ROTL(30, a);

    c = subRound(d,c,f3(e,a,b),K3,expand(w, 52));
    e = ROTL(30, e);

    b = subRound(c,b,f3(d,e,a),K3,expand(w, 53));
    d = ROTL(30, d);

    a = subRound(b,a,f3(c,d,e),K3,expand(w, 54));
    c = ROTL(30, c);

    e = subRound(a,e,f3(b,c,d),K3,expand(w, 55));
    b = ROTL(30, b);

    d = subRound(e,d,f3(a,b,c),K3,expand(w, 56));
    a = ROTL(30, a);

    c = subRound(d,c,f3(e,a,b),K3,expand(w, 57));
    e = ROTL(30, e);

    b = subRound(c,b,f3(d,e,a),K3,expand(w, 58));
    d = ROTL(30, d);

    a = subRound(b,a,f3(c,d,e),K3,expand(w, 59));
    c = ROTL(30, c);

    e = subRound(a,e,f4(b,c,d),K4,expand(w, 60));
    b = ROTL(30, b);

    d = subRound(e,d,f4(a,b,c),K4,expand(w, 61));
    a = ROTL(30, a);

    c = subRound(d,c,f4(e,a,b),K4,expand(w, 62));
    e = ROTL(30, e);

    b = subRound(c,b,f4(d,e,a),K4,expand(w, 63));
    d = ROTL(30, d);

    a = subRound(b,a,f4(c,d,e),K4,expand(w, 64));
    c = ROTL(30, c);

    e = subRound(a,e,f4(b,c,d),K4,expand(w, 65));
    b = ROTL(30, b);

    d = subRound(e,d,f4(a,b,c),K4,expand(w, 66));
    a = ROTL(30, a);

    c = subRound(d,c,f4(e,a,b),K4,expand(w, 67));
    e = ROTL(30, e);

    b = subRound(c,b,f4(d,e,a),K4,expand(w, 68));
    d = ROTL(30, d);

    a = subRound(b,a,f4(c,d,e),K4,expand(w, 69));
    c = ROTL(30, c);

    e = subRound(a,e,f4(b,c,d),K4,expand(w, 70));
    b = ROTL(30, b);

    d = subRound(e,d,f4(a,b,c),K4,expand(w, 71));
    a = ROTL(30, a);

    c = subRound(d,c,f4(e,a,b),K4,expand(w, 72));
    e = ROTL(30, e);

    b = subRound(c,b,f4(d,e,a),K4,expand(w, 73));
    d = ROTL(30, d);

    a = subRound(b,a,f4(c,d,e),K4,expand(w, 74));
    c = ROTL(30, c);

    e = subRound(a,e,f4(b,c,d),K4,expand(w, 75));
    b = ROTL(30, b);

    d = subRound(e,d,f4(a,b,c),K4,expand(w, 76));
    a = ROTL(30, a);

    c = subRound(d,c,f4(e,a,b),K4,expand(w, 77));
    e = ROTL(30, e);

    b = subRound(c,b,f4(d,e,a),K4,expand(w, 78));
    d = ROTL(30, d);

    a = subRound(b,a,f4(c,d,e),K4,expand(w, 79));
    c = ROTL(30, c);

    // Adds the round output to the chaining words, wrapping modulo 2^32; this is the only place a
    // block changes the digest.
    h[0] += a;
    h[1] += b;
    h[2] += c;
    h[3] += d;
    h[4] += e;
  }

  /** update the digest with the input data supplied.
   *  @param input an array of bytes of input to add to the digest computation.
   */
  public void update(byte[] input, int start, int length) {
  
    // countHi:countLo holds the total input length in bits as a 64-bit value. i keeps the old low
    // word so that the byte offset in the buffer can be found from it.
    int i = state.countLo;
    // length << 3 keeps only the low 32 bits of length times 8. If the unsigned sum is below the
    // old value it wrapped, so one is carried into countHi; for example, countLo 0xFFFFFFF8 plus
    // one byte gives 0, which is below, so countHi rises by one.
    if (Integer.compareUnsigned(state.countLo = i + (length << 3), i) < 0)
      state.countHi++;
    // The bits of length times 8 that do not fit in 32 bits (the top three bits of length) go into
    // countHi.
    state.countHi += (length >>> 29);
    // Converts the old bit count to bytes and takes it modulo 64: the number of bytes already
    // waiting in bdata.
    i >>>= 3;
    i &= 63;
    if (i != 0) {
      // Not enough to complete the block, so the bytes are only appended; for example, 10 bytes
      // waiting plus 20 new stay buffered.
      if ((i + length) < DATASIZE) {
	/* It all fits in the buffer */
	System.arraycopy(input, start, state.bdata, i, length);
	return;
      }
      // Fills the rest of the buffer and processes it. For example, with 6 bytes waiting and 100
      // new, 58 are copied and the block is processed, leaving 42 that start 58 bytes further into
      // input.
      System.arraycopy(input, start, state.bdata, i, DATASIZE - i);
      do_block(state.bdata, 0);
      start += DATASIZE - i;
      length -= (DATASIZE - i);
      i = 0;
    }
    // Full blocks are hashed straight from input without copying into bdata.
    while (length >= DATASIZE) {
      do_block(input, start);
      start += DATASIZE;
      length -= DATASIZE;
    }
    // Fewer than 64 bytes remain (possibly none) and go to the start of bdata; the next call finds
    // their count from countLo.
    System.arraycopy(input, start, state.bdata, 0, length);
  }

  /** update the digest with the input data supplied.
   *  @param input the byte to add to the digest computation.
   */
  public void update (byte b)
  {
    // Same carry rule as the array form, with exactly 8 bits added.
    int i = state.countLo;
    if (Integer.compareUnsigned(state.countLo = i + 8, i) < 0)
      state.countHi++;
    // The offset comes from the count before this byte, so it is 0 to 63 and the byte goes in that
    // slot.
    i = (i >>> 3) & 63;
    state.bdata[i] = b;
    // Slot 63 means the buffer is now full; the next byte computes offset 0 and starts a new
    // block.
    if (i == (DATASIZE - 1))
      do_block(state.bdata, 0);
  }

  /* final block and padding */

  /** finish off the digest computation by adding any padding necessary,
   *  and generating the digest.
   */
  public void computeCurrent() {
    // Saves the unpadded state first, because the padding below writes into state.bdata and the
    // compression changes state.digest.
    state.copyTo(old);
    // Bytes waiting in the buffer, 0 to 63.
    int i = (state.countLo >>> 3) & 63;
    byte[] bPAD = state.bdata;
    int pos = i;
    // The 0x80 marker goes right after the data; i is at most 63, so it always fits.
    bPAD[pos++] = (byte)0x80;
    // Free bytes after the marker. The last 8 bytes of the final block hold the bit count, so at
    // least 8 must be free: i = 55 leaves 8, which is enough, while i = 56 leaves 7, which is not.
    int padLen = DATASIZE - 1 - i;
    // With too little room, the tail is zeroed and this block processed; the first 56 bytes are
    // then zeroed so that a second block holds only the length.
    if (padLen < 8) {
      arrayset(bPAD, pos, padLen, (byte)0);
      do_block(bPAD, 0);
      arrayset(bPAD, 0, DATASIZE - 8 , (byte)0);
    } else 
      arrayset(bPAD, pos, padLen - 8, (byte)0);

    /* the rest repeats do_block on the final block, with the bit count
     *  stored in the last two words
     */ 
    int h[] = state.digest, x[] = state.data, w[] = state.eData;
    int a, b, c, d, e;
    // Bytes 56 to 63 are read here but replaced by the count just after, so they need not be
    // zeroed.
    BArrToArrBig(bPAD, 0, x, 0, DATASIZE);

    // The 64-bit bit count goes in the last two words, high word first, matching the big-endian
    // order of the rest.
    x[14] = state.countHi;
    x[15] = state.countLo;

    // From here the eighty rounds match do_block.
    System.arraycopy(x, 0, w, 0, 16);

    a = h[0];
    b = h[1];
    c = h[2];
    d = h[3];
    e = h[4];

    e = subRound(a,e,f1(b,c,d),K1,w[0]);
    b = ROTL(30, b);

    d = subRound(e,d,f1(a,b,c),K1,w[1]);
    a = ROTL(30, a);

    c = subRound(d,c,f1(e,a,b),K1,w[2]);
    e = ROTL(30, e);

    b = subRound(c,b,f1(d,e,a),K1,w[3]);
    d = ROTL(30, d);

    a = subRound(b,a,f1(c,d,e),K1,w[4]);
    c = ROTL(30, c);

    e = subRound(a,e,f1(b,c,d),K1,w[5]);
    b = ROTL(30, b);

    d = subRound(e,d,f1(a,b,c),K1,w[6]);
    a = ROTL(30, a);

    c = subRound(d,c,f1(e,a,b),K1,w[7]);
    e = ROTL(30, e);

    b = subRound(c,b,f1(d,e,a),K1,w[8]);
    d = ROTL(30, d);

    a = subRound(b,a,f1(c,d,e),K1,w[9]);
    c = ROTL(30, c);

    e = subRound(a,e,f1(b,c,d),K1,w[10]);
    b = ROTL(30, b);

    d = subRound(e,d,f1(a,b,c),K1,w[11]);
    a = ROTL(30, a);

    c = subRound(d,c,f1(e,a,b),K1,w[12]);
    e = ROTL(30, e);

    b = subRound(c,b,f1(d,e,a),K1,w[13]);
    d = ROTL(30, d);

    a = subRound(b,a,f1(c,d,e),K1,w[14]);
    c = ROTL(30, c);

    e = subRound(a,e,f1(b,c,d),K1,w[15]);
    b = ROTL(30, b);

    d = subRound(e,d,f1(a,b,c),K1,expand(w, 16));
    a = ROTL(30, a);

    c = subRound(d,c,f1(e,a,b),K1,expand(w, 17));
    e = ROTL(30, e);

    b = subRound(c,b,f1(d,e,a),K1,expand(w, 18));
    d = ROTL(30, d);

    a = subRound(b,a,f1(c,d,e),K1,expand(w, 19));
    c = ROTL(30, c);

    e = subRound(a,e,f2(b,c,d),K2,expand(w, 20));
    b = ROTL(30, b);

    d = subRound(e,d,f2(a,b,c),K2,expand(w, 21));
    a = ROTL(30, a);

    c = subRound(d,c,f2(e,a,b),K2,expand(w, 22));
    e = ROTL(30, e);

    b = subRound(c,b,f2(d,e,a),K2,expand(w, 23));
    d = ROTL(30, d);

    a = subRound(b,a,f2(c,d,e),K2,expand(w, 24));
    c = ROTL(30, c);

    e = subRound(a,e,f2(b,c,d),K2,expand(w, 25));
    b = ROTL(30, b);

    d = subRound(e,d,f2(a,b,c),K2,expand(w, 26));
    a = ROTL(30, a);

    c = subRound(d,c,f2(e,a,b),K2,expand(w, 27));
    e = ROTL(30, e);

    b = subRound(c,b,f2(d,e,a),K2,expand(w, 28));
    d = ROTL(30, d);

    a = subRound(b,a,f2(c,d,e),K2,expand(w, 29));
    c = ROTL(30, c);

    e = subRound(a,e,f2(b,c,d),K2,expand(w, 30));
    b = ROTL(30, b);

    d = subRound(e,d,f2(a,b,c),K2,expand(w, 31));
    a = ROTL(30, a);

    c = subRound(d,c,f2(e,a,b),K2,expand(w, 32));
    e = ROTL(30, e);

    b = subRound(c,b,f2(d,e,a),K2,expand(w, 33));
    d = ROTL(30, d);

    a = subRound(b,a,f2(c,d,e),K2,expand(w, 34));
    c = ROTL(30, c);

    e = subRound(a,e,f2(b,c,d),K2,expand(w, 35));
    b = ROTL(30, b);

    d = subRound(e,d,f2(a,b,c),K2,expand(w, 36));
    a = ROTL(30, a);

    c = subRound(d,c,f2(e,a,b),K2,expand(w, 37));
    e = ROTL(30, e);

    b = subRound(c,b,f2(d,e,a),K2,expand(w, 38));
    d = ROTL(30, d);

    a = subRound(b,a,f2(c,d,e),K2,expand(w, 39));
    c = ROTL(30, c);

    e = subRound(a,e,f3(b,c,d),K3,expand(w, 40));
    b = ROTL(30, b);

    d = subRound(e,d,f3(a,b,c),K3,expand(w, 41));
    a = ROTL(30, a);

    c = subRound(d,c,f3(e,a,b),K3,expand(w, 42));
    e = ROTL(30, e);

    b = subRound(c,b,f3(d,e,a),K3,expand(w, 43));
    d = ROTL(30, d);

    a = subRound(b,a,f3(c,d,e),K3,expand(w, 44));
    c = ROTL(30, c);

    e = subRound(a,e,f3(b,c,d),K3,expand(w, 45));
    b = ROTL(30, b);

    d = subRound(e,d,f3(a,b,c),K3,expand(w, 46));
    a = ROTL(30, a);

    c = subRound(d,c,f3(e,a,b),K3,expand(w, 47));
    e = ROTL(30, e);

    b = subRound(c,b,f3(d,e,a),K3,expand(w, 48));
    d = ROTL(30, d);

    a = subRound(b,a,f3(c,d,e),K3,expand(w, 49));
    c = ROTL(30, c);

    e = subRound(a,e,f3(b,c,d),K3,expand(w, 50));
    b = ROTL(30, b);

    d = subRound(e,d,f3(a,b,c),K3,expand(w, 51));
    a = ROTL(30, a);

    c = subRound(d,c,f3(e,a,b),K3,expand(w, 52));
    e = ROTL(30, e);

    b = subRound(c,b,f3(d,e,a),K3,expand(w, 53));
    d = ROTL(30, d);

    a = subRound(b,a,f3(c,d,e),K3,expand(w, 54));
    c = ROTL(30, c);

    e = subRound(a,e,f3(b,c,d),K3,expand(w, 55));
    b = ROTL(30, b);

    d = subRound(e,d,f3(a,b,c),K3,expand(w, 56));
    a = ROTL(30, a);

    c = subRound(d,c,f3(e,a,b),K3,expand(w, 57));
    e = ROTL(30, e);

    b = subRound(c,b,f3(d,e,a),K3,expand(w, 58));
    d = ROTL(30, d);

    a = subRound(b,a,f3(c,d,e),K3,expand(w, 59));
    c = ROTL(30, c);

    e = subRound(a,e,f4(b,c,d),K4,expand(w, 60));
    b = ROTL(30, b);

    d = subRound(e,d,f4(a,b,c),K4,expand(w, 61));
    a = ROTL(30, a);

    c = subRound(d,c,f4(e,a,b),K4,expand(w, 62));
    e = ROTL(30, e);

    b = subRound(c,b,f4(d,e,a),K4,expand(w, 63));
    d = ROTL(30, d);

    a = subRound(b,a,f4(c,d,e),K4,expand(w, 64));
    c = ROTL(30, c);

    e = subRound(a,e,f4(b,c,d),K4,expand(w, 65));
    b = ROTL(30, b);

    d = subRound(e,d,f4(a,b,c),K4,expand(w, 66));
    a = ROTL(30, a);

    c = subRound(d,c,f4(e,a,b),K4,expand(w, 67));
    e = ROTL(30, e);

    b = subRound(c,b,f4(d,e,a),K4,expand(w, 68));
    d = ROTL(30, d);

    a = subRound(b,a,f4(c,d,e),K4,expand(w, 69));
    c = ROTL(30, c);

    e = subRound(a,e,f4(b,c,d),K4,expand(w, 70));
    b = ROTL(30, b);

    d = subRound(e,d,f4(a,b,c),K4,expand(w, 71));
    a = ROTL(30, a);

    c = subRound(d,c,f4(e,a,b),K4,expand(w, 72));
    e = ROTL(30, e);

    b = subRound(c,b,f4(d,e,a),K4,expand(w, 73));
    d = ROTL(30, d);

    a = subRound(b,a,f4(c,d,e),K4,expand(w, 74));
    c = ROTL(30, c);

    e = subRound(a,e,f4(b,c,d),K4,expand(w, 75));
    b = ROTL(30, b);

    d = subRound(e,d,f4(a,b,c),K4,expand(w, 76));
    a = ROTL(30, a);

    c = subRound(d,c,f4(e,a,b),K4,expand(w, 77));
    e = ROTL(30, e);

    b = subRound(c,b,f4(d,e,a),K4,expand(w, 78));
    d = ROTL(30, d);

    a = subRound(b,a,f4(c,d,e),K4,expand(w, 79));
    c = ROTL(30, c);

    h[0] += a;
    h[1] += b;
    h[2] += c;
    h[3] += d;
    h[4] += e;

    /* end of padding */

    ArrToBArrBig(state.digest, 0, digestBits, 0, 20);
    // Marks digestBits as matching the input so far.
    digestValid = true;

    // swap in the state saved before padding, so that updates can continue

    SHAState temp = state;
    // Swaps back the unpadded copy saved at the start. The padded state moves to old and is
    // overwritten by the next computeCurrent, so further update calls continue the original
    // stream.
    state = old;
    old = temp;

  }

  /** return the name of this algorithm.
   *  @return "SHA" -- the name of this algorithm.
   */
  public String algName ()
  { return "SHA"; }

  /** get the number of bytes in the produced digest.
   *  @return the length of the digest, in bytes.
   */
  public int getDigestLength ()
  { return DIGESTSIZE; }


  /** Clone this object, and return the clone.
   *  @return the clone
   */
  public Object clone ()
  { SHA v = new SHA();
    // The new object gets its own copy of the counts, buffer and chaining words; its old is not
    // filled, since computeCurrent overwrites that before use.
    state.copyTo(v.state);
    System.arraycopy(digestBits, 0, v.digestBits, 0, digestBits.length);
    v.digestValid = digestValid;
    return v;
  }

  /**
   * Packs l bytes into l/4 ints, first byte in the high bits; l is expected to be a multiple of 4,
   * and bytes ofs1 to ofs1+l-1 must exist.
   */
  private static void BArrToArrBig(byte[] b, int ofs1, int[] i, int ofs2, int l)
  { int counter = ofs2;
    for (int c = ofs1; c < ofs1 + l; c+=4)
      i[counter++] = (b[c] & 0xFF) << 24 | (b[c+1] & 0xFF) << 16 |
	(b[c+2] & 0xFF) << 8 | (b[c+3] & 0xFF);
  }

  /* Converts int array to byte array, Big endian
   * Caller must ensure that l, and l+ofs2 do not excede their respective array's length
   */
  private static void ArrToBArrBig(int[] i, int ofs1, byte[] b, int ofs2, int l)
  { int counter = ofs2;
    // Writes l/4 ints as four bytes each, high byte first; with l = 20 that is the five chaining
    // words.
    for (int c = 0; c < (l >> 2); c++)
    { int temp = i[ofs1 + c];
      b[counter++] = (byte)(temp >> 24);
      b[counter++] = (byte)(temp >> 16);
      b[counter++] = (byte)(temp >> 8);
      b[counter++] = (byte)temp;
    }
  }

  /**
   * A len of zero or less writes nothing.
   */
  private static void arrayset(byte[] a, int start, int len, byte value) {
    int end = start + len;
    for (int i = start; i < end; i++)
      a[i] = value;
  }

  /**
   * Returns the live state object, so changes made to it change this digest.
   */
  protected MessageDigest.MDState getState() {
    return state;
  }

  /**
   * Copies the given state in; copyTo throws IllegalArgumentException unless it is an SHAState.
   * The digest is marked invalid afterwards.
   */
  protected void setState(MessageDigest.MDState msdg) {
    msdg.copyTo(state);
    digestValid = false;
  }

  /**
   * A non-static inner class, so each SHAState holds a reference to the SHA that created it.
   */
  final class SHAState extends MessageDigest.MDState {
    /**
     * The five chaining words.
     */
    int digest[];
    //     A, B, C, D, E
    int data[];
    /**
     * data holds the block as sixteen words and eData the rolling schedule; both are scratch for
     * one block, and copyTo leaves them out.
     */
    int eData[]; // expanded data
    /**
     * Bytes received but not yet forming a full block; how many are valid follows from countLo.
     */
    byte bdata[];
    /**
     * Total input in bits, split into high and low 32-bit halves and treated as unsigned.
     */
    int countLo , countHi;

    SHAState() {
      super();
      digest = new int[5];
      data = new int[16];
      eData = new int[16];
      bdata = new byte[DATASIZE];
      init();
    }

    /**
     * Sets the chaining words to the fixed SHA-1 start values and the count to zero.
     */
    public void init() {
      digest[0] = h0init;
      digest[1] = h1init;
      digest[2] = h2init;
      digest[3] = h3init;
      digest[4] = h4init;

      countHi = countLo = 0;
    }

    /** Clone this object, and return the clone.
     *  @return the clone
     */
    public Object clone ()
    { SHAState v = new SHAState();
      copyTo(v);
      return v;
    }

    public void copyTo(MessageDigest.MDState m) {
      // Only another SHAState is accepted; any other MDState throws IllegalArgumentException.
      if (this.getClass() != m.getClass())
	throw new IllegalArgumentException("SHAState required");
      SHAState o = (SHAState) m;
      o.countLo = countLo;
      o.countHi = countHi;
      // The whole 64-byte buffer is copied, including bytes past the valid count.
      System.arraycopy(bdata, 0, o.bdata, 0, bdata.length);
      System.arraycopy(digest, 0, o.digest, 0, digest.length);
    }
  }
}
