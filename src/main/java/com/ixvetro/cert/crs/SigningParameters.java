/*
 * Holds the four values used to sign a message: the signer's private key, the signer's
 * certificate, a digest algorithm and a digest encryption algorithm. Each has a plain getter and
 * setter with no validation, so any of them may be null.
 */
package com.ixvetro.cert.crs;

import com.ixvetro.cert.X509;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.PrivateKey;

/**
 * CRSMessage objects encapsulate the message body in a PKCS#7/CMS SignedData object.  Signing parameters
 * for SignedData are stored in SigningParameters objects.
 *
 * @see CRSMessage
 * @see com.ixvetro.cert.crs.EnvelopingParameters
 * @see com.ixvetro.cert.X509
 * @see com.ixvetro.crypto.AlgorithmIdentifier
 * @see com.ixvetro.crypto.PrivateKey
 */
public class SigningParameters
{

    private PrivateKey signerKey = null;
    private X509 signerCert = null;
    private AlgorithmIdentifier digestAlgId = null;
    private AlgorithmIdentifier digestEncryptionAlgId;

    public void setDigestEncryptionAlgId(AlgorithmIdentifier algorithmidentifier)
    {
        digestEncryptionAlgId = algorithmidentifier;
    }

    public PrivateKey getSignerKey()
    {
        return signerKey;
    }

    public void setSignerKey(PrivateKey key)
    {
        signerKey = key;
    }

    public X509 getSignerCert()
    {
        return signerCert;
    }

    public AlgorithmIdentifier getDigestAlgId()
    {
        return digestAlgId;
    }

    public void setDigestAlgId(AlgorithmIdentifier algorithmidentifier)
    {
        digestAlgId = algorithmidentifier;
    }

    /**
     * Arguments map in order to signerKey, signerCert, digestAlgId and then digestEncryptionAlgId.
     * Swapping the two algorithm identifiers still compiles but stores each in the other's field.
     */
    public SigningParameters(PrivateKey key, X509 x509, AlgorithmIdentifier algorithmidentifier, AlgorithmIdentifier algorithmidentifier1)
    {
        digestEncryptionAlgId = null;
        signerKey = key;
        signerCert = x509;
        digestAlgId = algorithmidentifier;
        digestEncryptionAlgId = algorithmidentifier1;
    }

    public void setSignerCert(X509 x509)
    {
        signerCert = x509;
    }

    public AlgorithmIdentifier getDigestEncryptionAlgId()
    {
        return digestEncryptionAlgId;
    }
}
