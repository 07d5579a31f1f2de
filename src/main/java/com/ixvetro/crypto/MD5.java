package com.ixvetro.crypto;

/*
 * MD5 message digest algorithm.
 */
public final class MD5 extends MessageDigest {
     
    /**
     * Running state. computeCurrent finishes the digest on a copy and swaps it back, so input can
     * continue after a digest is taken.
     */
    private MD5State state;
    /**
     * Scratch state for computeCurrent. It holds the finalized copy after the swap and is never
     * cloned.
     */
    private MD5State old;
    
    public MD5() {
	state=new MD5State();
	old=new MD5State();
	// 16 bytes hold the four 32-bit words of D, little-endian.
	digestBits=new byte[16];
	digestValid=false;
    }
     
    public AlgorithmIdentifier getAlgID(){
	return AlgID.md5;
    }
     
    public int blockSize(){
	return 64;
    }
     
    public void init() {
	if(state!=null){
	     state.init();
	     }
	digestValid=false;
	    
    }

    public void update(byte b) {
	byte[] buf=state.buf;
	int[] M=state.M;

	// A full block is only hashed when the next byte arrives, so count ranges 0..64.
	// computeCurrent depends on this: it must run the last transform itself.
	if(state.count==64){
	    bytesToWords(buf,M);
	    transform();
	    state.count=0;
	}
	buf[state.count++]=b;
	state.length+=(long)8;
	digestValid=false;
	    
    }

    public void update(byte[] b,int offset,int len) {
	digestValid=false;
	byte[] buf=state.buf;
	int[] M=state.M;

	// length counts bits and wraps modulo 2^64. For example, len=3 adds 24.
	state.length+=((long)len<<3);
	while (len>0){
		 int rest=64-state.count;
		 // Here count+len stays below 64, so the bytes are only buffered. Otherwise the block is
		 // filled and hashed at once. When count is 64 from a single-byte update, rest is 0, and
		 // the pending block is hashed first.
		 if(len<rest){
			System.arraycopy(b,offset,buf,state.count,len);
			state.count+=len;
			len=0;
		 }
		 else{
			System.arraycopy(b,offset,buf,state.count,rest);
			len-=rest;
			offset+=rest;
			bytesToWords(buf,M);
			transform();
			state.count=0;
		 }
	}
    }
        	

    public void computeCurrent() {
	    // Snapshot taken before padding. pad and the length bytes also raise state.length, so the
	    // bit count must come from old.length.
	    state.copyTo(old);
	    byte[] buf=state.buf;
	    int[] M=state.M;
	    
	    pad();
	    
	    // The bit length is appended as 8 little-endian bytes. pad left count at 56, so these fill
	    // the block to exactly 64. For a 3-byte message the value is 24.
	    update((byte)old.length);
	    update((byte)(old.length>>8));
	    update((byte)(old.length>>16));
	    update((byte)(old.length>>24));
	    update((byte)(old.length>>32));
	    update((byte)(old.length>>40));
	    update((byte)(old.length>>48));
	    update((byte)(old.length>>56));

	    // update(byte) defers the full block, so the final transform is done here.
	    bytesToWords(buf,M);
	    transform();
	    wordsToBytes(state.D,digestBits);
	    digestValid=true;
	    // Swap so that state is again the pre-padding snapshot and further updates extend the same
	    // message.
	    MD5State tmp=state;
	    state=old;
	    old=tmp;
    }

    public String algName(){
	    return "MD5";
    }

    public int getDigestLength(){
	    return 16;
    }
	    
    public Object clone(){
	    // Only state is copied. old is scratch and is refilled on every computeCurrent.
	    MD5 result=new MD5();
	    state.copyTo(result.state);
	    System.arraycopy(digestBits,0,result.digestBits,0,digestBits.length);
	    result.digestValid=digestValid;
	    return result;
    }

    /**
     * helper to convert 4 bytes (little-endian) to a 32-bit word.
     */
    private int bytesToWord(byte b0,byte b1,byte b2,byte b3){
	return (b0&0xff)|((b1&0xff)<<8)|((b2&0xff)<<16)|((b3&0xff)<<24);
    }

    /**
     * helper to convert bytes to 32-bit words
     */
    private void bytesToWords(byte[] bytes,int[] words){
	int i,j=0;
	for(i=0;i<words.length;i++){
	    // Java evaluates arguments left to right, so the j++ reads take bytes j..j+3 in order.
	    words[i]=bytesToWord(bytes[j++],bytes[j++],bytes[j++],bytes[j++]);
	}
    }

    private void wordsToBytes(int[] words,byte[] bytes){
	int i,j=0;
	for(i=0;i<words.length;i++){
	    bytes[j++]=(byte)words[i];
	    bytes[j++]=(byte)(words[i]>>8);
	    bytes[j++]=(byte)(words[i]>>16);
	    bytes[j++]=(byte)(words[i]>>24);
	}
    }

    /**
     * 32 bit circular rotate
     */
    private static int rotl(int x,int n){
	// Shift amounts used here are 4..23. The int additions around it wrap modulo 2^32.
	return (x<<n)|(x>>>(32-n));
    }

