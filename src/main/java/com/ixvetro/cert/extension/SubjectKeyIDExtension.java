/*
 * Holds a subject key identifier as an X.509 extension value. Constructors given raw bytes encode
 * them at once as an ASN.1 OCTET STRING. The stream constructor leaves decoding until
 * getSubjectKeyID, which uses the inherited isDecoded flag to parse the stored value only once.
 */
package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

public class SubjectKeyIDExtension extends X509Extension {

  private static final ASN1ObjectID TYPE = PKIX.id_ce_subjectKeyIdentifier;

  private byte[] keyID = null;

  public SubjectKeyIDExtension() {
    super(TYPE);
  }

  /**
   * Defaults to a non-critical extension.
   */
  public SubjectKeyIDExtension(byte[] keyID) {
    this(keyID, false);
  }

  public SubjectKeyIDExtension(byte[] keyID, boolean critical) {
    super(TYPE, critical);
    this.keyID = keyID;
    setValue(toByteArray());
  }

  public SubjectKeyIDExtension(InputStream inS) throws IOException {
    super(inS);
  }

  public byte[] getSubjectKeyID() {
    if (!isDecoded) {
      decodeValue();
    }
    return keyID;
  }

  private byte[] toByteArray() {
    byte[] b = null;
    ASN1OctetString o = new ASN1OctetString(keyID);
    b = Utils.toBytes(o);
    // Marks the value as decoded so getSubjectKeyID returns keyID without parsing the encoded
    // value again.
    isDecoded = true;
    return b;
  }

  private void decodeValue() {
    try {
      keyID = ASN1OctetString.inputValue(new UnsyncByteArrayInputStream(getValue()));
    } catch (IOException e) {
      throw new IllegalStateException(e.toString());
    }
    isDecoded = true;
  }

}
