/*
 * Tests the streaming CMS DigestedData and EncryptedData encoders and decoders against the openssl
 * command line, in both directions. Output streams produce DER that openssl verifies or decrypts,
 * and input streams parse DER fixtures that openssl made. Each test writes its files into the
 * per-test temp directory and runs openssl there through CMSTestSupport.ok, which fails the test
 * on a nonzero exit. The last test stacks a DigestedData output stream on an EncryptedData output
 * connector, so the inner encoding becomes the outer layer's encrypted content, and then reads it
 * back through the matching input connector.
 */
package com.ixvetro.cert.cms;

import static com.ixvetro.cert.cms.CMSTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ixvetro.ASN1.*;
import com.ixvetro.cert.*;
import com.ixvetro.crypto.*;

import java.io.*;
import java.security.MessageDigest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * DigestedData and EncryptedData streams, alone and joined by connectors. data.bin: echo 'The quick brown fox jumps over the lazy dog.' > data.bin
 * dd_sha1.der: openssl cms -digest_create -binary -md sha1 -outform DER -in data.bin
 * dd_md5_stream.der: openssl cms -digest_create -binary -md md5 -stream -outform DER -in data.bin
 * ed_des3.der: openssl cms -EncryptedData_encrypt -binary -des3 -secretkey $K3 -outform DER -in data.bin
 * ed_des3_stream.der: the same with -stream
 * ed_rc2.der: openssl cms -provider legacy -provider default -EncryptedData_encrypt -binary -rc2 -secretkey $KR -outform DER -in data.bin
 */
class CMSStreamTest {
    /**
     * Attribute identifier used as the single unprotected attribute; the test later looks for its
     * dotted form in openssl's printout.
     */
    static final ASN1ObjectID ATTR = new ASN1ObjectID(new int[] {1, 2, 840, 113549, 1, 9, 16, 2, 99});

    /**
     * JUnit makes a fresh directory for each test, and openssl runs with it as the working
     * directory, so relative file names in the arguments resolve there.
     */
    @TempDir File dir;

    @Test
    void digestedDataStreamIsAcceptedByOpenssl() throws Exception {
        byte[] data = resource("data.bin");
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // With the false flag the content is embedded, which is why openssl can verify without
        // -content and prints the data back on stdout.
        CMSDigestedDataOutputStream dd = new CMSDigestedDataOutputStream(b, AlgID.sha_1, CMS.id_data, false);
        // The first 10 bytes go through the array write and the rest one byte at a time, so
        // openssl only accepts the result if both write paths feed one digest in order.
        dd.write(data, 0, 10);
        for (int i = 10; i < data.length; i++) dd.write(data[i]);
        // In DigestedData the digest follows the content, so it can only be emitted once the
        // stream is closed; b is incomplete before this call.
        dd.close();
        write(dir, "dd.der", b.toByteArray());
        assertArrayEquals(data, ok(dir, "cms", "-digest_verify", "-inform", "DER", "-in", "dd.der", "-binary"));

        // the 3-argument form detaches: the content is digested but not written
        b.reset();
        dd = new CMSDigestedDataOutputStream(b, AlgID.md5, CMS.id_data);
        dd.write(data);
        dd.close();
        // indexOf throws AssertionError when the pattern is absent, so this asserts that the
        // plaintext word never appears in the detached output.
        assertThrows(AssertionError.class, () -> indexOf(b.toByteArray(), "quick".getBytes("US-ASCII")));
        write(dir, "dd.der", b.toByteArray());
        // The fixture is a classpath resource, so a copy is written into the temp directory for
        // openssl's -content argument.
        write(dir, "data.bin", data);
        ok(dir, "cms", "-digest_verify", "-inform", "DER", "-in", "dd.der", "-content", "data.bin", "-binary");
    }

