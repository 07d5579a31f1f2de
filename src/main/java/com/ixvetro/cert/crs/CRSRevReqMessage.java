/*
 * Models a certificate revocation request body holding an issuer name, a serial number and a
 * reason, plus an optional passphrase and comment. getMessageContents writes these as an ASN.1
 * sequence in that order, and parseMessage reads them back through the setters, so both must keep
 * the same element order and tags. Every getter and setter first checks the inherited isEncrypted
 * flag and throws CRSException while the contents are enveloped. Each setter then calls the
 * inherited updateEncapsulatedContents. Issuer, serial and reason are required, and their getters
 * throw CRSFormatException when unset, while passphrase and comment may be null.
 */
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

public class CRSRevReqMessage extends CRSMessage
{

    /**
     * Optional field; when null, getMessageContents leaves its element out of the encoded
     * sequence.
     */
    private String comment;
    private BigInteger serialNumber;
    /**
     * Optional like comment: a null passphrase adds no element to the sequence.
     */
    private String passphrase;
    private X500Name issuerName;
    private CRLReason reason;

    /**
     * Creates an empty request with no signing or enveloping parameters. Issuer, serial and reason
     * must be set before getMessageContents can succeed.
     */
    public CRSRevReqMessage()
    {
        this(null, null);
    }

    public CRSRevReqMessage(SigningParameters signingParameters, EnvelopingParameters envelopingParameters)
    {
        super(0, 25, signingParameters, envelopingParameters);
    }

    public CRSRevReqMessage(X500Name issuerName, BigInteger serialNumber, CRLReason reason, SigningParameters signingParameters, EnvelopingParameters envelopingParameters)
    {
        this(issuerName, serialNumber, reason, null, null, signingParameters, envelopingParameters);
    }

    public CRSRevReqMessage(X500Name issuerName, BigInteger serialNumber, CRLReason reason, String passphrase, SigningParameters signingParameters, EnvelopingParameters envelopingParameters)
    {
        this(issuerName, serialNumber, reason, passphrase, null, signingParameters, envelopingParameters);
    }

    /**
     * Chains to the parameter constructor first, then assigns the fields directly. The encryption
     * check and updateEncapsulatedContents calls in the setters are therefore not run here.
     */
    public CRSRevReqMessage(X500Name issuerName, BigInteger serialNumber, CRLReason reason, String passphrase, String comment, SigningParameters signingParameters, EnvelopingParameters envelopingParameters)
    {
        this(signingParameters, envelopingParameters);
        this.issuerName = issuerName;
        this.serialNumber = serialNumber;
        this.reason = reason;
        this.passphrase = passphrase;
        this.comment = comment;
    }

    /**
     * Builds an empty request, then hands the stream to the inherited input method; an IOException
     * from reading propagates out of the constructor.
     */
    public CRSRevReqMessage(InputStream in)
        throws IOException
    {
        this(null, null);
        input(in);
    }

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
        // Null means the field was never set or parsed; failing here lets getMessageContents stop
        // before it writes a partial sequence.
        if (issuerName == null)
        {
            throw new CRSFormatException("issuerName is a required field.");
        } else
        {
            return issuerName;
        }
    }

    protected byte[] getMessageContents()
        throws IOException
    {
        // The element order issuer, serial, reason must match the fixed reads at the start of
        // parseMessage. Issuer and serial go through their getters, so an unset one throws
        // CRSFormatException here and an encrypted message throws CRSException.
        ASN1Sequence contents = new ASN1Sequence();
        contents.addElement(getIssuerName());
        contents.addElement(new ASN1Integer(getSerialNumber()));
        contents.addElement(reason);
        String passphrase = getPassphrase();
        if (passphrase != null)
        {
            // The bytes use the platform default charset, and parseMessage rebuilds the string
            // with the same default, so non-ASCII text round-trips only when both sides share that
            // default.
            contents.addElement(new ASN1OctetString(passphrase.getBytes()));
        }
        String comment = getComment();
        if (comment != null)
        {
            // Tag 19 must match the case 19 branch in parseMessage, or reading the message back
            // fails.
            contents.addElement(new ASN1String(comment, 19));
        }
        return Utils.toBytes(contents);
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
    protected void parseMessage(byte contents[])
        throws IOException
    {
        // Each constructor call below consumes one element from the sequence stream, so the three
        // required reads must stay in this order.
        ASN1ConstructedInputStream in = new ASN1SequenceInputStream(new ByteArrayInputStream(contents));
        // These setters throw CRSException when isEncrypted reports true, so parsing only succeeds
        // on contents that are not enveloped.
        setIssuerName(new X500Name(in));
        setSerialNumber((new ASN1Integer(in)).getValue());
        setReason(new CRLReason(in));
        // Optional elements may come in either order, so a comment followed by a passphrase parses
        // the same as the reverse. A repeated tag replaces the earlier value, because each case
        // just calls the setter again.
        while (in.hasMoreData()) 
        {
            switch (in.getCurrentTag())
            {
            default:
                throw new CRSFormatException("Unexpected element in revocation request.");

            case 4:
                setPassphrase(new String((new ASN1OctetString(in)).getValue()));
                break;

            case 19:
                setComment((new ASN1String(in)).getValue());
                break;
            }
        }
        in.terminate();
    }

    public void setComment(String comment)
    {
        if (isEncrypted())
        {
            throw new CRSException("Enveloped data must be decrypted before contents  can be modified.");
        } else
        {
            this.comment = comment;
            // Runs after the field is assigned so updateEncapsulatedContents sees the new value;
            // every setter keeps this same order.
            updateEncapsulatedContents();
            return;
        }
    }

    public void setIssuerName(X500Name issuerName)
    {
        if (isEncrypted())
        {
            throw new CRSException("Enveloped data must be decrypted before contents  can be modified.");
        } else
        {
            this.issuerName = issuerName;
            updateEncapsulatedContents();
            return;
        }
    }

    public void setPassphrase(String passphrase)
    {
        if (isEncrypted())
        {
            throw new CRSException("Enveloped data must be decrypted before contents  can be modified.");
        } else
        {
            this.passphrase = passphrase;
            updateEncapsulatedContents();
            return;
        }
    }

    public void setSerialNumber(BigInteger serialNumber)
    {
        if (isEncrypted())
        {
            throw new CRSException("Enveloped data must be decrypted before contents  can be modified.");
        } else
        {
            this.serialNumber = serialNumber;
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

    public void setReason(CRLReason reason)
    {
        if (isEncrypted())
        {
            throw new CRSException("Enveloped data must be decrypted before contents  can be modified.");
        } else
        {
            this.reason = reason;
            updateEncapsulatedContents();
            return;
        }
    }

    /**
     * Reads the fields directly rather than through the getters, so unset required fields print as
     * empty text instead of throwing.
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
            // The serial is printed in base 16, so a serial of 255 shows as ff.
            stringbuffer.append(serialNumber != null ? serialNumber.toString(16) : "");
            stringbuffer.append("\n");
            stringbuffer.append("Reason: ");
            // The reason shows as the integer from getValue, not as a name.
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
