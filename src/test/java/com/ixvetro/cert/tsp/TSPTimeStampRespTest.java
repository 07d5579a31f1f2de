/*
 * Reads replies made by openssl ts -reply with TSPTimeStampResp and checks them. The granted
 * reply's fields are compared with openssl's text dump. Its signer certificate, key purpose and
 * signature are verified, and it must re-encode unchanged. The rejected reply must show one
 * failure and no token. The last test builds responses in memory to probe what validateStatus and
 * verifyKeyPurposeID refuse.
 */
package com.ixvetro.cert.tsp;

import static com.ixvetro.cert.tsp.TSPFixtures.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.cert.X509;
import com.ixvetro.cert.cmp.PKIStatusInfo;
import com.ixvetro.cert.cms.CMSSignedDataContentInfo;
import com.ixvetro.cert.cms.TSTInfo;
import com.ixvetro.utils.Utils;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

/** Time-stamp responses from openssl ts -reply, read and checked by the library. */
class TSPTimeStampRespTest {

    @Test
    void opensslResponseParsesAndVerifies() throws Exception {
        byte[] der = bytes("r.tsr");
        TSPTimeStampResp resp = new TSPTimeStampResp(new ByteArrayInputStream(der));
        String text = run(dir(), 0, "openssl", "ts", "-reply", "-in", "r.tsr", "-text");

        assertSame(PKIStatusInfo.Status.GRANTED, resp.getStatus().getStatus());
        TSTInfo tst = resp.getTSTInfo();
        // Hex values in openssl's text carry a 0x prefix, dropped before parsing in base 16.
        assertEquals(new BigInteger(field(text, "Serial number").substring(2), 16), tst.getSerialNumber());
        assertEquals(new BigInteger(field(text, "Nonce").substring(2), 16), tst.getNonce());
        assertEquals(new ASN1ObjectID("1.2.3.4.5.6"), tst.getPolicyID());
        // Locale.US keeps month names in English and UTC matches the GMT suffix. The replaceAll
        // below collapses openssl's runs of spaces so the single-space pattern applies.
        SimpleDateFormat f = new SimpleDateFormat("MMM d HH:mm:ss yyyy 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals(f.parse(field(text, "Time stamp").replaceAll("\\s+", " ")), tst.getGeneralizedTime());
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(MESSAGE), resp.getMessageImprint().getHashedMessage());

        // The signer certificate is taken from the token itself and must equal the TSA certificate
        // file.
        X509 tsa = resp.getSignerCert();
        assertEquals(cert("tsa.pem"), tsa);
        CMSSignedDataContentInfo token = resp.getTimeStampToken();
        TSPUtils.validateStatus(resp);
        TSPUtils.verifyKeyPurposeID(tsa);
        TSPUtils.verifyTimeStampTokenSignature(token, tsa);
        // a token checked against another certificate fails
        assertThrows(TSPException.class, () -> TSPUtils.verifyTimeStampTokenSignature(token, cert("ca.pem")));
        // Re-encoding the parsed reply must reproduce the fixture bytes exactly.
        assertArrayEquals(der, Utils.toBytes(resp));
    }

    @Test
    void opensslRejectionReadsAsRejected() throws Exception {
        // rej.tsr was produced for an MD5 query, which the TSA refused.
        TSPTimeStampResp resp = new TSPTimeStampResp(new ByteArrayInputStream(bytes("rej.tsr")));
        assertSame(PKIStatusInfo.Status.REJECTION, resp.getStatus().getStatus());
        PKIStatusInfo.Failure[] failures = resp.getStatus().getFailures();
        assertEquals(1, failures.length);
        assertEquals(0, failures[0].getValue()); // badAlg
        assertNull(resp.getTimeStampToken());
        // A rejection that carries a failInfo and no token is a valid reply, so this call must not
        // throw.
        TSPUtils.validateStatus(resp);
    }

    @Test
    void statusTokenAndKeyPurposeRules() throws Exception {
        // granted needs a token; without a token a failInfo is needed
        TSPTimeStampResp granted = new TSPTimeStampResp();
        granted.setStatus(new PKIStatusInfo(PKIStatusInfo.Status.GRANTED));
        assertThrows(TSPException.class, () -> TSPUtils.validateStatus(granted));
        TSPTimeStampResp rejected = new TSPTimeStampResp();
        rejected.setStatus(new PKIStatusInfo(PKIStatusInfo.Status.REJECTION));
        assertThrows(TSPException.class, () -> TSPUtils.validateStatus(rejected));
        // a failInfo bit outside the TSP set (badMessageCheck, bit 1) and a status above 5 are refused
        rejected.setStatus(new PKIStatusInfo(new ByteArrayInputStream(new byte[] {0x30, 7, 2, 1, 2, 3, 2, 6, 0x40})));
        assertThrows(TSPException.class, () -> TSPUtils.validateStatus(rejected));
        rejected.setStatus(new PKIStatusInfo(PKIStatusInfo.Status.KEY_UPDATE_WARNING));
        assertThrows(TSPException.class, () -> TSPUtils.validateStatus(rejected));
        // a certificate without the timeStamping key purpose is no TSA certificate
        assertThrows(TSPException.class, () -> TSPUtils.verifyKeyPurposeID(cert("ca.pem")));
    }
}
