/*
 * Checks the ASN.1 codec against DER and BER files made by openssl, in four jobs: encoding values
 * built in code, decoding a certificate both in one call and element by element, pull-parsing a
 * streamed CMS message with nested indefinite lengths, and rejecting malformed input. Each test
 * loads its bytes with fixture and compares them with the codec's output, or with what the JDK's
 * own X.509 parser reports. The stream walks must read elements in document order, and each inner
 * stream is terminated before its parent reads on. The only shared state is the constant CONTENT.
 */
package com.ixvetro.ASN1;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

import com.ixvetro.utils.Utils;

/** Encode, decode, pull-parse BER streams, reject malformed input. */
class ASN1JobsTest {

    /**
     * The name resolves relative to this class's package on the classpath, and try-with-resources
     * closes the stream after every byte has been read.
     */
    static byte[] fixture(String name) throws IOException {
        try (InputStream in = ASN1JobsTest.class.getResourceAsStream(name)) {
            return in.readAllBytes();
        }
    }

    /**
     * clear() zeroes every field, milliseconds included, so the Date is exactly the given second
     * in UTC; mo is 1-based, so utc(2050, 1, 1, 0, 0, 0) sets Calendar month 0.
     */
    static Date utc(int y, int mo, int d, int h, int mi, int s) {
        GregorianCalendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(y, mo - 1, d, h, mi, s);
        return c.getTime();
    }

    /** Values built in code encode to the bytes openssl builds from build.cnf. */
    @Test
    void encodeMatchesOpenssl() throws Exception {
        // openssl asn1parse -genconf build.cnf -out build.der
        byte[] expected = fixture("build.der");
        // At 200 octets the content is past 127, so its header needs the long length form.
        byte[] longOctets = new byte[200];
        Arrays.fill(longOctets, (byte) 0xab);
        ASN1Set set = new ASN1Set();
        set.addElement(new ASN1Integer(300));
        set.addElement(new ASN1ObjectID("2.5.4.3"));
        set.addElement(new ASN1Boolean(true));
        ASN1Sequence inner = new ASN1Sequence();
        inner.addElement(new ASN1ObjectID(new int[] {1, 2, 3}));

        ASN1Sequence top = new ASN1Sequence();
        top.addElement(new ASN1Integer(-129));
        top.addElement(new ASN1ObjectID(ASN1Utils.pkcsID, 1, 1));
        top.addElement(new ASN1ObjectID("2.999.3"));
        top.addElement(new ASN1OctetString(new byte[] {1, 2}));
        top.addElement(new ASN1OctetString(longOctets));
        top.addElement(new ASN1BitString(BigInteger.valueOf(33)));
        top.addElement(new ASN1Boolean(true));
        top.addElement(new ASN1Date(utc(2049, 12, 31, 23, 59, 59), false));
        top.addElement(new ASN1Date(utc(2050, 1, 1, 0, 0, 0)));
        top.addElement(new ASN1String("gr\u00fc\u00dfe", 12));
        top.addElement(new ASN1String("Test Org", 19));
        top.addElement(new ASN1String("a@b.example", 22));
        top.addElement(set);
        top.addElement(new ASN1GenericConstructed(new ASN1Integer(2), 0));
        top.addElement(ASN1Utils.addImplicitTag(inner, 1));
        top.addElement(ASN1Utils.addImplicitTag(new ASN1Integer(2), 2));
        top.addElement(ASN1Utils.addImplicitTag(new ASN1Integer(5), 40));
        top.addElement(new ASN1GenericConstructed(new ASN1Integer(5), 200));

        // Comparing hex strings makes a failing assertion show where the bytes differ.
        byte[] out = Utils.toBytes(top);
        assertEquals(Utils.toHexString(expected), Utils.toHexString(out));
        // length() must predict the size of the encoding without writing it.
        assertEquals(expected.length, top.length());
        assertTrue(ASN1Utils.addImplicitTag(inner, 1) instanceof ASN1GenericConstructed);
    }

