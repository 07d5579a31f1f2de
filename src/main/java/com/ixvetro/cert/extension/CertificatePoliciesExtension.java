package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * CertificatePolicies ::= SEQUENCE OF PolicyInformation, where PolicyInformation ::=
 * SEQUENCE { policyIdentifier OBJECT IDENTIFIER, policyQualifiers SEQUENCE OF ... OPTIONAL }.
 * Only the policy identifiers are decoded; the qualifiers stay in the value as read.
 */
public class CertificatePoliciesExtension extends X509Extension {

  private static final ASN1ObjectID TYPE = PKIX.id_ce_certificatePolicies;

  private Vector policies = null;

  /**
   * @param policies ASN1ObjectIDs, each written as a PolicyInformation without qualifiers; any
   *        other ASN1Object is written as it is, as a whole PolicyInformation.
   */
  public CertificatePoliciesExtension(Vector policies, boolean critical) {
    super(TYPE, critical);
    // The caller's Vector is kept, not copied. It is encoded once, here, so later changes to it
    // never reach the value.
    this.policies = policies;
    setValue(encode());
  }

  public CertificatePoliciesExtension(InputStream inS) throws IOException {
    super(inS);
  }

  /** @return the policy identifiers, as ASN1ObjectIDs. */
  public Vector getCertificatePolicies() {
    if (!isDecoded) {
      decode();
    }
    return policies;
  }

  private byte[] encode() {
    ASN1Sequence seq = new ASN1Sequence();
    // Every element must be an ASN1Object, or the cast fails.
    for (Enumeration e = policies.elements(); e.hasMoreElements(); ) {
      ASN1Object p = (ASN1Object) e.nextElement();
      // A bare identifier is wrapped as SEQUENCE { policyIdentifier }, the form with no
      // qualifiers.
      if (p instanceof ASN1ObjectID) {
        ASN1Sequence info = new ASN1Sequence();
        info.addElement(p);
        seq.addElement(info);
      } else {
        seq.addElement(p);
      }
    }
    byte[] b = Utils.toBytes(seq);
    // The decoded form holds only identifiers, so a policy given as a whole PolicyInformation is
    // read back from the value on first use.
    isDecoded = true;
    for (Enumeration e = policies.elements(); e.hasMoreElements(); ) {
      if (!(e.nextElement() instanceof ASN1ObjectID)) {
        isDecoded = false;
      }
    }
    return b;
  }

  private void decode() {
    try {
      ASN1Sequence seq = new ASN1Sequence(new UnsyncByteArrayInputStream(getValue()));
      Vector v = new Vector();
      for (int i = 0; i < seq.size(); i++) {
        // Element 0 of each PolicyInformation is the identifier. A malformed entry fails the cast,
        // which is rethrown as IllegalStateException.
        v.addElement((ASN1ObjectID) ((ASN1Sequence) seq.elementAt(i)).elementAt(0));
      }
      // Replaces the list, so after this the getter no longer returns the Vector given to the
      // constructor.
      policies = v;
    } catch (IOException e) {
      // Rethrown unchecked because getCertificatePolicies declares no IOException.
      throw new IllegalStateException(e.toString());
    } catch (ClassCastException e) {
      throw new IllegalStateException(e.toString());
    }
    isDecoded = true;
  }
}