    /* each of these functions does one MD5 step: a plus the round
       function, the ith word of data and a constant from the MD5
       sine table, rotated left by s and added to b.
    */

/**
 * F(X, Y, Z) = (X AND Y) OR (NOT(X) AND Z)
 */
    private static int FF(int a,int b,int c,int d,int[] M,int i,int s,int t){
	return b+rotl(a+((b&c)|(~b&d))+M[i]+t,s);
    }

/**
 * G(X, Y, Z) = (X AND Z) OR (Y AND (NOT(Z)))
 */
    private static int GG(int a,int b,int c,int d,int[] M,int i,int s,int t){
	return b+rotl(a+((b&d)|(c&~d))+M[i]+t,s);
    }

/**
 * H(X, Y, Z) = X XOR Y XOR Z 
 */
    private static int HH(int a,int b,int c,int d,int[] M,int i,int s,int t){
	return b+rotl(a+(b^c^d)+M[i]+t,s);
    }

/**
 * I(X, Y, Z) = Y XOR (X OR (NOT Z))
 */
    private static int II(int a,int b,int c,int d,int[] M,int i,int s,int t){
	return b+rotl(a+(c^(b|(~d)))+M[i]+t,s);
    }

    /**
     * Pad input bits if necessary.
     */
    private void pad(){
	// The 0x80 byte always comes first, leaving count in 1..64. Zeros then bring count to 56,
	// spilling into the next block when needed. For example, count 60 gives 64-60+56 = 60 zeros.
	update((byte)(-128));
	if(state.count>56){
	    byte buf[]=new byte[64-state.count+56];
	    update(buf);
	}
	else if(state.count<56){
	    byte buf[]=new byte[56-state.count];
	    update(buf);
	}
    }
	   
      
/**
 * This is where the bulk of the work is done.  The 16 words in M have
 * been filled with input data.  The 4 words in D have been filled
 * with the current digest.  Four rounds of 16 steps each are applied
 * to obtain the new values for the digest.
 */
    private void transform() 
    {
	int a=state.D[0];
	int b=state.D[1];
	int c=state.D[2];
	int d=state.D[3];
	int[] M=state.M;

	  /* shift amounts */

	final int S11 = 7;
	final int S12 = 12;
	final int S13 = 17;
	final int S14 = 22;
	final int S21 = 5;
	final int S22 = 9;
	final int S23 = 14;
	final int S24 = 20;
	final int S31 = 4;
	final int S32 = 11;
	final int S33 = 16;
	final int S34 = 23;
	final int S41 = 6;
	final int S42 = 10;
	final int S43 = 15;
	final int S44 = 21;

	// Round constants are written as signed Java ints. Each step's word index and shift must match
	// its position.
	a=FF(a,b,c,d,M,0,S11,-680876936); /* Step 1 */
	d=FF(d,a,b,c,M,1,S12,-389564586); /* Step 2 */
	c=FF(c,d,a,b,M,2,S13,606105819); /* Step 3 */
	b=FF(b,c,d,a,M,3,S14,-1044525330); /* Step 4 */
	a=FF(a,b,c,d,M,4,S11,-176418897); /* Step 5 */
	d=FF(d,a,b,c,M,5,S12,1200080426); /* Step 6 */
	c=FF(c,d,a,b,M,6,S13,-1473231341); /* Step 7 */
	b=FF(b,c,d,a,M,7,S14,-45705983); /* Step 8 */
	a=FF(a,b,c,d,M,8,S11,1770035416); /* Step 9 */
	d=FF(d,a,b,c,M,9,S12,-1958414417); /* Step 10 */
	c=FF(c,d,a,b,M,10,S13,-42063); /* Step 11 */
	b=FF(b,c,d,a,M,11,S14,-1990404162); /* Step 12 */
	a=FF(a,b,c,d,M,12,S11,1804603682); /* Step 13 */
	d=FF(d,a,b,c,M,13,S12,-40341101); /* Step 14 */
	c=FF(c,d,a,b,M,14,S13,-1502002290); /* Step 15 */
	b=FF(b,c,d,a,M,15,S14,1236535329); /* Step 16 */
	
	a=GG(a,b,c,d,M,1,S21,-165796510); /* Step 17 */
	d=GG(d,a,b,c,M,6,S22,-1069501632); /* Step 18 */
	c=GG(c,d,a,b,M,11,S23,643717713); /* Step 19 */
	b=GG(b,c,d,a,M,0,S24,-373897302); /* Step 20 */
	a=GG(a,b,c,d,M,5,S21,-701558691); /* Step 21 */
	d=GG(d,a,b,c,M,10,S22,38016083); /* Step 22 */
	c=GG(c,d,a,b,M,15,S23,-660478335); /* Step 23 */
	b=GG(b,c,d,a,M,4,S24,-405537848); /* Step 24 */
	a=GG(a,b,c,d,M,9,S21,568446438); /* Step 25 */
	d=GG(d,a,b,c,M,14,S22,-1019803690); /* Step 26 */
	c=GG(c,d,a,b,M,3,S23,-187363961); /* Step 27 */
	b=GG(b,c,d,a,M,8,S24,1163531501); /* Step 28 */
	a=GG(a,b,c,d,M,13,S21,-1444681467); /* Step 29 */
	d=GG(d,a,b,c,M,2,S22,-51403784); /* Step 30 */
	c=GG(c,d,a,b,M,7,S23,1735328473); /* Step 31 */
	b=GG(b,c,d,a,M,12,S24,-1926607734); /* Step 32 */

	a=HH(a,b,c,d,M,5,S31,-378558); /* Step 33 */
	d=HH(d,a,b,c,M,8,S32,-2022574463); /* Step 34 */
	c=HH(c,d,a,b,M,11,S33,1839030562); /* Step 35 */
	b=HH(b,c,d,a,M,14,S34,-35309556); /* Step 36 */
	a=HH(a,b,c,d,M,1,S31,-1530992060); /* Step 37 */
	d=HH(d,a,b,c,M,4,S32,1272893353); /* Step 38 */
	c=HH(c,d,a,b,M,7,S33,-155497632); /* Step 39 */
	b=HH(b,c,d,a,M,10,S34,-1094730640); /* Step 40 */
	a=HH(a,b,c,d,M,13,S31,681279174); /* Step 41 */
	d=HH(d,a,b,c,M,0,S32,-358537222); /* Step 42 */
	c=HH(c,d,a,b,M,3,S33,-722521979); /* Step 43 */
	b=HH(b,c,d,a,M,6,S34,76029189); /* Step 44 */
	a=HH(a,b,c,d,M,9,S31,-640364487); /* Step 45 */
	d=HH(d,a,b,c,M,12,S32,-421815835); /* Step 46 */
	c=HH(c,d,a,b,M,15,S33,530742520); /* Step 47 */
	b=HH(b,c,d,a,M,2,S34,-995338651); /* Step 48 */

	a=II(a,b,c,d,M,0,S41,-198630844); /* Step 49 */
	d=II(d,a,b,c,M,7,S42,1126891415); /* Step 50 */
	c=II(c,d,a,b,M,14,S43,-1416354905); /* Step 51 */
	b=II(b,c,d,a,M,5,S44,-57434055); /* Step 52 */
	a=II(a,b,c,d,M,12,S41,1700485571); /* Step 53 */
	d=II(d,a,b,c,M,3,S42,-1894986606); /* Step 54 */
	c=II(c,d,a,b,M,10,S43,-1051523); /* Step 55 */
	b=II(b,c,d,a,M,1,S44,-2054922799); /* Step 56 */
	a=II(a,b,c,d,M,8,S41,1873313359); /* Step 57 */
	d=II(d,a,b,c,M,15,S42,-30611744); /* Step 58 */
	c=II(c,d,a,b,M,6,S43,-1560198380); /* Step 59 */
	b=II(b,c,d,a,M,13,S44,1309151649); /* Step 60 */
	a=II(a,b,c,d,M,4,S41,-145523070); /* Step 61 */
	d=II(d,a,b,c,M,11,S42,-1120210379); /* Step 62 */
	c=II(c,d,a,b,M,2,S43,718787259); /* Step 63 */
	b=II(b,c,d,a,M,9,S44,-343485551); /* Step 64 */
	  
	// The round result is added to the previous chaining value, wrapping modulo 2^32.
	state.D[0] += a;
	state.D[1] += b;
	state.D[2] += c;
	state.D[3] += d;
    }
        
