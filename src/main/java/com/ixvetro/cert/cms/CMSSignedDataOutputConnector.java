package com.ixvetro.cert.cms;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.crypto.AlgorithmIdentifierException;

import java.io.OutputStream;
import java.util.Vector;

/**
 * Wraps a CMSSignedDataOutputStream; the content type it exposes is always id-signedData.
 */
public class CMSSignedDataOutputConnector implements CMSOutputConnector
{

    private CMSSignedDataOutputStream s;
    public ASN1ObjectID getExposedContentType()
    {
	return CMS.id_signedData;
    }


    public OutputStream getOutputStream()
    {
	return s;
    }


    /**
     * The stream's constructor does the work and can throw AlgorithmIdentifierException.
     * The stream takes the signer specs first, and its last argument means "encapsulate", so
     * externalSign is handed to it negated.
     */
    public CMSSignedDataOutputConnector(OutputStream out,
					Vector certs,
					Vector crls,
					Vector pkeys,
					ASN1ObjectID eci,
					boolean externalSign)
	throws AlgorithmIdentifierException
    {
	s = new CMSSignedDataOutputStream(out, pkeys, certs, crls, eci, !externalSign);
    }


    public CMSSignedDataOutputConnector(CMSOutputConnector out,
					Vector certs,
					Vector crls,
					Vector pkeys,
					ASN1ObjectID eci,
					boolean externalSign)
	throws AlgorithmIdentifierException
    {
	s = new CMSSignedDataOutputStream(out, pkeys, certs, crls, eci, !externalSign);
    }



}
