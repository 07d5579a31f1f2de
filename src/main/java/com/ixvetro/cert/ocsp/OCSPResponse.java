package com.ixvetro.cert.ocsp;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1GenericPrimitive;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Represents the <tt>OCSPResponse</tt> type in OCSP,
 *  defined as follows:
<pre>
          OCSPResponse ::= SEQUENCE {
             responseStatus         OCSPResponseStatus,
             responseBytes          [0] EXPLICIT ResponseBytes OPTIONAL }

          OCSPResponseStatus ::= ENUMERATED {
              successful            (0),      --Response has valid confirmations
              malformedRequest      (1),      --Illegal confirmation request
              internalError         (2),      --Internal error in issuer
              tryLater              (3),      --Try again later
                                              --(4) is not used
              sigRequired           (5),      --Must sign the request
              unauthorized          (6)       --Request unauthorized
          }

          ResponseBytes ::=       SEQUENCE {
              responseType   OBJECT IDENTIFIER,
              response       OCTET STRING }
</pre>
 * See {@link #OCSPResponse() OCSPResponse} for a code fragment showing its usage.
 *
 */
public class OCSPResponse implements ASN1Object {

	/**
	 * A class representing the allowed statues in an OCSP response
	 */
	public static class RespStatus {
		/**
		 * The constructor is private, so the six constants are the only instances, which lets
		 * encode compare statuses with ==. Value 4 is unused by the ASN.1 type and has no
		 * constant.
		 */
		private int value;

		public static final RespStatus SUCCESSFUL = new RespStatus(0);
		public static final RespStatus MALFORMED_REQUEST = new RespStatus(1);
		public static final RespStatus INTERNAL_ERROR = new RespStatus(2);
		public static final RespStatus TRY_LATER = new RespStatus(3);
		public static final RespStatus SIG_REQUIRED = new RespStatus(5);
		public static final RespStatus UNAUTHORIZED = new RespStatus(6);

		private RespStatus(int i) {
			value = i;
		}

		/**
		 * @return   a <code>String</code> representation of the status
		 */
		public String toString() {
			if (value == SUCCESSFUL.getValue()) {
				return "SUCCESSFUL";
			}
			if (value == MALFORMED_REQUEST.getValue()) {
				return "MALFORMED REQUEST";
			}
			if (value == INTERNAL_ERROR.getValue()) {
				return "INTERNAL ERROR";
			}
			if (value == TRY_LATER.getValue()) {
				return "TRY LATER";
			}
			if (value == SIG_REQUIRED.getValue()) {
				return "SIG REQUIRED";
			}
			if (value == UNAUTHORIZED.getValue()) {
				return "UNAUTHORIZED";
			}
			// Every instance carries one of the six values above, so this is reached by none of
			// the defined constants.
			return null;
		}

		/**
		 * @return the value associated with a particular status
		 */
		public int getValue() {
			return value;
		}
	}

	/**
	 * The no-argument constructor leaves this null. encode dereferences it, so it must be set
	 * before output or length.
	 */
	private RespStatus respStatus;
	private ResponseInfo responseInfo = null;

	/**
	 * Creates an OCSPResponse with a <em>null</em> <code>respStatus</code> and
	 *  <em>null</em> <code> responseInfo</code>.  At the minimum, the status
	 *  must be set before calling {@link #output output},
	 *  otherwise a <code>NullPointerException</code> will result.
	 * <p>
	 *
	 * For an example of how this might be populated for basic OCSP
	 * (where an <code>OCSPResponseStatus</code> of <em>successful</em>
	 * with a <code>ResponseInfo</code> of type <em>BasicOCSPResponse</em>
	 * is returned to an OCSP client), see below:
	 *<pre>
	 *public static void main(String[] args) {
	 *   OCSPResponse out = new OCSPResponse();
	 *   out.setRespStatus(OCSPResponse.RespStatus.SUCCESSFUL);
     *   BasicOCSPResponse bResp = new BasicOCSPResponse();
     *   // populate the basic response data
     *   out.setResponseInfo(bResp);
     *   try (FileOutputStream fos = new FileOutputStream(new File("writeTest"));) {
     *         out.output(fos);
     *   }
	 *}
	 *</pre>
	 */

	 public OCSPResponse() {

	}

	/**
	 * Constructor
	 *
	 * @param rs   a status indicating the result of the OCSP request
	 */
	public OCSPResponse(RespStatus rs) {
		respStatus = rs;
	}

	/**
	 * Constructor
	 *
	 * @param stat    the OCSP status
	 * @param info    the <code>ResponseInfo</code>
	 */
	public OCSPResponse(RespStatus stat, ResponseInfo info) {
		respStatus = stat;
		responseInfo = info;
	}

	/**
	 * @return    an <code>ASN1ObjectID</code> indicating the type of this Response;
	 *            <em>null</em> if this <code>responseInfo</code> is <em>null</em>
	 */
	public ASN1ObjectID getResponseType() {
		return (responseInfo != null) ? responseInfo.getResponseType() : null;
	}

	/**
	 * Create an OCSP response and populate it by reading in a DER-encoded
	 * representation (from file or network, say).
	 * <pre>
	 * public static void main(String[] args) throws IOException, AlgorithmIdentifierException {
	 *
	 * // readTest is a file holding a DER-encoded OCSPResponse
     * try (FileInputStream fis = new FileInputStream("readTest");) {
     *        OCSPResponse response = new OCSPResponse(fis);
     *        System.out.println(response);
     *    }
	 *}
	 * </pre>
	 *
	 * @param is an <code>InputStream</code> protocol data to be
	 *           read in as this instance's protocol data
	 * @exception IOException if there is an error in reading from <code>is</code>
	 */
	public OCSPResponse(InputStream is) throws IOException {
		input(is);
	}

	/**
	 * @return the DER encoding length
	 */
	public int length() {
		return encode().length();
	}

	/**
	 *
	 * @return  the response as a string
	 */
	public String toString() {

		return "OCSP response: response statuc = " + respStatus +
			((responseInfo != null) ? ("; responseInfo = " + responseInfo) :
			 "");
	}

	/**
	 * @return the response info associated with this response;
	 *         null if this contains no response info
	 */
	public ResponseInfo getResponseInfo() {
		return responseInfo;
	}

	/**
	 * Sets this instance's response info
	 *
	 * @param info the response info to be attached to this response
	 */
	void setResponseInfo(ResponseInfo info) {
		responseInfo = info;
		clearEncoding();
	}

	/**
	 * @return the <code>RespStatus</code> of this response
	 */
	public RespStatus getRespStatus() {
		return respStatus;
	}

	/**
	 * Sets this instance's response status
	 *
	 * @param rs  the response status to be attached to this response
	 */
	void setRespStatus(RespStatus rs) {
		respStatus = rs;
		clearEncoding();
	}

	/**
	 * Writes this instance's protocol data as a DER-encoded OCSP response.
	 *
	 * @param os the stream to write to
	 * @throws  java.io.IOException on any IO error writing to <tt>os</tt>
	 */
	public void output(java.io.OutputStream os) throws java.io.IOException {
		encode().output(os);
	}

	/*
	 * Indicate that the old cached DER encoded data corresponding to
	 * this <code>OCSPResponse</code> is no longer valid.
	 */
	private void clearEncoding() {
		encoded = null;
	}

	private ASN1Sequence encoded;

	private ASN1Sequence encode() {
		if (encoded != null) {
			return encoded;
		}

		ASN1Sequence seq = new ASN1Sequence();

		// the status is written as an ENUMERATED (universal tag 10)
		seq.addElement(new ASN1GenericPrimitive(
						   new ASN1Integer(respStatus.getValue()),
						   10,
						   0));

		// responseBytes is written only for SUCCESSFUL. For any other status, a set responseInfo
		// is left out of the encoding.
		if (responseInfo != null && respStatus == RespStatus.SUCCESSFUL) {
			ASN1Sequence innerSeq = new ASN1Sequence();
			innerSeq.addElement(responseInfo.getResponseType());

			// turn ResponseInfo into an octet string
			innerSeq.addElement(new ASN1OctetString(Utils.toBytes(
				responseInfo)));
			seq.addElement(new ASN1GenericConstructed(innerSeq, 0));
		}
		// Kept until input or a setter calls clearEncoding.
		encoded = seq;
		return encoded;
	}

	/**
	 * Input an OcspResponse from an input stream and parse it.
	 *
	 * @param is an input stream containing the data to read
	 * @exception ASN1FormatException on any unexpected value while
	 *                                parsing fields
	 * @exception IOException on any IO error while reading from
	 *                            <code>is</code>
	 */
	public void input(InputStream is) throws IOException {
		// The cached encoding is dropped first so that output after reading reflects the parsed
		// fields.
		clearEncoding();

		try {
			ASN1ConstructedInputStream seq = new ASN1SequenceInputStream(is);

			// read the status value as an INTEGER (universal tag 2)
			int st = ((ASN1Integer) (new ASN1GenericPrimitive(seq)).withTag(
				2)).intValue();

			// Only the six defined codes are accepted; 4 and any other value raise
			// ASN1FormatException.
			if (st == RespStatus.SUCCESSFUL.getValue()) {
				respStatus = RespStatus.SUCCESSFUL;
			} else if (st == RespStatus.MALFORMED_REQUEST.getValue()) {
				respStatus = RespStatus.MALFORMED_REQUEST;
			} else if (st == RespStatus.INTERNAL_ERROR.getValue()) {
				respStatus = RespStatus.INTERNAL_ERROR;
			} else if (st == RespStatus.TRY_LATER.getValue()) {
				respStatus = RespStatus.TRY_LATER;
			} else if (st == RespStatus.SIG_REQUIRED.getValue()) {
				respStatus = RespStatus.SIG_REQUIRED;
			} else if (st == RespStatus.UNAUTHORIZED.getValue()) {
				respStatus = RespStatus.UNAUTHORIZED;
			} else {
				throw new ASN1FormatException(
					"Unrecognized response status code");
			}

			// Any data after the status is taken as the explicit [0] responseBytes, whatever the
			// status. This is looser than encode, which writes responseBytes only for SUCCESSFUL.
			if (seq.hasMoreData()) {
				ASN1ConstructedInputStream seq2 =
					new ASN1ConstructedInputStream(seq, 0);

				ASN1ConstructedInputStream seq3 =
					new ASN1SequenceInputStream(seq2);

				ASN1ObjectID responseType = new ASN1ObjectID(seq3);
				// The OCTET STRING holds a complete DER encoding of the response, which is parsed
				// on its own stream according to responseType.
				byte b[] = ASN1OctetString.inputValue(seq3);
				InputStream innerStream = new ByteArrayInputStream(b);

				responseInfo = ResponseInfo.parseResponse(responseType,
					innerStream);

				seq3.terminate();
				seq2.terminate();
			} else {
				responseInfo = null;
			}

			seq.terminate();
		} catch (ClassCastException cce) {
			throw new ASN1FormatException(cce.toString());
		} catch (IndexOutOfBoundsException ie) {
			throw new ASN1FormatException(ie.toString());
		}

	}

}
