/*
 * Wraps a list of complete PKIMessage objects as a nested message body, encoded as a SEQUENCE of
 * those messages. input() reads each PKIMessage in turn until the SEQUENCE runs out, replacing the
 * list contents, and keeps the parsed SEQUENCE as the cached encoding; otherwise buildContent()
 * builds it from the list, and clearState() drops it.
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

public class NestedMessage extends PKIMessageBody {

    private transient ASN1Object encoded;

    /**
     * Never null, so buildContent() always has a list to encode; with no messages added it yields
     * an empty SEQUENCE.
     */
    private Vector nestedMessages = new Vector();
    
    private static final Type TYPE =
            PKIMessageBody.Type.NESTED_MESSAGE;
    
    public NestedMessage(PKIMessage msg) {
        nestedMessages.addElement(msg);
    }

    ASN1Object buildContent() {
        if (encoded == null) {
            encoded = new ASN1Sequence(nestedMessages);
        }
        return encoded;
    }

    void clearState() {
        encoded = null;
    }

    /**
     * Returns the live Vector the encoding is built from, not a copy.
     */
    public Vector getNestedMessage() {
        return nestedMessages;
    }

    public void input(InputStream iStream) throws IOException {
        resetEncoding();
        encoded = new ASN1Sequence(iStream);
        ASN1ConstructedInputStream stream =
                new ASN1SequenceInputStream(Utils.toStream(encoded));
        nestedMessages.removeAllElements();
        while (stream.hasMoreData()) {
            nestedMessages.addElement(new PKIMessage(stream));
        }
        stream.terminate();
    }

    public NestedMessage() {
    }

    /**
     * resetEncoding() invalidates the cached encoding after the list changes.
     */
    public void addPKIMessage(PKIMessage msg) {
        nestedMessages.addElement(msg);
        
        resetEncoding();
    }

    public String toString() {
        return ""+
                TYPE + " { "+
                "pkiMsg = " + Utils.toString(nestedMessages) + " }";
    }

    public Type getType() {
        return TYPE;
    }

    public NestedMessage(InputStream iStream) throws IOException {
        input(iStream);
    }

}
