package com.ixvetro.cert.cms;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1SetInputStream;
import com.ixvetro.cert.AttributeSet;
import com.ixvetro.cert.IssuerAndSerialNo;
import com.ixvetro.cert.X509;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.CipherException;
import com.ixvetro.crypto.InvalidKeyException;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.SymmetricKey;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.Utils;
import com.ixvetro.utils.VersionException;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

/**************************************************************************
 * A class for processing EnvelopedData wrapped in CMS ContentInfo objects.
 * contentType id-envelopedData, by providing an input stream which
 * is just limited to the enclosed payload data type. CMS related classes
 * handle all further necessary data.
 */

public class CMSEnvelopedDataInputStream extends CMSInputStream
{
  private ASN1ConstructedInputStream contentInfoSequence;
  private ASN1ConstructedInputStream contentInfoStream;
  private ASN1ConstructedInputStream sequenceStream;
  private boolean headerParsed;
  private SymmetricKey keyEncryptionKey;
  private PrivateKey privateKey;
  private byte[] recipientSpki;
  private byte[] recipientSpki160;
  /**
   * When true, the stream is positioned at the EnvelopedData SEQUENCE itself; when false, an outer
   * ContentInfo with an [0] wrapper is parsed and closed as well.
   */
  private final boolean wrappedInContentInfo;
  private ASN1ObjectID contentType = CMS.id_data;
  private IssuerAndSerialNo issuerAndSerial;
  private AttributeSet unprotectedAttribs;
  private CMSEncryptedContentInputStream contentStream;
  private OriginatorInfo originatorInfo;
  private ASN1Integer version;
  private boolean terminated = false;

  /**
   * Returns the version number as ASN1Integer.
   */

  public ASN1Integer getVersion() throws IOException
  {
    parseHeader();
    return version;
  }
  /*-------------------------------------------------------------------*/

  /**
   * Constructs a CMSEnvelopedDataInputStream with the InputStream use for
   * reading data from a CMS Envelopeddata.
   *
   * @param rs is the InputStream from where to read the CMS object from.
   * @param kek is the symmetric key potentially used for unwrapping 
   * the content encryption key if a CMSKEKRecipientInfo is found.
   */

  public CMSEnvelopedDataInputStream (InputStream rs, SymmetricKey kek)
  {
    super(rs);
    keyEncryptionKey = kek;
    wrappedInContentInfo = false;
  }
  /*-------------------------------------------------------------------*/

  /**
   * returns the version number as a BigInteger object.
   */

  public BigInteger getVersionNumber() throws IOException
  {
    parseHeader();
    return version.getValue();
  }


  /*-------------------------------------------------------------------	*/

  public void reset() throws IOException
  {
    // mark is a no-op and markSupported returns false, so reset always fails.
    throw new IOException("mark/reset not supported");
  }

  /*-------------------------------------------------------------------	*/


	/**
	 * Returns AlgorithmIdentifier for the content encryption algorithm.
	 */

  public AlgorithmIdentifier getContentEncryptionAlgID() throws IOException
  {
    parseHeader();
    return contentStream.getContentEncryptionAlgID();
  }
 /*-------------------------------------------------------------------*/
  /**
   * returns the originatorInfo structure. It is optional and <code>null</code>
   * is returned if it has not been used.
   */

  public OriginatorInfo getOrginatorInfo() throws IOException
  {
    parseHeader();
    return originatorInfo;
  }

  /*-------------------------------------------------------------------	*/

  /**
   * Creates a CMSEnvelopedDataInputStream with use for
   * reading data from a CMS object enclosed in a CMS ContentInfo object.
   * @param rs provides the CMS object to read the content of the enclosed
   * CMS object from.
   * @param pkey is the private key potentially used for unwrapping the
   * content encryption key.
   * @param recipientCertificate the public part of the key-pair, used for identifying the
   * corresponding RecipientInfo (CMSKeyTransRecipientInfo) inside of the
   * RecipientInfos
   */

  public CMSEnvelopedDataInputStream (InputStream rs, PrivateKey pkey, X509 recipientCertificate)
  {
    super(rs);
    privateKey = pkey;
    issuerAndSerial = new IssuerAndSerialNo(recipientCertificate);
    recipientSpki = CMSUtils.generateSPKI64(recipientCertificate);
    recipientSpki160 = CMSUtils.generateSPKI160(recipientCertificate);
    wrappedInContentInfo = false;
  }
  /*-------------------------------------------------------------------*/

  /**
   * Returns the number of bytes ready for reading without blocking.
   */

