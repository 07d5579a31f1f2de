/*
 * Carries OCSP requests over HTTP in both directions. The stream constructor serves the receiving
 * side: it reads the request line, accepts only POST, scans headers up to the blank line, requires
 * the OCSP request content type, then parses the rest of the stream as an OCSPRequest. The other
 * constructor pairs a request with a URL for sending. Both getResponse methods post through
 * sendRequest and return null unless the reply has the OCSP response content type.
 */
package com.ixvetro.cert.ocsp;

import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownServiceException;

public class HttpOCSPRequest {
    private URL url;
    private OCSPRequest request;

    /**
     * Reads one byte at a time so nothing after the line is consumed and the body stays in the
     * stream. Strips the trailing CRLF; at end of stream it returns whatever was read, possibly
     * "".
     */
    private String readLine(InputStream in) throws IOException {
	byte b[]={0};
	String s=new String();
	while (in.read(b)!=-1) {
	    s=s+new String(b);
	    if (s.endsWith("\r\n"))
		return s.substring(0,s.length()-2);
	}
	return s;
    }

    public HttpOCSPRequest(InputStream in) throws IOException {
	String header=readLine(in);
	// Only POST requests are supported.
	if (header.startsWith("POST /")) {
	    boolean gotContentType=false;
	    // Stops at the blank line that closes the headers, or at end of stream, where readLine
	    // returns "".
	    while (!header.equals("")) {
		header=readLine(in);
		if (header.toLowerCase().startsWith("content-type")) {
		    // Assumes exactly one space after the colon, so "Content-Type:
		    // application/ocsp-request" yields "application/ocsp-request".
		    String type=header.substring("content-type: ".length());
		    if (type.equalsIgnoreCase("application/ocsp-request"))
			gotContentType=true;
		    else
			throw new InvalidHttpRequestException("Expected content type 'application/ocsp-request', got '"+type+"'");
		}
	    }
	    if (!gotContentType)
		throw new InvalidHttpRequestException("Content-Type missing");
	    this.request=new OCSPRequest(in);
	}
	else
	    throw new InvalidHttpRequestException("HTTP request method not supported");
    }

    public HttpOCSPRequest(OCSPRequest request, URL url) {
	this.url=url;
	this.request=request;
    }

    /**
     * Send the OCSP request over the given connection as an HTTP POST.
     */

    private static void sendRequest(OCSPRequest request, HttpURLConnection c) throws IOException {
	c.setDoOutput(true);
	c.setDoInput(true);
	c.setUseCaches(false);
	c.setRequestMethod("POST");
	c.setRequestProperty("Content-Type","application/ocsp-request");
	c.setRequestProperty("Content-Length",String.valueOf(request.length()));
	OutputStream out=c.getOutputStream();
	out.write(Utils.toBytes(request));
	out.flush();
	// Opening the input stream completes the request
	c.getInputStream();
    }

    public static OCSPResponse getResponse(OCSPRequest request, HttpURLConnection c) throws IOException {
	HttpOCSPRequest.sendRequest(request,c);
	String ct=c.getContentType();
	if (ct.equalsIgnoreCase("application/ocsp-response")) {
	    // Allow content to be either previous decoded (cached)
	    // or still in encoded form
	    Object ob=c.getContent();
	    // With OCSPContentHandlerFactory installed, getContent returns an OCSPResponse; otherwise
	    // a raw stream is parsed here.
	    if (ob instanceof InputStream)
		return new OCSPResponse((InputStream)ob);
	    if (ob instanceof OCSPResponse)
		return (OCSPResponse)ob;
	    throw new UnknownServiceException("OCSPResponse expected");
	}
	else
	    return null;
    }

    public OCSPResponse getResponse() throws IOException {
	URLConnection con=url.openConnection();
	HttpURLConnection c=(HttpURLConnection)con;
	sendRequest(request,c);
	String ct=c.getContentType();
	if (ct.equalsIgnoreCase("application/ocsp-response"))
	    return (OCSPResponse)c.getContent();
	else
	    return null;
    }

    public OCSPRequest getRequest() {
	return request;
    }
}
