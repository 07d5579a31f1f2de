/*
 * Marks a certificate request list, handled entirely by PKICertReqMessages, as a
 * cross-certification request through the fixed type that getType returns for every instance.
 */
package com.ixvetro.cert.cmp;

import java.io.IOException;
import java.io.InputStream;

public class CrossCertRequest extends PKICertReqMessages {
   private static final PKIMessageBody.Type type;

   public CrossCertRequest(CertReqMsg cReqMsg) {
      super(cReqMsg);
   }

   public CrossCertRequest() {
   }

   public PKIMessageBody.Type getType() {
      return type;
   }

   public CrossCertRequest(InputStream inStream) throws IOException {
      super(inStream);
   }

   static {
      type = PKIMessageBody.Type.CROSS_CERT_REQUEST;
   }
}
