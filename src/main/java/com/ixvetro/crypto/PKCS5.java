package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.Utils;

import java.io.IOException;

/**
Password-based encryption: PKCS#5 v1.5 (PBES1) and the PKCS#12 PBE
algorithms.
<p>
The modes are:
<pre>
 0  pbeWithMD5AndDES-CBC              1.2.840.113549.1.5.3     (PBKDF1 with MD5)
 1  pbeWithSHAAnd128BitRC4            1.2.840.113549.1.12.1.1  (PKCS#12 key derivation)
 2  pbeWithSHAAnd40BitRC4             1.2.840.113549.1.12.1.2
 3  pbeWithSHAAnd3-KeyTripleDES-CBC   1.2.840.113549.1.12.1.3  (default)
 4  pbeWithSHAAnd2-KeyTripleDES-CBC   1.2.840.113549.1.12.1.4
 5  pbeWithSHAAnd128BitRC2-CBC        1.2.840.113549.1.12.1.5
 6  pbewithSHAAnd40BitRC2-CBC         1.2.840.113549.1.12.1.6
</pre>
The algorithm identifier is
<pre>
SEQUENCE { algorithm OBJECT IDENTIFIER,
           SEQUENCE { salt OCTET STRING, iterationCount INTEGER } }
</pre>
In mode 0 the password is taken as UTF-8; in the PKCS#12 modes as a
BMPString followed by two zero bytes.
*/
public class PKCS5 {
  /** The password, or null if none is set. */
  private String password;

  /** The PBE mode, see above. */
  private int mode;

  /** The iteration count. */
  private int count;

  /** The salt; drawn from rbs the first time it is needed. */
  private byte[] salt;

  /** Source of the salt; the default source is taken when first needed. */
  private RandomBitsSource rbs;

  /** Creates a PKCS5 object with mode 3, iteration count 2048 and no password. */
  public PKCS5() {
    this(3, null);
  }

  /** Creates a PKCS5 object with iteration count 2048 and no password.
      @param mode The PBE mode.
      @param rbs Source of random bits for the salt; null for the default source. */
  public PKCS5(int mode, RandomBitsSource rbs) {
    this.mode = mode;
    this.count = 2048;
    this.rbs = rbs;
  }

  /** Creates a PKCS5 object.
      @param password The password.
      @param mode The PBE mode.
      @param count The iteration count.
      @param rbs Source of random bits for the salt; null for the default source. */
  public PKCS5(String password, int mode, int count, RandomBitsSource rbs) {
    this(mode, rbs);
    this.password = password;
    // Overrides the 2048 that this(mode, rbs) put in.
    this.count = count;
  }

  public void setPassword(String pw) {
    password = pw;
  }

  public void setMode(int mode) {
    this.mode = mode;
  }

  public int getMode() {
    return mode;
  }

  public void setCount(int count) {
    this.count = count;
  }

  public void setSalt(byte[] salt) {
    this.salt = salt;
  }

  /** Sets mode, salt and iteration count from a PBE algorithm identifier.
      @exception IOException If the algorithm is unknown or the parameters are malformed. */
  public void inputAlgID(ASN1Sequence algID) throws IOException {
    try {
      ASN1ObjectID oid = (ASN1ObjectID) algID.elementAt(0);
      int m = -1;
      // Tries every mode from 0 to 6, comparing against the OID modeOID builds for each.
      for (int i = 0; i <= 6; i++) {
        if (oid.equals(modeOID(i))) m = i;
      }
      if (m < 0) throw new InvalidInputException("Unknown PBE algorithm " + oid);
      ASN1Sequence params = (ASN1Sequence) algID.elementAt(1);
      byte[] s = ((ASN1OctetString) params.elementAt(0)).getValue();
      int c = ((ASN1Integer) params.elementAt(1)).intValue();
      // Fields change only after every element has decoded, so a malformed identifier leaves mode,
      // salt and count as they were.
      mode = m;
      salt = s;
      count = c;
    }
    catch (ClassCastException e) {
      throw new ASN1FormatException(e.toString());
    }
    catch (IndexOutOfBoundsException e) {
      throw new ASN1FormatException(e.toString());
    }
  }

