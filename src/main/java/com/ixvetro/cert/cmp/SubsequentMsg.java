package com.ixvetro.cert.cmp;

/**
 * SubsequentMessage of RFC 4211, used by the key encipherment and key
 * agreement proofs of possession.
 */
public final class SubsequentMsg {

    /** The certificate is returned encrypted (encrCert). */
    public static final SubsequentMsg ENCR_CERT = new SubsequentMsg(0);

    /** A challenge-response exchange follows (challengeResp). */
    public static final SubsequentMsg CHALLENGE_RESP = new SubsequentMsg(1);

    /**
     * The SubsequentMessage INTEGER code. The constructor is private, so only the two constants
     * above exist.
     */
    private int value;

    private SubsequentMsg(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
