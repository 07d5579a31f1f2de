/*
 * Holds a revocation passphrase info entry whose value is an EncryptedValue. The inherited encoded
 * and decoded flags drive lazy conversion between the inherited raw value and the encryptedValue
 * field. getEncValue and toString decode on demand, and encodeValue copies the field back into the
 * raw value.
 */
package com.ixvetro.cert.cmp.attribute;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.cert.cmp.CMP;
import com.ixvetro.cert.cmp.EncryptedValue;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

public class RevPassphraseInfo extends InfoTypeAndValue {

    private EncryptedValue encryptedValue;

    private static final ASN1ObjectID oid = CMP.id_it_RevPassphrase;

    /**
     * A null raw value decodes to a null EncryptedValue. decoded is set only after a parse
     * succeeds, and a failure is rethrown as StreamableOutputException.
     */
    protected void decodeValue() {
        if (!super.decoded) {
            if (getValue() != null) {
                try {
                    encryptedValue = new EncryptedValue(Utils.toStream( getValue()));
                } catch (IOException e) {
                    throw new StreamableOutputException(e.toString());
                }
            } else {
                encryptedValue = null;
            }
            super.decoded = true;
        }
    }

    public String toString() {
        StringBuffer s = new StringBuffer();
        s.append("RevocationPassphrase { ");
        s.append(getEncValue());
        s.append(" }");
        return s.toString();
    }

    public EncryptedValue getEncValue() {
        decodeValue();
        return encryptedValue;
    }

    /**
     * Clearing encoded makes the next encodeValue store encValue as the raw value.
     */
    public RevPassphraseInfo(EncryptedValue encValue) {
        this();
        encryptedValue = encValue;
        super.encoded = false;
    }

    public RevPassphraseInfo(InputStream in) throws IOException {
        this();
        input(in);
    }

    public RevPassphraseInfo() {
        super(oid);
        super.decoded = true;
    }

    protected void encodeValue() {
        if (!super.encoded) {
            setValue(encryptedValue);
            super.encoded = true;
            super.decoded = true;
        }
    }

}
