package com.ixvetro.ASN1;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.math.BigInteger;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import com.ixvetro.utils.Utils;

/** The encoding rules the jobs rest on: length forms, high tag numbers, SET order, peek/pushback. */
class ASN1RulesTest {

    /**
     * Spaces are only for readability and are stripped.
     */
    static InputStream hex(String h) {
        return new ByteArrayInputStream(Utils.fromHexString(h.replace(" ", "")));
    }

    /** Short, long and indefinite lengths are read; DER (minimal definite) is written. */
    @Test
    void lengthForms() throws Exception {
        // BER: non-minimal long form and indefinite lengths re-encode minimally
        assertEquals("3003020105", Utils.toHexString(Utils.toBytes(new ASN1Sequence(hex("30 81 03 02 01 05")))));
        // 80 is the indefinite length; 00 00 ends it.
        assertEquals("3003020105", Utils.toHexString(Utils.toBytes(new ASN1Sequence(hex("30 80 02 01 05 00 00")))));
        // 128 is the first long form; the header length agrees with what is written
        ASN1OctetString s128 = new ASN1OctetString(new byte[128]);
        // 128 octets give the header 04 81 80, so the total is 3 + 128 = 131.
        assertEquals("048180", Utils.toHexString(Utils.toBytes(s128)).substring(0, 6));
        assertEquals(131, s128.length());
        ASN1OctetString s300 = new ASN1OctetString(new byte[300]);
        // 300 is 0x012c, which takes two length octets, so the total is 4 + 300 = 304.
        assertEquals("0482012c", Utils.toHexString(Utils.toBytes(s300)).substring(0, 8));
        assertEquals(304, Utils.toBytes(s300).length);
        // more than four length octets
        assertThrows(ASN1FormatException.class, () -> new ASN1Sequence(hex("30 85 00 00 00 00 01 05 00")));
        // a definite stream delivers its own bytes only
        ASN1ConstructedInputStream c = new ASN1ConstructedInputStream(hex("a1 81 03 02 01 07 ff"));
        // available() counts only the three content octets, never the trailing ff that belongs to
        // the parent.
        assertEquals(3, c.available());
        assertArrayEquals(new byte[] {2, 1, 7}, c.readAllBytes());
        assertEquals(-1, c.read());
        c.terminate();
        // streamed writing: indefinite headers and end-of-contents around a definite SEQUENCE header
        ByteArrayOutputStream w = new ByteArrayOutputStream();
        // Writes 30 80, then a1 80 (tag 1 with class 128, constructed), then 30 03, 02 01 05, and
        // one 00 00 for each indefinite header.
        ASN1Utils.outputHeader(w, 16, 0);
        ASN1Utils.outputHeader(w, 1, 128);
        // makeHeader writes only the 30 03 header; the content follows separately.
        ASN1Sequence.makeHeader(3).output(w);
        new ASN1Integer(5).output(w);
        ASN1Utils.outputEndOfContents(w);
        ASN1Utils.outputEndOfContents(w);
        assertEquals("3080a180300302010500000000", Utils.toHexString(w.toByteArray()));
    }

    /** Tag numbers of 31 and above use the base-128 form in both directions (fixture from build.cnf). */
    @Test
    void highTagNumbers() throws Exception {
        // openssl asn1parse -genconf build.cnf -out build.der  (last two elements: [40] IMPLICIT INTEGER 5, [200] EXPLICIT INTEGER 5)
        byte[] der = ASN1JobsTest.fixture("build.der");
        ASN1SequenceInputStream s = new ASN1SequenceInputStream(new ByteArrayInputStream(der));
        while (s.getCurrentTag() != 40) {
            ASN1Utils.inputASN1Object(s);
        }
        // Rewriting the implicit [40] to 2, the universal INTEGER, lets ASN1Integer accept it.
        s.setCurrentTag(2);
        assertEquals(5, new ASN1Integer(s).intValue());
        assertEquals(200, s.getCurrentTag());
        ASN1ConstructedInputStream e = new ASN1ConstructedInputStream(s, 200);
        assertEquals(5, new ASN1Integer(e).intValue());
        e.terminate();
        s.terminate();

        // 9f is context class with the high-tag marker 1f; the next octet, 28, is 40. Class 128 is
        // the 0x80 class bits.
        ASN1GenericPrimitive p = (ASN1GenericPrimitive) ASN1Utils.inputASN1Object(hex("9f 28 01 05"));
        assertEquals(40, p.getTag());
        assertEquals(128, p.getTagClass());
        // a low number rewritten to a high one and back through an indefinite parent
        ASN1SequenceInputStream i = new ASN1SequenceInputStream(hex("30 80 a0 03 02 01 05 00 00"));
        // 1000 = 7 * 128 + 104, so after the 1f marker it encodes as 87 68.
        i.setCurrentTag(1000);
        assertEquals(1000, i.getCurrentTag());
        ASN1GenericConstructed g = new ASN1GenericConstructed(i);
        assertEquals("3f87680302010" + "5", Utils.toHexString(Utils.toBytes(g)));
        i.terminate();
        // 88 37 is 8 * 128 + 55 = 1079 = 2 * 40 + 999, which gives 2.999.
        assertArrayEquals(new int[] {2, 999, 3},
            new ASN1ObjectID(hex("06 03 88 37 03")).getValue());
    }

