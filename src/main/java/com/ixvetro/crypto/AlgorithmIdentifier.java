package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1Null;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Implements an AlgorithmIdentifier:
 *
 * <pre> 
 * AlgorithmIdentifier  ::=  SEQUENCE  {
 *    algorithm            OBJECT IDENTIFIER,
 *    parameters           ANY DEFINED BY algorithm OPTIONAL  }
 *
 * </pre> 
 *
 * <p>The algorithm ID is implemented
 * as an implementation of {@link com.ixvetro.ASN1.ASN1ObjectID}.</p>
 */
public class AlgorithmIdentifier implements ASN1Object {

  /**
   * The Object Identifier for this AlgorithmIdentifier
   */
  private ASN1ObjectID oid;

  /**
   * The parameters for this algorithm.  May be null.
   */
  private ASN1Object parameters;

  /**
   * Cached encoding built by toASN1Sequence and reused by output and length. Constructors leave it
   * null, and input clears it so the next encoding reflects the newly read fields.
   */
  private ASN1Sequence contents;

  /**
   * Constructs a new AlgorithmIdentifier with the given OID and parameters.
   */
  public AlgorithmIdentifier (ASN1ObjectID oid, ASN1Object parameters) {
    
    this.oid = oid;

    this.parameters = parameters;

  }

  /**
   * Constructs a new AlgorithmIdentifier with a known OID and puts a
   * NULL in for the parameters if <code>hasNullParameters</code> is
   * true; otherwise the parameters are omitted.
   *
   * @see #AlgorithmIdentifier(ASN1ObjectID, ASN1Object)
   */
  public AlgorithmIdentifier(ASN1ObjectID id, boolean hasNullParameters) {

    this.oid = id;
    if (hasNullParameters) {
      parameters = new ASN1Null();
    } else {
      parameters = null;
    }

  }

  /**
   * Constructs a new AlgorithmIdentifier with a known OID and puts a
   * NULL in for the parameters.  This is equivalent to calling
   * {@link #AlgorithmIdentifier(ASN1ObjectID, boolean) AlgorithmIdentifier(id, true)}.
   *
   * @see #AlgorithmIdentifier(ASN1ObjectID, ASN1Object)
   */
  public AlgorithmIdentifier(ASN1ObjectID id) {

    this(id, true);

  }

  public AlgorithmIdentifier(InputStream in) throws IOException {

    input(in);

  }

  public AlgorithmIdentifier(ASN1Sequence asn1) throws ASN1FormatException {

    input(asn1);

  }

  /**
   * Returns the OID associated with this AlgorithmIdentifier
   */
  public ASN1ObjectID getOID() {
    return oid;
  }

  /**
   * The parameters.  These may be an ASN.1 Null, or null if the
   * parameters are omitted.
   */
  public ASN1Object getParameters() {
    return parameters;
  }


  /**
   * Parameters other than null or ASN.1 Null are compared by their
   * encoded bytes.
   */
  public boolean equals(Object o) {
    
    if (o == null || !(o instanceof AlgorithmIdentifier)) {
      return false;
    }

    AlgorithmIdentifier id = (AlgorithmIdentifier) o;

    if (!oid.equals(id.getOID())) {
      return false;
    }

    // Omitted parameters and an ASN.1 NULL count as equal. hashCode must keep the same rule.
    if (parameters == null || parameters instanceof ASN1Null) {

      // We already know the oid to be equal
      if (id.getParameters() == null || 
	  id.getParameters() instanceof ASN1Null) {
	return true;
      } else {
	return false;
      }
      
    } else {

      // Any other parameters match only if their encodings are equal byte for byte.
      byte[] myParameters = Utils.toBytes(parameters);
      byte[] theirParameters = Utils.toBytes(id.getParameters());

      return Utils.areEqual(myParameters, theirParameters);
    }

  }

  /**
   * If the parameters are null or an
   * ASN.1 null, then we just return the oid's hashcode.  Otherwise we
   * add to it the hash of the parameters' bytes.
   */
  public int hashCode() {

    // Kept consistent with equals: null and ASN.1 NULL parameters both add 0, so objects that
    // compare equal hash alike.
    return oid.hashCode() + ((parameters == null ||
			      parameters instanceof ASN1Null)?
			     0 : Utils.hashBytes(parameters));
  }

  public String toString() {

    // The separator and parameters are appended only when parameters are non-null, so an ASN.1
    // NULL is still printed.
    return new StringBuffer().append(oid.toStringCompact()).append
      (parameters == null ? "" : new StringBuffer().append(", ").append
       (parameters).toString()).toString();

  }

  /**
   * Reads in the ASN.1 representation of this object.  Used in the
   * constructor, and is available for public use (as required by
   * {@link com.ixvetro.ASN1.ASN1Object}).
   *
   * @see com.ixvetro.ASN1.ASN1Object
   * @see com.ixvetro.ASN1.ASN1Object#input(InputStream)
   */
  public void input(InputStream in) throws IOException {

    ASN1Sequence seq = new ASN1Sequence(in);
    input(seq);

  }
  
  private void input(ASN1Sequence seq) throws ASN1FormatException {

    try {

      this.oid = (ASN1ObjectID) seq.elementAt(0);
      // A one-element sequence means the parameters were omitted. Elements after index 1 are
      // ignored.
      if (seq.size() == 1) {
	parameters = null;
      } else {
	parameters = seq.elementAt(1);
      }

      contents = null;
    } catch (ClassCastException e) {
      throw new ASN1FormatException(e.toString());
    } catch (ArrayIndexOutOfBoundsException e) {
      throw new ASN1FormatException(e.toString());
    }
  }


  /**
   * Creates an ASN.1 representation of this AlgorithmIdentifier.
   *
   * @throws IOException from out.write
   * @see com.ixvetro.ASN1.ASN1Object
   * @see com.ixvetro.ASN1.ASN1Object#output(OutputStream)
   */
  public void output(OutputStream out) throws IOException {

    ASN1Sequence seq = toASN1Sequence();
    seq.output(out);

  }
  
  /**
   * @see com.ixvetro.ASN1.ASN1Object#length()
   */
  public int length() {

    return toASN1Sequence().length();
    
  }

  private ASN1Sequence toASN1Sequence() {
    
    if (contents != null) {
      return contents;
    }

    contents = new ASN1Sequence();

    contents.addElement(oid);

    // Null parameters are left out of the encoding entirely, whereas an ASN.1 NULL is written.
    if (parameters != null) {
      contents.addElement(parameters);
    }

    return contents;
  }
}
