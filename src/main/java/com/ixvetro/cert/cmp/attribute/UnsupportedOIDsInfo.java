/*
 * Holds an unsupported OIDs info entry: a list of object identifiers carried as an ASN.1 SEQUENCE
 * in the inherited raw value. decodeValue fills oids from that SEQUENCE when decoded is clear, and
 * encodeValue writes oids back as a SEQUENCE when encoded is clear. getOIDs decodes before
 * returning the list.
 */
package com.ixvetro.cert.cmp.attribute;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.cmp.CMP;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class UnsupportedOIDsInfo extends InfoTypeAndValue {

    /**
     * Never null; cleared and refilled in place on each decode.
     */
    Vector oids = new Vector();

    private static final ASN1ObjectID oid = CMP.id_it_UnsupportedOIDs;


// -- constructors/factory
   
    public UnsupportedOIDsInfo(InputStream in) throws IOException {
       this();
       input(in);
    }
    public UnsupportedOIDsInfo() {
       super(oid);
       super.decoded = true;
    }
    /**
     * A parse failure is rethrown as StreamableOutputException and leaves decoded false, so the
     * next call retries.
     */
    protected void decodeValue() {
        if (!super.decoded) {
            try {
                ASN1ConstructedInputStream in = new ASN1SequenceInputStream(Utils.toStream(getValue()));
                oids.removeAllElements();
                while (in.hasMoreData()) {
                    oids.addElement(new ASN1ObjectID(in));
                }
                in.terminate();
            } catch (IOException e) {
                throw new StreamableOutputException(e.toString());
            }
            super.decoded = true;
        }
    }
    public UnsupportedOIDsInfo(ASN1ObjectID oid) {
        this();
        addOID(oid);
    }
    public void addOID(ASN1ObjectID oid) {
        oids.addElement(oid);
        encoded = false;
    }
    /**
     * A SEQUENCE is always stored, so an empty list encodes as an empty SEQUENCE; the flags are
     * set after setValue so both end true.
     */
    protected void encodeValue() {
        if (!super.encoded) {
            ASN1Sequence seq = new ASN1Sequence(oids);
            setValue(seq);
            super.encoded = true;
            super.decoded = true;
        }
    }
    /**
     * Entries are joined with ", ", so two OIDs A and B give "UnsupportedOIDs { A, B }".
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("UnsupportedOIDs { ");
        int max = oids.size();
        for (int i=0; i<max; i++) {
            Object oid = oids.elementAt(i);
            buf.append(oid.toString());
            if (i<max-1) buf.append(", ");
        }
        buf.append(" }");
        return buf.toString();
    }
    /**
     * Returns the internal Vector itself, so changes made to it directly do not clear encoded.
     */
    public Vector getOIDs() {
        decodeValue();
        return oids;
    }

}