    @Test
    void digestedDataStreamReadsOpensslOutput() throws Exception {
        byte[] data = resource("data.bin");
        // Each pair is a fixture and the JDK digest name. One fixture was made without -stream and
        // one with it, so both definite and indefinite encodings are read.
        for (String[] f : new String[][] {{"dd_sha1.der", "SHA-1"}, {"dd_md5_stream.der", "MD5"}}) {
            CMSDigestedDataInputStream in = new CMSDigestedDataInputStream(in(f[0]));
            assertEquals(CMS.id_data, in.getEnclosedContentType());
            assertArrayEquals(data, in.readAllBytes());
            in.verify();
            // Comparing with a JDK digest of the plain data shows the digest covers exactly the
            // content octets.
            assertArrayEquals(MessageDigest.getInstance(f[1]).digest(data), in.getDigest());
        }
        // tamper flips the low bit of the first content byte that matches, turning 'q' (0x71) into
        // 'p' (0x70). Reading still succeeds, but the stored digest no longer matches.
        CMSDigestedDataInputStream in = new CMSDigestedDataInputStream(in(tamper(resource("dd_sha1.der"))));
        in.readAllBytes();
        assertThrows(AuthenticationException.class, in::verify);
    }

    @Test
    void nestedBerSegmentsAreReadAndTheParentIsLeftOnTheNextField() throws Exception {
        // eContent: constructed OCTET STRING { "a", constructed { "bc" } }, then the digest, then an extra NULL
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The bytes are assembled by hand so that the content arrives as nested constructed
        // segments with end-of-contents markers. The digest value itself is appended from a
        // computed SHA-1 below.
        b.write(hex("308006092A864886F70D010705A080" + "3080020100300706052B0E03021A"
            + "308006092A864886F70D010701A080" + "2480040161" + "248004026263" + "0000000000000000" + "0414"));
        // The digest is over "abc", so verify passes only if the reader joins the segments "a" and
        // "bc" in order.
        b.write(MessageDigest.getInstance("SHA-1").digest("abc".getBytes("US-ASCII")));
        b.write(hex("000000000000" + "0500"));
        ByteArrayInputStream src = in(b.toByteArray());
        CMSDigestedDataInputStream in = new CMSDigestedDataInputStream(src);
        assertArrayEquals("abc".getBytes("US-ASCII"), in.readAllBytes());
        in.verify();
        // Exactly the two bytes of the trailing NULL remain, which shows the reader stopped at the
        // end of the DigestedData, neither short of it nor past it.
        assertEquals(2, src.available());
    }

    @Test
    void encryptedDataStreamIsDecryptedByOpenssl() throws Exception {
        byte[] data = resource("data.bin");
        // 3DES, definite-length content (the default), no attributes: version 0
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        CMSEncryptedDataOutputStream ed = new CMSEncryptedDataOutputStream(b, new SymmetricKey(hex(K3)), AlgID.DES_EDE3_CBC, CMS.id_data);
        ed.write(data);
        ed.close();
        write(dir, "ed.der", b.toByteArray());
        assertArrayEquals(data, ok(dir, "cms", "-EncryptedData_decrypt", "-inform", "DER", "-in", "ed.der", "-secretkey", K3, "-binary"));

        // RC2, indefinite-length content over several segments (CBC chained across them), one unprotected
        // attribute: version 2
        AttributeSet attrs = new AttributeSet();
        attrs.addAttribute(ATTR, new ASN1OctetString(new byte[] {7}));
        b.reset();
        ed = new CMSEncryptedDataOutputStream(b, new SymmetricKey(hex(KR)), AlgID.RC2_CBC, CMS.id_data, attrs, false);
        ByteArrayOutputStream big = new ByteArrayOutputStream();
        // 200 copies of the 45-byte fixture (44 characters plus the newline from echo) give 9000
        // bytes, enough to span several segments.
        for (int i = 0; i < 200; i++) big.write(data);
        // Writing one byte at a time makes the encoder carry the CBC state and any partial block
        // across segment boundaries.
        for (byte x : big.toByteArray()) ed.write(x);
        ed.close();
        write(dir, "ed.der", b.toByteArray());
        assertArrayEquals(big.toByteArray(), ok(dir, "cms", "-provider", "legacy", "-provider", "default", "-EncryptedData_decrypt",
            "-inform", "DER", "-in", "ed.der", "-secretkey", KR, "-binary"));
        String printed = new String(ok(dir, "cms", "-cmsout", "-print", "-inform", "DER", "-in", "ed.der"));
        assertTrue(printed.contains("version: 2") && printed.contains("1.2.840.113549.1.9.16.2.99"), printed);

        // the attributes can be fetched before the content is read
        CMSEncryptedDataInputStream in = new CMSEncryptedDataInputStream(in(b.toByteArray()),
            new SymmetricKey(hex(KR)));
        // In the encoding the unprotected attributes follow the encrypted content, so this call
        // has to reach them without the content having been read.
        assertNotNull(in.getUnprotectedAttributes().getAttribute(ATTR));
    }

