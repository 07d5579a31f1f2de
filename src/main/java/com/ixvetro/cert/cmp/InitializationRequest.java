/*
 * Marks a certificate request list, handled entirely by PKICertReqMessages, as an initialization
 * request through the fixed type that getType returns for every instance.
 */
package com.ixvetro.cert.cmp;

import java.io.IOException;
import java.io.InputStream;

public class InitializationRequest extends PKICertReqMessages {
   private static final PKIMessageBody.Type type;

   public InitializationRequest(CertReqMsg cReqMsg) {
      super(cReqMsg);
   }

   public InitializationRequest() {
   }

   public PKIMessageBody.Type getType() {
      return type;
   }

   public InitializationRequest(InputStream inStream) throws IOException {
      super(inStream);
   }

   static {
      type = PKIMessageBody.Type.INITIALIZATION_REQUEST;
   }
}
