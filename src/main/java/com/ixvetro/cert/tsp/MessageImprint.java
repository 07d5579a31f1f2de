package com.ixvetro.cert.tsp;

import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.MessageDigest;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Provides an encapsulation of a message imprint.
 */
public class MessageImprint implements ASN1Object {

    private AlgorithmIdentifier hashAlgorithm;
    private byte[] hashedMessage;

    private ASN1Sequence encodedSequence;
    
    /**
     * Reads a message imprint from a stream
     */
    public void input(InputStream is) throws IOException {
        // Exactly two elements are accepted: the AlgorithmIdentifier sequence, then the OCTET
        // STRING digest.
        ASN1Sequence seq = new ASN1Sequence(is);
        if (seq.size() != 2)
            throw new TSPFormatException("Invalid format for messageImprint field");
        hashAlgorithm = new AlgorithmIdentifier((ASN1Sequence)
                                                seq.elementAt(0));
        // The cache is not cleared here, so an encoding built earlier survives a later input call.
        hashedMessage = ((ASN1OctetString)seq.elementAt(1)).getValue();
    }

    public MessageImprint(InputStream is) throws IOException {
        input(is);
    }

    /** NOT Synchronized */
    private ASN1Sequence encode()
        throws IOException {
        // Built once and never rebuilt, because no method changes the fields after construction.
        if (encodedSequence != null) return(encodedSequence);
        ASN1Sequence seq = new ASN1Sequence();
        if (hashAlgorithm != null)
            seq.addElement(hashAlgorithm);
        else throw new TSPFormatException("hashAlgorithm field not set");
        if (hashedMessage != null)
            seq.addElement(new ASN1OctetString(hashedMessage));
        else throw new TSPFormatException("hashedMessage field not set");
        encodedSequence = seq;
        return(encodedSequence);
    }

    public byte[] getHashedMessage() {
        // Returns a copy so callers cannot change the stored digest. Throws if hashedMessage is
        // null.
        return((byte[])(hashedMessage.clone()));
    }

    /** NOT Synchronized */
    private byte[] digest(byte[] msg) throws  AlgorithmIdentifierException {
        MessageDigest md = MessageDigest.getInstance(hashAlgorithm);
        return(md.computeDigest(msg));
    }

    /**
     * Gets the length of this object.
     *
     * @return the length of this object, or -1 if an error occurs while
     * encoding this object
     */
    public int length() {
        // Encoding errors are reported as -1 instead of being thrown.
        try {
            return(encode().length());
        } catch (Exception e) {
            return(-1);
        }
    }

    /**
     * Encodes and writes this MessageImprint to a stream.
     *
     * @param os the stream to write this MessageImprint to
     */
    public void output(OutputStream os) throws IOException {
        encode().output(os);
    }

    /**
     * Gets the hash algorithm used for this MessageImprint.
     *
     * @return the hash algorithm used for this MessageImprint
     */
    public AlgorithmIdentifier getHashAlgorithm() {
        return(hashAlgorithm);
    }

    /** Constructs a new MessageImprint from the specified arguments by 
     * allocating the hashedMessage field to the appropriate contents.
     *
     * @param hashAlgorithm the hash algorithm used to hash the message
     * @param msg the message, or its digest
     * @param useDigest true if the raw message is to be passed in the
     * msg field, false if a digest is to be passed in the msg field
     * @throws AlgorithmIdentifierException if an error occurs while
     * creating or using the hash algorithm specified by hashAlgorithm
     */
    public MessageImprint(AlgorithmIdentifier hashAlgorithm,
                          byte[] msg,
                          boolean useDigest)
        throws AlgorithmIdentifierException {
        this.hashAlgorithm = hashAlgorithm;
        // With useDigest true, msg is hashed with hashAlgorithm; otherwise msg is taken as the
        // digest itself and copied.
        if (useDigest)
            this.hashedMessage = digest(msg);
        else this.hashedMessage = (byte[])msg.clone();
    }

    /** Returns a text representation of this MessageImprint.
     *
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("{ hashAlgorithm = ");
        buf.append(hashAlgorithm);
        buf.append(", hashedMessage = ");
        buf.append(Utils.toHexString(hashedMessage));
        buf.append(" }");
        return(buf.toString());
    }
    
    private void invalidateCache() {
        encodedSequence = null;
    }

    /** Equality; two MessageImprints are equal if they contain identical DER
     * encodings.
     */
    public boolean equals(Object o) {
        if (o == this)
            return(true);
        else if (o == null || o.getClass() != this.getClass())
            return(false);
        else {
            MessageImprint mi = (MessageImprint)o;
            // Compares full encodings, so both the algorithm and the digest must match.
            return(com.ixvetro.utils.Utils.areEqual(
                       com.ixvetro.utils.Utils.toBytes(this),
                       com.ixvetro.utils.Utils.toBytes(mi)));
        }
    }
}
