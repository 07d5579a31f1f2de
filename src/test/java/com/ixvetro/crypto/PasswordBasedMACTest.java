package com.ixvetro.crypto;

import static org.junit.jupiter.api.Assertions.*;

import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/** The CMP password-based MAC. */
class PasswordBasedMACTest {

  static final byte[] PASSWORD = "secret".getBytes(StandardCharsets.US_ASCII);
  static final byte[] DATA = "the protected part".getBytes(StandardCharsets.US_ASCII);

  /** RFC 4211 4.4 done with the JDK: OWF^count(password || salt) keys the MAC. */
  static byte[] jdkPkmac(String owf, String mac, byte[] salt, int count) throws Exception {
    java.security.MessageDigest md = java.security.MessageDigest.getInstance(owf);
    // The first digest covers password || salt and every later one only the previous digest, so
    // the key is one OWF output long, 20 bytes for SHA-1.
    byte[] key = new byte[PASSWORD.length + salt.length];
    System.arraycopy(PASSWORD, 0, key, 0, PASSWORD.length);
    System.arraycopy(salt, 0, key, PASSWORD.length, salt.length);
    for (int i = 0; i < count; i++) key = md.digest(key);
    Mac m = Mac.getInstance(mac);
    m.init(new SecretKeySpec(key, mac));
    return m.doFinal(DATA);
  }

  @Test
  void pkmacEqualsJdkComputation() throws Exception {
    byte[] salt = Utils.fromHexString("0102030405060708090a0b0c");
    PBMacAlgID sha1 = new PBMacAlgID(salt, AlgID.sha1, BigInteger.valueOf(500), AlgID.hmacSHA);
    assertArrayEquals(jdkPkmac("SHA-1", "HmacSHA1", salt, 500),
        new PasswordBasedMAC(sha1, PASSWORD).computeDigest(DATA));

    // as a receiver gets it: a plain AlgorithmIdentifier parsed from the message
    AlgorithmIdentifier md5 = new AlgorithmIdentifier(Utils.toStream(
        new PBMacAlgID(salt, AlgID.md5, BigInteger.valueOf(700), AlgID.hmacMD5)));
    // The PBMacAlgID is encoded and parsed back as a plain AlgorithmIdentifier, so the MAC must
    // read its salt, OWF, count and MAC from the parsed parameters.
    assertArrayEquals(jdkPkmac("MD5", "HmacMD5", salt, 700),
        new PasswordBasedMAC(md5, PASSWORD).computeDigest(DATA));
  }

  @Test
  void omittedParametersAreGenerated() throws Exception {
    // id-PasswordBasedMac without parameters (not NULL)
    assertEquals("302518b861c4721829a1c9ad26", Utils.toHexString(Utils.toBytes(AlgID.PasswordBasedMac)));

    // With no parameters in the id, they are filled in: a 16-byte salt, SHA-1, 1024 iterations and
    // HMAC-SHA, as the checks below expect.
    PasswordBasedMAC mac = new PasswordBasedMAC(AlgID.PasswordBasedMac, PASSWORD, null);
    // The id is encoded and parsed again to read the parameters in their order: salt, OWF,
    // iteration count, MAC.
    ASN1Sequence encoded = new ASN1Sequence(Utils.toStream(mac.getAlgID()));
    ASN1Sequence params = (ASN1Sequence) encoded.elementAt(1);
    byte[] salt = ((ASN1OctetString) params.elementAt(0)).getValue();
    assertEquals(16, salt.length);
    assertEquals(AlgID.sha1, new AlgorithmIdentifier((ASN1Sequence) params.elementAt(1)));
    assertEquals(1024, ((ASN1Integer) params.elementAt(2)).intValue());
    assertEquals(AlgID.hmacSHA, new AlgorithmIdentifier((ASN1Sequence) params.elementAt(3)));
    // The salt is random, so the expected value is computed with the salt read back.
    assertArrayEquals(jdkPkmac("SHA-1", "HmacSHA1", salt, 1024), mac.computeDigest(DATA));
  }

  @Test
  void badAlgorithmIdentifiersAreRejected() {
    byte[] salt = new byte[8];
    // wrong OID; parameters missing; a MAC that is not an HMAC
    assertThrows(AlgorithmIdentifierException.class, () -> new PasswordBasedMAC(AlgID.sha1, PASSWORD));
    assertThrows(AlgorithmIdentifierException.class,
        () -> new PasswordBasedMAC(AlgID.PasswordBasedMac, PASSWORD));
    assertThrows(AlgorithmIdentifierException.class, () -> new PasswordBasedMAC(
        new PBMacAlgID(salt, AlgID.sha1, BigInteger.TEN, AlgID.md5), PASSWORD));
    // An id without the PBM parameter sequence fails while parsing, with IOException rather than
    // AlgorithmIdentifierException.
    assertThrows(IOException.class, () -> new PBMacAlgID(Utils.toStream(AlgID.hmacSHA)));
  }
}
