/*
 * Builds, encodes and decodes a transport error message made of an error code, a data payload and
 * optional text. Each constructor picks the code and derives the data and text from its argument,
 * while the stream constructor leaves them to parseBody. bodyBytes lays out major, minor, a
 * two-byte data length, the data and the text, and caches the result until clearCache. parseBody
 * reverses that layout and accepts only codes found in the Code table.
 */
package com.ixvetro.cert.cmp.transport;

import com.ixvetro.utils.FixedByteArrayOutputStream;
import com.ixvetro.utils.StreamableInputException;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

public class ErrorTCPMsg extends TCPMessage {

    private byte[] data;
    /**
     * Optional; on the wire it has no length of its own and runs to the end of the body.
     */
    private String text;

    /**
     * Encoding cached by bodyBytes and reused until clearCache sets it back to null.
     */
    private transient byte[] bytes;
    private Code code;

    private static final TCPMessage.Type TYPE = TCPMessage.Type.ERROR_MSG_REP;
    public byte[] getData() {
        return this.data;
    }

    public void setText(String newValue) {
        text = newValue;
    }
    byte[] bodyBytes()
    {
        // Example: GENERAL_CLIENT_ERROR has empty data and text "General client error", which is
        // 20 UTF-8 bytes, so size is 4 + 0 + 20 = 24 and the body starts 02 00 00 00.
        if (bytes == null) {
            int dataLength = data.length;
            byte[] textBytes = (text != null) ? Utils.toUTF8(text) : new byte[]{};
            // major, minor, two-byte data length, data, then the optional UTF-8 text
            int size = 2 + 2 + dataLength + textBytes.length;
            try {
                FixedByteArrayOutputStream out = new FixedByteArrayOutputStream(size);
                out.write(code.getMajor());
                out.write(code.getMinor());
                // An int write keeps only the low byte, so these two lines store the length high
                // byte first; parseBody reads the two bytes back in that order.
                out.write(dataLength >> 8);
                out.write(dataLength);
                out.write(data);
                out.write(textBytes);
                bytes = out.toByteArray();
                out.close();
            } catch(IOException e) {
                throw new StreamableOutputException("Error generating ErrorTCPMsg bytes");
            }

        }
        return bytes;
    }
    public ErrorTCPMsg(int data)
    {
        this(Version.CMP2000,data);
    }
    public ErrorTCPMsg.Code getCode() {
        return this.code;
    }
    /**
     * Reports an unknown poll reference: the code is INVALID_POLL_ID, the data is the reference as
     * a word, and the text reads e.g. "Invalid poll ID: 7".
     */
    public ErrorTCPMsg(Version version, int data)
    {
        super(version);
        code = ErrorTCPMsg.Code.INVALID_POLL_ID;
        text = code+": "+data;
        this.data = Utils.wordToBytes(data);
    }
    public ErrorTCPMsg(InputStream in) throws IOException
    {
        input(in);
    }
    public ErrorTCPMsg(TCPMessage.Type data)
    {
        this(Version.CMP2000,data);
    }
    void parseBody(byte[] data)
    {
        int idx = 0;
        // Four bytes is the least a body can hold: major, minor and the two length bytes.
        if(data.length < 4) {
            throw new StreamableInputException("Truncated ErrorTCPMsg body");
        }
        byte major = data[idx++];
        byte minor = data[idx++];
        // Bytes are signed, so negative values fail here along with indexes outside the table;
        // major 1 with minor 0 passes these bounds but lands on an unknown slot below.
        if(major >= 0 && minor >= 0 && major < ErrorTCPMsg.Code.codes.length && minor < ErrorTCPMsg.Code.codes[major].length) {
            code = ErrorTCPMsg.Code.codes[major][minor];
            if(code == ErrorTCPMsg.Code.unknown) {
                throw new StreamableInputException("Unrecognized error code: " + ( new ErrorTCPMsg.Code(major, minor) ));
            }
            // bytesToShort gives a signed short, so a length with its high bit set comes out
            // negative and is rejected below, as is any length larger than the bytes left.
            short dataLength = Utils.bytesToShort(data[idx],data[idx+1]);
            idx += 2;
            if(dataLength < 0 || dataLength > data.length - idx) {
                throw new StreamableInputException("Invalid ErrorTCPMsg data length: " + dataLength);
            }
            this.data = new byte[dataLength];
            System.arraycopy(data,idx,this.data,0,dataLength);
            idx += dataLength;
            // Whatever follows the data is taken as the text; a body that ends right after the
            // data leaves text null.
            if(idx < data.length) {
                byte[] textBytes = new byte[data.length - idx];
                System.arraycopy(data,idx,textBytes,0,textBytes.length);
                text = Utils.fromUTF8(textBytes);
            } else {
                text = null;
            }
        } else {
            throw new StreamableInputException("Unrecognized error code: " + ( new ErrorTCPMsg.Code(major, minor) ));
        }
    }
                    void clearCache()
                    {
                        bytes = null;
                    }
    public ErrorTCPMsg(ErrorTCPMsg.Code data)
    {
        this(Version.CMP2000,data);
    }
    public String getText()
    {
        return text;
    }
    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append(TYPE.toString());
        buffer.append(" { errorType = "+code.toString());
        buffer.append(", data = "+Utils.toHexString(data));
        if(text != null) {
            buffer.append(", text = \""+text+"\"");
        }
        buffer.append(" }");
        return buffer.toString();
    }
    /**
     * Reports an unsupported message type; the data is the type's value cast to one byte.
     */
    public ErrorTCPMsg(Version version, TCPMessage.Type data)
    {
        super(version);
        code = ErrorTCPMsg.Code.INVALID_MESSAGE_TYPE;
        text = code+": "+data;
        this.data = new byte[] {
            (byte) data.getValue()
        };
    }
    /**
     * Accepts only three codes: VERSION_NOT_SUPPORTED carries the version value as one byte, the
     * two general errors carry empty data, and any other code throws IllegalArgumentException.
     */
    public ErrorTCPMsg(Version version, Code data)
    {
        super(version);
        code = data;
        text = code.toString();
        if(data == ErrorTCPMsg.Code.VERSION_NOT_SUPPORTED) {
            this.data = new byte[] {
                (byte) version.getValue()
            };
            text += ": "+version;
        } else if(data == ErrorTCPMsg.Code.GENERAL_CLIENT_ERROR) {
            this.data = new byte[0];
        } else if(data == ErrorTCPMsg.Code.GENERAL_SERVER_ERROR) {
            this.data = new byte[0];
        } else {
            throw new IllegalArgumentException("Unsupported error type: "+this.code);
        }
    }
    public  TCPMessage.Type getType()
    {
        return TYPE;
    }
    /**
     * Major/minor error code. Table entries are single instances, so the == checks in parseBody
     * and the constructor above compare identity; parseBody builds extra instances only for its
     * exception text.
     */
    public static class Code {

        public static final int SERVER_ERROR = 3;

        public static final int CLIENT_ERROR = 2;
        public static final int VERSION_NEGOTIATION = 1;
        public static final Code GENERAL_SERVER_ERROR;
        public static final Code GENERAL_CLIENT_ERROR;
        public static final Code INVALID_MESSAGE_TYPE;
        public static final Code INVALID_POLL_ID;
        public static final Code VERSION_NOT_SUPPORTED;
        private int major;
        private int minor;
        private static final Code unknown;
        // indexed by [major][minor]; unassigned slots hold unknown
        private static final Code codes[][];
        static {
            VERSION_NOT_SUPPORTED = new Code(1, 1);
            GENERAL_CLIENT_ERROR = new Code(2, 0);
            INVALID_MESSAGE_TYPE = new Code(2, 1);
            INVALID_POLL_ID = new Code(2, 2);
            GENERAL_SERVER_ERROR = new Code(3, 0);
            unknown = new Code(-1, -1);
            codes = new Code[][] {
                {
                    unknown
                }, {
                    unknown, VERSION_NOT_SUPPORTED
                }, {
                    GENERAL_CLIENT_ERROR, INVALID_MESSAGE_TYPE, INVALID_POLL_ID
                }, {
                    GENERAL_SERVER_ERROR
                }
            };
        }
        public String toString()
        {
            // Packs major into the high byte and minor into the low byte, e.g. INVALID_POLL_ID (2,
            // 2) gives 2 << 8 | 2 = 514.
            switch(major << 8 | minor) {
                case 257:
                    return "Version not supported";

                case 512:
                    return "General client error";

                case 513:
                    return "Invalid message type";

                case 514:
                    return "Invalid poll ID";

                case 768:
                    return "General server error";
            }
            // Pairs not in the switch, such as those parseBody reports as unrecognized, print as
            // the hex of their major and minor bytes.
            return "error 0x"+Utils.toHexString(new byte[] {
                (byte)major, (byte)minor
            });
        }
        private Code(int major, int minor)
        {
            this.major = major;
            this.minor = minor;
        }
        public int getMajor()
        {
            return major;
        }
		public int getMinor() {
			return minor;
		}
    }
}
