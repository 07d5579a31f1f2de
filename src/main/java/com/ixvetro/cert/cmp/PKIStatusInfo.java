/*
 * Models a CMP status report (a status code, optional texts and an optional failure set) and
 * converts it to and from its ASN.1 SEQUENCE. Objects are built either from values through the
 * constructors or by parsing through input(). input() keeps the parsed sequence as the cached
 * encoding. Otherwise encodedValue() builds the sequence on first use, and output() and length()
 * both read that one cached object. Nothing here clears the cache once it is set. The nested
 * Status and Failure classes map wire integers to shared constants and to names for toString().
 */
package com.ixvetro.cert.cmp;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1String;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Vector;

/**
 * PKIStatusInfo (RFC 4210):
 * <pre>
 * PKIStatusInfo ::= SEQUENCE {
 *     status        PKIStatus,
 *     statusString  PKIFreeText     OPTIONAL,
 *     failInfo      PKIFailureInfo  OPTIONAL }
 * </pre>
 * statusString is a SEQUENCE OF UTF8String; failInfo is a named-bit
 * BIT STRING in which bit n stands for failure n.
 */
public class PKIStatusInfo implements ASN1Object {

    private Status status;
    /**
     * Null means statusString is absent; otherwise it holds String elements in wire order.
     */
    private Vector statusStrings;
    /**
     * Null means failInfo is absent. An empty array is still encoded, as a BIT STRING with no bits
     * set.
     */
    private Failure[] failures;

    /**
     * Holds either the sequence read by input() or the one built by encodedValue().
     */
    private transient ASN1Object encoded;

    /**
     * Creates a status info holding only the status.
     */
    public PKIStatusInfo(Status s) {
        status = s;
    }

    /**
     * Creates a status info; a null statusString or failures leaves
     * that field out.
     */
    public PKIStatusInfo(Status s, String statusString, Failure[] failures) {
        status = s;
        if (statusString != null) {
            // A single text becomes a one-element list, so it encodes as a SEQUENCE OF with one
            // UTF8String.
            statusStrings = new Vector();
            statusStrings.addElement(statusString);
        }
        // The caller's array is stored by reference, not copied.
        this.failures = failures;
    }

    /**
     * Reads exactly one PKIStatusInfo SEQUENCE from the stream.
     */
    public PKIStatusInfo(InputStream in) throws IOException {
        input(in);
    }

    public Status getStatus() {
        return status;
    }

    /**
     * Returns the failures of failInfo, or null when failInfo is absent.
     */
    public Failure[] getFailures() {
        return failures;
    }

    /**
     * Returns the statusString texts (String), or null when absent.
     */
    public Vector getStatusStrings() {
        return statusStrings;
    }

    public void input(InputStream in) throws IOException {
        // The whole SEQUENCE is read first and kept, so output() re-emits the parsed object
        // instead of rebuilding it from the fields.
        encoded = new ASN1Sequence(in);
        ASN1ConstructedInputStream seq =
                new ASN1SequenceInputStream(Utils.toStream(encoded));
        // status is the one mandatory field, so it is read without a tag check.
        // BigInteger.intValue keeps only the low 32 bits of a larger value.
        status = Status.valueOf(ASN1Integer.inputValue(seq).intValue());
        // Resetting both optionals keeps values from an earlier call out when the new input omits
        // them.
        statusStrings = null;
        failures = null;
        // The tag picks the optional field: SEQUENCE is statusString, BIT STRING is failInfo.
        if (seq.hasMoreData() && seq.getCurrentTag() == 0x10) {
            statusStrings = new Vector();
            // A nested reader walks the SEQUENCE OF texts, and terminate() then closes it before
            // failInfo is looked at.
            ASN1ConstructedInputStream strs = new ASN1SequenceInputStream(seq);
            while (strs.hasMoreData()) {
                statusStrings.addElement(ASN1String.inputValue(strs));
            }
            strs.terminate();
        }
        // This test runs after the statusString test, matching the schema order in which failInfo
        // comes last.
        if (seq.hasMoreData() && seq.getCurrentTag() == 0x03) {
            int bits = new ASN1BitString(seq).intValue();
            Vector v = new Vector();
            // Only bits 0..31 of the int are tested. For example, bits = 5 (binary 101) gives
            // BAD_ALG and BAD_REQUEST, in ascending bit order.
            for (int i = 0; i < 32; i++) {
                if ((bits & (1 << i)) != 0) {
                    v.addElement(Failure.valueOf(i));
                }
            }
            // A BIT STRING with no set bits yields an empty array here, not null.
            failures = new Failure[v.size()];
            v.copyInto(failures);
        }
        seq.terminate();
    }

