/*
 * Represents a key encipherment proof of possession with the same structure as the key agreement
 * form: one POPOPrivKey built from an encrypted key or a subsequent-message type, or parsed from a
 * stream. encode() returns that POPOPrivKey as the ASN.1 value, cached in a transient field that
 * clearEncoded() empties and input() refills.
 */
package com.ixvetro.cert.cmp;

import com.ixvetro.ASN1.ASN1Object;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

/**
 * Proof of possession for a key encipherment key; same POPOPrivKey layout and caching as the key agreement
 * variant.
 */
public class KeyEnciphermentPOP extends ProofOfPossession {

    private POPOPrivKey message;

    private transient ASN1Object encoded;
    
    private static final Type TYPE =
            ProofOfPossession.Type.KEY_ENCIPHERMENT;
    
    public SubsequentMsg getSubsequentMsgType() {
        BigInteger val = message.getSubsequentMsg();
        // Null when no subsequent-message integer is present; 0 maps to ENCR_CERT, 1 to
        // CHALLENGE_RESP, and any other value, e.g. 5, throws IllegalStateException.
        if (val == null) return null;
        
        if (val.equals(BigInteger.valueOf(0)))
            return SubsequentMsg.ENCR_CERT;
        else if (val.equals(BigInteger.valueOf(1)))
            return SubsequentMsg.CHALLENGE_RESP;
        else throw new IllegalStateException(
                "Unknown subsequentMessage type: " + val);
    }

    ASN1Object encode() {
        if (encoded == null) {
            encoded = message;
        }
        return encoded;
    }

    public KeyEnciphermentPOP(EncryptedValue value) {
        message = new POPOPrivKey(value);
    }

    void clearEncoded() {
        encoded = null;
    }

    public Type getType() {
        return TYPE;
    }

    public void input(InputStream iStream) throws IOException {
        message = new POPOPrivKey(iStream);
        markChanged();
        // Set after markChanged() so the cache holds the new message whatever that call resets.
        encoded = message;
    }

    public KeyEnciphermentPOP(SubsequentMsg msgType) {
        message = new POPOPrivKey(BigInteger.valueOf(msgType.getValue()));
    }

    public String toString() {
        return "" + TYPE + " " +
                (message != null ? message.toString() : "= null");
    }

    public EncryptedValue getEncryptedKey() {
        return message.getThisMessage();
    }

    public KeyEnciphermentPOP(InputStream iStream) throws IOException {
        input(iStream);
    }
}
