package com.ixvetro.cert.ldap;

import com.ixvetro.cert.CRL;
import com.ixvetro.cert.X500Name;
import com.ixvetro.cert.X509;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.SignatureException;
import com.ixvetro.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;

/**
 * This class implements common routines required on the server side
 * for maintaining CRL, CA and user certificate information in an LDAP
 * store.
 */

public class LDAPUtils  {

    /**
     * Removes a user certificate from the subject's LDAP directory entry.
     *
     */
	public static void removeUserCert(X509 pCertificate, DirContext pCtx) throws IOException, NamingException {		
		// The entry name is taken from the certificate's subject, so the subject must be the DN of
		// an existing directory entry.
		removeUserCert(pCertificate.getSubject(), pCertificate, pCtx);
	}

	/**
     * Removes a user certificate from the supplied subject's LDAP directory entry.
     *
     */
	public static void removeUserCert(X500Name pSubject, X509 pCertificate, DirContext pCtx) throws IOException, NamingException {
		removeCert(pSubject, pCertificate, "userCertificate", pCtx);
	}

	/**
     * Removes all user certificates from the supplied subject's LDAP directory entry.
     */
	public static void removeUserCert(X500Name pSubject, DirContext pCtx) throws IOException, NamingException {
		removeCert(pSubject, "userCertificate", pCtx);
	}

    /**
     * Removes a CA root certificate from the subject's LDAP directory entry.
     *
     */
	public static void removeCACert(X509 pCertificate, DirContext pCtx) throws IOException, NamingException {		
		removeCACert(pCertificate.getSubject(), pCertificate, pCtx);
	}

	/**
     * Removes a CA certificate from the root CA/ issuer LDAP directory entry.
     */
	public static void removeCACert(X500Name pIssuer, X509 pCertificate, DirContext pCtx) throws IOException, NamingException {
		removeCert(pIssuer, pCertificate, "cACertificate", pCtx);
	}

	/**
     * Removes all CA certificates from the supplied CA/ issuer LDAP directory entry.
     */
	public static void removeCACert(X500Name pIssuer, DirContext pCtx) throws IOException, NamingException {
		removeCert(pIssuer, "cACertificate", pCtx);
	}

	
	/**
     * Adds a certificate to the subject's LDAP directory entry.
     */
	public static void addUserCert(X509 pCertificate, DirContext pCtx) throws IOException, NamingException {		
		addUserCert(pCertificate.getSubject(), pCertificate, pCtx);
	}

	/**
     * Adds a user certificate to the supplied subject's LDAP directory entry.
     */
	public static void addUserCert(X500Name pSubject, X509 pCertificate, DirContext pCtx) throws IOException, NamingException {
		addCert(pSubject, pCertificate, "userCertificate", pCtx);
		
	}

	/**
     * Adds a CA certificate to the root CA/ issuer LDAP directory entry.
     */
	public static void addCACert(X509 pCertificate, DirContext pCtx) throws IOException, NamingException {		
		addCACert(pCertificate.getSubject(), pCertificate, pCtx);
	}

	/**
     * Adds a CA certificate to the supplied CA/ issuer LDAP directory entry.
     */
	public static void addCACert(X500Name pIssuer, X509 pCertificate, DirContext pCtx) throws IOException, NamingException {
		addCert(pIssuer, pCertificate, "cACertificate", pCtx);
	}

	/**
     * Adds a CRL to the CRL's LDAP directory entry.
     */
	public static void addCRL(CRL pCRL, DirContext pCtx) throws IOException, NamingException {		
		addCRL(pCRL.getIssuer(), pCRL, pCtx);
	}

    /**
     * Replaces the CRL in the CRL's LDAP directory entry.
     */
	public static void updateCRL(CRL pCRL, DirContext pCtx) throws IOException, NamingException {
		updateCRL(pCRL.getIssuer(), pCRL, pCtx);
	}

