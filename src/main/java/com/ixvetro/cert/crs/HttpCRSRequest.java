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

    public HttpCRSRequest(CRSMessage request, URL url)
    {
        this.url = url;
        this.request = request;
    }

    public CRSMessage getResponse()
        throws IOException
    {
        // A reply without a Content-Type header, or of any other content type, yields null.
        return getResponse(request, (HttpURLConnection) url.openConnection());
    }

    private static void writeRequest(CRSMessage message, HttpURLConnection connection)
        throws IOException
    {
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setUseCaches(false);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/octet-string");
        // The declared length comes from message.length() and must equal the number of bytes
        // written below, or the server reads a truncated or padded body.
        connection.setRequestProperty("Content-Length", String.valueOf(message.length()));
        OutputStream out = connection.getOutputStream();
        out.write(Utils.toBytes(message));
        out.flush();
        out.close();
        // Opening the input stream is what actually sends the request and reads the response
        // headers, which the content-type checks that follow depend on.
        connection.getInputStream();
    }

    public static CRSMessage getResponse(CRSMessage message, HttpURLConnection connection)
        throws IOException
    {
        writeRequest(message, connection);
        if ("application/pkcs7-mime".equalsIgnoreCase(connection.getContentType()))
        {
            Object content = connection.getContent();
            if (content instanceof InputStream)
            {
                return CRSMessage.inputInstance((InputStream) content);
            }
            if (content instanceof CRSMessage)
            {
                return (CRSMessage) content;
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
    private String readLine(InputStream in)
        throws IOException
    {
        byte oneByte[] = new byte[1];
        String line = new String();
        do
        {
            if (in.read(oneByte) == -1)
            {
                return line;
            }
            line = line + new String(oneByte);
        } while (!line.endsWith("\r\n"));
        return line.substring(0, line.length() - 2);
    }

    public HttpCRSRequest(InputStream in)
        throws IOException
    {
        // Only POST is accepted; the request path after "/" is not examined.
        String line = readLine(in);
        if (line.startsWith("POST /"))
        {
            boolean hasContentType = false;
            // Header lines are read up to the blank line that ends the headers. If the stream ends
            // first, readLine keeps returning "" and the loop exits.
            while (!line.equals("")) 
            {
                line = readLine(in);
                if (line.toLowerCase().startsWith("content-type"))
                {
                    // Assumes exactly one space after the colon, as in "Content-Type: x". Other
                    // spacing leaves extra characters in the value, so the comparison fails.
                    String contentType = line.substring("content-type: ".length());
                    if (contentType.equalsIgnoreCase("application/octet-string"))
                    {
                        hasContentType = true;
                    } else
                    {
                        throw new IOException(new StringBuffer().append("Expected content type 'application/octet-string', got '").append(contentType).append("'").toString());
                    }
                }
            }
            if (!hasContentType)
            {
                throw new IOException("Content-Type missing");
            } else
            {
                // The stream is now positioned at the first body byte. Content-Length is ignored
                // and the message is parsed straight from the stream.
                request = CRSMessage.inputInstance(in);
                return;
            }
        } else
        {
            throw new IOException("HTTP request method not supported");
        }
    }
}
