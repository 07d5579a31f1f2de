package com.ixvetro.cert.crs;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1String;
import com.ixvetro.cert.CRLReason;
import com.ixvetro.cert.X500Name;
import com.ixvetro.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

/**
 * A certificate revocation request: issuer name, serial number and reason are required, while
 * passphrase and comment are optional. Every field accessor refuses to work while the message is
 * still enveloped.
 */
public class CRSRevReqMessage extends CRSMessage
{

    private String comment;
    private BigInteger serialNumber;
    private String passphrase;
    private X500Name issuerName;
    private CRLReason reason;

    public CRSRevReqMessage()
    {
        this(null, null);
    }

    public CRSRevReqMessage(SigningParameters signingparameters, EnvelopingParameters envelopingparameters)
    {
        // The two integer arguments are passed through to CRSMessage unchanged.
        super(0, 25, signingparameters, envelopingparameters);
    }

    public CRSRevReqMessage(X500Name x500name, BigInteger bigint, CRLReason crlreason, SigningParameters signingparameters, EnvelopingParameters envelopingparameters)
    {
        this(x500name, bigint, crlreason, null, null, signingparameters, envelopingparameters);
    }

    public CRSRevReqMessage(X500Name x500name, BigInteger bigint, CRLReason crlreason, String s, SigningParameters signingparameters, EnvelopingParameters envelopingparameters)
    {
        this(x500name, bigint, crlreason, s, null, signingparameters, envelopingparameters);
    }

    /**
     * Assigns the fields directly rather than through the setters, so no encrypted check or
     * updateEncapsulatedContents call happens during construction.
     */
    public CRSRevReqMessage(X500Name x500name, BigInteger bigint, CRLReason crlreason, String s, String s1, SigningParameters signingparameters, EnvelopingParameters envelopingparameters)
    {
        this(signingparameters, envelopingparameters);
        issuerName = x500name;
        serialNumber = bigint;
        reason = crlreason;
        passphrase = s;
        comment = s1;
    }

    /**
     * Field values are filled in by parseMessage, which input reaches through the superclass.
     */
    public CRSRevReqMessage(InputStream inputstream)
        throws IOException
    {
        this(null, null);
        // The fields are still null at this point, so the input must supply all three required
        // fields or the getters will throw later.
        input(inputstream);
    }

    /**
     * Returns null when no comment was set or parsed; only the encrypted state is an error.
     */
    public String getComment()
        throws CRSFormatException
    {
        if (isEncrypted())
        {
            throw new CRSException("Enveloped data must be decrypted before contents  can be read.");
        } else
        {
            return comment;
        }
    }

    public X500Name getIssuerName()
        throws CRSFormatException
    {
        if (isEncrypted())
        {
            throw new CRSException("Enveloped data must be decrypted before contents  can be read.");
        }
        if (issuerName == null)
        {
            throw new CRSFormatException("issuerName is a required field.");
        } else
        {
            return issuerName;
        }
    }

    /**
     * Encodes the body as a SEQUENCE of issuer name, INTEGER serial and reason, followed by an
     * optional OCTET STRING passphrase and an optional PrintableString (tag 19) comment.
     * parseMessage depends on exactly this order.
     */
    protected byte[] getMessageContents()
        throws IOException
    {
        ASN1Sequence asn1sequence = new ASN1Sequence();
        // The getters are used instead of the fields so that a missing required field raises
        // CRSFormatException instead of encoding a null.
        asn1sequence.addElement(getIssuerName());
        asn1sequence.addElement(new ASN1Integer(getSerialNumber()));
        asn1sequence.addElement(reason);
        String s = getPassphrase();
        if (s != null)
        {
            // Uses the platform default charset; parseMessage decodes with new String(byte[]), so
            // both sides must use the same default for non-ASCII passphrases to survive.
            asn1sequence.addElement(new ASN1OctetString(s.getBytes()));
        }
        String s1 = getComment();
        if (s1 != null)
        {
            // Tag 19 must match the case 19 branch in parseMessage, or the comment is skipped when
            // the message is read back.
            asn1sequence.addElement(new ASN1String(s1, 19));
        }
        return Utils.toBytes(asn1sequence);
    }

    public String getPassphrase()
        throws CRSFormatException
    {
        if (isEncrypted())
        {
            throw new CRSException("Enveloped data must be decrypted before contents  can be read.");
        } else
        {
            return passphrase;
        }
    }