  public int available() throws IOException
  {
    parseHeader();
    return contentStream.available();
  }
  /*-------------------------------------------------------------------*/

  public void mark(int readlimit)
  {
  }
  /*-------------------------------------------------------------------*/
  private void finishStreams() throws IOException
  {
    // Runs at most once, either on end of content or on an explicit terminate or attribute query.
    // Calling it before parseHeader fails because the streams are still null.
    if (!terminated) {
    
    if (sequenceStream.hasMoreData()) {
      if (sequenceStream.getCurrentTag() == 1) { // unprotected attribs
	sequenceStream.setCurrentTag(17); // SET
	unprotectedAttribs = new AttributeSet(sequenceStream);
      } else
        throw new InvalidInputException("Expected Unauthenticated Attributes[1] but got " + sequenceStream.getCurrentTag());
    }
    
    sequenceStream.terminate();

    // Only the outer ContentInfo layers this object opened are closed here; a connector-supplied
    // stream is left to its owner.
    if (! wrappedInContentInfo) {
      contentInfoStream.terminate();
      contentInfoSequence.terminate();
    }
    terminated = true;
    }
  }

  /*-------------------------------------------------------------------*/

  /**
   * Returns the ContentType identifying the type of the content
   */

  public ASN1ObjectID getEnclosedContentType() throws IOException
  {
    parseHeader();
    return contentStream.getContentType();
  }
  /*-------------------------------------------------------------------	*/

  /**
   * Returns AttributeSet object of the unprotectedAttributes, if set. Otherwise it returns <code>null</code>.
   *
   */

  public AttributeSet getUnprotectedAttribs() throws IOException
  {
    finishStreams();
    return unprotectedAttribs;
  }
 /*-------------------------------------------------------------------*/
  private void parseHeader() throws IOException
  {
    // The header is parsed lazily and only once, on the first call that needs version, algorithm
    // or content.
    if (headerParsed)
      return;

    if (!wrappedInContentInfo) {
      contentInfoSequence = new ASN1SequenceInputStream(in);
      ASN1ObjectID oid = new ASN1ObjectID(contentInfoSequence);

      if (! CMS.id_envelopedData.equals(oid))
	throw new InvalidInputException("Content-type 'envelopedData' expected.");

      contentInfoStream = new ASN1ConstructedInputStream(contentInfoSequence, 0);
      sequenceStream = new ASN1SequenceInputStream(contentInfoStream);
    } else
      sequenceStream = new ASN1SequenceInputStream(in);

    version = new ASN1Integer(sequenceStream);
    
    if (!version.equals(0) && !version.equals(2))
      throw new VersionException("Expected Version 0 or 2 but Got " + 
	version.getValue().toString());

    if (sequenceStream.getCurrentTag() == 0) {
      sequenceStream.setCurrentTag(16); // SEQUENCE
      originatorInfo = new OriginatorInfo(sequenceStream);
    }

    SymmetricKey contentKey = null;

    // Now reading the RecipientInfos

    try {
      boolean found = false;
      String hex;
      ASN1ConstructedInputStream recipientsSet = new ASN1SetInputStream(sequenceStream);
      // The first usable match stops the scan. A KEK RecipientInfo matches whenever a
      // key-encryption key was given, with no identifier check, so the first one found is used.
      while (!found && recipientsSet.hasMoreData()) {
        CMSRecipientInfo ri = CMSRecipientInfo.inputInstance(recipientsSet);
      
        if (ri instanceof CMSKeyTransRecipientInfo) {
          CMSKeyTransRecipientInfo ktri = (CMSKeyTransRecipientInfo)ri;
	
          // Without an SPKI the recipient is matched by issuer and serial number; with one, by
          // either the 64-bit or 160-bit hash, compared as hex strings.
          if (ktri.getSPKI() == null) {
            if (ktri.getIASN().equals(issuerAndSerial))
	      if (privateKey != null) {
	        contentKey = ktri.getContentEncryptionKey(privateKey);
	        found = true;
	      }
	  } else {
	    hex = Utils.toHexString(ktri.getSPKI());
	    if (hex.equals(Utils.toHexString(recipientSpki))) {
	      if (privateKey != null) {
	        contentKey = ktri.getContentEncryptionKey(privateKey);
	        found = true;
	      }
	    } else if (hex.equals(Utils.toHexString(recipientSpki160)) && privateKey != null) {
	      contentKey = ktri.getContentEncryptionKey(privateKey);
	      found = true;
	    }
	  }
        } else if (ri instanceof CMSKEKRecipientInfo) {
          CMSKEKRecipientInfo kri = (CMSKEKRecipientInfo)ri;
	  if (keyEncryptionKey != null) {
	    contentKey = kri.getContentEncryptionKey(keyEncryptionKey);
	    found = true;
          }
        }
      }

      if (!found)
        throw new InvalidInputException("Recipient not found.");
      // The remaining RecipientInfos are skipped so the stream reaches EncryptedContentInfo.
      recipientsSet.terminate(true);

    } catch (InvalidKeyException e) {
      // Key unwrap failures are reported as invalid input, so callers see a single IOException
      // type.
      throw new InvalidInputException(e);
    } catch (CipherException e) {
      throw new InvalidInputException(e);
    } catch (AlgorithmIdentifierException e) {
      throw new InvalidInputException(e);
    }

    // Content decryption streams from the current position, so the header must be fully consumed
    // first.
    contentStream = new CMSEncryptedContentInputStream(sequenceStream, contentKey);

    headerParsed = true;
  }
  /*-------------------------------------------------------------------*/

