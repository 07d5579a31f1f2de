/*
 * Lets an enveloping stage be chained onto either a raw OutputStream or another CMS connector.
 * Every constructor passes its arguments straight to the matching CMSEnvelopedDataOutputStream
 * constructor. getOutputStream returns that one stream: the caller writes plaintext into it and
 * must close it to finish the structure. The exposed content type is always the enveloped-data
 * OID.
 */
package com.ixvetro.cert.cms;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.cert.AttributeSet;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;

import java.io.OutputStream;
import java.util.Vector;

/**
 * An Enveloped Data Output Connector class.
 * An OutputConnector for Encryption (Enveloping) of data
 *
 **/
 
public class CMSEnvelopedDataOutputConnector implements CMSOutputConnector {

    /**
     * Created once by the constructor; all encryption and encoding happen inside this stream.
     */
    private CMSEnvelopedDataOutputStream outputStream;

  public ASN1ObjectID getExposedContentType() {
	return CMS.id_envelopedData;
	}

  public CMSEnvelopedDataOutputConnector(OutputStream os,
		ASN1ObjectID contentType,
		AlgorithmIdentifier contentAlgID,
		Vector recipientInfos)
		throws AlgorithmIdentifierException {
	    // This four-argument form takes the stream's defaults: indefinite-length encoding, no
	    // originator info and no unprotected attributes.
	    outputStream=new CMSEnvelopedDataOutputStream(os,contentType,
		contentAlgID,recipientInfos);
	}

  /**
   * The connector-based forms build a nested stream that writes into the outer connector's stream
   * and hands termination on to it.
   */
  public CMSEnvelopedDataOutputConnector(CMSOutputConnector os,
		ASN1ObjectID contentType,
		AlgorithmIdentifier contentAlgID,
		Vector recipientInfos,
		boolean indefinite,
		OriginatorInfo origInfo,
		AttributeSet unprotectedAttrs)
		throws AlgorithmIdentifierException {
	    outputStream=new CMSEnvelopedDataOutputStream(os,contentType,
		contentAlgID,recipientInfos,indefinite,origInfo,unprotectedAttrs);
	}

  public CMSEnvelopedDataOutputConnector(OutputStream os,
		ASN1ObjectID contentType,
		AlgorithmIdentifier contentAlgID,
		Vector recipientInfos,
		boolean indefinite,
		OriginatorInfo origInfo,
		AttributeSet unprotectedAttrs)
		throws AlgorithmIdentifierException {
	    outputStream=new CMSEnvelopedDataOutputStream(os,contentType,
		contentAlgID,recipientInfos,indefinite,origInfo,unprotectedAttrs);
	}

  public CMSEnvelopedDataOutputConnector(CMSOutputConnector os,
		ASN1ObjectID contentType,
		AlgorithmIdentifier contentAlgID,
		Vector recipientInfos,
		boolean indefinite)
		throws AlgorithmIdentifierException {
	    outputStream=new CMSEnvelopedDataOutputStream(os,contentType,
		contentAlgID,recipientInfos,indefinite);
	}

  public OutputStream getOutputStream() {
	return outputStream;
	}

			
	}
