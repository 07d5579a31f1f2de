/*
 * Encodes and decodes the BasicConstraints extension value, keeping only the cA flag. The boolean
 * constructor encodes at once and marks the object decoded. The stream constructor leaves the
 * value to be parsed lazily on the first getCA.
 */
package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1Boolean;
import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * BasicConstraints ::= SEQUENCE { cA BOOLEAN DEFAULT FALSE, pathLenConstraint INTEGER OPTIONAL }.
 * Written without a path length; a path length read is accepted and ignored.
 */
public class BasicConstraintsExtension extends X509Extension {

  private static final ASN1ObjectID TYPE = PKIX.id_ce_basicConstraints;

  private boolean ca = false;

  public BasicConstraintsExtension(boolean ca, boolean critical) {
    super(TYPE, critical);
    this.ca = ca;
    setValue(encode());
  }

  public BasicConstraintsExtension(InputStream inS) throws IOException {
    super(inS);
  }

  public boolean getCA() {
    if (!isDecoded) {
      decode();
    }
    return ca;
  }

  private byte[] encode() {
    ASN1Sequence seq = new ASN1Sequence();
    // DER omits a field equal to its DEFAULT. A false cA therefore leaves the SEQUENCE empty,
    // encoded as 30 00.
    if (ca) {
      seq.addElement(new ASN1Boolean(true));
    }
    byte[] b = Utils.toBytes(seq);
    isDecoded = true;
    return b;
  }

  private void decode() {
    try {
      ASN1ConstructedInputStream in = new ASN1SequenceInputStream(new UnsyncByteArrayInputStream(getValue()));
      // Reset first so that a SEQUENCE without a BOOLEAN reads as the default false.
      ca = false;
      if (in.hasMoreData() && in.getCurrentTag() == 1) {
        ca = ASN1Boolean.inputValue(in);
      }
      if (in.hasMoreData() && in.getCurrentTag() == 2) {
        // The path length is read only to move past it before terminate; its value is discarded.
        ASN1Integer.inputValue(in);
      }
      in.terminate();
    } catch (IOException e) {
      // Rethrown unchecked because getCA declares no IOException.
      throw new IllegalStateException(e.toString());
    }
    // Set only when parsing succeeds, so a failed parse is retried on the next getCA.
    isDecoded = true;
  }
}