    /** SETs built in code are DER-sorted; decoded SETs and encoding type 0 keep their order. */
    @Test
    void setOrder() throws Exception {
        Vector v = new Vector();
        v.addElement(new ASN1OctetString(new byte[] {1, 2}));
        v.addElement(new ASN1Integer(300));
        v.addElement(new ASN1OctetString(new byte[] {1}));
        v.addElement(new ASN1Boolean(false));
        // The encodings sort as 010100 < 0202012c < 040101 < 04020102. The set's own element
        // vector is reordered too.
        ASN1Set der = new ASN1Set(v);
        assertEquals("310e0101000202012c040101040201" + "02", Utils.toHexString(Utils.toBytes(der)));
        assertEquals(4, der.elements().size());
        assertTrue(der.elements().elementAt(0) instanceof ASN1Boolean);

        // With encoding type 0 the order added is kept.
        ASN1Set kept = new ASN1Set(v.elements());
        kept.setEncodingType(0);
        assertEquals("310e040201020202012c0401010101" + "00", Utils.toHexString(Utils.toBytes(kept)));

        String unsorted = "310602010501 01ff".replace(" ", "");
        // A decoded SET keeps its wire order even though INTEGER precedes BOOLEAN.
        assertEquals(unsorted, Utils.toHexString(Utils.toBytes(new ASN1Set(hex(unsorted)))));

        // By default a generic constructed element keeps the order added; encoding type 2 sorts it
        // as a SET.
        ASN1GenericConstructed attrs = new ASN1GenericConstructed(v, 0);
        assertEquals("a00e040201020202012c04010101" + "0100", Utils.toHexString(Utils.toBytes(attrs)));
        attrs.setEncodingType(2);
        assertEquals("a00e0101000202012c04010104020102", Utils.toHexString(Utils.toBytes(attrs)));
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        ASN1GenericConstructed.outputValue(bout, new Vector(), 0);
        assertEquals("a000", Utils.toHexString(bout.toByteArray()));
    }

    /** CHOICE idiom: peek the tag, push back a universal identifier, parse, and the parent reads on. */
    @Test
    void pushbackAndPeek() throws Exception {
        // SEQUENCE(indefinite) { [2] IMPLICIT IA5String "a@b", [0] IMPLICIT BIT STRING, INTEGER 9 }
        ASN1SequenceInputStream s = new ASN1SequenceInputStream(
            hex("30 80 82 03 61 40 62 80 02 00 80 02 01 09 00 00"));
        assertTrue(s.hasMoreData());
        assertEquals(2, s.getCurrentTag());
        // The pushback swaps the implicit identifier 82 for 16, the universal IA5String, so
        // ASN1String parses the element.
        PushbackInputStream p = new PushbackInputStream(s);
        assertEquals(0x82, p.read());
        p.unread(0x16);
        assertEquals("a@b", ASN1String.inputValue(p));

        assertEquals(0, s.getCurrentTag());
        s.setCurrentTag(3);
        ASN1BitString bits = new ASN1BitString(s);
        // The only set bit is the first one, so the value is bit 0, which is 1.
        assertEquals(1, bits.intValue());
        assertEquals("03020080", Utils.toHexString(Utils.toBytes(bits)));
        assertEquals(2, s.getCurrentTag());
        assertEquals(9, new ASN1Integer(s).intValue());
        assertFalse(s.hasMoreData());
        assertEquals(-1, s.getCurrentTag());
        s.terminate();
        // 33 sets bits 0 and 5, so six bits are used: the octet is 10000100 = 84 with 2 unused
        // bits.
        assertEquals("03020284", Utils.toHexString(Utils.toBytes(new ASN1BitString(BigInteger.valueOf(33)))));
    }
}
