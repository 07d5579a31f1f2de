/*
 * Represents the finRep message, whose body is a single zero byte: bodyBytes creates it lazily,
 * relying on Java zero-filling new arrays, and parseBody accepts a body only if its first byte is
 * zero.
 */
package com.ixvetro.cert.cmp.transport;

import com.ixvetro.utils.StreamableInputException;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

public class FinalTCPMsg extends TCPMessage
{

    private transient byte[] bytes;
    private static final TCPMessage.Type TYPE;

    void clearCache()
    {
        bytes = null;
    }

    public FinalTCPMsg()
    {
        this(Version.CMP2000);
    }
    public TCPMessage.Type getType()
    {
        return TYPE;
    }
    public FinalTCPMsg(Version v)
    {
        super(v);
    }
    public FinalTCPMsg(InputStream in) throws IOException
    {
        input(in);
    }
    void parseBody(byte data[])
    {
        if(data.length < 1) {
            throw new StreamableInputException("Truncated finRep message");
        }
        // Bytes after the first are not checked, so a longer body that starts with zero is
        // accepted.
        if(data[0] != 0) {
            throw new StreamableInputException("Unexpected finRep message value: " + Utils.toHexString(data));
        } else {
            return;
        }
    }
    byte[] bodyBytes()
    {
        if(bytes == null) {
            bytes = new byte[1];
        }
        return bytes;
    }
    public String toString()
    {
        return TYPE + " { 0 }";
    }
    static
    {
        TYPE = com.ixvetro.cert.cmp.transport.TCPMessage.Type.FIN_REP;
    }
}
