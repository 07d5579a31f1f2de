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
 * KeyUsage ::= BIT STRING { digitalSignature (0), nonRepudiation (1), keyEncipherment (2),
 * dataEncipherment (3), keyAgreement (4), keyCertSign (5), cRLSign (6), encipherOnly (7),
 * decipherOnly (8) }, written as a DER named-bit string (trailing zero bits dropped).
 */
public class KeyUsageExtension extends X509Extension {

  private static final ASN1ObjectID TYPE = PKIX.id_ce_keyUsage;

  private int flags = 0;  /* bit n of the string is 1 << n */

  /** An extension with no usage set; add usages with setUsageFlag. */
  public KeyUsageExtension(boolean critical) {
    super(TYPE, critical);
    // The empty set is encoded at once, so the extension has a value before any flag is set.
    setValue(encode());
  }

  public KeyUsageExtension(InputStream inS) throws IOException {
    super(inS);
  }

  /** @param bit the number of the usage bit, 0 (digitalSignature) to 8 (decipherOnly). */
  public void setUsageFlag(int bit) {
    if (!isDecoded) {
      // Decodes first, so a flag set on a parsed extension joins the flags already there.
      decode();
    }
    // Java masks the shift count to five bits, so 1 << 32 is 1 and bit 32 would set
    // digitalSignature.
    flags |= 1 << bit;
    setValue(encode());
  }

  /** @param bit the number of the usage bit, 0 (digitalSignature) to 8 (decipherOnly). */
  public boolean hasUsageFlag(int bit) {
    if (!isDecoded) {
      decode();
    }
    return (flags & (1 << bit)) != 0;
  }

  private byte[] encode() {
    // Example: digitalSignature (0) and keyEncipherment (2) give flags 5. decode reads string bit
    // i back as 1 << i.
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
        // String bit i is mask 0x80 >> (i % 8) of byte i / 8. keyCertSign (5) is 0x04 in byte 0,
        // and decipherOnly (8) is 0x80 in byte 1.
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
