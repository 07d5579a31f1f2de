/*
 * Wraps a PKIMessage as the PKI reply message. bodyBytes serializes the message with Utils.toBytes
 * the first time and holds the result until clearCache. parseBody turns a received body into a
 * PKIMessage and stores the received array as the cached encoding, so encoding it again returns
 * the same bytes that were read.
 */
package com.ixvetro.cert.cmp.transport;

import com.ixvetro.cert.cmp.PKIMessage;
import com.ixvetro.utils.StreamableInputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

public class PKIResponseTCPMsg extends TCPMessage {

    private PKIMessage pkiMessage;
    private transient byte[] bytes;

    private static final TCPMessage.Type TYPE = TCPMessage.Type.PKI_REP;
    public TCPMessage.Type getType()
    {
        return TYPE;
    }
    public PKIResponseTCPMsg(InputStream in) throws IOException
    {
        input(in);
    }
    byte[] bodyBytes()
    {
        if(bytes == null) {
            bytes = Utils.toBytes(pkiMessage);
        }
        return bytes;
    }
    public PKIMessage getPKIMessage() {
        return this.pkiMessage;
    }
    void parseBody(byte[] msg)
    {
        try {
            pkiMessage = new PKIMessage(new UnsyncByteArrayInputStream(msg));
        } catch(IOException e) {
            throw new StreamableInputException(e.toString());
        }
        bytes = msg;
    }
                void clearCache()
                {
                    bytes = null;
                }
    public PKIResponseTCPMsg(TCPMessage.Version ver, PKIMessage msg)
    {
        super(ver);
        pkiMessage = msg;
    }
    public PKIResponseTCPMsg(PKIMessage msg)
    {
        this(Version.CMP2000,msg);
    }
    public String toString()
    {
        return TYPE + " { pkiMsg = " + pkiMessage + " }";
    }
}
