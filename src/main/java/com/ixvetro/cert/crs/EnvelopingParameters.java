package com.ixvetro.cert.crs;

import com.ixvetro.cert.X509;
import com.ixvetro.crypto.AlgorithmIdentifier;

/**
 * CRSMessage objects encapsulate the encrypted message body as PKCS#7/CMS EnvelopedData objects.
 * Encryption parameters are stored in EnvelopingParameters objects.
 *
 * @see CRSMessage
 * @see com.ixvetro.cert.crs.SigningParameters
 * @see com.ixvetro.cert.X509
 * @see com.ixvetro.crypto.AlgorithmIdentifier
 */
public class EnvelopingParameters
{

    /**
     * Holds the recipient certificate and content-encryption algorithm used to envelope a
     * CRSMessage.
     */
    private X509 recipientCert = null;
    private AlgorithmIdentifier encryptionAlgId = null;

    public EnvelopingParameters(X509 x509, AlgorithmIdentifier algorithmidentifier)
    {
        recipientCert = x509;
        encryptionAlgId = algorithmidentifier;
    }

    public AlgorithmIdentifier getEncryptionAlgId()
    {
        return encryptionAlgId;
    }

    public X509 getRecipientCert()
    {
        return recipientCert;
    }

    public void setRecipientCert(X509 x509)
    {
        recipientCert = x509;
    }

    public void setEncryptionAlgId(AlgorithmIdentifier algorithmidentifier)
    {
        encryptionAlgId = algorithmidentifier;
    }
}
