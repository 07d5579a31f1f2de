/*
 * Builds and reads the AuthorityKeyIdentifier extension value. The key-identifier and
 * issuer-and-serial constructors encode their fields into the value at once, and encode marks the
 * object decoded. The stream constructor leaves the value undecoded. Each getter then parses it on
 * first use, guarded by the isDecoded flag shared with X509Extension. Decoding fills only the
 * fields found, so absent ones stay null.
 */
package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.cert.GeneralName;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Enumeration;
import java.util.Vector;

/**
 * AuthorityKeyIdentifier ::= SEQUENCE { keyIdentifier [0] IMPLICIT OCTET STRING OPTIONAL,
 * authorityCertIssuer [1] IMPLICIT GeneralNames OPTIONAL,
 * authorityCertSerialNumber [2] IMPLICIT INTEGER OPTIONAL }.
 */
public class AuthorityKeyIDExtension extends X509Extension {

  private static final ASN1ObjectID TYPE = PKIX.id_ce_authorityKeyIdentifier;

  private byte[] keyID = null;
  private Vector issuer = null;  /* GeneralName */
  private BigInteger serialNo = null;

  /** The key identifier form. */
  public AuthorityKeyIDExtension(byte[] keyID, boolean critical) {
    super(TYPE, critical);
    this.keyID = keyID;
    // Because encode sets isDecoded, the getters return the fields as given here without parsing
    // the value again.
    setValue(encode());
  }

  /** The issuer name and serial number form. */
  public AuthorityKeyIDExtension(GeneralName issuer, BigInteger serialNo, boolean critical) {
    super(TYPE, critical);
    // Only one name is kept, so the [1] GeneralNames is written with a single element.
    this.issuer = new Vector();
    this.issuer.addElement(issuer);
    this.serialNo = serialNo;
    setValue(encode());
  }

  public AuthorityKeyIDExtension(InputStream inS) throws IOException {
    super(inS);
  }

  /** @return the key identifier, or null if absent. */
  public byte[] getAuthorityKeyID() {
    if (!isDecoded) {
      decode();
    }
    return keyID;
  }

  /**
   * @return the values of the issuer's GeneralNames (an X500Name for a directoryName), or null
   *         if absent.
   */
  public Enumeration authorityCertIssuer() {
    if (!isDecoded) {
      decode();
    }
    if (issuer == null) {
      return null;
    }
    Vector v = new Vector();
    // Each GeneralName is unwrapped to its value, so the caller no longer sees which name type it
    // was.
    for (Enumeration e = issuer.elements(); e.hasMoreElements(); ) {
      v.addElement(((GeneralName) e.nextElement()).getValue());
    }
    return v.elements();
  }

  /** @return the issuer's certificate serial number, or null if absent. */
  public BigInteger getAuthorityCertSerialNo() {
    if (!isDecoded) {
      decode();
    }
    return serialNo;
  }

  private byte[] encode() {
    ASN1Sequence seq = new ASN1Sequence();
    if (keyID != null) {
      seq.addElement(ASN1Utils.addImplicitTag(new ASN1OctetString(keyID), 0));
    }
    if (issuer != null) {
      // The vector of GeneralNames is written under context tag 1 in place of the SEQUENCE tag of
      // GeneralNames, as the IMPLICIT tagging requires.
      seq.addElement(new ASN1GenericConstructed(issuer, 1));
    }
    if (serialNo != null) {
      seq.addElement(ASN1Utils.addImplicitTag(new ASN1Integer(serialNo), 2));
    }
    byte[] b = Utils.toBytes(seq);
    isDecoded = true;
    return b;
  }

  private void decode() {
    try {
      ASN1ConstructedInputStream in = new ASN1SequenceInputStream(new UnsyncByteArrayInputStream(getValue()));
      // Each optional field is recognised by its context tag, in the order [0], [1], [2]. Its tag
      // is then rewritten to the universal one (4 for OCTET STRING, 16 for SEQUENCE) so the plain
      // readers accept it.
      if (in.hasMoreData() && in.getCurrentTag() == 0) {
        in.setCurrentTag(4);
        keyID = ASN1OctetString.inputValue(in);
      }
      if (in.hasMoreData() && in.getCurrentTag() == 1) {
        in.setCurrentTag(16);
        ASN1ConstructedInputStream names = new ASN1SequenceInputStream(in);
        issuer = new Vector();
        while (names.hasMoreData()) {
          issuer.addElement(new GeneralName(names));
        }
        names.terminate();
      }
      if (in.hasMoreData() && in.getCurrentTag() == 2) {
        in.setCurrentTag(2);
        serialNo = ASN1Integer.inputValue(in);
      }
      in.terminate();
    } catch (IOException e) {
      // Rethrown unchecked because the getters declare no IOException.
      throw new IllegalStateException(e.toString());
    }
    // Reached only after a full parse; if an IOException is thrown, isDecoded stays false and the
    // next getter parses again.
    isDecoded = true;
  }
}