  /** Returns the algorithm identifier for the current mode, salt and count.
      A salt is drawn first if none is set. */
  public ASN1Sequence outputAlgIDASN1() {
    ASN1Sequence params = new ASN1Sequence();
    params.addElement(new ASN1OctetString(getSalt()));
    params.addElement(new ASN1Integer(count));

    ASN1Sequence seq = new ASN1Sequence();
    seq.addElement(modeOID(mode));
    seq.addElement(params);
    return seq;
  }

  /** Encrypts (and pads, for the block ciphers) the data. */
  public byte[] encrypt(byte[] plain) throws CipherException {
    Cipher c = makeCipher();
    // A block size of 1 turns padding off.
    return c.encrypt(plain, c.blockSize() > 1);
  }

  /** Decrypts the data and, for the block ciphers, checks and removes the padding.
      A wrong password usually shows as a padding error. */
  public byte[] decrypt(byte[] enc) throws CipherException {
    Cipher c = makeCipher();
    return c.decrypt(enc, c.blockSize() > 1);
  }

  /** A readable name of the mode; -2 is "unencrypted". */
  public static String modeString(int mode) {
    switch (mode) {
    case -2: return "unencrypted";
    case 0: return "pbeWithMD5AndDES-CBC";
    case 1: return "pbeWithSHAAnd128BitRC4";
    case 2: return "pbeWithSHAAnd40BitRC4";
    case 3: return "pbeWithSHAAnd3-KeyTripleDES-CBC";
    case 4: return "pbeWithSHAAnd2-KeyTripleDES-CBC";
    case 5: return "pbeWithSHAAnd128BitRC2-CBC";
    case 6: return "pbewithSHAAnd40BitRC2-CBC";
    default: return "unknown mode " + mode;
    }
  }

  /** The password is never shown. */
  public String toString() {
    // Reads the salt field directly, so toString never draws a salt.
    return "mode = " + modeString(mode) + ", count = " + count
      + ", salt = " + Utils.toHexString(salt);
  }

  /** The PKCS#12 key derivation (RFC 7292 appendix B.2) with SHA-1.
      @param password The password; it is used as a BMPString with two zero bytes appended.
      @param salt The salt.
      @param id 1 for key material, 2 for an IV, 3 for a MAC key.
      @param count The iteration count.
      @param n The number of bytes wanted. */
  public static byte[] pkcs12KDF(String password, byte[] salt, int id, int count, int n) {
    // p is pw followed by two zero bytes, since a new array starts zeroed.
    byte[] pw = Utils.unicodeToBytes(password);
    byte[] p = new byte[pw.length + 2];
    System.arraycopy(pw, 0, p, 0, pw.length);

    // u is the SHA-1 output length and v its block size, both in bytes.
    final int u = 20, v = 64;
    // I = S || P, each repeated to a multiple of v bytes
    int sLen = v * ((salt.length + v - 1) / v);
    int pLen = v * ((p.length + v - 1) / v);
    byte[] I = new byte[sLen + pLen];
    for (int i = 0; i < sLen; i++) I[i] = salt[i % salt.length];
    for (int i = 0; i < pLen; i++) I[sLen + i] = p[i % p.length];

    byte[] D = new byte[v];
    // D is v copies of the id byte.
    Utils.setArray(D, (byte) id);

    MessageDigest md = new SHA();
    byte[] result = new byte[n];
    byte[] B = new byte[v];
    // Each pass yields up to u bytes. For n = 24 there are two passes, using 20 bytes and then 4.
    for (int off = 0; off < n; off += u) {
      md.init();
      md.update(D);
      md.update(I);
      md.computeCurrent();
      byte[] A = (byte[]) md.digestBits.clone();
      // count - 1 more hashes follow the first, so a count of 0 or 1 gives a single hash.
      for (int r = 1; r < count; r++) {
        // Cloned because computeDigest returns the digest's own digestBits array, which the next
        // round overwrites.
        A = (byte[]) md.computeDigest(A).clone();
      }
      System.arraycopy(A, 0, result, off, Math.min(u, n - off));
      if (off + u >= n) break;

      // I_j = (I_j + B + 1) mod 2^(8v) for each v-byte block of I
      for (int i = 0; i < v; i++) B[i] = A[i % u];
      for (int j = 0; j < I.length; j += v) {
        // carry starts at 1 for the +1. Bytes run from last to first, and the carry out of each
        // block's first byte is dropped, which gives the mod.
        int carry = 1;
        for (int i = v - 1; i >= 0; i--) {
          carry += (I[j + i] & 0xff) + (B[i] & 0xff);
          I[j + i] = (byte) carry;
          carry >>>= 8;
        }
      }
    }
    return result;
  }

