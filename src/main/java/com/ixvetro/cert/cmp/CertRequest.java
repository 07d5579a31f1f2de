package com.ixvetro.cert.cmp;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.AttributeTypeAndValueList;
import com.ixvetro.cert.cmp.attribute.PKIArchiveOptionRegControl;
import com.ixvetro.cert.cmp.attribute.RegistrationControl;
import com.ixvetro.utils.OIDManager;
import com.ixvetro.utils.StreamableInputException;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

public class CertRequest implements ASN1Object {

	private transient ASN1Object encoded;

	private BigInteger certReqId;
	private CertTemplate template;
	private AttributeTypeAndValueList regControls;

	public CertRequest(InputStream in) throws IOException {
		input(in);
	}

	public void input(InputStream in) throws IOException {
		clearEncoding();
		// Keeps the parsed sequence as the cached encoding, so a later output repeats the input
		// bytes.
		encoded = new ASN1Sequence(in);
		ASN1ConstructedInputStream sin = new ASN1SequenceInputStream(Utils.toStream(encoded));
		certReqId = ASN1Integer.inputValue(sin);
		template = new CertTemplate(sin);
		// Anything after the template is taken as the controls sequence; when it is absent,
		// regControls is null, not empty.
		if (sin.hasMoreData()) {
			regControls = new AttributeTypeAndValueList();
			ASN1ConstructedInputStream rs = new ASN1SequenceInputStream(sin);
			while (rs.hasMoreData()) {
				regControls.addAttribute(RegistrationControl.inputInstance(rs));
			}
			rs.terminate();
		} else {
			regControls = null;
		}
		sin.terminate();
	}

	public void output(OutputStream out) throws IOException {
		encodedValue().output(out);
	}

	public CertRequest(CertTemplate template, BigInteger certReqId) {
		this.template = template;
		this.certReqId = certReqId;
	}

	/*
	 * Get certRequest ID from a CertRequest
	 */
	public BigInteger getCertReqID() {
		return certReqId;
	}

	/*
	 * Get certRequest controls from a CertRequest
	 */
	public AttributeTypeAndValueList getRegControls() {
		return regControls;
	}

	/*
	 * Get certTemplate from a CertRequest
	 */
	public CertTemplate getCertTemplate() {
		return template;
	}

	private ASN1Object encodedValue() {

		if (encoded == null) {
			ASN1Sequence seq = new ASN1Sequence();
			seq.addElement(new ASN1Integer(certReqId));
			seq.addElement(template);
			// An empty or null list of controls is left out of the encoding entirely.
			if ((regControls != null) && (regControls.size() > 0)) {
				seq.addElement(regControls);
			}
			encoded = seq;
		}
		return encoded;
	}

	/**
	 * String representation.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("{ certReqId = " + certReqId);
		buf.append(", certTemplate = " + template);
		if (regControls != null)
			buf.append(", controls = " + regControls);
		buf.append(" }");
		return buf.toString();
	}

	private void clearEncoding() {
		encoded = null;
	}

	public int length() {
		return encodedValue().length();
	}

	/**
	 * A quick 'n dirty method for callers to add additional controls without
	 * having to worry about the objects and instantiations that control requires.
	 * The OIDManager will be searched for a known registrationControl mapping.
	 * If no mapping is found, a <code>RegistrationControl</code> object with the given
	 * args will be instantiated and added.
	 *
	 * @param oid OID identifying the control.
	 * @param value value for the control.
	 */
	public void addRegControl(ASN1ObjectID oid, ASN1Object value) {
		// The pkiArchiveOptions control is parsed through
		// PKIArchiveOptionRegControl instead of an OIDManager mapping.
		RegistrationControl rc = null;
		// Wraps the OID and value into one sequence so the archive-option parser can read it as a
		// full control encoding.
		if (oid.equals(CMP.id_regCtrl_pkiArchiveOptions)) {
			ASN1Sequence s2 = new ASN1Sequence();
			s2.addElement(oid);
			s2.addElement(value);

			try {
				rc = PKIArchiveOptionRegControl.inputArchiveOption(Utils.toStream(s2));
			} catch (IOException ioe) {
				// The parse error is rethrown unchecked so that this method needs no throws
				// clause.
				throw new StreamableInputException(ioe.toString());
			}
		} else {
			Class rcc = OIDManager.getOIDManager().getMapping(oid, "registrationControl");
			if (rcc != null) {

				try {
					rc = (RegistrationControl) rcc.newInstance();
					rc.setValue(value);
				} catch (IllegalAccessException | InstantiationException | ClassCastException e) {
					rc = null;
				}
			}
		}

		if (rc == null)
			rc = new RegistrationControl(oid, value);

		addRegControl(rc);
	}

	public void addRegControl(RegistrationControl control) {
		if (regControls == null) {
			regControls = new AttributeTypeAndValueList();
		}
		regControls.addAttribute(control);
		// Drops the cached encoding, including one parsed from input, so the added control gets
		// encoded.
		clearEncoding();
	}

}
