/*
 * Marks a certificate request message body as a key update request, reporting KEY_UPDATE_REQUEST
 * from getType() while PKICertReqMessages holds, parses and encodes the requests.
 */
package com.ixvetro.cert.cmp;

import java.io.IOException;
import java.io.InputStream;

public class KeyUpdateRequest extends PKICertReqMessages {

    private static final Type TYPE =
        PKIMessageBody.Type.KEY_UPDATE_REQUEST;
    
    public KeyUpdateRequest(CertReqMsg msg) {
        super(msg);
    }

    public KeyUpdateRequest() {
    }

    public Type getType() {
        return TYPE;
    }

    public KeyUpdateRequest(InputStream iStream) throws IOException {
        super(iStream);
    }

}
