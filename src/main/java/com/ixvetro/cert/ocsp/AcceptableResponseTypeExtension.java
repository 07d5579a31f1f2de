/*
 * Holds a list of OCSP response-type object IDs inside an X509Extension and keeps the list and the
 * extension's encoded value in step. The value is decoded into responseTypes on first read or add,
 * and only while isDecoded is false. Each add re-encodes the whole list as an ASN.1 SEQUENCE of
 * object IDs and stores it with setValue.
 */
package com.ixvetro.cert.ocsp;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Represents the acceptable response types of a requester in an OCSP request.
 */

public class AcceptableResponseTypeExtension extends X509Extension {

	public AcceptableResponseTypeExtension(InputStream pStream) throws IOException {
		super(pStream);
	}

    public AcceptableResponseTypeExtension() {
		super(RESPONSE_TYPE_ID);
	}

	/**
	 * Duplicates, judged by Vector.contains and so by equals, are skipped, but the value is
	 * re-encoded either way.
	 */
	public void addAcceptableResponse(ASN1ObjectID pObjID) {
		if (!super.isDecoded) {
			decodeValue();
		}
		if (!responseTypes.contains(pObjID)) {
			responseTypes.addElement(pObjID);
		}
		super.setValue(encodeValue());
	}

	public Enumeration acceptableResponses() {
		if (!super.isDecoded) {
			decodeValue();
		}
		return responseTypes.elements();
	}
	
	public AcceptableResponseTypeExtension(ASN1ObjectID pResponseType) {
		this(pResponseType, false);
	}

	public AcceptableResponseTypeExtension(ASN1ObjectID pResponseType, boolean pCritical) {
		super(RESPONSE_TYPE_ID, pCritical);
		// The list starts empty, so this ID becomes the only entry before the first encoding.
		responseTypes.addElement(pResponseType);
		super.setValue(encodeValue());
	}

    public String toString() {
		StringBuffer aBuff = new StringBuffer("Acceptable response type extension: ");
		Enumeration aEnumeration = responseTypes.elements();
		while (aEnumeration.hasMoreElements()) {
			aBuff.append(aEnumeration.nextElement());
			aBuff.append("; ");
		}
		return aBuff.toString();
	}

    private void decodeValue() {
		try {
			ByteArrayInputStream aStream = new ByteArrayInputStream(super.getValue());
			ASN1ConstructedInputStream aSeq = new ASN1SequenceInputStream(aStream);
			responseTypes = new Vector();
			// Marking the value decoded before the loop stops each addAcceptableResponse call from
			// re-entering decodeValue; each call still re-encodes the list built so far.
			super.isDecoded = true;
			while(aSeq.hasMoreData()) {
				addAcceptableResponse(new ASN1ObjectID(aSeq));
			}
			aSeq.terminate();
		} catch (IOException e) {
			// Parse failures surface as an unchecked IllegalStateException because the callers
			// declare no IOException.
			throw new IllegalStateException(e.toString());
		}
		super.isDecoded = true;
	}
	
    private byte [] encodeValue() {
		ASN1Sequence aSeq = new ASN1Sequence();
		Enumeration aEnumeration = responseTypes.elements();
		while (aEnumeration.hasMoreElements()) {
			aSeq.addElement((ASN1ObjectID)(aEnumeration.nextElement()));
		}
		byte [] aValue = Utils.toBytes(aSeq);
		// Setting the flag here means a freshly encoded list is not decoded again over itself.
		super.isDecoded = true;
		return aValue;
	}

    
	private Vector responseTypes = new Vector();

	private static final ASN1ObjectID RESPONSE_TYPE_ID = OCSP.id_pkix_ocsp_response;


}
