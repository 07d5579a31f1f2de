/*
 * Adapts CMSAuthenticatedDataOutputStream to the CMSOutputConnector interface so that
 * authenticated data can be written directly to an OutputStream or nested inside another
 * connector. Each constructor builds the single wrapped stream. The shorter forms pass null for
 * the originator info, the digest algorithm and both attribute sets. Callers write content to
 * getOutputStream, and an enclosing layer reads getExposedContentType to label what it wraps.
 */
package com.ixvetro.cert.cms;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.cert.AttributeSet;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.SymmetricKey;
import com.ixvetro.utils.InvalidInputException;

import java.io.OutputStream;
import java.util.Vector;

public class CMSAuthenticatedDataOutputConnector implements 
                                       CMSOutputConnector{
    
    /**
     * The only state: the stream built by whichever constructor ran, returned unchanged by
     * getOutputStream.
     */
    private CMSAuthenticatedDataOutputStream out;
    
     
    public CMSAuthenticatedDataOutputConnector (
              OutputStream out,
              OriginatorInfo originatorInfo, 
              Vector recipientInfos, 
              AlgorithmIdentifier macAlgorithm, 
              AlgorithmIdentifier digestAlgorithm,
              ASN1ObjectID contentType,
              AttributeSet authenticatedAttributes,
              AttributeSet unauthenticatedAttributes,
              SymmetricKey macKey,
              boolean definiteLength)
      throws AlgorithmIdentifierException,InvalidInputException{
                  // Any AlgorithmIdentifierException or InvalidInputException from building the
                  // stream propagates to the caller, and no connector is created.
                  this.out = new CMSAuthenticatedDataOutputStream(
                                           out, 
                                           originatorInfo,
                                           recipientInfos,
                                           macAlgorithm, 
                                           digestAlgorithm,
                                           contentType, 
                                           authenticatedAttributes, 
                                           unauthenticatedAttributes,
                                           macKey, 
                                           definiteLength);
    }

    public ASN1ObjectID getExposedContentType(){
        // Always reports the authenticated-data type. The caller's contentType is the inner type,
        // which is passed to the stream instead.
        return CMS.id_ct_authData;
    }

    public CMSAuthenticatedDataOutputConnector (
                                        CMSOutputConnector  out,
                                        OriginatorInfo originatorInfo,
                                        Vector recipientInfos,
                                        AlgorithmIdentifier macAlgorithm,
                                        AlgorithmIdentifier digestAlgorithm,
                                        ASN1ObjectID contentType,
                                        AttributeSet authenticatedAttributes,
                                       AttributeSet unauthenticatedAttribute,
                                        SymmetricKey macKey,
                                        boolean definiteLength)
        throws AlgorithmIdentifierException,InvalidInputException{
      // Same as the OutputStream form, except that the output is nested in another connector. The
      // matching input side is the connector constructor of CMSAuthenticatedDataInputStream, which
      // expects no outer ContentInfo wrapper.
      this.out = new CMSAuthenticatedDataOutputStream(
                                                      out, 
                                                      originatorInfo,
                                                      recipientInfos,
                                                      macAlgorithm, 
                                                      digestAlgorithm,
                                                      contentType, 
                                                      authenticatedAttributes, 
                                                      unauthenticatedAttribute,
                                                      macKey, 
                                                      definiteLength);
    }

    public OutputStream getOutputStream(){
        return out;
    }

    public CMSAuthenticatedDataOutputConnector (
              OutputStream out,
              Vector recipientInfos, 
              AlgorithmIdentifier macAlgorithm, 
              ASN1ObjectID contentType,
              SymmetricKey macKey,
              boolean definiteLength)
      throws AlgorithmIdentifierException,InvalidInputException {
       // Omits both the digest algorithm and the authenticated attributes.
       // CMSAuthenticatedDataInputStream accepts that pairing, but it rejects such data on reading
       // when contentType is not id_data, because authenticated attributes are then required.
       this(out,null,recipientInfos,
            macAlgorithm,null,
            contentType,null,null,
            macKey,definiteLength);
    }

   public CMSAuthenticatedDataOutputConnector (
              CMSOutputConnector out,
              Vector recipientInfos, 
              AlgorithmIdentifier macAlgorithm, 
              ASN1ObjectID contentType,
              SymmetricKey macKey,
              boolean definiteLength)
      throws AlgorithmIdentifierException,InvalidInputException  {
       // Connector-nested form of the short constructor, with the same null digest algorithm,
       // attributes and originator info, and the same reading rule for a contentType other than
       // id_data.
       this(out,null,recipientInfos,
            macAlgorithm,null,
            contentType,null,null,
            macKey,definiteLength);
    }
}