    /** An openssl certificate decodes generically, re-encodes byte for byte, and walks like X509.input. */
    @Test
    void decodeCertificate() throws Exception {
        // openssl req -x509 -newkey rsa:1024 -nodes -sha1 -keyout k.pem -subj /CN=t -days 3650 -out c.pem; openssl x509 -in c.pem -outform DER -out cert.der
        byte[] der = fixture("cert.der");
        X509Certificate jdk = (X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(der));

        // The generic parse and the typed ASN1Sequence must both re-encode to the exact input
        // bytes.
        ASN1Object parsed = ASN1Utils.inputASN1Object(der);
        assertArrayEquals(der, Utils.toBytes(parsed));
        ASN1Sequence cert = new ASN1Sequence(new ByteArrayInputStream(der));
        assertArrayEquals(der, cert.getEncoded());
        assertArrayEquals(jdk.getTBSCertificate(), Utils.toBytes(cert.elementAt(0)));
        // Element 0 is the to-be-signed part and element 2 the signature bit string; both must
        // match what the JDK extracts.
        assertArrayEquals(jdk.getSignature(), ((ASN1BitString) cert.elementAt(2)).getValue());

        // stream walk in the manner of X509.input
        ASN1SequenceInputStream c = new ASN1SequenceInputStream(new ByteArrayInputStream(der));
        ASN1SequenceInputStream tbs = new ASN1SequenceInputStream(c);
        // Tag 0 at the head of tbs shows that the explicit version wrapper is present.
        assertEquals(0, tbs.getCurrentTag());
        ASN1ConstructedInputStream v = new ASN1ConstructedInputStream(tbs, 0);
        // The JDK counts versions from 1, while the encoded integer counts from 0.
        assertEquals(jdk.getVersion() - 1, new ASN1Integer(v).intValue());
        // The wrapper stream has to be terminated before tbs can read its next element.
        v.terminate();
        assertEquals(jdk.getSerialNumber(), new ASN1Integer(tbs).getValue());
        new ASN1Sequence(tbs); // signature algorithm
        new ASN1Sequence(tbs); // issuer
        ASN1SequenceInputStream validity = new ASN1SequenceInputStream(tbs);
        assertEquals(23, validity.getCurrentTag());
        assertEquals(jdk.getNotBefore(), ASN1Date.inputValue(validity));
        assertEquals(jdk.getNotAfter(), ASN1Date.inputValue(validity));
        // -1 means validity has no elements left, after exactly two dates.
        assertEquals(-1, validity.getCurrentTag());
        validity.terminate();
        new ASN1Sequence(tbs); // subject
        assertArrayEquals(jdk.getPublicKey().getEncoded(), Utils.toBytes(new ASN1Sequence(tbs)));
        // A current tag of 3 marks the explicitly tagged extensions that end tbs.
        assertEquals(3, tbs.getCurrentTag());
        ASN1ConstructedInputStream ext = new ASN1ConstructedInputStream(tbs, 3);
        assertEquals(3, new ASN1Sequence(ext).size());
        ext.terminate();
        assertEquals(-1, tbs.getCurrentTag());
        tbs.terminate();
        new ASN1Sequence(c);
        assertArrayEquals(jdk.getSignature(), ASN1BitString.inputValue(c));
        c.terminate();
    }

    /**
     * The exact bytes that were signed, so the pull-parsed content can be compared with them.
     */
    static final byte[] CONTENT = "hello, streamed world\n".getBytes(StandardCharsets.US_ASCII);

    /** OpenSSL's streamed CMS (nested indefinite lengths) pull-parsed element by element. */
    @Test
    void pullParseIndefiniteCms() throws Exception {
        // printf 'hello, streamed world\n' > data; openssl cms -sign -stream -binary -md sha1 -in data -signer c.pem -inkey k.pem -outform DER -out signed-stream.der
        byte[] ber = fixture("signed-stream.der");
        byte[] certDer = fixture("cert.der");
        // two bytes after the element must be left unread
        InputStream in = new SequenceInputStream(new ByteArrayInputStream(ber),
            new ByteArrayInputStream(new byte[] {5, 0}));

        ASN1SequenceInputStream ci = new ASN1SequenceInputStream(in);
        // equals takes a base OID plus extra arcs, so the comparison needs no fully spelled-out
        // OID.
        assertTrue(new ASN1ObjectID(ci).equals(ASN1Utils.pkcsID, 7, 2));
        ASN1ConstructedInputStream explicit = new ASN1ConstructedInputStream(ci, 0);
        ASN1SequenceInputStream sd = new ASN1SequenceInputStream(explicit);
        assertEquals(1, new ASN1Integer(sd).intValue());
        ASN1SetInputStream algs = new ASN1SetInputStream(sd);
        ASN1Sequence alg = new ASN1Sequence(algs);
        assertTrue(((ASN1ObjectID) alg.elementAt(0)).equals(ASN1Utils.oiwAlgID, 26));
        assertEquals(-1, algs.getCurrentTag());
        algs.terminate();

        ASN1SequenceInputStream eci = new ASN1SequenceInputStream(sd);
        assertTrue(new ASN1ObjectID(eci).equals(ASN1Utils.pkcsID, 7, 1));
        ASN1ConstructedInputStream content = new ASN1ConstructedInputStream(eci, 0);
        // available() is positive before the content is read and 0 after it, and hasMoreData turns
        // false.
        assertTrue(content.available() > 0);
        assertArrayEquals(CONTENT, ASN1OctetString.inputValue(content));
        assertFalse(content.hasMoreData());
        assertEquals(0, content.available());
        content.terminate();
        eci.terminate();

        // The certificates field carries implicit tag 0; setCurrentTag(17) rewrites the peeked tag
        // so that ASN1SetInputStream accepts it.
        assertEquals(0, sd.getCurrentTag());
        sd.setCurrentTag(17);
        ASN1SetInputStream certs = new ASN1SetInputStream(sd);
        assertArrayEquals(certDer, Utils.toBytes(new ASN1Sequence(certs)));
        certs.terminate();
        // After certs is terminated, the current tag is already the next element's, the signer
        // infos.
        assertEquals(17, sd.getCurrentTag());
        ASN1Set signerInfos = new ASN1Set(sd);
        assertEquals(1, signerInfos.elements().size());
        assertEquals(-1, sd.getCurrentTag());
        sd.terminate();
        explicit.terminate();
        ci.terminate();
        // A second terminate must change nothing; afterwards ci reports end of stream.
        ci.terminate(); // idempotent
        assertEquals(-1, ci.read());
        // Reading 5 and then 0 proves that the parser consumed exactly the CMS element and none of
        // the two appended bytes.
        assertEquals(5, in.read());
        assertEquals(0, in.read());
    }

