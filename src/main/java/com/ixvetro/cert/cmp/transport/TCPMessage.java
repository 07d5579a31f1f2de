/*
 * Reads and writes framed transport messages, each laid out as a four-byte length word, a version
 * byte, the flag bytes, a type byte and the body, with the length word counting everything after
 * itself. The static inputInstance reads the header, checks it, and picks a subclass by the type
 * byte, then hands that subclass a stream that replays the header followed by the body. The
 * instance input method parses the same frame into the version and flags, then passes the body to
 * the subclass through parseBody. Output goes through encode, which builds the frame once and
 * caches it until reset clears the cache.
 */
package com.ixvetro.cert.cmp.transport;

import com.ixvetro.utils.FixedByteArrayOutputStream;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.Streamable;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;
import com.ixvetro.utils.VersionException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.util.Arrays;

public abstract class TCPMessage implements Streamable {

    /**
     * Cached full frame built by encode; it must be cleared through reset whenever the version,
     * flags or body change, or stale bytes are written.
     */
    private transient byte[] encoded;
    private Version version;
    /**
     * One entry per flag bit, eight per flag byte, indexed by the Flag value.
     */
    private boolean flags[];

    /**
     * Builds or reuses the cached frame, so the result includes the four length bytes as well as
     * the counted content.
     */
    public int length()
    {
        return encode().length;
    }
    public void output(OutputStream out) throws IOException
    {
        out.write(encode());
    }
    public Version getVersion() {
        return this.version;
    }
    /**
     * The length read here excludes its own four bytes, so a frame with a 10-byte body has length
     * 1 + 1 + 1 + 10 = 13 and occupies 17 bytes on the wire.
     */
    public static TCPMessage inputInstance(InputStream in) throws IOException
    {
        byte[] tmpBuffer;
        int length = Utils.inputWord(in);
        // The upper bound keeps length plus the four length bytes within int range.
        if(length < 1 || length > Integer.MAX_VALUE - 4) {
            throw new InvalidInputException("Invalid PKI TCP message length: " + length);
        }
        // The buffer starts with room for the length word and the version byte, and grows once the
        // flag size for that version is known.
        tmpBuffer = new byte[4 + 1];
        int offset = 0;
        System.arraycopy(Utils.wordToBytes(length), 0, tmpBuffer, offset, 4);
        offset += 4;
        int versionValue = in.read() & 0xff;
        Version version = Version.fromValue(versionValue);
        if(version != null) {
            tmpBuffer[offset++] = (byte)versionValue;
        } else {
            throw new VersionException("Unsupported PKI TCP transport version: " + versionValue);
        }
        // The minimum length covers the version byte, the flag bytes and the type byte with an
        // empty body, which is 3 when there is one flag byte.
        int flagsLength = flagSize(version);
        if(length < 1 + flagsLength + 1) {
            throw new InvalidInputException("Invalid PKI TCP message length: " + length);
        }
        tmpBuffer = Arrays.copyOf(tmpBuffer, offset + flagsLength + 1);
        Utils.inputByteArray(tmpBuffer,offset,flagsLength,in);
        offset += flagsLength;
        int typeValue = in.read() & 0xff;
        tmpBuffer[offset++] = (byte)typeValue;

        // the header read so far, then the body as it arrives, so the matching subclass can parse
        // the whole message from the start
        InputStream bodyStream = new SequenceInputStream(new UnsyncByteArrayInputStream(tmpBuffer),
            new UnsyncByteArrayInputStream(Utils.inputBytes(in, length - 1 - flagsLength - 1)));
        // Each type value maps to one subclass; value 4, the reserved type, and any value above 6
        // are rejected.
        switch(typeValue) {
            case 0:
                return new PKIRequestTCPMsg(bodyStream);
            case 5:
                return new PKIResponseTCPMsg(bodyStream);
            case 3:
                return new FinalTCPMsg(bodyStream);
            case 1:
                return new PollResponseTCPMsg(bodyStream);
            case 2:
                return new PollRequestTCPMsg(bodyStream);
            case 6:
                return new ErrorTCPMsg(bodyStream);
            default:
                throw new InvalidInputException("Unexpected PKI TCP message type: " + typeValue);
        }
    }
    /**
     * Drops the cached frame and whatever the subclass caches, so the next length or output call
     * encodes again.
     */
    void reset()
    {
        encoded = null;
        clearCache();
    }
    protected TCPMessage(Version ver)
    {
        version = ver;
        // With one flag byte for each known version, this gives eight flag slots.
        flags = new boolean[8 * flagSize(ver)];
    }
    abstract void clearCache();
    protected TCPMessage()
    {
        this(Version.CMP2000);
    }
    abstract void parseBody(byte[] bytes);
/**
 * Supplies the raw body placed after the type byte; encode calls it only when no cached frame
 * exists.
 */
abstract byte[] bodyBytes();
    public abstract Type   getType  ();
    /**
     * Bits beyond the flag array read as unset instead of failing, unlike setFlag.
     */
    public boolean hasFlag(Flag f)
    {
        int i = f.getValue();
        if(i < flags.length) {
            return flags[i];
        } else {
            return false;
        }
    }
    /**
     * The length word counts the version byte, flag bytes, type byte and body, and the output
     * buffer adds the four length bytes to that.
     */
    private byte[] encode()
    {
        if(encoded == null) {
            int versionValue = version.getValue();

            // pack the flag bits, eight per byte
            byte flagBytes[] = new byte[flagSize(version)];
            // Bit j goes into byte j / 8 at bit position j % 8, least significant first, so
            // setting CLOSE_CONNECTION (index 0) gives a first flag byte of 0x01.
            for(int j = 0, k = 0;j < flags.length;j++) {
                if(j > 0 && j % 8 == 0) {
                    k++;
                }
                if(flags[j]) {
                    flagBytes[k] |= 1 << j % 8;
                }
            }

            int typeValue = getType().getValue();
            byte body[] = bodyBytes();

            int length = 1 + flagBytes.length + 1 + body.length;
            byte lengthBytes[] = Utils.wordToBytes(length);
            try {
                FixedByteArrayOutputStream out = new FixedByteArrayOutputStream(length + lengthBytes.length);
                out.write(lengthBytes);
                // OutputStream.write(int) keeps only the low eight bits, so the CMP1999 value -1
                // goes out as 0xFF, which fromValue maps back to CMP1999.
                out.write(versionValue);
                out.write(flagBytes);
                out.write(typeValue);
                out.write(body);
                encoded = out.toByteArray();
            } catch(IOException e) {
                throw new StreamableOutputException("Error generating TCP message bytes");
            }
        }
        return encoded;
    }
    /**
     * Rejects bits the flag array for this version cannot hold, so a bad index fails here rather
     * than being dropped.
     */
    public void setFlag(Flag f)
    {
        int index = f.getValue();
        if(index < flags.length) {
            flags[index] = true;
        } else {
            throw new IllegalArgumentException("Flags bit index " + index + " invalid for version " + version);
        }
    }
    /**
     * Both known versions use one flag byte; any other version is refused, which also stops the
     * constructor from accepting it.
     */
    private static int flagSize(Version ver)
    {
        if(ver == Version.CMP1999) {
            return 1;
        }
        if(ver == Version.CMP2000) {
            return 1;
        } else {
            throw new IllegalArgumentException("Flags size unknown for version " + ver);
        }
    }
    /**
     * Reads the frame in the same layout encode writes and fills in this object's version and
     * flags before the body is parsed.
     */
    public void input(InputStream in)
                      throws IOException
    {
        int length = Utils.inputWord(in);
        int versionValue = in.read() & 0xff;
        version = Version.fromValue(versionValue);
        if(version == null) {
            throw new VersionException("Unsupported PKI TCP transport version: " + versionValue);
        }
        int flagsLength = flagSize(version);
        if(length < 1 + flagsLength + 1) {
            throw new InvalidInputException("Invalid PKI TCP message length: " + length);
        }
        byte[] flagBytes = Utils.inputBytes(in, flagsLength);
        for(int k = 0;k < flagBytes.length;k++) {
            for(int l = 0;l < 8;l++) {
                if((flagBytes[k] & 1 << l) != 0) {
                    // A set bit that has no Flag defined for it is an error, so only bit 0 may be
                    // set with the current Flag table.
                    if(8 * k + l >= Flag.byIndex.length) {
                        throw new InvalidInputException("Unknown PKI TCP flag bit: " + (8 * k + l));
                    }
                    setFlag(Flag.byIndex[8 * k + l]);
                }
            }
        }

        int type = in.read() & 0xff;
        // The type byte indexes Type.byValue, so values 0 to 6 are in range; 4 passes this check
        // and can only match a subclass whose type is the reserved one.
        if(type >= Type.byValue.length) {
            throw new InvalidInputException("Unexpected PKI TCP message type: " + type);
        }
        // Fails if the type byte does not match the subclass's type, for example a poll request
        // frame read into a response object.
        if(getType() != Type.byValue[type]) {
            throw new InvalidInputException("Unexpected PKI TCP message type: " + Type.byValue[type]);
        }
        // The body size is found in the same way as in inputInstance, from the length minus the
        // version, flag and type bytes.
        byte[] body  = Utils.inputBytes(in, length - 1 - flagBytes.length - 1);
        parseBody(body);
        // Clearing the caches after parsing makes a later output re-encode from the parsed fields.
        reset();
    }
        /**
         * Message type codes carried in the type byte; each instance's value is also its index in
         * byValue.
         */
        public static class Type
        {

