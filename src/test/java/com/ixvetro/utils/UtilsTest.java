/*
 * Checks the byte helpers against the JDK: big-endian packing and unpacking of ints and longs, hex
 * conversion, 16-bit rotation and BigInteger magnitudes. The stream readers must fill the
 * requested count across short reads and raise EOFException when bytes run out.
 */
package com.ixvetro.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

/** The byte-level helpers the encoders and stream readers rely on, checked against the JDK. */
class UtilsTest {

    /** Big-endian packing, hex and unsigned magnitudes agree with ByteBuffer, HexFormat and BigInteger. */
    @Test
    void packingAndHexMatchJdk() {
        // High-bit values 0x80, 0xfe and 0xff sit next to zero, so a sign-extension slip in any
        // packer changes the result.
        byte[] b = {(byte) 0x80, 0x01, (byte) 0xfe, 0x7f, 0x00, 0x10, 0x20, (byte) 0xff};
        ByteBuffer bb = ByteBuffer.wrap(b);
        assertEquals(HexFormat.of().formatHex(b), Utils.toHexString(b));
        // Parsing is fed uppercase hex, so case must not matter.
        assertArrayEquals(b, Utils.fromHexString(HexFormat.of().withUpperCase().formatHex(b)));
        assertThrows(InvalidFormatException.class, () -> Utils.fromHexString("0g"));
        assertEquals(bb.getInt(0), Utils.bytesToWord(b[0], b[1], b[2], b[3]));
        assertArrayEquals(ByteBuffer.allocate(8).putLong(bb.getLong(0)).array(), Utils.longToBytes(bb.getLong(0)));
        int[] words = {bb.getInt(0), bb.getInt(4)};
        byte[] out = new byte[8];
        Utils.wordsToBytes(words, out);
        assertArrayEquals(b, out);
        short s = (short) 0x8001;
        // Copying 0x8001 into both halves makes a 32-bit rotate equal a 16-bit one in the low
        // half: left by 3 gives 0x000C and right by 3 gives 0x3000.
        assertEquals((short) Integer.rotateLeft(0x80018001, 3), Utils.rotlShort(s, 3));
        assertEquals((short) Integer.rotateRight(0x80018001, 3), Utils.rotrShort(s, 3));
        BigInteger m = new BigInteger(1, b);
        // BigInteger's own array would gain a leading zero sign byte because 0x80 is the top byte;
        // the helper returns just the 8 magnitude bytes.
        assertArrayEquals(b, Utils.toByteArray(m));
        assertEquals(b.length, Utils.length(m));
    }

    /** Reads fill the array across short reads and end with EOFException. */
    @Test
    void inputLoopsAndEof() throws IOException {
        // Returns at most one byte per read, so each input helper must loop to fill its buffer.
        InputStream oneAtATime = new FilterInputStream(new ByteArrayInputStream(new byte[] {0, 0, 1, 2, 9})) {
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 1));
            }
        };
        // Bytes 00 00 01 02 read big-endian give 0x102.
        assertEquals(0x102, Utils.inputWord(oneAtATime));
        assertEquals(9, Utils.inputByte(oneAtATime));
        assertThrows(EOFException.class, () -> Utils.inputByte(oneAtATime));
        // Only 3 of the 4 requested bytes exist, which must end in EOFException and not a short
        // array.
        assertThrows(EOFException.class, () -> Utils.inputBytes(new ByteArrayInputStream(new byte[3]), 4));
    }
}