    /** The same BER parses in one call and re-encodes as openssl's DER. */
    @Test
    void genericParseOfIndefiniteGivesDer() throws Exception {
        // openssl cms -cmsout -inform DER -in signed-stream.der -outform DER -out signed-der.der
        byte[] der = fixture("signed-der.der");
        // A single generic parse of the indefinite BER must re-encode to the DER that openssl
        // produced from it.
        ASN1Object o = ASN1Utils.inputASN1Object(fixture("signed-stream.der"));
        assertArrayEquals(der, Utils.toBytes(o));
        // skipping the rest of an indefinite element also stops at its end
        InputStream in = new SequenceInputStream(new ByteArrayInputStream(fixture("signed-stream.der")),
            new ByteArrayInputStream(new byte[] {5, 0}));
        ASN1SequenceInputStream ci = new ASN1SequenceInputStream(in);
        new ASN1ObjectID(ci);
        // terminate(true) skips the unread rest of an indefinite element, and must still stop at
        // its end.
        ci.terminate(true);
        assertEquals(5, in.read());
    }

    /** Wrong tag, truncated body and leftover data raise exceptions, not wrong values. */
    @Test
    void malformedInputIsRejected() throws Exception {
        // The certificate begins with a SEQUENCE header, so each reader below that expects another
        // identifier must refuse it.
        byte[] der = fixture("cert.der");
        // wrong tag
        assertThrows(ASN1FormatException.class,
            () -> new ASN1SetInputStream(new ByteArrayInputStream(der)));
        assertThrows(ASN1FormatException.class,
            () -> new ASN1Integer(new ByteArrayInputStream(der)));
        // The bytes are a primitive INTEGER, which is not a constructed element.
        assertThrows(ASN1FormatException.class,
            () -> new ASN1ConstructedInputStream(new ByteArrayInputStream(new byte[] {2, 1, 5})));
        assertThrows(ASN1FormatException.class,
            () -> new ASN1ConstructedInputStream(new ByteArrayInputStream(der), 0));
        // An OCTET STRING identifier is refused where a string type is expected.
        assertThrows(ASN1FormatException.class,
            () -> new ASN1String(new ByteArrayInputStream(new byte[] {4, 1, 0x41})));
        // A three-character time string is refused instead of being read as a date.
        assertThrows(ASN1FormatException.class,
            () -> new ASN1Date(new ByteArrayInputStream(new byte[] {0x17, 3, '9', '9', 'Z'})));

        // truncated body, definite and indefinite
        byte[] cut = Arrays.copyOf(der, der.length - 10);
        // Dropping 10 bytes must end in EOFException, never in a partial value.
        assertThrows(EOFException.class, () -> new ASN1Sequence(new ByteArrayInputStream(cut)));
        assertThrows(EOFException.class, () -> ASN1Utils.inputASN1Object(cut));
        byte[] ber = fixture("signed-stream.der");
        byte[] cutBer = Arrays.copyOf(ber, ber.length - 2);
        // Cutting 2 bytes removes the final end-of-contents octets.
        assertThrows(EOFException.class, () -> ASN1Utils.inputASN1Object(cutBer));
        ASN1SequenceInputStream s = new ASN1SequenceInputStream(new ByteArrayInputStream(cutBer));
        assertThrows(EOFException.class, () -> s.terminate(true));

        // leftover data at terminate(): definite, a peeked identifier, indefinite
        ASN1SequenceInputStream d = new ASN1SequenceInputStream(
            new ByteArrayInputStream(new byte[] {0x30, 6, 2, 1, 5, 2, 1, 6}));
        assertEquals(5, new ASN1Integer(d).intValue());
        assertThrows(ASN1FormatException.class, d::terminate);
        // The peeked identifier of the unread INTEGER is still counted, so the second terminate
        // throws as well.
        assertEquals(2, d.getCurrentTag());
        assertThrows(ASN1FormatException.class, d::terminate);
        // The same leftover rule holds when the end is marked by end-of-contents octets and not by
        // a length.
        ASN1SequenceInputStream i = new ASN1SequenceInputStream(
            new ByteArrayInputStream(new byte[] {0x30, (byte) 0x80, 2, 1, 5, 2, 1, 6, 0, 0}));
        assertEquals(5, new ASN1Integer(i).intValue());
        assertThrows(ASN1FormatException.class, i::terminate);
    }
}