            private int value;
                public static final Type PKI_REQ  ;
                public static final Type POLL_REP ;
                public static final Type ERROR_MSG_REP  ;
                public static final Type POLL_REQ ;
                public static final Type FIN_REP  ;
                public static final Type PKI_REP  ;
                private static final Type RESERVED  ;
                /**
                 * Indexed by the type byte, so the array order must match the numeric values,
                 * including the reserved slot at 4.
                 */
                private static final Type byValue[];
        private Type(int value)
            {
                this.value = value;
            }
        public int getValue()
            {
                return value;
            }
            static
            {
                PKI_REQ  = new Type(0);
                POLL_REP = new Type(1);
                POLL_REQ = new Type(2);
                FIN_REP  = new Type(3);
                RESERVED = new Type(4);
                PKI_REP = new Type(5);
                ERROR_MSG_REP = new Type(6);
                byValue = new Type[] {
                    PKI_REQ, POLL_REP, POLL_REQ, FIN_REP, RESERVED, PKI_REP, ERROR_MSG_REP
                };
            }

            /**
             * The reserved value 4 has no name of its own and prints as "type4".
             */
            public String toString()
            {
                switch(value) {
                    case 0:
                        return "pkiReq";

                    case 1:
                        return "pollRep";

                    case 2:
                        return "pollReq";

                    case 3:
                        return "finRep";

                    case 5:
                        return "pkiRep";

                    case 6:
                        return "errorMsgRep";
                }
                return "type" + value;
            }
        }

