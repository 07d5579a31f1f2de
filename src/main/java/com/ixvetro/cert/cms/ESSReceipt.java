/*
 * Holds an ESS Receipt as CMS content of type id_ct_receipt: version 1, the receipted content
 * type, the signed content identifier and the originator's signature value. Instances come from
 * the three-argument constructor, from DER through the inherited input path into inputContent, or
 * empty from the no-argument constructor. getExposedContent DER-encodes the four fields into a
 * SEQUENCE on first use and caches the bytes. update clears that cache, so the next call
 * re-encodes from the current fields.
 */
package com.ixvetro.cert.cms;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.utils.FixedByteArrayOutputStream;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.UnsyncByteArrayOutputStream;
import com.ixvetro.utils.Utils;
import com.ixvetro.utils.VersionException;

import java.io.IOException;
import java.io.InputStream;

/**
 * ESSReceipt
 * 
 * CMS content holding an ESS Receipt: version, content type,
 * signed content identifier and originator signature value.
 * 
 */
public class ESSReceipt extends CMSContentInfo {
  /**
   * Cached DER encoding of the whole receipt SEQUENCE; null means getExposedContent must rebuild
   * it from the fields.
   */
  private byte[] exposedContent = null;

  private ASN1Integer version;
  private ASN1ObjectID contentType2;
  private byte[] contentIdentifier;
  private byte[] signatureValue;

  public byte[] getSignedContentIdentifier() {
    return contentIdentifier;
  }

  protected void setExposedContent(byte[] theExposedContent) {
    exposedContent = theExposedContent;
  }

  /**
   * True only when all four fields are null, which is the state the no-argument constructor leaves
   * before any input is read.
   */
  public boolean isDetached() {
    if (version == null 
            && contentType2 == null
            && contentIdentifier == null
            && signatureValue == null) {
        return true;
      }
    return false;
  }

  public ESSReceipt ( ASN1ObjectID cType,
            byte[] contentId,
            byte[] sigVal)
  {
	  super(CMS.id_ct_receipt);
    // The version is set to 1 here, which is also the only value inputContent accepts when
    // parsing.
    version = new ASN1Integer(1L);
    contentType2 = cType;
    contentIdentifier = contentId;
    signatureValue = sigVal;
  }


  public String toString() {
    if (isDetached()) {
      return "Uninitialized ESSReceipt Object";
    }

    StringBuffer buf = new StringBuffer("'Receipt' object");
    buf.append("\nVersion: " + version.toString());
    buf.append("\nContent-Type: " + contentType2.toString());
    buf.append("\nContent-Identifier: " + Utils.toHexString(contentIdentifier));
    buf.append("\nOriginatorSignatureValue : " + Utils.toHexString(signatureValue));
    return buf.toString();
  }

  public byte[] getReceiptData() 
  throws IOException {
    // Returns the cached encoding, building it on the first call.
    return getExposedContent();
  }

  protected byte[] getExposedContent() {
    if (exposedContent == null) {
      try {
        // The body is encoded first because the SEQUENCE header depends on its length; the
        // fixed-size buffer is then sized to header plus body.
        UnsyncByteArrayOutputStream b = new UnsyncByteArrayOutputStream();
        version.output(b);
        contentType2.output(b);
        ASN1OctetString.outputValue (b, contentIdentifier );
        ASN1OctetString.outputValue ( b, signatureValue );
        byte[] buf = b.toByteArray();
        byte[] header = Utils.toBytes(ASN1Sequence.makeHeader(buf.length));
        FixedByteArrayOutputStream s = new FixedByteArrayOutputStream(header.length + buf.length);
        s.write(header, 0, header.length);
        s.write(buf, 0, buf.length);
        exposedContent = s.toByteArray();
      } 
      catch (IOException e) {
        throw new StreamableOutputException(e.toString());
      }
      catch (NullPointerException e) {
          throw new StreamableOutputException("CMS Object is Uninitialized " + e.toString());
      }
    }

    return exposedContent;
  }

  
  
  public byte[] getOriginatorSignatureValue() { 
    return signatureValue; 
  }
  
  protected void update() {
    super.update();
    // Drops the cached encoding so a later getExposedContent call re-encodes from the current
    // fields.
    exposedContent = null;
  }

  /**
   * Construct an ESSReceipt from its DER representation
   * 
   * @param in
   *          the input stream containing the DER.
   * @exception IOException
   *              if an error occurs reading the stream, or the stream does not
   *              contain properly formatted DER form of the object.
   */
  public ESSReceipt(InputStream in) throws IOException {
	super(CMS.id_ct_receipt);
    // Parsing is delegated to the inherited input method.
    this.input(in);
  }

  public void inputContent (InputStream in)
    throws IOException
  { 

	ASN1ConstructedInputStream s =
      new ASN1SequenceInputStream(in);

    try {
      // Fields are read in SEQUENCE order; any version other than 1 aborts with a VersionException
      // before the rest is read.
      version = new ASN1Integer(s);

      if (version.equals(1) == false) {
        throw new VersionException((version.getValue()), 1);
      }
      contentType2 = new ASN1ObjectID(s);
      ASN1OctetString offering = new ASN1OctetString ( s );
      contentIdentifier = offering.getValue();
      ASN1OctetString signature = new ASN1OctetString ( s );
      signatureValue = signature.getValue();
      s.terminate();
    }
    catch(ClassCastException e) {
      // Malformed input that surfaces as a bad cast or out-of-range indexing is rethrown as
      // InvalidInputException.
      throw new InvalidInputException(e.toString());
    }
    catch(ArrayIndexOutOfBoundsException e) {
      throw new InvalidInputException(e.toString());
    }
  }

  public ASN1ObjectID getReceiptContentType() {
    return contentType2;
  }

  /**
   * Leaves every field null, so isDetached reports true until fields are read in.
   */
  public ESSReceipt() { 
	  super(CMS.id_ct_receipt);
  }
}