    /**
     * Builds the encoding once from the fields; later calls return the same object even if the
     * fields' contents have changed.
     */
    private ASN1Object encodedValue() {
        if (encoded == null) {
            ASN1Sequence seq = new ASN1Sequence();
            // Out-of-range statuses created by Status.valueOf still encode, because only the raw
            // value is used.
            seq.addElement(new ASN1Integer(status.getValue()));
            if (statusStrings != null) {
                ASN1Sequence strs = new ASN1Sequence();
                for (int i = 0; i < statusStrings.size(); i++) {
                    // Tag 12 is UTF8String, as the schema requires for PKIFreeText.
                    strs.addElement(new ASN1String((String) statusStrings.elementAt(i), 12));
                }
                seq.addElement(strs);
            }
            if (failures != null) {
                // Each failure sets the bit of its value. For example, BAD_ALG and BAD_TIME set
                // bits 0 and 3, giving 9. A repeated failure sets the same bit again, so
                // duplicates collapse.
                BigInteger bits = BigInteger.ZERO;
                for (int i = 0; i < failures.length; i++) {
                    bits = bits.setBit(failures[i].getValue());
                }
                seq.addElement(new ASN1BitString(bits));
            }
            encoded = seq;
        }
        return encoded;
    }

    public void output(OutputStream out) throws IOException {
        encodedValue().output(out);
    }

    public int length() {
        // Both the parse path and the build path go through encodedValue(), so this is the length
        // of whichever sequence is cached.
        return encodedValue().length();
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        // Produces, for example, "{ status = rejection, failInfo = { badAlg, badTime } }". An
        // empty failures array prints as "failInfo = { }".
        sb.append("{ status = ").append(status);
        if (statusStrings != null) {
            sb.append(", statusString = ").append(Utils.toString(statusStrings));
        }
        if (failures != null) {
            sb.append(", failInfo = {");
            for (int i = 0; i < failures.length; i++) {
                sb.append(i == 0 ? " " : ", ").append(failures[i]);
            }
            sb.append(" }");
        }
        sb.append(" }");
        return sb.toString();
    }

    /**
     * PKIStatus values; the constants are the canonical instances, so
     * they may be compared with ==.
     */
    public static class Status {
        /**
         * The constructor is private, so in-range statuses only ever exist as these seven
         * instances.
         */
        public static final Status GRANTED = new Status(0);
        public static final Status GRANTED_WITH_MODS = new Status(1);
        public static final Status REJECTION = new Status(2);
        public static final Status WAITING = new Status(3);
        public static final Status REVOCATION_WARNING = new Status(4);
        public static final Status REVOCATION_NOTIFICATION = new Status(5);
        public static final Status KEY_UPDATE_WARNING = new Status(6);

        /**
         * Indexed by value, so each constant must sit at the position equal to its own value for
         * valueOf to return the right one.
         */
        private static final Status[] ALL = {
            GRANTED, GRANTED_WITH_MODS, REJECTION, WAITING,
            REVOCATION_WARNING, REVOCATION_NOTIFICATION, KEY_UPDATE_WARNING };
        /**
         * Parallel to ALL: NAMES[i] is the name of the status with value i.
         */
        private static final String[] NAMES = {
            "granted", "grantedWithMods", "rejection", "waiting",
            "revocationWarning", "revocationNotification", "keyUpdateWarning" };

        private int value;

        private Status(int value) {
            this.value = value;
        }

        // A value outside 0..6 gets a new, non-constant instance.
        private static Status valueOf(int v) {
            // Values 0..6 return the shared constant, so a parsed status can be compared with ==.
            return (v >= 0 && v < ALL.length) ? ALL[v] : new Status(v);
        }

        public int getValue() {
            return value;
        }

        public String toString() {
            // An unknown value such as 9 prints as "status9".
            return (value >= 0 && value < NAMES.length) ? NAMES[value] : "status" + value;
        }
    }

