package com.ixvetro.cert.crs;

import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownServiceException;

/**
 * CRSMessage objects are carried in ANS.1 Data Content Type data objects within an HTTP request or response
 * as follows:
 * <BR>
 * <BR>POST /&lt;crs_host>/&lt;cad> HTTP/1.0
 * <BR>Content-Type: application/octet-string
 * <BR>Content-Length: &lt;message_length>
 * <BR>
 * <BR>&lt;CRSMessage bytes>
 * <BR>
 * <BR>HTTP/1.0 200 OK
 * <BR>Content-Type: application/pkcs7-mime
 * <BR>Content-Length: &lt;message_length>
 * <BR>
 * <BR>&lt;CRSMessage bytes>
 * </p>
 * <p>
 * The call <CODE>HttpCRSRequest(InputStream).getRequest</CODE> takes a POST request
 * and returns a CRSMessage object representing the request.
 * </p>
 *
 * @see CRSMessage
 */
public class HttpCRSRequest
{

    /**
     * Sends a CRSMessage to a CRS URL, or parses an incoming HTTP POST on the server side.
     */
    private URL url;
    private CRSMessage request;

    public HttpCRSRequest(CRSMessage crsmessage, URL url1)
    {
        url = url1;
        request = crsmessage;
    }

    public CRSMessage getResponse()
        throws IOException
    {
        HttpURLConnection httpurlconnection = (HttpURLConnection) url.openConnection();
        writeRequest(request, httpurlconnection);
        // getContentType returns null when the server sends no Content-Type header, which yields
        // null here. Any other content type also yields null instead of a message.
        if ("application/pkcs7-mime".equalsIgnoreCase(httpurlconnection.getContentType()))
        {
            // An InputStream returned from getContent is parsed, as in the static overload.
            Object obj = httpurlconnection.getContent();
            if (obj instanceof InputStream)
            {
                return CRSMessage.inputInstance((InputStream) obj);
            }
            return (CRSMessage) obj;
        } else
        {
            return null;
        }
    }

    private static void writeRequest(CRSMessage crsmessage, HttpURLConnection httpurlconnection)
        throws IOException
    {
        httpurlconnection.setDoOutput(true);
        httpurlconnection.setDoInput(true);
        httpurlconnection.setUseCaches(false);
        httpurlconnection.setRequestMethod("POST");
        httpurlconnection.setRequestProperty("Content-Type", "application/octet-string");
        // The declared length comes from crsmessage.length() and must equal the number of bytes
        // written below, or the server reads a truncated or padded body.
        httpurlconnection.setRequestProperty("Content-Length", String.valueOf(crsmessage.length()));
        OutputStream outputstream = httpurlconnection.getOutputStream();
        outputstream.write(Utils.toBytes(crsmessage));
        outputstream.flush();
        outputstream.close();
        // Opening the input stream is what actually sends the request and reads the response
        // headers, which the content-type checks that follow depend on.
        httpurlconnection.getInputStream();
    }

    public static CRSMessage getResponse(CRSMessage crsmessage, HttpURLConnection httpurlconnection)
        throws IOException
    {
        writeRequest(crsmessage, httpurlconnection);
        if ("application/pkcs7-mime".equalsIgnoreCase(httpurlconnection.getContentType()))
        {
            Object obj = httpurlconnection.getContent();
            if (obj instanceof InputStream)
            {
                return CRSMessage.inputInstance((InputStream) obj);
            }
            if (obj instanceof CRSMessage)
            {
                return (CRSMessage) obj;
            } else
            {
                throw new UnknownServiceException("CRSMessage expected");
            }
        } else
        {
            return null;
        }
    }

    public CRSMessage getRequest()
    {
        return request;
    }

    /**
     * Reads one byte at a time so that no body bytes beyond the header line are consumed from the
     * stream. Each byte is turned into a String separately, so multi-byte characters in headers
     * are not preserved. At end of stream it returns the partial line without stripping anything.
     */
    private String readLine(InputStream inputstream)
        throws IOException
    {
        byte abyte0[] = new byte[1];
        String s = new String();
        do
        {
            if (inputstream.read(abyte0) == -1)
            {
                return s;
            }
            s = s + new String(abyte0);
        } while (!s.endsWith("\r\n"));
        return s.substring(0, s.length() - 2);
    }

    public HttpCRSRequest(InputStream inputstream)
        throws IOException
    {
        // Only POST is accepted; the request path after "/" is not examined.
        String s = readLine(inputstream);
        if (s.startsWith("POST /"))
        {
            boolean flag = false;
            // Header lines are read up to the blank line that ends the headers. If the stream ends
            // first, readLine keeps returning "" and the loop exits.
            while (!s.equals("")) 
            {
                s = readLine(inputstream);
                if (s.toLowerCase().startsWith("content-type"))
                {
                    // Assumes exactly one space after the colon, as in "Content-Type: x". Other
                    // spacing leaves extra characters in the value, so the comparison fails.
                    String s1 = s.substring("content-type: ".length());
                    if (s1.equalsIgnoreCase("application/octet-string"))
                    {
                        flag = true;
                    } else
                    {
                        throw new IOException(new StringBuffer().append("Expected content type 'application/octet-string', got '").append(s1).append("'").toString());
                    }
                }
            }
            if (!flag)
            {
                throw new IOException("Content-Type missing");
            } else
            {
                // The stream is now positioned at the first body byte. Content-Length is ignored
                // and the message is parsed straight from the stream.
                request = CRSMessage.inputInstance(inputstream);
                return;
            }
        } else
        {
            throw new IOException("HTTP request method not supported");
        }
    }
}
