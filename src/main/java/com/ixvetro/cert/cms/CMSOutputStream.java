package com.ixvetro.cert.cms;

import com.ixvetro.ASN1.ASN1ObjectID;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * CMSOutputStream is the super class for all OutputStream in CMS .
 * They must be terminated after use.
 * This class also gives access to the contentType of the CMSMessage
 * as opposed to the contentType of the CMSStream.
 */
public abstract class CMSOutputStream extends FilterOutputStream
{

  /**
   * This method returns the ExposedContentType. If this stream is reading from
   * a Content, the contentType of the Content is returned. Otherwise, the
   * ExposedContentType for CMS Stream being read from is returned.
   */
  public abstract ASN1ObjectID getExposedContentType();

  /**
   * This method finishes the appending of content.
   * @exception IOException Thrown any error occur in the call.
   */
  public abstract void terminate() throws IOException;

  /**
   * oStream becomes the FilterOutputStream target. Subclasses still need terminate after the last
   * write to finish the content.
   */
  public CMSOutputStream (OutputStream oStream)
  {
    super(oStream);
  }
}
