/*
 * A revocation reply with an empty body: output encloses zero bytes and parsing ignores the body,
 * so all its information travels in the signed attributes handled by the base class.
 */
package com.ixvetro.cert.crs;

import java.io.IOException;
import java.io.InputStream;

public class CRSRevRepMessage extends CRSMessage {

  protected byte[] getMessageContents()  throws IOException {
    return new byte[0];
  }
  
  protected void parseMessage(byte[] msgBytes) throws IOException {
    return;
  }
  
  public CRSRevRepMessage(SigningParameters sigParams,EnvelopingParameters envParams) {
    // Message type 26, which inputInstance maps back to this class.
    super(0,26,sigParams,envParams);
  }
  public CRSRevRepMessage() {
    this(null,null);
  }
  
   public CRSRevRepMessage(InputStream input) throws IOException {
    this(null,null);
    
    input(input);
  }
  
   public String toString() {
       StringBuffer buf=new StringBuffer();
       
       buf.append(attributesToString());
       buf.append("\n");
       
       return buf.toString();
       
     }
}
