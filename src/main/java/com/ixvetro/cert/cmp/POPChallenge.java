/*
 * Holds the challenges of a proof-of-possession challenge body and converts them to and from a
 * SEQUENCE. The encoding is cached in a field: input() stores the parsed sequence there, and
 * buildContent() fills it from the list when it is empty. clearState() empties it so the next
 * buildContent() rebuilds it.
 */
package com.ixvetro.cert.cmp;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * POP challenge body (popdecc): a sequence of Challenges, encoded in insertion order.
 */
public class POPChallenge extends PKIMessageBody {

    private transient ASN1Object encoded;

    /**
     * Kept in insertion or wire order; this order is the encoded order.
     */
    private Vector challenges = new Vector();

    private static final Type TYPE =
            PKIMessageBody.Type.POP_CHALLENGE;

    public POPChallenge(Challenge c) {
        challenges.addElement(c);
    }

    public POPChallenge(InputStream iStream) throws IOException {
        input(iStream);
    }

    ASN1Object buildContent() {
        if (encoded == null) {
            // The list itself is handed to the sequence, so the encoding follows the list order.
            encoded = new ASN1Sequence(challenges);
        }
        return encoded;
    }

    void clearState() {
        encoded = null;
    }

    public Vector getChallenges() {
        // Returns the live list rather than a copy.
        return challenges;
    }

    /**
     * resetEncoding() invalidates the cached encoding after the list changes.
     */
    public void addChallenge(Challenge c) {
        challenges.addElement(c);
        resetEncoding();
    }

    /**
     * Keeps the parsed sequence as encoding and replaces all challenges.
     */
    public void input(InputStream iStream) throws IOException {
        resetEncoding();
        // Assigned after resetEncoding(), so the parsed sequence is what stays cached.
        encoded = new ASN1Sequence(iStream);
        ASN1ConstructedInputStream stream =
                new ASN1SequenceInputStream(Utils.toStream(encoded));
        // Clears any challenge added by a constructor, so the list holds only parsed entries.
        challenges.removeAllElements();
        while (stream.hasMoreData()) {
            // Each Challenge consumes one element of the sequence from the stream.
            challenges.addElement(new Challenge(stream));
        }
        stream.terminate();
    }

    public String toString() {
        return "" + TYPE + " { " +
                "challenges = " + Utils.toString(challenges) + " }";
    }

    public Type getType() {
        return TYPE;
    }
}
