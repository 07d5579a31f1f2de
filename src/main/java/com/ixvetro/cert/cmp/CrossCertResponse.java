/*
 * Marks a certificate response message, handled entirely by PKICertRepMessage, as a
 * cross-certification response through the fixed type that getType returns for every instance.
 */
package com.ixvetro.cert.cmp;

import java.io.IOException;
import java.io.InputStream;

public class CrossCertResponse extends PKICertRepMessage {
   private static final PKIMessageBody.Type type;

   public CrossCertResponse(CertResponse cResponse) {
      super(cResponse);
   }

   public CrossCertResponse() {
   }

   public PKIMessageBody.Type getType() {
      return type;
   }

   public CrossCertResponse(InputStream inStream) throws IOException {
      super(inStream);
   }

   static {
      type = PKIMessageBody.Type.CROSS_CERT_RESPONSE;
   }
}
