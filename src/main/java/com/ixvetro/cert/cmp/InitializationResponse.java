/*
 * Marks a certificate response message, handled entirely by PKICertRepMessage, as an
 * initialization response through the fixed type that getType returns for every instance.
 */
package com.ixvetro.cert.cmp;

import java.io.IOException;
import java.io.InputStream;

public class InitializationResponse extends PKICertRepMessage {
   private static final PKIMessageBody.Type type;

   public InitializationResponse(CertResponse cResponse) {
      super(cResponse);
   }

   public InitializationResponse() {
   }

   public PKIMessageBody.Type getType() {
      return type;
   }

   public InitializationResponse(InputStream inStream) throws IOException {
      super(inStream);
   }

   static {
      type = PKIMessageBody.Type.INITIALIZATION_RESPONSE;
   }
}