  /** The algorithm OID of a mode. */
  private static ASN1ObjectID modeOID(int mode) {
    if (mode == 0) return new ASN1ObjectID(ASN1Utils.pkcsID, 5, 3);
    // PKCS#12 OIDs end in the mode number itself, 1 to 6.
    if (mode >= 1 && mode <= 6) return new ASN1ObjectID(ASN1Utils.pkcsID, 12, 1, mode);
    throw new IllegalArgumentException("Unknown PBE mode " + mode);
  }

  private byte[] getSalt() {
    if (salt == null) {
      if (rbs == null) rbs = RandomBitsSource.getDefault();
      // An 8-byte salt is drawn once and reused for every later encrypt and decrypt until setSalt
      // or inputAlgID replaces it.
      salt = rbs.randomBytes(new byte[8]);
    }
    return salt;
  }

  /** Derives key and IV from the password and sets up the cipher of the current mode. */
  private Cipher makeCipher() throws CipherException {
    // Only null is rejected. An empty password is allowed.
    if (password == null) throw new CipherException("No password set");
    byte[] s = getSalt();
    Cipher c;
    byte[] key;
    byte[] iv = null;
    switch (mode) {
    case 0: {
      // PBKDF1: DK = MD5^count(P || S); key DK[0..7], IV DK[8..15]
      byte[] pw = Utils.toUTF8(password);
      byte[] dk = new byte[pw.length + s.length];
      System.arraycopy(pw, 0, dk, 0, pw.length);
      System.arraycopy(s, 0, dk, pw.length, s.length);
      MessageDigest md = new MD5();
      // count rounds of MD5 in all. The 16-byte result splits into the 8-byte DES key and the
      // 8-byte IV.
      for (int i = 0; i < count; i++) {
        dk = (byte[]) md.computeDigest(dk).clone();
      }
      key = new byte[8];
      iv = new byte[8];
      System.arraycopy(dk, 0, key, 0, 8);
      System.arraycopy(dk, 8, iv, 0, 8);
      c = new DES();
      c.setMode(Cipher.CBC);
      break;
    }
    case 1:
    case 2:
      // The RC4 modes have no IV. Mode 1 takes a 16-byte key and mode 2 a 5-byte key.
      key = pkcs12KDF(password, s, 1, count, mode == 1 ? 16 : 5);
      c = new Arcfour();
      break;
    case 3:
      // 24 bytes make three separate 8-byte DES keys.
      key = pkcs12KDF(password, s, 1, count, 24);
      iv = pkcs12KDF(password, s, 2, count, 8);
      c = new DES_EDE(Cipher.CBC);
      break;
    case 4: {
      byte[] k = pkcs12KDF(password, s, 1, count, 16);
      // Two-key triple DES: bytes 0 to 15 are followed by the first 8 again, so the third DES key
      // equals the first.
      key = new byte[24];
      System.arraycopy(k, 0, key, 0, 16);
      System.arraycopy(k, 0, key, 16, 8);
      iv = pkcs12KDF(password, s, 2, count, 8);
      c = new DES_EDE(Cipher.CBC);
      break;
    }
    case 5:
    case 6: {
      key = pkcs12KDF(password, s, 1, count, mode == 5 ? 16 : 5);
      iv = pkcs12KDF(password, s, 2, count, 8);
      RC2 rc2 = new RC2();
      rc2.setMode(Cipher.CBC);
      // The effective length in bits matches the key: 16 bytes give 128 and 5 bytes give 40.
      rc2.setEffectiveKeyLength(mode == 5 ? 128 : 40);
      c = rc2;
      break;
    }
    default:
      throw new CipherException("Unknown PBE mode " + mode);
    }
    try {
      c.setKey(new SymmetricKey(key, c.algName()));
    }
    catch (InvalidKeyException e) {
      throw new CipherException(e.toString());
    }
    // In these modes only the CBC block ciphers have an IV, so the IV also decides whether padding
    // is set.
    if (iv != null) {
      c.setIV(iv);
      c.setPadding(Cipher.PKCS5_PADDING);
    }
    return c;
  }
}
