/*
 * Gives java.net URL connections a content handler that turns application/pkcs7-mime bodies into
 * CRS message objects through CRSMessage.inputInstance.
 */
package com.ixvetro.cert.crs;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.ContentHandlerFactory;
import java.net.URLConnection;

/**
 * Implements the ContentHandlerFactory interface to create a ContentHandler for CRS messages.
 * 
 * @see java.net.ContentHandlerFactory
 */

public class CRSContentHandlerFactory implements ContentHandlerFactory {

    public CRSContentHandlerFactory() {
    }

    static class CRSResponseContentHandler extends ContentHandler {
        public Object getContent(URLConnection con) throws IOException {
            return CRSMessage.inputInstance(con.getInputStream());
        }

    }

    public ContentHandler createContentHandler(String mimeType) {
        // The match is exact and case-sensitive; any other type returns null, so this factory
        // offers no handler for it.
        if (mimeType.equals("application/pkcs7-mime")) {
            return new CRSResponseContentHandler();
        }

        return null;
    }
}
