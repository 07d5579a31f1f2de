package com.ixvetro.cert.ocsp;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.AuthorityInfoAccess;
import com.ixvetro.cert.X500Name;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * ServiceLocatorExtension represents the <tt>ServiceLocator</tt> extension in OCSP
 * notation, defined as follows:
 *<pre>
 *    id-pkix-ocsp-service-locator OBJECT IDENTIFIER ::= { id-pkix-ocsp 7 }
 *
 *    ServiceLocator ::= SEQUENCE {
 *       issuer    IssuerRDName,
 *       locator   AuthorityInfoAccessSyntax OPTIONAL }
 *
 *    IssuerRDName ::= SEQUENCE OF RelativeDistinguishedName
 *
 *    RelativeDistinguishedName ::=
 *      SET SIZE (1 .. MAX) OF AttributeTypeAndValue
 *
 *    AttributeTypeAndValue ::= SEQUENCE {
 *      type     AttributeType,
 *      value    AttributeValue }
 *
 *    AttributeType ::= OBJECT IDENTIFIER
 *
 *    AttributeValue ::= ANY DEFINED BY AttributeType
 *
 *    AuthorityInfoAccessSyntax ::=
 *            SEQUENCE SIZE (1..MAX) OF AccessDescription
 *
 *    AccessDescription  ::=  SEQUENCE {
 *            accessMethod          OBJECT IDENTIFIER,
 *            accessLocation        GeneralName  }
 *
 *</pre>
 *
 * The above <code>issuer</code> component is represented by an <code>X500Name</code>,
 *  and <code>locator</code> is encoded with an <code>AuthorityInfoAccess</code>
 *  instance.
 *
 */
public class ServiceLocatorExtension extends X509Extension {
    private X500Name issuer;

    private static final ASN1ObjectID serviceLocatorId =
	OCSP.id_pkix_ocsp_service_locator;
    private AuthorityInfoAccess locatorAccessInfo = null;

    /**
     * Constructs a service locator extension.
     *
     * @param name issuer name 
     * @param locator accessInfo
     * @param critical set to <code>true</code> if treated as critical
     */
    public ServiceLocatorExtension(X500Name name,
		    AuthorityInfoAccess locator, boolean critical) {
	super(serviceLocatorId, critical);
	issuer = name;
	// issuer is assigned first because setLocatorAccessInfo rebuilds the extension value from it.
	setLocatorAccessInfo(locator);
    }

    /*
     * Encodes the issuer and locator into the value of this extension.
     */
    private byte[] encodeValue() {
	ASN1Sequence seq = new ASN1Sequence();
	seq.addElement(issuer);
	// locator is OPTIONAL and is left out when null.
	if (locatorAccessInfo != null) {
	    seq.addElement(locatorAccessInfo);
	}
	byte[] ret = Utils.toBytes(seq);
	// The fields already hold what the new value encodes, so it is marked decoded and a later
	// getter does not parse it back.
	isDecoded = true;
	return ret;
    }

    /**
     * Returns the <code>AuthorityInfoAccess</code> instance for this
     * service locator extension.
     * @return the AuthorityInfoAccess associated with this service
     * 	        locator extension
     */
    public AuthorityInfoAccess getLocatorAccessInfo() {
	// Instances read from a stream fill issuer and locator from the encoded value on first access.
	if (!isDecoded) {
	    decodeValue();
	}
	return locatorAccessInfo;
    }

    /*
     * Breaks down the encoded value of this extension into its
     * constituent components which are then stored locally for further
     * access
     *
     * @exception IllegalStateException if there is a format error encountered
     *  in parsing this extension
     */
    private void decodeValue() {
	// IOException is rethrown unchecked because the getters that call this declare no exceptions.
	try {
	    ByteArrayInputStream bis =
		new ByteArrayInputStream(getValue());
	    ASN1ConstructedInputStream seq = new ASN1SequenceInputStream(bis);
	    issuer = new X500Name(seq);
	    // Anything after the issuer name is taken as the optional locator.
	    if (seq.hasMoreData()) {
		locatorAccessInfo = new AuthorityInfoAccess(seq);
	    } else {
		locatorAccessInfo = null;
	    }
	    seq.terminate();
	} catch (IOException ioe) {
	    throw new IllegalStateException(ioe.toString());
	}
	isDecoded = true;
    }

    /**
     * Creates a service locator extension from <code>issuer</code>.
     * @param name the service locator extension's issuer
     */
    public ServiceLocatorExtension(X500Name name) {
	// Non-critical, without a locator.
	this(name, false);
    }

    /**
     * @return   the issuer of this extension, as an <code>X500Name</code>
     */
    public X500Name getIssuer() {
	if (!isDecoded) {
	    decodeValue();
	}
	return issuer;
    }

    /**
     * Creates a service locator extension from <code>issuer</code>.
     * @param name issuer name 
     * @param locator accessInfo
     */
    public ServiceLocatorExtension(X500Name name,
		    AuthorityInfoAccess locator) {
	this(name, locator, false);
    }

    /**
     * @return    a <code>String</code> representation of this extension
     */
    public String toString() {
	// Reads the fields directly without decoding, so a stream-read instance prints them as they
	// stand until a getter is called.
	return "Service Locator Extension: issuer = " + issuer +
	    ((locatorAccessInfo != null) ? ("; AuthorityInfoAccess = " +
	    locatorAccessInfo) : "");
    }

    /**
     * @param locator accessInfo
     * The <code>AuthorityInfoAccess</code> instance for this
     * service locator extension.
     */
    public void setLocatorAccessInfo(AuthorityInfoAccess locator) {
	// The whole value is rebuilt from the issuer field and the new locator, keeping the encoded
	// value in step with the fields.
	if (!isDecoded && getValue() != null) {
	    decodeValue();
	}
	locatorAccessInfo = locator;
	setValue(encodeValue());
    }

    /**
     * Input this object's protocol data.
     * @param is an input stream containing the protocol
     * @exception IOException  if there is a problem reading the data from <code>is</code></exception>
     */
    public ServiceLocatorExtension(InputStream is) throws IOException {
	super(is);
    }

    /**
     * Creates a service locator extension from <code>issuer</code>.
     * @param name issuer name
     * @param critical <code>true</code> if this extension is treated as critical
     */
    public ServiceLocatorExtension(X500Name name, boolean critical) {
	super(serviceLocatorId, critical);
	issuer = name;
	setValue(encodeValue());

    }

    /**
     * Creates an empty <code>ServiceLocatorExtension</code>.
     */
    public ServiceLocatorExtension() {
	// No value is set; issuer and locator stay null.
	super(serviceLocatorId);
    }
}
