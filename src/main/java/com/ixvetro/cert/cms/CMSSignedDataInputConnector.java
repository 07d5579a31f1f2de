/*
 * Adapts CMSSignedDataInputStream to the CMSInputConnector interface by wrapping either a raw
 * stream or another connector's stream; asking for the enclosed content type parses the stream's
 * header.
 */
package com.ixvetro.cert.cms;

import com.ixvetro.ASN1.ASN1ObjectID;

import java.io.IOException;
import java.io.InputStream;

public class CMSSignedDataInputConnector implements CMSInputConnector
{
    private CMSSignedDataInputStream s;

    public InputStream getInputStream()
    {
	return s;
    }

    public CMSSignedDataInputConnector(InputStream is)
    {
	s = new CMSSignedDataInputStream(is);

    }

    public CMSSignedDataInputConnector(CMSInputConnector c)
    {
	s = new CMSSignedDataInputStream(c);
    }

    public ASN1ObjectID getEnclosedContentType() throws IOException
    {
	return s.getEnclosedContentType();
    }



}
