package com.ixvetro.cert.cms;

import com.ixvetro.ASN1.ASN1ObjectID;

import java.io.IOException;
import java.io.InputStream;

/**
 * An Input Connector class for CMS messages.
 *
 **/
 
public interface CMSInputConnector {

  /**
   * This method retreives an InputStream from the InputConnector.
   * This InputStream will probably be a CMSInputStream (i.e. it will implement
   * the enclose-unenclose interface.  Whether one can get a CMSInputStream from
   * this method depends on how the InputConnector was constructed, and what the
   * object is an an input source.  See documentation for, e.g. CMS InputStream
   * class.
   */
  InputStream getInputStream();
  
  /**
   * This method returns the content type of the enclosed material.  If the
   * constructor for a CMSSignedDataStreamOutput set the flag that data is not
   * encapsulated in the CMS structure, then this method will return the OID
   * of data.
   */
  ASN1ObjectID getEnclosedContentType() throws IOException;
			
	}
