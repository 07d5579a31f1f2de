/*
 * Represents a key agreement proof of possession as a single POPOPrivKey choice, built from an
 * encrypted key, a DH MAC or a subsequent-message type, or read from a stream. The accessors
 * delegate to that POPOPrivKey, and getSubsequentMsgType() turns its integer back into a
 * SubsequentMsg. encode() hands out the POPOPrivKey itself as the ASN.1 form, cached in a
 * transient field that clearEncoded() empties and input() refills.
 */
package com.ixvetro.cert.cmp;

import com.ixvetro.ASN1.ASN1Object;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

/**
 * Proof of possession for a key agreement key; wraps one POPOPrivKey holding an encrypted key, a subsequent
 * message type or a DH MAC.
 */
public class KeyAgreementPOP extends ProofOfPossession {
    
    private POPOPrivKey message;

    private transient ASN1Object encoded;
    
    private static final Type TYPE =
            ProofOfPossession.Type.KEY_AGREEMENT;
    
    public KeyAgreementPOP(EncryptedValue value) {
        message = new POPOPrivKey(value);
    }

    public void input(InputStream iStream) throws IOException {
        message = new POPOPrivKey(iStream);
        // The cache is assigned after markChanged(), so it ends up holding the newly read message
        // whatever that call does to it.
        markChanged();
        encoded = message;
    }

    public byte[] getDHMac() {
        return message.getDHMac();
    }

    public KeyAgreementPOP(byte[] dhMac) {
        message = new POPOPrivKey(dhMac);
    }

    public String toString() {
        return "" + TYPE + " " +
                (message != null ? message.toString() : "= null");
    }

    public EncryptedValue getEncryptedKey() {
        return message.getThisMessage();
    }

    public Type getType() {
        return TYPE;
    }

    void clearEncoded() {
        encoded = null;
    }

    public KeyAgreementPOP(SubsequentMsg msgType) {
        message = new POPOPrivKey(BigInteger.valueOf(msgType.getValue()));
    }

    public SubsequentMsg getSubsequentMsgType() {
        BigInteger val = message.getSubsequentMsg();
        // Null means the POPOPrivKey holds no subsequent-message choice; only 0 and 1 are mapped,
        // e.g. 1 gives CHALLENGE_RESP and 2 throws IllegalStateException.
        if (val == null) return null;
        
        if (val.equals(BigInteger.valueOf(0)))
            return SubsequentMsg.ENCR_CERT;
        else if (val.equals(BigInteger.valueOf(1)))
            return SubsequentMsg.CHALLENGE_RESP;
        else throw new IllegalStateException(
                "Unknown subsequentMessage type: " + val);
    }

    public KeyAgreementPOP(InputStream iStream) throws IOException {
        input(iStream);
    }

    /**
     * Lazily caches the message itself as the encoded form; clearEncoded() resets the cache.
     */
    ASN1Object encode() {
        if (encoded == null) {
            encoded = message;
        }
        return encoded;
    }
}
