/*
 * Computes a keyed message authentication code with two digests of one hash algorithm. The inner
 * digest takes the key-mixed inner pad and then the message. The outer digest takes the key-mixed
 * outer pad and then the inner result. initialize mixes the key into the pads once and saves both
 * digests' states after the pads, so init only has to restore those states. update feeds only the
 * inner digest, and computeCurrent finishes both without losing the inner digest's progress.
 */
package com.ixvetro.crypto;

import com.ixvetro.utils.Utils;

/**
 * This class implements the Hash Message
 * Authentication Code.
 */

public final class HMAC extends MessageDigest{

    private AlgorithmIdentifier hashAlgID;

    /**
     * The key.
     */
    
    private byte[] key;

    private byte[] ipad;

    private byte[] opad;

    private int keyOff;

    private int keyLen;

    private MessageDigest iHash; // input hash

    private MessageDigest oHash; // output hash

    /**
     * Inner and outer digest states captured right after the pads were absorbed; init restores
     * them so the key does not have to be processed again.
     */
    private MDState iState;

    private MDState oState;

    public HMAC() {}

    public HMAC(AlgorithmIdentifier hashAlgID,
                byte[] key, int off, int len)
         throws AlgorithmIdentifierException {
      this.key = key;
      keyOff = off;
      keyLen = len;
      this.iHash = MessageDigest.getInstance(hashAlgID);
      this.oHash = MessageDigest.getInstance(hashAlgID);
      initialize();
    }

    public HMAC(AlgorithmIdentifier hashAlgID, byte[] key)
         throws AlgorithmIdentifierException {
      this(hashAlgID, key, 0, key.length);
    }

    /**
     * Used only by clone, which then fills in the digests, saved states and pads itself.
     */
    private HMAC(byte[] key, int off, int len) {
      this.key = key;
      keyOff = off;
      keyLen = len;
    }

    /**
     * Set the AlgorithmIdentifier for HMAC.
     */

    public void setAlgID(AlgorithmIdentifier algID)
         throws AlgorithmIdentifierException {
      // Only the HMAC-MD5 and HMAC-SHA identifiers are accepted and mapped to their plain hash;
      // any other identifier throws before any field is changed.
      if(algID.getOID().equals(AlgID.hmacMD5.getOID()))
         this.hashAlgID = AlgID.md5;
      else if(algID.getOID().equals(AlgID.hmacSHA.getOID()))
         this.hashAlgID = AlgID.sha1;
      else throw new AlgorithmIdentifierException
        ("Unrecognized algorithm identifier for HMAC: "+
         algID.toString());
      this.iHash=MessageDigest.getInstance(hashAlgID);
      this.oHash=MessageDigest.getInstance(hashAlgID);
      // With no key yet, the pads and saved states are not computed here; a later setKey calls
      // initialize.
      if(key == null) {
        key = new byte[0];
        keyOff = 0;
        keyLen = 0;
      } else {
        initialize();
      }
      this.algID = algID;
    }

    public AlgorithmIdentifier getAlgID() {
      return algID;
    }

    public void setKey(byte[] key, int off, int len) {
      this.key = key;
      keyOff = off;
      keyLen = len;
      initialize();
    }
    public void setKey(byte[] key) {
      setKey(key, 0, key.length);
    }
    /**
     * Restarts a MAC under the same key by restoring the saved post-pad states, so initialize must
     * have run beforehand.
     */
    public void init() {
     iHash.setState(iState);
     oHash.setState(oState);
     digestValid = false;
    }

    /**
     * Needs iHash and oHash already set. With a 64-byte block, a 20-byte key changes only the
     * first 20 bytes of each pad and the other 44 keep their fill byte. A 100-byte key is hashed
     * first, so with a 16-byte digest only 16 pad bytes change.
     */
    private void initialize() {
      int iHashStart = 0;
      int hashLen;
      int blockSize;
      int t1;
      int t2;
      hashLen = oHash.getDigestLength();
      blockSize = iHash.blockSize();
      digestBits = new byte[hashLen];
      ipad = new byte[blockSize];
      opad = new byte[blockSize];
      Utils.setArray(ipad, (byte) 0x36);
      Utils.setArray(opad, (byte) 0x5C);
      byte[] k = this.key;
      t1 = keyOff;
      t2 = keyLen;
      iHash.init();
      oHash.init();
      // A key longer than the block size is hashed first and its digest used as the key (RFC 2104).
      if(keyLen > blockSize) {
        iHash.update(k, keyOff, keyLen);
        iHash.computeCurrent();
        k = iHash.getDigestBits();
        t1 = 0;
        t2 = k.length;
        iHash.init();
      }
      // XORs the key bytes into the first pad bytes.
      while(t2-- > 0) {
        ipad[iHashStart] ^= k[t1];
        opad[iHashStart++] ^= k[t1++];
      }
      iHash.update(ipad);
      iHash.computeCurrent();
      oHash.update(opad);
      oHash.computeCurrent();
      // Clones are stored so that later updates to the live digests cannot alter the saved states.
      iState = (MDState)iHash.getState().clone();
      oState = (MDState)oHash.getState().clone();
      digestValid = false;
    }

    public void update(byte by) {
      iHash.update(by);
      digestValid = false;
    }

    public void update(byte b[], int offset, int len) {
      iHash.update(b, offset, len);
      digestValid = false;
    }
    public void computeCurrent() {
      MessageDigest tmp;
      // keep a copy of the inner hash, since computeCurrent finalizes it
      tmp = (MessageDigest)iHash.clone();
      iHash.computeCurrent();
      // The outer digest, already positioned after the outer pad, absorbs the inner result to
      // produce the MAC.
      oHash.update(iHash.digestBits);
      oHash.computeCurrent();
      System.arraycopy(oHash.digestBits, 0, digestBits, 0, digestBits.length);
      digestValid = true;
      // Putting back the unfinished inner copy and resetting the outer digest lets update continue
      // and lets computeCurrent be called again.
      iHash = tmp;
      oHash.setState(oState);
    }
    public String algName() {
      StringBuffer buf = new StringBuffer("HMAC");
      buf.append('-');
      buf.append(oHash.algName());
      return buf.toString();
    }
    public int blockSize() { return iHash.blockSize(); }
    public int getDigestLength() {
      return oHash.getDigestLength();
    }

    public Object clone() {
      // The key array reference is shared with the new object; the digests, states, pads and
      // result are copied.
      HMAC newhmac = new HMAC(key, keyOff, keyLen);
      newhmac.iHash = (MessageDigest)iHash.clone();
      newhmac.oHash = (MessageDigest)oHash.clone();
      newhmac.iState = (MDState)iState.clone();
      newhmac.oState = (MDState)oState.clone();
      newhmac.ipad = (byte[])ipad.clone();
      newhmac.opad = (byte[])opad.clone();
      newhmac.digestBits = (byte[])digestBits.clone();
      newhmac.digestValid = digestValid;
      return newhmac;
    }

    protected MDState getState() {
      return null;
    }
    /**
     * HMAC state cannot be restored through this hook, and every call throws.
     */
    protected void setState(MDState state) {
      throw new RuntimeException("setState not valid for HMAC class");
    }
}
