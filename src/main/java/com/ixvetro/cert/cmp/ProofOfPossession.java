package com.ixvetro.cert.cmp;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base class for the proofs of possession of a certificate request (RFC 4211):
 * <pre>
 * ProofOfPossession ::= CHOICE {
 *     raVerified        [0] NULL,
 *     signature         [1] POPOSigningKey,
 *     keyEncipherment   [2] POPOPrivKey,
 *     keyAgreement      [3] POPOPrivKey }
 * </pre>
 * [0] and [1] are implicit; [2] and [3] are explicit, because POPOPrivKey
 * is itself a CHOICE.
 */
public abstract class ProofOfPossession implements ASN1Object {

    /**
     * Cached tagged form, built from encode() on the first output or length call.
     */
    private transient ASN1Object tagged;

    protected ProofOfPossession() {
    }

    /**
     * Returns the kind of this proof of possession.
     */
    public abstract Type getType();

    public abstract void input(InputStream in) throws IOException;

    /**
     * Returns the untagged encoding: ASN1Null, POPOSigningKey or POPOPrivKey.
     */
    abstract ASN1Object encode();

    /**
     * Clears the subclass's cached encoding.
     */
    abstract void clearEncoded();

    /**
     * Drops the cached tagged encoding; called when the contents change.
     */
    void markChanged() {
        // Both caches go, because the tagged form wraps the subclass encoding; keeping either
        // would emit stale content.
        tagged = null;
        clearEncoded();
    }

    private ASN1Object tagged() {
        if (tagged == null) {
            int value = getType().getValue();
            // Tags 0 and 1 replace the inner tag, so raVerified encodes as [0] with empty content.
            // Tags 2 and 3 wrap the whole POPOPrivKey in a constructed [n].
            tagged = (value <= 1) ? ASN1Utils.addImplicitTag(encode(), value)
                    : new ASN1GenericConstructed(encode(), value);
        }
        return tagged;
    }

    public void output(OutputStream out) throws IOException {
        tagged().output(out);
    }

    public int length() {
        return tagged().length();
    }

    /**
     * Reads a proof of possession of any kind; the context tag picks the subclass.
     */
    public static ProofOfPossession inputInstance(ASN1ConstructedInputStream in) throws IOException {
        int tag = in.getCurrentTag();
        switch (tag) {
        case 0:
            // The implicit [0] hides the NULL tag. Restoring 0x05 lets RAVerifiedPOP read it as a
            // plain NULL.
            in.setCurrentTag(0x05);
            return new RAVerifiedPOP(in);
        case 1:
            // Likewise, 0x10 restores the SEQUENCE tag of POPOSigningKey.
            in.setCurrentTag(0x10);
            return new SignaturePOP(in);
        case 2:
        case 3:
            // Opens the explicit [2] or [3] wrapper. The subclass reads the inner CHOICE, and
            // terminate closes the wrapper.
            ASN1ConstructedInputStream c = new ASN1ConstructedInputStream(in, tag);
            ProofOfPossession p = (tag == 2) ? (ProofOfPossession) new KeyEnciphermentPOP(c)
                    : new KeyAgreementPOP(c);
            c.terminate();
            return p;
        default:
            throw new ASN1FormatException("Unexpected ProofOfPossession tag " + tag);
        }
    }

    /**
     * Typesafe proof of possession kinds; each value is the context tag used on the wire.
     */
    public static class Type {
        public static final Type RA_VERIFIED = new Type(0);
        public static final Type SIGNATURE = new Type(1);
        public static final Type KEY_ENCIPHERMENT = new Type(2);
        public static final Type KEY_AGREEMENT = new Type(3);

        private int value;

        private Type(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public String toString() {
            switch (value) {
            case 0: return "raVerified";
            case 1: return "signature";
            case 2: return "keyEncipherment";
            }
            // Every value other than 0 to 2 prints keyAgreement. Only the four constants exist,
            // since the constructor is private.
            return "keyAgreement";
        }
    }
}
