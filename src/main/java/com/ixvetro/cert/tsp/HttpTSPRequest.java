package com.ixvetro.cert.tsp;

import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownServiceException;

/**
 * Provides a way to submit TSPTimeStampReqs using HTTP and receive
 * TSPTimeStampResp replies.
 *
 * @see com.ixvetro.cert.tsp.TSPTimeStampReq
 * @see com.ixvetro.cert.tsp.TSPTimeStampResp
 */
public class HttpTSPRequest {

    private URL url;
    private TSPTimeStampReq request;
    
    /**
     * The Content-Length header comes from the encoded request length; it is -1 if encoding fails.
     */
    private static void sendRequest(TSPTimeStampReq request, HttpURLConnection con) throws IOException {
        con.setDoOutput(true);
        con.setDoInput(true);
        con.setUseCaches(false);
        con.setRequestMethod("POST");

        // The media types here must match those in TSPContentHandlerFactory for the reply to be
        // decoded.
        con.setRequestProperty("Content-Type", "application/timestamp-query");
        con.setRequestProperty("Content-Length", 
                               String.valueOf(((TSPMessage)request).length()));

        OutputStream out = con.getOutputStream();
        out.write(Utils.toBytes(request));
        out.flush();
        out.close();
        // open the response before its content is read
        con.getInputStream();
    }

    /** Sends the TSPTimeStampReq supplied over the connection supplied using
     * HTTP POST method. 
     * <p>
     * This method accesses a remote server and may block indefinitely if
     * the server fails to respond.
     *
     * @param request the TSPTimeStampReq to send
     * @param con the connection to the server to send the request to
     * @return a TSPTimeStampResp containing the server's reply to the
     * request, or null if the reply does not have the time stamp reply
     * content type
     */
    public static TSPTimeStampResp getResponse(TSPTimeStampReq request, HttpURLConnection con)
                                         throws IOException {
        sendRequest(request, con);
        // getContentType may return null when the server sends no header, and that would throw
        // here.
        if (con.getContentType().equalsIgnoreCase("application/timestamp-reply")) {
            // What getContent returns depends on the installed content handler: a raw stream or an
            // already parsed response.
            Object contents = con.getContent();
            if (contents instanceof InputStream)
                return(new TSPTimeStampResp((InputStream)contents));
            else if (contents instanceof TSPTimeStampResp)
                return((TSPTimeStampResp)contents);
            else throw new UnknownServiceException("TSPTimeStampResp expected");
        } else return(null);
    }

    /**
     * Gets the TSPTimeStampReq associated with this object.
     *
     * @return the TSPTimeStampReq associated with this object
     */
    public TSPTimeStampReq getRequest() {
        return(request);
    }

    /** Sends the TSPTimeStampReq associated with this object to the URL 
     * associated with this object
     * using HTTP POST method.
     * <p>
     * This method accesses a remote server and may block indefinitely if
     * the server fails to respond.
     *
     * @return a TSPTimeStampResp containing the server's reply to the
     * request, or null if the reply does not have the time stamp reply
     * content type
     */
    public TSPTimeStampResp getResponse()
                                         throws IOException {
        HttpURLConnection con = (HttpURLConnection)url.openConnection();
        sendRequest(request, con);
        // The cast assumes TSPContentHandlerFactory is installed; without it getContent returns a
        // stream and the cast fails.
        if (con.getContentType().equalsIgnoreCase("application/timestamp-reply"))
            return((TSPTimeStampResp)con.getContent());
        else return(null);
    }

    /**
     * Creates a new HttpTSPRequest with the input TSPTimeStampReq and URL
     * associated with it.
     *
     * @param request the TSPTimeStampReq to send
     * @param url the URL to send it to
     */
    public HttpTSPRequest(TSPTimeStampReq request, URL url) {
        this.url = url;
        this.request = request;
    }

    /**
     * Reads one byte at a time, so no bytes of the body after the headers are consumed. Returns
     * the partial line at end of stream.
     */
    private String readLine(InputStream in) throws IOException {
        byte[] onebyte = new byte[1];
        String line = new String();
        while (true) {
            if (in.read(onebyte) != -1) {
                // Each byte is decoded with the platform charset, which is only reliable for ASCII
                // header bytes.
                line += new String(onebyte);
                if (line.endsWith("\r\n"))
                    // we read a \r\n, discard
                    return(line.substring(0, line.length()-2));
            } else return(line);
        } // while true
    }

    /** Constructs an HttpTSPRequest from an InputStream containing an
     * HTTP request with a TSPTimeStampReq as content.
     *
     * @param in the InputStream containing the HTTP request
     */
    public HttpTSPRequest(InputStream in) throws IOException {
        String line = readLine(in);
        if (line.startsWith("POST /")) {
            // parse all headers
            boolean hasContentType = false;
            // Headers end at the first empty line; the request body starts right after it.
            while (!line.equals("")) {
                line = readLine(in);
                if (line.toLowerCase().startsWith("content-type")) {
                    // Assumes exactly one space after the colon, as in "Content-Type:
                    // application/timestamp-query".
                    String contentType = line.substring("content-type: ".length());
                    if (!contentType.equalsIgnoreCase("application/timestamp-query"))
                        throw new TSPHttpException("Expected content type " +
                                "'application/timestamp-query', got '" +
                                contentType + "'");
                    hasContentType = true;
                }
            }
            if (!hasContentType)
                throw new TSPHttpException("Content-Type missing");
            else request = new TSPTimeStampReq(in);
        } else throw(new TSPHttpException("HTTP request method not supported"));
    }
}