    @Test
    void encryptedDataStreamReadsOpensslOutput() throws Exception {
        byte[] data = resource("data.bin");
        // Each pair is a fixture and its hex key. The 3DES fixture appears with and without
        // -stream; the RC2 fixture needs the legacy provider on the openssl side.
        for (String[] f : new String[][] {{"ed_des3.der", K3}, {"ed_des3_stream.der", K3}, {"ed_rc2.der", KR}}) {
            CMSEncryptedDataInputStream in = new CMSEncryptedDataInputStream(in(f[0]),
                new SymmetricKey(hex(f[1])));
            assertEquals(CMS.id_data, in.getEnclosedContentType());
            assertArrayEquals(data, in.readAllBytes(), f[0]);
            // The fixtures were made without attributes, and the getter reports that as null
            // rather than an empty set.
            assertNull(in.getUnprotectedAttributes());
        }
        CMSEncryptedDataInputStream in = new CMSEncryptedDataInputStream(in("ed_des3.der"),
            new SymmetricKey(hex(K3.replace('0', '2'))));
        assertThrows(IOException.class, in::readAllBytes);
    }

    @Test
    void digestedDataInsideEncryptedDataThroughConnectors() throws Exception {
        byte[] data = resource("data.bin");
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The enclosed type is declared as digestedData to match what the inner stream writes into
        // this connector.
        CMSEncryptedDataOutputConnector outer = new CMSEncryptedDataOutputConnector(b, new SymmetricKey(hex(K3)),
            AlgID.DES_EDE3_CBC, CMS.id_digestedData);
        CMSDigestedDataOutputStream inner = new CMSDigestedDataOutputStream(outer, AlgID.sha_1, CMS.id_data, false);
        inner.write(data);
        // Only the inner stream is closed, and b is read right after, so this single close also
        // has to finish the outer EncryptedData.
        inner.close();

        // openssl decrypts the outer layer; the inner DigestedData verifies once put in a ContentInfo
        write(dir, "two.der", b.toByteArray());
        // openssl prints the decrypted content, which is the bare DigestedData without any
        // ContentInfo around it.
        byte[] dd = ok(dir, "cms", "-EncryptedData_decrypt", "-inform", "DER", "-in", "two.der", "-secretkey", K3, "-binary");
        ByteArrayOutputStream ci = new ByteArrayOutputStream();
        ci.write(hex("308006092A864886F70D010705A080"));
        ci.write(dd);
        ci.write(hex("00000000"));
        write(dir, "inner.der", ci.toByteArray());
        assertArrayEquals(data, ok(dir, "cms", "-digest_verify", "-inform", "DER", "-in", "inner.der", "-binary"));

        CMSEncryptedDataInputConnector in = new CMSEncryptedDataInputConnector(in(b.toByteArray()),
            new SymmetricKey(hex(K3)));
        assertEquals(CMS.id_digestedData, in.getEnclosedContentType());
        // The DigestedData reader takes the connector directly as its source of decrypted bytes.
        CMSDigestedDataInputStream din = new CMSDigestedDataInputStream(in);
        assertArrayEquals(data, din.readAllBytes());
        din.verify();
        ((CMSInputStream) in.getInputStream()).terminate();
    }
}
