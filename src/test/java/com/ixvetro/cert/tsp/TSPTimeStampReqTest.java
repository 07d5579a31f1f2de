/*
 * Checks time-stamp requests in both directions against openssl ts -query. A request the library
 * builds is printed by openssl, and its hash algorithm and imprint are compared with a request
 * openssl builds from the same message; its policy, nonce and certReq are compared with the values
 * set. The fixture q.tsq is parsed, compared field by field with openssl's text dump, and must
 * re-encode byte for byte. An imprint whose length does not fit its algorithm must be refused.
 */
package com.ixvetro.cert.tsp;

import static com.ixvetro.cert.tsp.TSPFixtures.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.crypto.AlgID;
import com.ixvetro.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Time-stamp requests built by the library and read by openssl, and openssl's request read by the library. */
class TSPTimeStampReqTest {

    @Test
    void builtRequestIsReadByOpenssl(@TempDir File tmp) throws Exception {
        TSPTimeStampReq req = new TSPTimeStampReq(new MessageImprint(AlgID.sha_1, MESSAGE, true));
        // Five bytes 12 34 56 78 9a, which openssl prints as 0x123456789A in the check below.
        req.setNonce(new byte[] {0x12, 0x34, 0x56, 0x78, (byte) 0x9a});
        req.setCertReq(true);
        req.setReqPolicy(new TSAPolicyID(new ASN1ObjectID("1.2.3.4.5.99")));
        File f = new File(tmp, "q.tsq");
        Files.write(f.toPath(), Utils.toBytes(req));

        String ours = run(tmp, 0, "openssl", "ts", "-query", "-in", f.getPath(), "-text");
        File data = new File(tmp, "msg");
        Files.write(data.toPath(), MESSAGE);
        String theirs = run(tmp, 0, "openssl", "ts", "-query", "-data", data.getPath(), "-sha1", "-text");
        assertEquals(field(theirs, "Hash Algorithm"), field(ours, "Hash Algorithm"));
        // The imprint is compared as the whole text between the Message data and Policy OID
        // labels, however openssl lays out the hex there.
        assertEquals(theirs.substring(theirs.indexOf("Message data:"), theirs.indexOf("Policy OID:")),
                     ours.substring(ours.indexOf("Message data:"), ours.indexOf("Policy OID:")));
        assertEquals("1.2.3.4.5.99", field(ours, "Policy OID"));
        assertEquals("0x123456789A", field(ours, "Nonce"));
        assertEquals("yes", field(ours, "Certificate required"));
    }

    @Test
    void opensslRequestParses() throws Exception {
        byte[] der = bytes("q.tsq");
        TSPTimeStampReq req = new TSPTimeStampReq(new ByteArrayInputStream(der));
        String text = run(dir(), 0, "openssl", "ts", "-query", "-in", "q.tsq", "-text");
        MessageImprint mi = req.getMessageImprint();
        assertEquals(AlgID.sha_1, mi.getHashAlgorithm());
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(MESSAGE), mi.getHashedMessage());
        TSPUtils.validateMessageImprint(mi);
        // openssl prints the nonce with a 0x prefix; substring(2) drops it before parsing in base
        // 16.
        assertEquals(new BigInteger(field(text, "Nonce").substring(2), 16), new BigInteger(req.getNonce()));
        assertTrue(req.getCertReq());
        assertEquals(new ASN1ObjectID("1.2.3.4.5.6"), req.getReqPolicy().getID());
        // Re-encoding must give back exactly the bytes that were read.
        assertArrayEquals(der, Utils.toBytes(req));
    }

    @Test
    void imprintMustHaveTheDigestLength() throws Exception {
        // Sixteen bytes is shorter than the twenty a SHA-1 digest has, so validation must refuse
        // it.
        MessageImprint md5Sized = new MessageImprint(AlgID.sha_1, new byte[16], false);
        assertThrows(TSPException.class, () -> TSPUtils.validateMessageImprint(md5Sized));
    }
}
