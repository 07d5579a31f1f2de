/*
 * Holds a signing key pair types info entry: a list of AlgorithmIdentifier objects carried as an
 * ASN.1 SEQUENCE in the inherited raw value. decodeValue parses that SEQUENCE into algIDs when
 * decoded is clear, and encodeValue rebuilds the raw value from algIDs when encoded is clear.
 * addAlgID and getAlgIDs decode first, so they work on the current list.
 */
package com.ixvetro.cert.cmp.attribute;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.cmp.CMP;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class SignKeyPairTypesInfo extends InfoTypeAndValue {

    /**
     * Null until a list is built or when the raw value is null; otherwise the AlgorithmIdentifier
     * entries in encoded order.
     */
    Vector algIDs;

    private static final ASN1ObjectID oid = CMP.id_it_SignKeyPairTypes;


// -- constructors/factory
   
    public SignKeyPairTypesInfo(InputStream in) throws IOException {
       this();
       input(in);
    }
    public SignKeyPairTypesInfo() {
       super(oid);
       super.decoded = true;
    }
    /**
     * The existing Vector is emptied and reused, so a reference taken from getAlgIDs sees the
     * re-decoded list. A failed parse leaves decoded false and is rethrown as
     * StreamableOutputException.
     */
    protected void decodeValue() {
        if (!super.decoded) {
            if (getValue() != null) {
                try {
                    ASN1ConstructedInputStream in = new ASN1SequenceInputStream(Utils.toStream(getValue()));
                    if (algIDs == null) {
                        algIDs = new Vector();
                    } else {
                        algIDs.removeAllElements();
                    }
                    while (in.hasMoreData()) {
                        algIDs.addElement(new AlgorithmIdentifier(in));
                    }
                    in.terminate();
                } catch (IOException e) {
                    throw new StreamableOutputException(e.toString());
                }
            } else {
                algIDs = null;
            }
            super.decoded = true;
        }
    }
    public SignKeyPairTypesInfo(AlgorithmIdentifier algID) {
        this();
        addAlgID(algID);
    }
    /**
     * Decoding first keeps any entries from a received value, because encodeValue later rebuilds
     * the raw value only from algIDs.
     */
    public void addAlgID(AlgorithmIdentifier algID) {
        decodeValue();
        if (algIDs == null) algIDs = new Vector();
        algIDs.addElement(algID);
        super.encoded = false;
    }
    /**
     * An empty or null list stores a null raw value rather than an empty SEQUENCE; the flags are
     * set after setValue, so both end true.
     */
    protected void encodeValue() {
        if (!super.encoded) {
            if (algIDs != null && algIDs.size() > 0) {
                ASN1Sequence seq = new ASN1Sequence(algIDs);
                setValue(seq);
            } else {
                setValue(null);
            }
            super.encoded = true;
            super.decoded = true;
        }
    }
    /**
     * @return Vector containing AlgorithmIdentifier instances.
     */
    public Vector getAlgIDs() {
        // Returns the internal Vector itself, so changes made to it directly do not clear encoded.
        decodeValue();
        return algIDs;
    }
    /**
     * Entries are joined with ", ", so two IDs A and B give "SignKeyPairTypes { A, B }" and a null
     * list gives "SignKeyPairTypes {  }".
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("SignKeyPairTypes { ");
        if (algIDs != null) {
            int max = algIDs.size();
            for (int i=0; i<max; i++) {
               Object id = algIDs.elementAt(i);
               buf.append(id.toString());
               if (i < max-1) buf.append(", ");
            }
        }
        buf.append(" }");
        return buf.toString();
    }

}
