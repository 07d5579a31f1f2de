package com.ixvetro.cert.cmp.transport;

import static org.junit.jupiter.api.Assertions.*;

import com.ixvetro.cert.cmp.*;
import com.ixvetro.utils.*;
import java.io.*;
import java.nio.*;
import java.util.*;
import org.junit.jupiter.api.*;

/**
 * CMP over TCP framing (draft-ietf-pkix-cmp-transport-protocols): length (4 bytes, big-endian,
 * counting version, flags, type and value), version 10, flags, type, value. The layout is checked
 * by hand, since no peer speaks it.
 */
class TCPMessageTest {

    static byte[] frame(int type, int flags, byte[] value) {
        return ByteBuffer.allocate(7 + value.length).putInt(3 + value.length)
                .put((byte) 10).put((byte) flags).put((byte) type).put(value).array();
    }

    static byte[] words(int... w) {
        ByteBuffer b = ByteBuffer.allocate(4 * w.length);
        for (int x : w) b.putInt(x);
        return b.array();
    }

    static TCPMessage read(byte[] b) throws Exception {
        return TCPMessage.inputInstance(new ByteArrayInputStream(b));
    }

    // Each frame type is written with the spec's layout and read back as its class.
    @Test
    void framesHaveSpecLayoutAndReadBack() throws Exception {
        byte[] pkiMsg = CMPMessageTest.res("ir.der"); // made by openssl cmp
        PKIMessage msg = new PKIMessage(new ByteArrayInputStream(pkiMsg));

        PKIRequestTCPMsg req = new PKIRequestTCPMsg(msg);
        req.setFlag(TCPMessage.Flag.CLOSE_CONNECTION);
        assertArrayEquals(frame(0, 1, pkiMsg), Utils.toBytes(req));
        PKIResponseTCPMsg rep = new PKIResponseTCPMsg(msg);
        assertArrayEquals(frame(5, 0, pkiMsg), Utils.toBytes(rep));
        assertArrayEquals(frame(2, 0, words(77)), Utils.toBytes(new PollRequestTCPMsg(77)));
        assertArrayEquals(frame(1, 0, words(77, 60)), Utils.toBytes(new PollResponseTCPMsg(77, 60)));
        // finRep's value is a single zero byte
        assertArrayEquals(frame(3, 0, new byte[] {0}), Utils.toBytes(new FinalTCPMsg()));

        PKIRequestTCPMsg req2 = (PKIRequestTCPMsg) read(Utils.toBytes(req));
        assertTrue(req2.hasFlag(TCPMessage.Flag.CLOSE_CONNECTION));
        assertArrayEquals(pkiMsg, Utils.toBytes(req2.getPKIMessage()));
        assertArrayEquals(pkiMsg, Utils.toBytes(((PKIResponseTCPMsg) read(Utils.toBytes(rep))).getPKIMessage()));
        assertEquals(77, ((PollRequestTCPMsg) read(frame(2, 0, words(77)))).getPollRef());
        PollResponseTCPMsg pr = (PollResponseTCPMsg) read(frame(1, 0, words(77, 60)));
        assertEquals(77, pr.getPollRef());
        assertEquals(60, pr.getCheckBackTime());
        // the 1999 version, written as the byte 0xFF, reads back
        PollResponseTCPMsg old = new PollResponseTCPMsg(TCPMessage.Version.CMP1999, 77, 60);
        assertSame(TCPMessage.Version.CMP1999, read(Utils.toBytes(old)).getVersion());
        assertInstanceOf(FinalTCPMsg.class, read(frame(3, 0, new byte[] {0})));
    }

    // errorMsgRep: errorType (2 bytes), data length (2 bytes), data, UTF-8 text.
    @Test
    void errorFramesCarryTheirCode() throws Exception {
        // a polling reference is data of 0x0202 "Invalid poll ID"
        byte[] b = Utils.toBytes(new ErrorTCPMsg(0x01020304));
        byte[] text = "Invalid poll ID: 16909060".getBytes("UTF-8");
        byte[] value = ByteBuffer.allocate(8 + text.length).put(new byte[] {2, 2, 0, 4, 1, 2, 3, 4}).put(text).array();
        assertArrayEquals(frame(6, 0, value), b);
        ErrorTCPMsg back = (ErrorTCPMsg) read(b);
        assertSame(ErrorTCPMsg.Code.INVALID_POLL_ID, back.getCode());
        assertArrayEquals(new byte[] {1, 2, 3, 4}, back.getData());

        // an unknown message type is reported with 0x0201 and the type as data
        ErrorTCPMsg type = (ErrorTCPMsg) read(Utils.toBytes(new ErrorTCPMsg(TCPMessage.Type.FIN_REP)));
        assertSame(ErrorTCPMsg.Code.INVALID_MESSAGE_TYPE, type.getCode());
        assertArrayEquals(new byte[] {3}, type.getData());
        byte[] general = Utils.toBytes(new ErrorTCPMsg(ErrorTCPMsg.Code.GENERAL_SERVER_ERROR));
        assertArrayEquals(new byte[] {3, 0, 0, 0}, Arrays.copyOfRange(general, 7, 11));
    }

    @Test
    void badVersionOrTypeIsRefused() {
        byte[] v = frame(3, 0, new byte[] {0});
        v[4] = 9;
        assertThrows(InvalidInputException.class, () -> read(v));
        assertThrows(InvalidInputException.class, () -> read(frame(4, 0, new byte[0])));
        // a length word claiming 2 GB ends at the stream's end, with no buffer of that size
        byte[] huge = frame(0, 0, new byte[16]);
        huge[0] = 0x7f;
        com.sun.management.ThreadMXBean mx =
            (com.sun.management.ThreadMXBean) java.lang.management.ManagementFactory.getThreadMXBean();
        long before = mx.getCurrentThreadAllocatedBytes();
        assertThrows(EOFException.class, () -> read(huge));
        assertTrue(mx.getCurrentThreadAllocatedBytes() - before < 1 << 20);
    }
}
