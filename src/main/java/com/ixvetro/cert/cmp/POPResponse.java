/*
 * Holds the integer answers of a proof-of-possession response body and converts them to and from a
 * SEQUENCE of INTEGERs. The encoding is cached in a field: input() stores the parsed sequence
 * there, and buildContent() builds it from the list when the field is empty. clearState() empties
 * the field so that the next buildContent() call rebuilds it. addResponse() and input() both call
 * resetEncoding() after changing the state.
 */
package com.ixvetro.cert.cmp;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Vector;

/**
 * POP response body (popdecr): a sequence of INTEGERs, each the decrypted randomInt of a
 * challenge, encoded in insertion order.
 */
public class POPResponse extends PKIMessageBody {

    private transient ASN1Object encoded;

    /**
     * BigInteger elements in insertion or wire order, which is also the encoded order.
     */
    private Vector responses = new Vector();

    private static final Type TYPE =
            PKIMessageBody.Type.POP_RESPONSE;

    public POPResponse(BigInteger r) {
        responses.addElement(r);
    }

    public POPResponse(InputStream iStream) throws IOException {
        input(iStream);
    }

    ASN1Object buildContent() {
        if (encoded == null) {
            ASN1Sequence seq = new ASN1Sequence();
            for (int i = 0; i < responses.size(); i++) {
                // The cast requires every element to be a BigInteger; each one is wrapped as an
                // INTEGER in list order.
                seq.addElement(new ASN1Integer((BigInteger) responses.elementAt(i)));
            }
            encoded = seq;
        }
        return encoded;
    }

    void clearState() {
        encoded = null;
    }

    /**
     * Returns the responses (BigInteger).
     */
    public Vector getResponses() {
        // Returns the live list rather than a copy.
        return responses;
    }

    /**
     * resetEncoding() invalidates the cached encoding after the list changes.
     */
    public void addResponse(BigInteger r) {
        responses.addElement(r);
        resetEncoding();
    }

    /**
     * Keeps the parsed sequence as encoding and replaces all responses.
     */
    public void input(InputStream iStream) throws IOException {
        resetEncoding();
        // Assigned after resetEncoding(), so the parsed sequence is what remains cached.
        encoded = new ASN1Sequence(iStream);
        ASN1ConstructedInputStream stream =
                new ASN1SequenceInputStream(Utils.toStream(encoded));
        // Replaces any response added by a constructor with the parsed values.
        responses.removeAllElements();
        while (stream.hasMoreData()) {
            // Reads one INTEGER per iteration until the sequence has no data left.
            responses.addElement(ASN1Integer.inputValue(stream));
        }
        stream.terminate();
    }

    public String toString() {
        return "" + TYPE + " { " +
                "responses = " + Utils.toString(responses) + " }";
    }

    public Type getType() {
        return TYPE;
    }
}
