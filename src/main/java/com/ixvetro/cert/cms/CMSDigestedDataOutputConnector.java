package com.ixvetro.cert.cms;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;

import java.io.OutputStream;

/**
 CMSDigestedDataOutputConnector lets you create a CMSDigestedData
 object where the enclosed data is identified by an ASN.1 OID which
 is not necessarily understood at the output side.

 The output stream it provides digests the data written to it and
 feeds it into the underlying stream or connector.
 */
public class CMSDigestedDataOutputConnector implements CMSOutputConnector 
{
    /**
     * Writes an enclosed content of any type OID as digestedData, on top of a raw stream or of
     * another output connector.
     */
    private CMSDigestedDataOutputStream output;

    public OutputStream getOutputStream()
    {
        return output;
    }

    public ASN1ObjectID getExposedContentType()
    {
        return CMS.id_digestedData;
    }

    public CMSDigestedDataOutputConnector(OutputStream connectTo, 
	AlgorithmIdentifier digestAlg,
	ASN1ObjectID enclosedType, boolean detached)
		throws AlgorithmIdentifierException
    {
        // Writing to a raw stream adds the outer ContentInfo wrapper; when writing into a
        // connector, the connector's own stream provides that wrapper.
        output = new CMSDigestedDataOutputStream(
		connectTo, digestAlg, enclosedType, detached);
    }

    public CMSDigestedDataOutputConnector(CMSOutputConnector encapsulate, 
	AlgorithmIdentifier digestAlg,
	ASN1ObjectID enclosedType, boolean detached)
		throws AlgorithmIdentifierException
    {
        output = new CMSDigestedDataOutputStream(
		encapsulate, digestAlg, enclosedType, detached);
    }
}