    protected MDState getState(){
	    // Returns the live state, not a copy.
	    return state;
    }

    protected void setState(MDState state){
	    // Copies into the existing state, which throws IllegalArgumentException for a
	    // non-MD5State, and marks any earlier digest stale.
	    state.copyTo(this.state);
	    digestValid=false;
    }

    final class MD5State extends MDState{
	    
	byte[] buf;
	int[] M,D;
	long length;
	int count;
	
	MD5State(){
	    buf=new byte[64];
	    M=new int[16];
	    D=new int[4];
		init();
	}


	public void init(){
	    // Initial chaining value. Together with count and length, this starts a new message.
	    D[0]=(int)0x67452301;
	    D[1]=(int)0xefcdab89;
	    D[2]=(int)0x98badcfe;
	    D[3]=(int)0x10325476;
	    count=0;
	    length=0;
	}

	public Object clone(){
	    MD5State result=new MD5State();
	    copyTo(result);
	    return result;
	}

	public void copyTo(MDState dest){
	    // Only an MD5State of the same class is accepted, since the fields are read directly.
	    if(getClass()!=dest.getClass()){
		throw new IllegalArgumentException("MD5State required");
	    }
	    MD5State d=(MD5State)dest;
	    
	    // M is not copied because it is rebuilt from buf before every transform.
	    d.length=length;
	    d.count=count;
	    System.arraycopy(buf,0,d.buf,0,buf.length);
	    System.arraycopy(D,0,d.D,0,D.length);
	}
    }
}
