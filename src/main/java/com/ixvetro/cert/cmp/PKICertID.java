/*
 * Identifies a certificate by issuer GeneralName and serial number, encoded as SEQUENCE { issuer,
 * INTEGER serialNo }. The SEQUENCE is built lazily by toAsn1() or kept from input(), and output()
 * and length() both go through it. equals() and hashCode() work on the serialized bytes, so two
 * IDs match when their encodings match byte for byte.
 */
package com.ixvetro.cert.cmp;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.GeneralName;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

public class PKICertID implements ASN1Object {

    private ASN1Object encoded;

    private GeneralName issuer;
    private BigInteger serialNo;
    
    public void output(OutputStream oStream) throws IOException {
        toAsn1().output(oStream);
    }

    public void input(InputStream iStream) throws IOException {
        // The cache is cleared before parsing so the freshly read SEQUENCE replaces it; the issuer
        // must precede the serial INTEGER in the stream.
        clearCache();
        encoded = new ASN1Sequence(iStream);
        ASN1ConstructedInputStream stream =
                new ASN1SequenceInputStream(Utils.toStream(encoded));
        issuer = new GeneralName(stream);
        serialNo = ASN1Integer.inputValue(stream);
        stream.terminate();
    }

    public BigInteger getSerialNo() {
        return serialNo;
    }

    public int hashCode() {
        // Hashes the encoded bytes turned into a String, so IDs that equals() accepts, having
        // identical bytes, also get equal hash codes.
        return new String(Utils.toBytes(this)).hashCode();
    }

    public PKICertID(GeneralName issuer, BigInteger serialNo) {
        this.issuer = issuer;
        this.serialNo = serialNo;
    }

    public boolean equals(Object obj) {
        if ((obj == null) || !(obj instanceof PKICertID)) return false;
        byte[] obj1,obj2;
        obj1 = Utils.toBytes(this);
        obj2 = Utils.toBytes((PKICertID) obj);
        return Utils.areEqual(obj1, obj2);
    }

    private ASN1Object toAsn1() {
        if (encoded == null) {
            ASN1Sequence seq = new ASN1Sequence();
            seq.addElement(issuer);
            seq.addElement(new ASN1Integer(serialNo));
            encoded = seq;
        }
        return encoded;
    }

    public String toString() {
        return "{ issuer = "+issuer+", serialNo = "+serialNo+" }";
    }

    public int length() {
        return toAsn1().length();
    }

    private void clearCache() {
        encoded = null;
    }

    public PKICertID(InputStream iStream) throws IOException {
        input(iStream);
    }

    public GeneralName getIssuer() {
        return issuer;
    }

    public PKICertID() {
    }

}
