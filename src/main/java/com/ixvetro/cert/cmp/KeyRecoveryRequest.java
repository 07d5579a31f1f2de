/*
 * Marks a certificate request message body as a key recovery request; holding, parsing and
 * encoding the CertReqMsg list are all inherited from PKICertReqMessages.
 */
package com.ixvetro.cert.cmp;

import java.io.IOException;
import java.io.InputStream;

public class KeyRecoveryRequest extends PKICertReqMessages {

    private static final Type TYPE =
        PKIMessageBody.Type.KEY_RECOVERY_REQUEST;
    
    public KeyRecoveryRequest(CertReqMsg msg) {
        super(msg);
    }

    public KeyRecoveryRequest() {
    }

    public Type getType() {
        return TYPE;
    }

    public KeyRecoveryRequest(InputStream iStream) throws IOException {
        super(iStream);
    }

}
