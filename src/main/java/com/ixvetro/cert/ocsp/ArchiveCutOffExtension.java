/*
 * Wraps one date as the value of an OCSP archive cut-off extension. The date is encoded when the
 * object is built from a date and decoded lazily when it is read from a stream. getArchiveCutOff
 * runs the decode only while isDecoded is false.
 */
package com.ixvetro.cert.ocsp;

import com.ixvetro.ASN1.ASN1Date;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * Represents the ArchiveCutOff CRL entry extension in OCSP responses.
 */

public class ArchiveCutOffExtension extends X509Extension {

    public ArchiveCutOffExtension(Date pArchiveCutOff, boolean pCritical) {
		super(ARCHIVE_CUT_OFF_ID, pCritical);
		cutOff = pArchiveCutOff;
		super.setValue(encodeValue());
	}

    public ArchiveCutOffExtension(Date pArchiveCutOff) {
		this(pArchiveCutOff, false);
	}

	public ArchiveCutOffExtension(InputStream pStream) throws IOException {
		super(pStream);
	}

    public ArchiveCutOffExtension() {
		super(ARCHIVE_CUT_OFF_ID);
	}

    /**
     * For an extension read from a stream, cutOff stays null until this decode runs.
     */
    public Date getArchiveCutOff() {
		if (!super.isDecoded) {
			decodeValue();
		}
		return cutOff;
	}
	
	private void decodeValue() {
		try {
			ByteArrayInputStream aStream = new ByteArrayInputStream(super.getValue());
			cutOff = ASN1Date.inputValue(aStream);
		} catch (IOException e) {
			throw new IllegalStateException(e.toString());
		}
		super.isDecoded = true;
	}

	    private byte [] encodeValue() {
		// The extension value is the date's own encoding with no enclosing SEQUENCE, which is the
		// form decodeValue reads back.
		byte [] aBytes = Utils.toBytes(new ASN1Date(cutOff, true));
		super.isDecoded = true;
		return aBytes;
	}

	public String toString() {
		return "archive cut off extension = " + cutOff;
	}
	

	private Date cutOff;

	private static final ASN1ObjectID ARCHIVE_CUT_OFF_ID = OCSP.id_pkix_ocsp_archive_cutoff;


}
