package com.ixvetro.crypto;

import com.ixvetro.utils.OIDManager;
import com.ixvetro.utils.Streamable;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * The Message Digest object.
 *
 * This object is used to calculate message digests using various message 
 * digest algorithms.
 * <P>
 * To obtain a message digest, an application will do this:
 * <pre><code>
 * MessageDigest dig=MessageDigest.getInstance(algID);
 * byte[] digestBytes=dig.computeDigest(someBytes);
 * String digestStr=dig.toString();
 * </code></pre>
 * <P>
 * The digest may be obtained from either the
 * <code>computeDigest(byte[])</code> method or the
 * <code>digestBits</code> field after <code>computeCurrent()</code>.
 * The digest may be checked using either the
 * <code>isEqual(byte[], byte[])</code> or
 * <code>isEqual(byte[])</code> method.
 */
public abstract class MessageDigest implements Cloneable{

    public byte[] digestBits;
    public boolean digestValid;
    protected AlgorithmIdentifier algID;

    public void setAlgID(AlgorithmIdentifier algID) throws AlgorithmIdentifierException{
	    this.algID=algID;
    }
    
    public abstract AlgorithmIdentifier getAlgID();
	    
    public abstract int blockSize();
	    

    /**
     * Get an instance of a message digest from OID.
     */
    public static MessageDigest getInstance(AlgorithmIdentifier algID) throws AlgorithmIdentifierException{
	    OIDManager om=OIDManager.getOIDManager();
	    // Maps the OID to a class name. No mapping means an exception with no message.
	    String s=om.getProperty(algID.getOID(),"messageDigest");
	    if(s==null){ 
			throw new AlgorithmIdentifierException();
	    }
	    
	    MessageDigest result;
	    try{
		    // Needs a public no-argument constructor. A class that is not a MessageDigest gives
		    // ClassCastException, reported below.
		    result=(MessageDigest)Class.forName(s).newInstance();
	    }catch(IllegalAccessException e){
			throw new AlgorithmIdentifierException("Unable to instantiate "+s+":"+e.toString());
	    }catch(InstantiationException e){
			throw new AlgorithmIdentifierException("Unable to instantiate "+s+":"+e.toString());
	    }catch(ClassNotFoundException e){
			throw new AlgorithmIdentifierException("Class "+s+" not found.");
	    }catch(ClassCastException e){
			throw new AlgorithmIdentifierException("Class does not implement Message Digest.");
		}
		// getInstance always tags the result with the requested algID.
		result.setAlgID(algID);
	    return result;
    }
    
    /**
     * Initialize message digest.
     */
    public abstract void init();

    /**
     * Update with a byte.
     */
    public abstract void update(byte n);

    /**
     * update with a boolean.
     */
    public void update(boolean x){
	    if(x){
		    // A boolean becomes one byte, 1 or 0.
		    update((byte)1);
	    }
	    else{
		    update((byte)0);
	    }
    }
	
    /**
     * update with a short.
     */
    public void update(short x){
	update(Utils.shortToBytes(x));
    }
    
    /**
     * update with an int.
     */
    public void update(int x){
	update(Utils.wordToBytes(x));
    }

    /**
     * update with a long.
     */
    public void update(long x){
	update(Utils.longToBytes(x));
    }
	
    /**
     * Update with subarray of bytes.
     */
    public void update(byte[] a,int offset,int count){
	// Feeds one byte at a time. Subclasses may override this with block copying. count <= 0 adds
	// nothing.
	for(int i=offset;i<offset+count;i++){
	    update(a[i]);
	}
    }

    /**
     * Update with all bytes from an array.
     */
    public void update(byte[] a){
	update(a,0,a.length);
    }

    
    /**
     * Update with all bytes from an array of shorts.
     */
  public void update(short[] a){
    // Two bytes per short. Byte order comes from Utils.shortsToBytes.
    byte[] b=new byte[a.length<<1];
    Utils.shortsToBytes(a,b);
    update(b);
  }


    /**
     * Update with all bytes from an array of ints.
     */
    public void update(int[] a){
	byte[] b=new byte[a.length<<2];
	Utils.wordsToBytes(a,b);
	update(b);
    }

    /**
     * Update with all bytes from an array of longs.
     */
    public void update(long[] a){
	byte[] b=new byte[a.length<<3];
	Utils.longsToBytes(a,b);
	update(b);
    }
	
    /**
     * Update with all bytes of a string's Unicode representation.
     */
    public void update(String s){
	byte[] b=Utils.unicodeToBytes(s);
	update(b);
    }
    
    /**
     * Update with all bytes of a string in the platform's default encoding.
     */
    public void updateASCII(String s){
	// The platform default charset is used, so non-ASCII text can give different digests on
	// different platforms.
	update(s.getBytes());
    }
	
    /**
     * update with all bytes from an input stream
     */
    public void update(InputStream in) throws IOException{
	int len;
	byte[] buf=new byte[4096];
	// Reads until end of stream. The stream is not closed.
	while((len=in.read(buf))!=-1){
	    update(buf,0,len);
	}
    }
	
      /**
     * Compute digest.
     */
    public abstract void computeCurrent();
    

    /**
     * Returns a copy of the digest computed last, as the digestBits field may be
     * overwritten by the next computeCurrent.
     */
    public byte[] getDigestBits(){
	return (byte[])digestBits.clone();
    }

    /**
     * compute digest for an input array.
     */
    public byte[] computeDigest(byte[] a){
	// init discards any earlier input, so this digests only a.
	init();
	update(a);
	computeCurrent();
	// Returns the digestBits field itself, which the next computeCurrent may overwrite.
	return digestBits;
    }

    /**
     * compute digest for a streamable object
     */
    public byte[] computeDigest(Streamable s) throws IOException{
	return computeDigest(Utils.toBytes(s));
    }
    
    /**
     * compare two digests for equality.
     */
    public static boolean isEqual(byte[] x,byte[] y){
	return Utils.areEqual(x,y);
    }

    /**
     * compare the current digest for equality with another.
     */
    public boolean isEqual(byte[] x){
	// Compares digestBits even when digestValid is false.
	return isEqual(digestBits,x);
    }


    public abstract String algName();

    public abstract int getDigestLength();
    
	
    /**
     * get digest as a string.
     */
    public String toString(){
	// Hex is shown only when digestValid is true.
	return algName()+(digestValid?" "+Utils.toHexString(digestBits):"");
    }

    public abstract Object clone();

	protected abstract MDState getState();
	protected abstract void setState(MDState s);

    /**
     * Not static: each state belongs to an enclosing digest instance.
     */
    public abstract class MDState{
		public abstract void init();
		public abstract Object clone();
		public abstract void copyTo(MDState dest);
	}
}
