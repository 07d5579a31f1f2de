/*
 * Maps the two time-stamp MIME types to content handlers; each handler builds a TSPTimeStampReq or
 * TSPTimeStampResp by parsing the connection's input stream when getContent is called, and any
 * other type gets null.
 */
package com.ixvetro.cert.tsp;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.ContentHandlerFactory;
import java.net.URLConnection;

/**
 * Content handler factory to handle URL access to TSP resources.
 * Use {@link java.net.URLConnection#setContentHandlerFactory}.
 *
 */

public class TSPContentHandlerFactory implements ContentHandlerFactory {

    static class TSPRequestContentHandler extends ContentHandler {
	public Object getContent(URLConnection uc) throws IOException {
	    return(new TSPTimeStampReq(uc.getInputStream()));
	}
    }
    
    static class TSPResponseContentHandler extends ContentHandler {
	public Object getContent(URLConnection uc) throws IOException {
	    return(new TSPTimeStampResp(uc.getInputStream()));
	}
    }

    public ContentHandler createContentHandler(String mimeType) {
	// Matching is exact and case-sensitive, so a type such as "Application/Timestamp-Reply" or one
	// with parameters appended yields null.
	if (mimeType.equals("application/timestamp-query"))
	    return(new TSPRequestContentHandler());
	else if (mimeType.equals("application/timestamp-reply"))
	    return(new TSPResponseContentHandler());
	else return(null);
    }
}
