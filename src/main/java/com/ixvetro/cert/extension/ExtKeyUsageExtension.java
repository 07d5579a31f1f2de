package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * ExtKeyUsageSyntax ::= SEQUENCE OF KeyPurposeId (OBJECT IDENTIFIER).
 */
public class ExtKeyUsageExtension extends X509Extension {

  private static final ASN1ObjectID TYPE = PKIX.id_ce_extKeyUsage;

  private Vector purposes = null;

  /** An extension without a value; serves to name the type. */
  public ExtKeyUsageExtension() {
    super(TYPE);
  }

  public ExtKeyUsageExtension(InputStream inS) throws IOException {
    super(inS);
  }

  /** @return true if the given key purpose is listed. */
  public boolean hasKeyPurpose(ASN1ObjectID purpose) {
    if (!isDecoded) {
      decode();
    }
    // Matching uses ASN1ObjectID.equals through Vector.contains.
    return purposes.contains(purpose);
  }

  private void decode() {
    Vector v = new Vector();
    // With no value, as from the no-argument constructor, the list is empty, so hasKeyPurpose is
    // false for every purpose.
    if (getValue() != null) {
      try {
        ASN1ConstructedInputStream in = new ASN1SequenceInputStream(new UnsyncByteArrayInputStream(getValue()));
        while (in.hasMoreData()) {
          v.addElement(new ASN1ObjectID(in));
        }
        in.terminate();
      } catch (IOException e) {
        // Rethrown unchecked because hasKeyPurpose declares no IOException.
        throw new IllegalStateException(e.toString());
      }
    }
    purposes = v;
    isDecoded = true;
  }
}
