/*
 * Holds a CRLNumber extension whose value is a bare INTEGER with no enclosing SEQUENCE. A given
 * number is encoded at construction. A read extension is decoded on the first getCRLNumber.
 */
package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

/**
 * CRLNumber ::= INTEGER (0..MAX).
 */
public class CRLNumberExtension extends X509Extension {

  private static final ASN1ObjectID TYPE = PKIX.id_ce_cRLNumber;

  private BigInteger number = null;

  public CRLNumberExtension(BigInteger number, boolean critical) {
    super(TYPE, critical);
    this.number = number;
    setValue(encode());
  }

  public CRLNumberExtension(InputStream inS) throws IOException {
    super(inS);
  }

  public BigInteger getCRLNumber() {
    if (!isDecoded) {
      decode();
    }
    return number;
  }

  private byte[] encode() {
    byte[] b = Utils.toBytes(new ASN1Integer(number));
    isDecoded = true;
    return b;
  }

  private void decode() {
    try {
      // The whole value is the INTEGER, so it is read straight from the start of the value bytes.
      number = ASN1Integer.inputValue(new UnsyncByteArrayInputStream(getValue()));
    } catch (IOException e) {
      // Rethrown unchecked because getCRLNumber declares no IOException.
      throw new IllegalStateException(e.toString());
    }
    // Left false if reading failed, so the next getCRLNumber tries again.
    isDecoded = true;
  }
}
