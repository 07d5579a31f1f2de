package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

/**
 * Netscape cert type (2.16.840.1.113730.1.1) ::= BIT STRING { sslClient (0), sslServer (1),
 * smime (2), objectSigning (3), reserved (4), sslCA (5), smimeCA (6), objectSigningCA (7) },
 * written as a DER named-bit string (trailing zero bits dropped).
 */
public class NetscapeCertTypeExtension extends X509Extension {

  private static final ASN1ObjectID TYPE = PKIX.id_netscape_ce_type;

  private int flags = 0;  /* bit n of the string is 1 << n */

  /** An extension with no type set; add types with setUsageFlag. */
  public NetscapeCertTypeExtension(boolean critical) {
    super(TYPE, critical);
    // The empty set is encoded at once, so the extension has a value before any flag is set.
    setValue(encode());
  }

  public NetscapeCertTypeExtension(InputStream inS) throws IOException {
    super(inS);
  }

  /** @param bit the number of the usage bit, 0 (sslClient) to 7 (objectSigningCA). */
  public void setUsageFlag(int bit) {
    if (!isDecoded) {
      // Decodes first, so a flag set on a parsed extension joins the flags already there.
      decode();
    }
    // Java masks the shift count to five bits, so 1 << 32 is 1 and bit 32 would set sslClient.
    flags |= 1 << bit;
    setValue(encode());
  }

  /** @param bit the number of the usage bit, 0 (sslClient) to 7 (objectSigningCA). */
  public boolean hasUsageFlag(int bit) {
    if (!isDecoded) {
      decode();
    }
    return (flags & (1 << bit)) != 0;
  }

  private byte[] encode() {
    // Example: sslServer (1) and smime (2) give flags 6. decode reads string bit i back as 1 << i.
    byte[] b = Utils.toBytes(new ASN1BitString(BigInteger.valueOf(flags)));
    isDecoded = true;
    return b;
  }

  private void decode() {
    try {
      byte[] bits = ASN1BitString.inputValue(new UnsyncByteArrayInputStream(getValue()));
      flags = 0;
      // Only the first 32 string bits fit in the int; any further bits are dropped.
      for (int i = 0; i < bits.length * 8 && i < 32; i++) {
        // String bit i is mask 0x80 >> (i % 8) of byte i / 8. sslCA (5) is 0x04 and
        // objectSigningCA (7) is 0x01, both in byte 0.
        if ((bits[i / 8] & (0x80 >> (i % 8))) != 0) {
          flags |= 1 << i;
        }
      }
    } catch (IOException e) {
      // Rethrown unchecked because the flag methods declare no IOException.
      throw new IllegalStateException(e.toString());
    }
    isDecoded = true;
  }
}