    /**
     * PKIFailureInfo bits.
     */
    public static class Failure {
        public static final Failure BAD_ALG = new Failure(0);
        public static final Failure BAD_MESSAGE_CHECK = new Failure(1);
        public static final Failure BAD_REQUEST = new Failure(2);
        public static final Failure BAD_TIME = new Failure(3);
        public static final Failure BAD_CERT_ID = new Failure(4);
        public static final Failure BAD_DATA_FORMAT = new Failure(5);
        public static final Failure WRONG_AUTHORITY = new Failure(6);
        public static final Failure INCORRECT_DATA = new Failure(7);
        public static final Failure MISSING_TIME_STAMP = new Failure(8);
        public static final Failure BAD_POP = new Failure(9);
        public static final Failure CERT_REVOKED = new Failure(10);
        public static final Failure CERT_CONFIRMED = new Failure(11);
        public static final Failure WRONG_INTEGRITY = new Failure(12);
        public static final Failure BAD_RECIPIENT_NONCE = new Failure(13);
        public static final Failure TIME_NOT_AVAILABLE = new Failure(14);
        public static final Failure UNACCEPTED_POLICY = new Failure(15);
        public static final Failure UNACCEPTED_EXTENSION = new Failure(16);
        public static final Failure ADD_INFO_NOT_AVAILABLE = new Failure(17);
        public static final Failure BAD_SENDER_NONCE = new Failure(18);
        public static final Failure BAD_CERT_TEMPLATE = new Failure(19);
        public static final Failure SIGNER_NOT_TRUSTED = new Failure(20);
        public static final Failure TRANSACTION_ID_IN_USE = new Failure(21);
        public static final Failure UNSUPPORTED_VERSION = new Failure(22);
        public static final Failure NOT_AUTHORIZED = new Failure(23);
        public static final Failure SYSTEM_UNAVAIL = new Failure(24);
        public static final Failure SYSTEM_FAILURE = new Failure(25);
        public static final Failure DUPLICATE_CERT_REQ = new Failure(26);

        /**
         * Also indexed by value: BAD_ALG is at 0 and DUPLICATE_CERT_REQ is at 26, matching their
         * bit numbers.
         */
        private static final Failure[] ALL = {
            BAD_ALG, BAD_MESSAGE_CHECK, BAD_REQUEST, BAD_TIME, BAD_CERT_ID,
            BAD_DATA_FORMAT, WRONG_AUTHORITY, INCORRECT_DATA, MISSING_TIME_STAMP,
            BAD_POP, CERT_REVOKED, CERT_CONFIRMED, WRONG_INTEGRITY,
            BAD_RECIPIENT_NONCE, TIME_NOT_AVAILABLE, UNACCEPTED_POLICY,
            UNACCEPTED_EXTENSION, ADD_INFO_NOT_AVAILABLE, BAD_SENDER_NONCE,
            BAD_CERT_TEMPLATE, SIGNER_NOT_TRUSTED, TRANSACTION_ID_IN_USE,
            UNSUPPORTED_VERSION, NOT_AUTHORIZED, SYSTEM_UNAVAIL, SYSTEM_FAILURE,
            DUPLICATE_CERT_REQ };
        /**
         * NAMES[i] names the failure for bit i and must stay aligned with ALL.
         */
        private static final String[] NAMES = {
            "badAlg", "badMessageCheck", "badRequest", "badTime", "badCertId",
            "badDataFormat", "wrongAuthority", "incorrectData", "missingTimeStamp",
            "badPOP", "certRevoked", "certConfirmed", "wrongIntegrity",
            "badRecipientNonce", "timeNotAvailable", "unacceptedPolicy",
            "unacceptedExtension", "addInfoNotAvailable", "badSenderNonce",
            "badCertTemplate", "signerNotTrusted", "transactionIdInUse",
            "unsupportedVersion", "notAuthorized", "systemUnavail", "systemFailure",
            "duplicateCertReq" };

        private int value;

        private Failure(int value) {
            this.value = value;
        }

        // A bit above 26 gets a new, non-constant instance.
        private static Failure valueOf(int v) {
            // input() only passes 0..31, so bits 27..31 are the ones that create new instances.
            return (v >= 0 && v < ALL.length) ? ALL[v] : new Failure(v);
        }

        public int getValue() {
            return value;
        }

        public String toString() {
            // An unknown bit such as 30 prints as "failure30".
            return (value >= 0 && value < NAMES.length) ? NAMES[value] : "failure" + value;
        }
    }
}