    /**
     * Replaces the CRL in the supplied LDAP directory entry.
     */
	public static void updateCRL(X500Name pSubjectName, CRL pCRL, DirContext pCtx) throws IOException, NamingException {
		ModificationItem [] mods = new ModificationItem[1];
		// REPLACE_ATTRIBUTE discards every existing CRL value on the entry and leaves only this
		// one.
		mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("certificateRevocationList;binary", Utils.toBytes(pCRL)));
		pCtx.modifyAttributes((pSubjectName).toString(), mods);
	}

	/**
     * Adds a CRL to the CRL's LDAP directory entry.
     */
	public static void addCRL(X500Name pSubjectName, CRL pCRL, DirContext pCtx) throws IOException, NamingException {
		ModificationItem[] mods = new ModificationItem[1];
		// ADD_ATTRIBUTE appends a value; if the entry already holds this exact CRL the directory
		// may reject the duplicate.
		mods[0] = new ModificationItem(DirContext.ADD_ATTRIBUTE, new BasicAttribute("certificateRevocationList;binary", Utils.toBytes(pCRL)));
		pCtx.modifyAttributes((pSubjectName).toString(), mods);
	}
	
    /**
     * Gets the CRL from the specified LDAP entry.
     */
	public static CRL getCRL(X500Name pSubjectName, DirContext pCtx) throws IOException, NamingException {
		String[] attrArr = new String[1];
		attrArr[0] = "certificateRevocationList;binary";
		// Only the CRL attribute is requested, so other attributes of the entry are not
		// transferred.
		Attributes attrs = pCtx.getAttributes(pSubjectName.toString(), attrArr);
		Attribute attr = attrs.get("certificateRevocationList;binary");
		// Null means the entry exists but has no CRL; a missing entry surfaces as a
		// NamingException instead.
		if (attr == null) {
			return null;
		}
		// Only the first value is read, so with several CRLs stored the others are ignored.
		byte [] aBytes = (byte[])(attr.get());
		if (aBytes == null) {
			return null;
		}
		return new CRL(new ByteArrayInputStream(aBytes));
	}


    /**
     * Creates a certificate authority LDAP entry with a CA certificate, CRL and
     * an authority revocation list with a cross reversion CRL.
     *
     * @param pRootCA -- the root CA certificate to add
     * @param pKey -- the signing CA's private key
     * @param pCRL -- the signing CA's new CRL
     * @param pCtx -- directory context
     */
	public static void createCA(X509 pRootCA, PrivateKey pKey, CRL pCRL, DirContext pCtx) throws IOException, NamingException, SignatureException {		
		createCA(pRootCA.getSubject(), pRootCA, pKey, pCRL, pCtx);
	}
	
    /**
     * Creates a certificate authority LDAP entry.
     *
     * @param pRootCA -- the root CA certificate to add
     * @param pKey -- the signing CA's private key
     * @param pCRL -- the signing CA's new CRL
     * @param pCtx -- directory context
     */
	public static void createCA(X500Name pIssuer, X509 pRootCA, PrivateKey pKey, CRL pCRL, DirContext pCtx) throws IOException, NamingException, SignatureException {
		// The flag makes attribute-name lookups in this set ignore case.
		Attributes matchAttrs = new BasicAttributes(true); // use case insenstive matching
		// This array is never passed on; the objectClass values come from the attribute built
		// below.
		String[] oclasses = new String[2];
		oclasses[0] = "top";
		oclasses[1] = "certificationAuthority";
		Attribute oc = new BasicAttribute("objectClass");
		oc.add("top");
		oc.add("certificationAuthority");
		matchAttrs.put(oc);
		matchAttrs.put(new BasicAttribute ("cACertificate;binary", Utils.toBytes(pRootCA)));
		matchAttrs.put(new BasicAttribute ("certificateRevocationList;binary", Utils.toBytes(pCRL)));
		// The authority revocation list is a new CRL built from the root's issuer and the signing
		// key; it throws SignatureException if the key cannot sign.
		matchAttrs.put(new BasicAttribute ("authorityRevocationList;binary", Utils.toBytes(new CRL(pRootCA.getIssuer(), pKey))));
		// createSubcontext makes a new entry, so it fails with a NamingException if an entry with
		// this name already exists.
		pCtx.createSubcontext(pIssuer.toString(), matchAttrs);
	}

    /**
     * Creates a certificate authority LDAP entry with a CA certificate, CRL and
     * an authority revocation list with an empty cross reversion CRL.
     *
     * @param pRootCA -- the root CA certificate to add
     * @param pKey -- the signing CA's private key
     * @param pCtx -- directory context
     */
	public static void createCA(X509 pRootCA, PrivateKey pKey, DirContext pCtx) 
									throws IOException, NamingException, SignatureException {		
		createCA(pRootCA.getSubject(), pRootCA, pKey, pCtx);
	}

    /**
     * Creates a certificate authority LDAP entry with a CA certificate, CRL and 
     * an authority revocation list with an empty cross reversion CRL.
     *
     * @param pIssuer -- entry in which to add this info
     * @param pRootCA -- the root CA certificate to add
     * @param pKey -- the signing CA's private key
     * @param pCtx -- directory context
     */
	public static void createCA(X500Name pIssuer,  X509 pRootCA, PrivateKey pKey, DirContext pCtx) 
									throws IOException, NamingException, SignatureException {		
		// When no CRL is supplied, one is built from the root's subject and the key, and passed on
		// as the entry's CRL.
		createCA(pIssuer, pRootCA, pKey, new CRL(pRootCA.getSubject(), pKey), pCtx);
	}


	
    /**
     * Adds a certificate to the supplied directory entry.
     *
     * @param pCertificate -- certificate to add
     * @param pName -- type of the certificate to add
     * @param pCtx -- directory context
     */
	public static void addCert(X509 pCertificate, String pName, DirContext pCtx) throws IOException, NamingException {
		addCert(pCertificate.getSubject(), pCertificate, pName, pCtx);
	}

	
    /**
     * Adds a certificate to the supplied directory entry.
     *
     * @param pSubject -- certificate owner
     * @param pCertificate -- certificate to add
     * @param pName -- type of the certificate to add
     * @param pCtx -- directory context
     */
	public static void addCert(X500Name pSubject, X509 pCertificate, String pName, DirContext pCtx) throws IOException, NamingException {
		// Add attributes to the context
		ModificationItem[] mods = new ModificationItem[1];
		// The ";binary" suffix makes the directory transfer the DER bytes as-is; readers must
		// request the same suffixed name.
		mods[0] = new ModificationItem(DirContext.ADD_ATTRIBUTE, new BasicAttribute(pName + ";binary", Utils.toBytes(pCertificate)));
		pCtx.modifyAttributes((pSubject).toString(), mods);
	}


    /**
     * Removes a certificate from the supplied directory entry.
     *
     * @param pCertificate -- certificate to remove
     * @param pName -- name of the certificate type
     * @param pCtx -- the directory context
     */
	public static void removeCert(X509 pCertificate, String pName, DirContext pCtx) throws IOException, NamingException {
		removeCert(pCertificate.getSubject(), pCertificate, pName, pCtx);
	}
	
    /**
     * Removes a certificate from the supplied directory entry.
     *
     * @param pSubjectName -- directory entry from which to remove the certificate
     * @param pCertificate -- certificate to remove
     * @param pName -- name of the certificate type
     * @param pCtx -- the directory context
     */
	public static void removeCert(X500Name pSubjectName, X509 pCertificate, String pName, DirContext pCtx) throws IOException, NamingException {
		ModificationItem [] mods = new ModificationItem[1];
		// Removing with a value deletes only that exact encoding, so the bytes must match the
		// stored certificate byte for byte.
		mods[0] = new ModificationItem(DirContext.REMOVE_ATTRIBUTE, new BasicAttribute(pName + ";binary", Utils.toBytes(pCertificate)));
		pCtx.modifyAttributes(pSubjectName.toString(), mods);
	}

	
    /**
     * Removes all certificates of the specified type from the supplied directory entry.
     *
     * @param pSubjectName -- directory entry from which to remove the certificates
     * @param pName -- name of the certificate type
     * @param pCtx -- the directory context
     */
	public static void removeCert(X500Name pSubjectName, String pName, DirContext pCtx) throws IOException, NamingException {
		ModificationItem [] mods = new ModificationItem[1];
		// An attribute without values removes every value of that type from the entry.
		mods[0] = new ModificationItem(DirContext.REMOVE_ATTRIBUTE, new BasicAttribute(pName + ";binary"));
		pCtx.modifyAttributes(pSubjectName.toString(), mods);
	}
	
    
    /**
     * Gets all of the certificates of the specified type from the
     * supplied directory entry.
     *
     * @param pSubjectName -- directory entry in which to get this info
     * @param pName -- name of the certificate type
     * @param pCtx -- the directory context
     */
	public static Vector getCerts(X500Name pSubjectName, String pName, DirContext pCtx) throws IOException, NamingException {
		String[] attrArr = new String[1];
		attrArr[0] = pName + ";binary";
		Attributes attrs = pCtx.getAttributes(pSubjectName.toString(), attrArr);
		Vector certVector = new Vector();
		Attribute attr = attrs.get(pName + ";binary");
		// Returns null, not an empty Vector, when the entry lacks the attribute; callers must
		// check for both.
		if (attr == null) {
			return null;
		}
		byte[] aBytes = null;
		Enumeration enuma = attr.getAll();
		while (enuma.hasMoreElements()) {
			aBytes = (byte[])enuma.nextElement();
			// Each value must be a byte array holding one DER certificate; a value of another type
			// throws ClassCastException and bad bytes throw IOException.
			certVector.addElement(new X509(new ByteArrayInputStream(aBytes)));
		}
		return certVector;
	}

	
    /**
     * Gets the user certificates from the LDAP store
     * for the specified subject from
     * the user certificate LDAP attribute.
     *
     * @param pSubjectName -- the subject's directory entry
     * @param pCtx -- directory context
     */
	public static Vector getUserCerts(X500Name pSubjectName, DirContext pCtx) throws IOException, NamingException {
		// userCertificate holds end-entity certificates, and cACertificate holds CA certificates
		// for the entry.
		return getCerts(pSubjectName, "userCertificate", pCtx);
	}

    /**
     * Gets the CA certificates from the LDAP store
     * for the specified x.500 directory entry from
     * the CA certificate LDAP attribute.
     *
     * @param pSubjectName -- the x.500 directory entry
     * @param pCtx -- dir context
     */
	public static Vector getCACerts(X500Name pSubjectName, DirContext pCtx) throws IOException, NamingException {
		return getCerts(pSubjectName, "cACertificate", pCtx);
	}

	
}
