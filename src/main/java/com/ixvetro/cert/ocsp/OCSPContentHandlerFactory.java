package com.ixvetro.cert.ocsp;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.ContentHandlerFactory;
import java.net.URLConnection;

/**
 If this class is installed as the <code>URLConnection</code>
 content handler factory, then OCSP-encoded response data can be
 fetched and parsed as <code>OCSPResponse</code>es. <code>
 OCSPResponse</code>s are constructed from the connection's input
 stream for the content type <code>application/ocsp-response</code>.
 @see OCSPResponse
 */
public class OCSPContentHandlerFactory implements ContentHandlerFactory {
  static class OCSPResponseContentHandler extends ContentHandler {
    // Return an OCSPResponse object by parsing the data from the
    // connection in.
    public Object getContent(URLConnection in) throws IOException {
      // Parses the whole response from the connection's input stream.
      return new OCSPResponse(in.getInputStream());
    }
  }

  public OCSPContentHandlerFactory() {
  }

  public ContentHandler createContentHandler(String s) {
    // Exact, case-sensitive match. For any other type, returning null lets URLConnection fall back
    // to its default handler.
    if (s.equals("application/ocsp-response"))
      return new OCSPResponseContentHandler();
    else
      return null;
  }
}
