/*
 * Carries the poll reply: the poll reference being answered and a check-back time. bodyBytes
 * writes the two as consecutive words and caches the result until clearCache. parseBody reads them
 * back from the first eight body bytes and keeps the received array as the cache.
 */
package com.ixvetro.cert.cmp.transport;

import com.ixvetro.utils.FixedByteArrayOutputStream;
import com.ixvetro.utils.StreamableInputException;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

public class PollResponseTCPMsg extends TCPMessage {

    private int pollRef;
    private transient byte[] bytes;
    private int checkBackTime;

    private static final TCPMessage.Type TYPE = TCPMessage.Type.POLL_REP ;
    void clearCache()
    {
        bytes = null;
    }
    public TCPMessage.Type getType()
    {
        return TYPE;
    }
    public int getCheckBackTime() {
        return this.checkBackTime;
    }
    public int getPollRef() {
        return this.pollRef;
    }
    byte[] bodyBytes()
    {
        if(bytes == null) {
            try {
                // Sized for the two words that parseBody reads as bytes 0-3 and 4-7.
                FixedByteArrayOutputStream out = new FixedByteArrayOutputStream(8);
                out.write(Utils.wordToBytes(pollRef));
                out.write(Utils.wordToBytes(checkBackTime));
                bytes = out.toByteArray();
            } catch(IOException e) {
                // Converts the checked IOException to an unchecked one, so bodyBytes declares no
                // exception.
                throw new StreamableOutputException("Error generating PollResponseTCPMsg bytes");
            }
        }
        return bytes;
    }
    void parseBody(byte[] data)
    {
        // Eight bytes is the minimum, four for pollRef and then four for checkBackTime; a 6-byte
        // body, for example, is rejected as truncated.
        if(data.length < 8) {
            throw new StreamableInputException("Truncated pollRep message");
        }
        pollRef = Utils.bytesToWord(data[0],data[1],data[2],data[3]);
        checkBackTime = Utils.bytesToWord(data[4],data[5],data[6],data[7]);
        bytes = data;
    }
    public String toString()
    {
        return TYPE + " { pollRef = " + pollRef + ", checkBackTime = " + checkBackTime + " }";
    }
    public PollResponseTCPMsg(int pollRef, int checkBackTime)
    {
        this(Version.CMP2000,pollRef,checkBackTime);
    }
    public PollResponseTCPMsg(InputStream in) throws IOException
    {
        input(in);
    }
    public PollResponseTCPMsg(TCPMessage.Version version, int pollRef, int checkBackTime)
    {
        super(version);
        this.pollRef = pollRef;
        this.checkBackTime = checkBackTime;
    }
}
