/*
 * Marks a certificate response body as a key update response; getType() reports
 * KEY_UPDATE_RESPONSE and PKICertRepMessage supplies the CA certificates, responses, parsing and
 * encoding.
 */
package com.ixvetro.cert.cmp;

import java.io.IOException;
import java.io.InputStream;

public class KeyUpdateResponse extends PKICertRepMessage {

    private static final Type TYPE =
            PKIMessageBody.Type.KEY_UPDATE_RESPONSE;

    public KeyUpdateResponse(CertResponse response) {
        super(response);
    }

    public KeyUpdateResponse() {
    }

    public Type getType() {
        return TYPE;
    }

    public KeyUpdateResponse(InputStream iStream) throws IOException {
        super(iStream);
    }


}
