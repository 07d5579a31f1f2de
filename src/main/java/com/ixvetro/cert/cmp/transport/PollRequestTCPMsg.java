/*
 * Carries a poll reference as the poll request message. bodyBytes encodes it with
 * Utils.wordToBytes, and parseBody reads it back from the first four body bytes. checkStatus tells
 * whether a given reference matches the stored one. The encoding is cached in a transient field
 * until clearCache.
 */
package com.ixvetro.cert.cmp.transport;

import com.ixvetro.utils.StreamableInputException;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

public class PollRequestTCPMsg extends TCPMessage {

    private int pollRef;
    private transient byte[] bytes;
    private static final TCPMessage.Type TYPE  = TCPMessage.Type.POLL_REQ ;

    public boolean checkStatus(int pollRef)
    {
        return this.pollRef == pollRef;
    }
    void clearCache()
    {
        bytes = null;
    }
    public PollRequestTCPMsg(TCPMessage.Version ver,  int data)
    {
        super(ver);
        pollRef = data;
    }
    public TCPMessage.Type getType()
    {
        return TYPE;
    }
    public PollRequestTCPMsg(int data)
    {
        this(Version.CMP2000,data);
    }
    public int getPollRef() {
        return this.pollRef;
    }
    byte[] bodyBytes()
    {
        if(bytes == null) {
            bytes = Utils.wordToBytes(pollRef);
        }
        return bytes;
    }
    void parseBody(byte[] data)
    {
        // Bytes past the fourth do not affect pollRef but stay in the array kept as the cache
        // below.
        if(data.length < 4) {
            throw new StreamableInputException("Truncated pollReq message");
        }
        pollRef = Utils.bytesToWord(data[0],data[1],data[2],data[3]);
        bytes = data;
    }
    public String toString()
    {
        return TYPE + " { pollRef = " + pollRef + " }";
    }
    public PollRequestTCPMsg(InputStream in) throws IOException
    {
        input(in);
    }
}