        /**
         * Flag bits of the flag bytes; each value is the bit index used by setFlag and hasFlag.
         */
        public static class Flag
        {

            private int value;
            public static final Flag CLOSE_CONNECTION  ;
            /**
             * Indexed by bit number in input, so a bit can be accepted only if it has an entry
             * here.
             */
            private static final Flag byIndex[];
                    private Flag(int value)
                    {
                        this.value = value;
                    }
                    public int getValue()
                    {
                        return value;
                    }
                    public String toString()
                    {
                        switch(value) {
                            case 0:
                                return "CLOSE_CONNECTION";
                        }
                        return "flag" + value;
                    }
            static
            {
                CLOSE_CONNECTION  = new Flag(0);
                byIndex = new Flag[] {
                    CLOSE_CONNECTION
                };
            }
        }

        /**
         * Transport version codes carried in the version byte, with CMP1999 stored as -1.
         */
        public static class Version
        {

            private int value;
            public static final Version CMP1999  ;
            public static final Version CMP2000 ;
            private static final Version byValue[];
            private Version(int value)
            {
                this.value = value;
            }
            public int getValue()
            {
                return value;
            }
                    public String toString()
                    {
                        switch(value) {
                            case 10:
                                return "CMP2000";

                            case -1:
                                return "CMP1999";
                        }
                        return "CMP TCP v" + value;
                    }
                    /**
                     * Returns null for any unknown code; both -1 and 255 give CMP1999 because the
                     * byte read as 0xFF arrives as 255 once masked.
                     */
                    static Version fromValue(int ver)
            {
                switch(ver) {
                    case 10:
                        return CMP2000;

                    case -1:
                    case 255:
                        return CMP1999;
                    default:

                    return null;
                }
            }
            static
            {
                CMP1999  = new Version(-1);
                CMP2000 = new Version(10);
                byValue = new Version[] {
                    CMP1999, CMP2000
                };
            }
        }

}