  /**
   * Reads the remaining structure after the content, including the
   * unprotected attributes, and terminates the underlying streams.
   */

  public void terminate() throws IOException
  {
    finishStreams();
  }
  /*-------------------------------------------------------------------*/
  /**
   * Skips the number of bytes skip.
   * @return Actual number of bytes skipped.
   */

  public long skip(long numberOfBytesToSkip) throws IOException
  {
    parseHeader();
    return contentStream.skip(numberOfBytesToSkip);
  }
  /*-------------------------------------------------------------------*/
  /**
   * Constructs a CMSEnvelopedDataInputStream that reads data from a CMSInputConnector
   * object.
   *
   * @param cc is the CMSInputConnector to read the data from 
   * @param kek is the symmetric key used to unwrap a CMSKEKEncrypted content
   */

  public CMSEnvelopedDataInputStream (CMSInputConnector cc, SymmetricKey kek)
  {
    super(cc.getInputStream());
    keyEncryptionKey = kek;
    wrappedInContentInfo = true;
  }

  /**
   * Constructs a CMSEnvelopedDataInputStream that reads data from a CMSInputConnector
   * object.
   *
   * @param aContentInfoInputConnector is the CMSInputConnector from where to read
   * the data from.
   * @param aPrivateKey is the private key potentially used for unwrapping the
   * Content encryption key. 
   * @param aRecipientCertificate the public part of the key-pair, used for identifying the
   * corresponding RecipientInfo (KeyTransRecipientInfo) inside of the
   * RecipientInfo.
   */

  public CMSEnvelopedDataInputStream(CMSInputConnector aContentInfoInputConnector, PrivateKey aPrivateKey, X509 aRecipientCertificate)
  {
    super(aContentInfoInputConnector.getInputStream());
    privateKey = aPrivateKey;
    issuerAndSerial = new IssuerAndSerialNo(aRecipientCertificate);
    recipientSpki = CMSUtils.generateSPKI64(aRecipientCertificate);
    recipientSpki160 = CMSUtils.generateSPKI160(aRecipientCertificate);
    wrappedInContentInfo = true;
  }

  /*-------------------------------------------------------------------*/

  /*-------------------------------------------------------------------*/
  /**
   * Reads a single byte from the stream.
   * @return the byte read, or -1 if end of stream reached.
   */

  public int read() throws IOException
  {
    parseHeader();
    int b = contentStream.read();
    // End of content triggers reading any unprotected attributes and closing the enclosing
    // structures.
    if (b == -1)  // end of stream
      finishStreams();
    return b;
  }
  /*-------------------------------------------------------------------*/

  /**
   * Reads len bytes into the array buffer starting at offset position offset inside of
   * the array.
   *
   * @param buffer the target in which the stream data is stored in.
   * @param offset the index where to begin putting stream data in the buffer.
   * @param length the maximum number of bytes to read from the stream into the buffer.
   * @return number of bytes actually read, or -1 if end of stream.
   */

  public int read(byte buffer[], int offset, int length) throws IOException
  {
    parseHeader();
    int numBytesRead = contentStream.read(buffer, offset, length);
    if (numBytesRead == -1)  // end of stream
      finishStreams();
    return numBytesRead;
  }
  /*-------------------------------------------------------------------*/
  /**
   * Mark is not supported, so false is returned.
   */

  public boolean markSupported()
  {
    return false;
  }
  /*-------------------------------------------------------------------*/
}