    public BigInteger getSerialNumber()
        throws CRSFormatException
    {
        if (isEncrypted())
        {
            throw new CRSException("Enveloped data must be decrypted before contents  can be read.");
        }
        if (serialNumber == null)
        {
            throw new CRSFormatException("serialNumber is a required field.");
        } else
        {
            return serialNumber;
        }
    }

    /**
     * Reads the three required elements in a fixed order, then any trailing optional elements by
     * tag. Unknown trailing tags are rejected.
     */
    protected void parseMessage(byte abyte0[])
        throws IOException
    {
        ASN1ConstructedInputStream asn1constructedinputstream = new ASN1SequenceInputStream(new ByteArrayInputStream(abyte0));
        setIssuerName(new X500Name(asn1constructedinputstream));
        setSerialNumber((new ASN1Integer(asn1constructedinputstream)).getValue());
        setReason(new CRLReason(asn1constructedinputstream));
        // The optional elements may appear in either order. If one appears twice, the later
        // occurrence overwrites the earlier one.
        while (asn1constructedinputstream.hasMoreData()) 
        {
            switch (asn1constructedinputstream.getCurrentTag())
            {
            default:
                throw new CRSFormatException("Unexpected element in revocation request.");

            case 4: // '\004'
                // Tag 4 is an ASN.1 OCTET STRING, decoded here with the platform default charset.
                setPassphrase(new String((new ASN1OctetString(asn1constructedinputstream)).getValue()));
                break;

            case 19: // '\023'
                setComment((new ASN1String(asn1constructedinputstream)).getValue());
                break;
            }
        }
        // Closes the sequence reader once all elements have been read.
        asn1constructedinputstream.terminate();
    }

    public void setComment(String s)
    {
        if (isEncrypted())
        {
            throw new CRSException("Enveloped data must be decrypted before contents  can be modified.");
        } else
        {
            comment = s;
            // Every setter rebuilds the encapsulated content, so each call re-encodes the body.
            // Setting a required field to null is allowed here but makes the next encoding fail.
            updateEncapsulatedContents();
            return;
        }
    }

    public void setIssuerName(X500Name x500name)
    {
        if (isEncrypted())
        {
            throw new CRSException("Enveloped data must be decrypted before contents  can be modified.");
        } else
        {
            issuerName = x500name;
            updateEncapsulatedContents();
            return;
        }
    }

    public void setPassphrase(String s)
    {
        if (isEncrypted())
        {
            throw new CRSException("Enveloped data must be decrypted before contents  can be modified.");
        } else
        {
            passphrase = s;
            updateEncapsulatedContents();
            return;
        }
    }

    public void setSerialNumber(BigInteger bigint)
    {
        if (isEncrypted())
        {
            throw new CRSException("Enveloped data must be decrypted before contents  can be modified.");
        } else
        {
            serialNumber = bigint;
            updateEncapsulatedContents();
            return;
        }
    }

    public CRLReason getReason()
        throws CRSFormatException
    {
        if (isEncrypted())
        {
            throw new CRSException("Enveloped data must be decrypted before contents  can be read.");
        }
        if (reason == null)
        {
            throw new CRSFormatException("reason is a required field.");
        } else
        {
            return reason;
        }
    }

    public void setReason(CRLReason crlreason)
    {
        if (isEncrypted())
        {
            throw new CRSException("Enveloped data must be decrypted before contents  can be modified.");
        } else
        {
            reason = crlreason;
            updateEncapsulatedContents();
            return;
        }
    }

    /**
     * Reads the fields directly, bypassing the getters, so a message with missing fields can still
     * be printed without throwing. The serial number is printed in hex, for example 255 becomes
     * "ff".
     */
    public String toString()
    {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append(attributesToString());
        stringbuffer.append("\n");
        if (isEncrypted())
        {
            stringbuffer.append("{Contents Encrypted}");
            stringbuffer.append("\n");
        } else
        {
            stringbuffer.append("Issuer: ");
            stringbuffer.append(issuerName != null ? issuerName.toString() : "");
            stringbuffer.append("\n");
            stringbuffer.append("Serial Number: ");
            stringbuffer.append(serialNumber != null ? serialNumber.toString(16) : "");
            stringbuffer.append("\n");
            stringbuffer.append("Reason: ");
            stringbuffer.append(reason != null ? Integer.toString(reason.getValue()) : "");
            stringbuffer.append("\n");
            stringbuffer.append("Passphrase: ");
            stringbuffer.append(passphrase != null ? passphrase : "");
            stringbuffer.append("\n");
            stringbuffer.append("Comment: ");
            stringbuffer.append(comment != null ? comment : "");
            stringbuffer.append("\n");
        }
        return stringbuffer.toString();
    }
}
