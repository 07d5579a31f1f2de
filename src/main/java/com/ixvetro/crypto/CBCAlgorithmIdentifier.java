/*
 * Wraps an AlgorithmIdentifier whose parameters are either an OCTET STRING holding an IV or absent
 * or NULL. It keeps the raw IV bytes in iv alongside the encoded parameters.
 */
package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Null;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;

/**
 * An AlgorithmIdentifier whose parameters carry a CBC initialization
 * vector as an OCTET STRING.
 */
public class CBCAlgorithmIdentifier 
  extends AlgorithmIdentifier {

  private byte[] iv;

  public CBCAlgorithmIdentifier(ASN1ObjectID algid, 
				ASN1Object parameters) throws
    AlgorithmIdentifierException {

    super(algid, parameters);

    // Rejects parameters of any other ASN.1 type with AlgorithmIdentifierException; a NULL or
    // absent value leaves iv null.
    decodeParameters();

  } 

  public CBCAlgorithmIdentifier(ASN1ObjectID algid, byte[] iv) {

    super(algid, makeParameters(iv));

    this.iv = iv;

  }

  public CBCAlgorithmIdentifier(AlgorithmIdentifier id,
				byte[] iv) {

    // Only the OID of id is kept; its parameters are replaced by the given IV.
    this(id.getOID(), iv);

  }

  public byte[] getIV() {

    return iv;

  }

  private void decodeParameters() throws AlgorithmIdentifierException {

    ASN1Object parameters = getParameters();

    try {
      if (parameters == null || parameters instanceof ASN1Null) {

	iv = null;

      } else {

	iv = ((ASN1OctetString) parameters).getValue();

      }
    } catch (ClassCastException e) {

      throw new AlgorithmIdentifierException(e.toString());

    }

  }

  /**
   * @param iv may be null
   */
  private static ASN1Object makeParameters(byte[] iv) {
    
    // A null IV omits the parameters rather than writing an ASN.1 NULL.
    if (iv == null) {
      return null;
    } else {
      return new ASN1OctetString(iv);
    }

  }
}
