package com.ixvetro.cert.cms;

import com.ixvetro.ASN1.ASN1ObjectID;

import java.io.OutputStream;

/**
 * Used by CMS to connect an endpoint to a content-OutputStream.
 */
public interface CMSOutputConnector
{
/**
* Returns the stream content is written to.
*/
  public OutputStream getOutputStream();
/**
* Returns what the ContentType of the outermost ContentInfo is.
*/
  public ASN1ObjectID getExposedContentType();
}
