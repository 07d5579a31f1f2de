/*
 * Serves EnvelopedData content through a decrypting stream built at construction from a private
 * key and recipient certificate; getEnclosedContentType delegates to it, parsing the header and
 * matching the recipient on first use.
 */
package com.ixvetro.cert.cms;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.cert.X509;
import com.ixvetro.crypto.PrivateKey;

import java.io.IOException;
import java.io.InputStream;

/**************************************************************************
 * 
 * CMSEnvelopedDataInputConnector provides a CMSInputConnector for reading
 * the content of an EnvelopedData object through a
 * {@link CMSEnvelopedDataInputStream}.
 *	
 */

public class CMSEnvelopedDataInputConnector implements CMSInputConnector
{
  private CMSEnvelopedDataInputStream inputStream;

	public InputStream getInputStream()
	{
		return inputStream;
	}
	/*-------------------------------------------------------------------*/

	public ASN1ObjectID getEnclosedContentType() throws IOException {
		return inputStream.getEnclosedContentType();
	}


	/**
	 * The connector's stream is read as a bare EnvelopedData sequence, with no outer ContentInfo.
	 */
	public CMSEnvelopedDataInputConnector(CMSInputConnector enclosed, PrivateKey pkey, X509 cert)
	{
		inputStream = new CMSEnvelopedDataInputStream(enclosed, pkey, cert);
	}

	/**
	 * The raw stream must begin with a ContentInfo of type envelopedData, or parsing throws
	 * InvalidInputException.
	 */
	public CMSEnvelopedDataInputConnector(InputStream enclosed, PrivateKey pkey, X509 cert)
	{
		inputStream = new CMSEnvelopedDataInputStream(enclosed, pkey, cert);
	}

}
