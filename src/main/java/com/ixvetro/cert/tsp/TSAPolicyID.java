package com.ixvetro.cert.tsp;

import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Provides a way to use a TSA policy ID with a TSPTimeStampReq, and in Tokens.
 */
public class TSAPolicyID implements ASN1Object {
    
    /**
     * Null only when it was passed in as null; toString and output then fail.
     */
    private ASN1ObjectID policyId;
    
    /** Returns a text representation of this TSAPolicyID
     */
    public String toString() {
        return(policyId.toString());
    }
    /** Creates a new TSAPolicyID with the object ID specified
     *
     * @param id the object ID to use
     */
    public TSAPolicyID(ASN1ObjectID id) throws IOException {
        this.policyId = id;
    }

    /**
     * Gets the object ID for this TSAPolicyID
     *
     * @return an ASN1ObjectID representing the object ID of this TSAPolicyID
     */
    public ASN1ObjectID getID() {
        return(policyId);
    }

    /**
     * Gets the length of this TSAPolicyID
     *
     * @return the length of this TSAPolicyID, or -1 if an error occurs while
     * extracting the object ID
     */
    public int length() {
        // Returns -1 on any failure, matching MessageImprint.length.
        try {
            return(policyId.length());
        } catch (Exception e) {
            return(-1);
        }
    }

    /** Creates a new TSAPolicyID from data available from a stream. The
     * object IDs starts at the point in the stream at which this
     * constructor is called
     *
     * @param is the stream available containing the object ID for this
     * TSAPolicyID
     */
    public TSAPolicyID(InputStream is) throws IOException {
        input(is);
    }

    public void input(InputStream is) throws IOException {
        policyId = new ASN1ObjectID(is);
    }

    /**
     * Writes the object ID representing this TSAPolicyID to a stream.
     *
     * @param os the stream to write the object ID to
     * @throws IOException if an error occurs while writing to the stream
     */
    public void output(OutputStream os) throws IOException {
        policyId.output(os);
    }

    /** Equality; two TSAPolicyIDs are equal if and only if they contain identical
     * DER encodings.
     */
    public boolean equals(Object o) {
        if (o == this)
            return(true);
        else if (o == null || o.getClass() != this.getClass())
            return(false);
        else {
            TSAPolicyID p = (TSAPolicyID)o;
            // Equality is on serialized bytes, so two IDs with the same OID are equal whichever
            // way they were built.
            return(com.ixvetro.utils.Utils.areEqual(
                       com.ixvetro.utils.Utils.toBytes(this),
                       com.ixvetro.utils.Utils.toBytes(p)));
        }
    }
}
