package com.ixvetro.cert.cms;

import com.ixvetro.ASN1.ASN1ObjectID;

import java.io.IOException;
import java.io.InputStream;

/**
 * Gives stream access to a digestedData content read from a raw stream or from an outer connector,
 * for reading nested CMS layers.
 */
public class CMSDigestedDataInputConnector implements CMSInputConnector
{
    private CMSDigestedDataInputStream input;
    /**
        @return the actual input stream for reading the content bits
     */
    public InputStream getInputStream() { return input; }

    /**
        Create a CMSDigestedDataInputConnector under the given input stream
        @param dataIn Input stream containing a digestedData content
        encapsulation
     */
    public CMSDigestedDataInputConnector(InputStream dataIn)
    {
	// A raw stream is expected to start with the outer ContentInfo that carries the digestedData
	// type OID.
	input = new CMSDigestedDataInputStream(dataIn);
    }

    /**
        Create a CMSDigestedDataInputConnector under the given connector
        @param connector A CMSInputConnector encapsulated this content
     */
    public CMSDigestedDataInputConnector(CMSInputConnector connector)
    {
	// A connector's stream is positioned at the digestedData sequence itself, with no outer
	// ContentInfo.
	input = new CMSDigestedDataInputStream(connector);
    }

    /**
        @return The content type OID of the enclosed content
     */
    public ASN1ObjectID getEnclosedContentType() throws IOException
    {
	return input.getEnclosedContentType();
    }
}
