package com.ixvetro.cert.cms;

import com.ixvetro.ASN1.ASN1ObjectID;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 *  Base class for input streams that will (as appropriate)
 *  unenclose (input data upward).
 *
 *
 **/
 
public abstract class CMSInputStream extends FilterInputStream {
	
  public abstract void terminate() throws IOException;
  public abstract ASN1ObjectID getEnclosedContentType() throws IOException;
  
  /**
   * Wraps the stream supplying the encoded message; reads pass through unless a subclass overrides
   * them.
   */
  public CMSInputStream(InputStream is){
	super(is);
	}

	}
