/*
 * Helper routines shared by the CMS classes. They encode a ContentInfo to bytes, join byte arrays
 * and draw random bytes. They also derive the 160-bit and 64-bit signer key identifiers that
 * CMSSignerInfo and CMSSignerInfoSpec store, and compute SHA-1 and MD5 digests.
 */
package com.ixvetro.cert.cms;

import com.ixvetro.cert.X509;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.MessageDigest;
import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.UnsyncByteArrayOutputStream;

import java.io.IOException;

/**
 * Helper routines for the CMS classes.
 */

public class CMSUtils {
  static byte [] encodeContentInfo(CMSContentInfo content)
    throws IOException
  {
    UnsyncByteArrayOutputStream bos;
    bos = new UnsyncByteArrayOutputStream();
    content.output(bos);
    return bos.toByteArray();
  }

  static byte [] concatenate(byte [] a, byte [] b)
    throws InvalidInputException
  {
    byte [] concatenated = new byte[a.length + b.length];
    for (int i = 0; i < a.length; i++)
      concatenated[i] = a[i];
    // ci starts at a.length, so b's bytes follow a's with no gap.
    for (int i = 0, ci = a.length; i < b.length; i++, ci++)
      concatenated[ci] = b[i];
    return concatenated;
  }

  public static byte [] generateSPKI160(X509 cert){
    return CryptoUtils.generateKeyID(cert.getPublicKey());
  }

  public static byte [] generateSPKI64(X509 cert){
    cert.getPublicKey();
    // The 64-bit identifier is cut from the 160-bit one, which must hold at least 20 bytes for
    // indexes 12 to 19.
    byte [] spkiOctets = generateSPKI160(cert);
    byte [] spki64 = new byte[8];

    // Keeps the low four bits of byte 12 and forces the high four bits to 0x4. For example, 0xA7
    // becomes 0x07, then 0x47.
    spki64[0] = (byte) (spkiOctets[12] & 0x0F);
    spki64[0] |= (byte) 0x40;
    System.arraycopy(spkiOctets, 13, spki64, 1, 7);
    return spki64;
  }

  static byte [] randomBytes2(int numBytes){
    byte [] data = new byte[numBytes];
    RandomBitsSource rbs = RandomBitsSource.getDefault();
    rbs.randomBytes(data);
    return data;
  }

  static byte [] sha1Prefix(byte [] prefixMaterial)
    throws AlgorithmIdentifierException
  {
    MessageDigest md = MessageDigest.getInstance(CMS.sha_1);
    byte [] hash = md.computeDigest(prefixMaterial);
    byte [] leastSigEightBytes = new byte[8];
    // Copies the first eight of SHA-1's twenty digest bytes.
    System.arraycopy(hash, 0, leastSigEightBytes, 0, 8);
    return leastSigEightBytes;
  }

  static byte [] md5Digest(X509 cert)
    throws AlgorithmIdentifierException
  {
    MessageDigest md = MessageDigest.getInstance(CMS.md5);
    byte [] encodedCert = cert.getEncoded();
    return md.computeDigest(encodedCert);
  }

  static byte [] reverseBytes(byte [] data){
    byte [] reversed = new byte[data.length];
    int last = data.length - 1;
    // swap 
    for (int i = 0; i <= last; i++, last--){
      byte temp = data[i];
      reversed[i] = data[last];
      reversed[last] = temp;
    }
    return reversed;
  }
}
