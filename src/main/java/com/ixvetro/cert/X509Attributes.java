/*
 * Holds a fixed set of X.509 v3 extension values, each with its own critical flag and a "defined"
 * flag, and converts them to and from an X509ExtensionSet. fromExtensionSet walks the set once and
 * routes each extension by type and by the usage selector into the matching fields, keeping
 * anything it does not recognize as a generic extension. toExtensionSet goes the other way: it
 * emits one extension for each defined attribute, then appends the generic ones. Getters for
 * undefined attributes throw IllegalStateException through check, so callers test the isXxxDefined
 * methods first. Setters only ever turn a defined flag on; no shown method clears one.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.cert.extension.AuthorityKeyIDExtension;
import com.ixvetro.cert.extension.BasicConstraintsExtension;
import com.ixvetro.cert.extension.CRLNumberExtension;
import com.ixvetro.cert.extension.CertificatePoliciesExtension;
import com.ixvetro.cert.extension.KeyUsageExtension;
import com.ixvetro.cert.extension.NetscapeCertTypeExtension;
import com.ixvetro.cert.extension.SubjectKeyIDExtension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class contains several attributes that may appear in an X.509 version 3 certificate or CRL,
 * and converts them to and from an X509ExtensionSet.
 *
 * @see com.ixvetro.cert.X509ExtensionSet
 */
public class X509Attributes
{
    /**
     * Usage selectors for fromExtensionSet that decide which extension types become typed
     * attributes.
     */
    public static final int CERTIFICATE = 0;
    public static final int CR_LIST     = 1;
    /**
     * OTHER matches no branch in fromExtensionSet, so with this usage every extension ends up in
     * the generic list.
     */
    public static final int OTHER       = 2;

    /**
     * Builds a new set in a fixed order: basic constraints, key usage, policies, authority key ID,
     * subject key ID, Netscape type, SET type, CRL number, then the generic extensions. Only
     * attributes whose defined flag is set are emitted. The usage selector plays no part here, so
     * a CRL number is emitted even for a certificate's attributes if it was set.
     */
    static public X509ExtensionSet toExtensionSet(X509Attributes attrs) {
        X509ExtensionSet exts = new X509ExtensionSet();

        if(attrs.CADefined) {
            exts.addExtension(new BasicConstraintsExtension(attrs.CA, attrs.CACritical));
        }

        if(attrs.kuDefined) {
            // Maps each attribute mask bit to its bit-string position, for example keyUsage 0x0021
            // sets positions 0 (digital signature) and 5 (key cert sign).
            KeyUsageExtension kue = new KeyUsageExtension(attrs.kuCritical);

            // Usage flags are bit positions 0..8 of the key usage bit string
            if((attrs.keyUsage & DIGITAL_SIGNATURE) != 0) {
                kue.setUsageFlag(0);
            }
            if((attrs.keyUsage & NON_REPUDIATION) != 0) {
                kue.setUsageFlag(1);
            }
            if((attrs.keyUsage & KEY_ENCIPHERMENT) != 0) {
                kue.setUsageFlag(2);
            }
            if((attrs.keyUsage & DATA_ENCIPHERMENT) != 0) {
                kue.setUsageFlag(3);
            }
            if((attrs.keyUsage & KEY_AGREEMENT) != 0) {
                kue.setUsageFlag(4);
            }
            if((attrs.keyUsage & KEY_CERT_SIGN) != 0) {
                kue.setUsageFlag(5);
            }
            if((attrs.keyUsage & CRL_SIGN) != 0) {
                kue.setUsageFlag(6);
            }
            if((attrs.keyUsage & ENCIPHER_ONLY) != 0) {
                kue.setUsageFlag(7);
            }
            if((attrs.keyUsage & DECIPHER_ONLY) != 0) {
                kue.setUsageFlag(8);
            }

            exts.addExtension(kue);
        }

        if(attrs.cpDefined) {
            exts.addExtension(new CertificatePoliciesExtension(attrs.certificatePolicies, attrs.cpCritical));
        }

        // When both forms of the authority key identifier are defined, only the key ID is emitted
        // and the issuer and serial pair is left out.
        if(attrs.akidIdDefined) {
            exts.addExtension(new AuthorityKeyIDExtension(attrs.authorityKeyID, attrs.akidCritical));
        }
        else if(attrs.akidIsnDefined) {
            // The stored X500Name is wrapped in a single GeneralName, so it round-trips with the
            // first-X500Name lookup in fromExtensionSet.
            exts.addExtension(new AuthorityKeyIDExtension(new GeneralName(attrs.authorityKeyIssuer), attrs.authorityKeySerial, attrs.akidCritical));
        }

        if(attrs.skidDefined) {
            exts.addExtension(new SubjectKeyIDExtension(attrs.subjectKeyID, attrs.skidCritical));
        }

        if(attrs.nctDefined) {
            // The mask bits line up with the positions, except that position 4 has no constant;
            // NETSCAPE_SSL_CA (0x20) maps to position 5.
            NetscapeCertTypeExtension nct = new NetscapeCertTypeExtension(attrs.nctCritical);

            // Usage flags are bit positions; bit 4 is not used
            if((attrs.netscapeCertType & NETSCAPE_SSL_CLIENT) != 0) {
                nct.setUsageFlag(0);
            }
            if((attrs.netscapeCertType & NETSCAPE_SSL_SERVER) != 0) {
                nct.setUsageFlag(1);
            }
            if((attrs.netscapeCertType & NETSCAPE_EMAIL) != 0) {
                nct.setUsageFlag(2);
            }
            if((attrs.netscapeCertType & NETSCAPE_OBJECT_SIGNER) != 0) {
                nct.setUsageFlag(3);
            }
            if((attrs.netscapeCertType & NETSCAPE_SSL_CA) != 0) {
                nct.setUsageFlag(5);
            }
            if((attrs.netscapeCertType & NETSCAPE_EMAIL_CA) != 0) {
                nct.setUsageFlag(6);
            }
            if((attrs.netscapeCertType & NETSCAPE_CODE_SIGNING_CA) != 0) {
                nct.setUsageFlag(7);
            }

            exts.addExtension(nct);
        }

        if(attrs.sctDefined) {
            // There is no typed extension class for the SET type here, so a plain X509Extension is
            // built whose value is the bit string made from the integer mask.
            exts.addExtension(new X509Extension(X509Extension.id_set_ce_type,
                                                attrs.sctCritical,
                                                new ASN1BitString(BigInteger.valueOf(attrs.setCertType))));
        }

        if(attrs.crlnDefined) {
            exts.addExtension(new CRLNumberExtension(attrs.CRLNumber, attrs.crlnCritical));
        }

        // Generic extensions are added after the recognized ones, so a generic extension with the
        // same type as a recognized attribute replaces it in place.
        if(attrs.genericExts != null) {
           for(Enumeration e = attrs.genericExts.elements(); e.hasMoreElements(); ) {
                exts.addExtension((X509Extension) e.nextElement());
            }
        }

        return exts;
    }

    /**
     * Constructs an X509Attributes based on an X509ExtensionSet. This is the opposite of <code>toExtensionSet</code>.
     *
     * @param exts The X509ExtensionSet of which the extensions will be used to initialize the X509Attributes.
     *             Which extensions are recognized depends on the intended usage, given by the
     *             <code>usage</code> argument.
     * @param usage The intended usage of the extensions. This can be <code>X509Attributes.CERTIFICATE</code> for
     *             extensions used in certificates, or <code>X509Attributes.CR_LIST</code> for extensions used
     *             in certificate revocation lists. Extensions not recognized for the usage are kept as
     *             generic extensions.
     * @return a X509Attributes object.
     * @see com.ixvetro.cert.X509ExtensionSet
     */
    static public X509Attributes fromExtensionSet(X509ExtensionSet exts, int usage) {
        // Starts with every defined flag false and every mask zero, so only the extensions found
        // below become defined.
        X509Attributes attrs = new X509Attributes();
        ASN1ObjectID type;

        // A null set is treated as empty, and the result then has nothing defined and a null
        // generic list.
        for(Enumeration e = (exts != null ? exts.getExtensions() : new Vector()).elements(); e.hasMoreElements(); ) {
            X509Extension ext = (X509Extension) e.nextElement();

            type = ext.getType();

            // Each typed branch casts to the matching extension subclass, so the set must hold
            // that subclass for the type, or a ClassCastException is thrown. Some branches also
            // require a particular usage; a type that matches but has the wrong usage falls
            // through to the generic list.
            if( (usage  == CERTIFICATE) && type.equals(PKIX.id_ce_basicConstraints) ) {
                attrs.CADefined = true;
                attrs.CACritical = ext.getCritical();
                attrs.CA = ((BasicConstraintsExtension) ext).getCA();
            }
            else if( (usage == CERTIFICATE) && type.equals(PKIX.id_ce_keyUsage) ) {
                attrs.kuDefined = true;
                attrs.kuCritical = ext.getCritical();
                // Flags are OR-ed into keyUsage, so if the set holds two key usage extensions, the
                // result is the union of their bits.
                KeyUsageExtension kue = (KeyUsageExtension) ext;

                if(kue.hasUsageFlag(0)) {
                    attrs.keyUsage |= DIGITAL_SIGNATURE;
                }
                if(kue.hasUsageFlag(1)) {
                    attrs.keyUsage |= NON_REPUDIATION;
                }
                if(kue.hasUsageFlag(2)) {
                    attrs.keyUsage |= KEY_ENCIPHERMENT;
                }
                if(kue.hasUsageFlag(3)) {
                    attrs.keyUsage |= DATA_ENCIPHERMENT;
                }
                if(kue.hasUsageFlag(4)) {
                    attrs.keyUsage |= KEY_AGREEMENT;
                }
                if(kue.hasUsageFlag(5)) {
                    attrs.keyUsage |= KEY_CERT_SIGN;
                }
                if(kue.hasUsageFlag(6)) {
                    attrs.keyUsage |= CRL_SIGN;
                }
                if(kue.hasUsageFlag(7)) {
                    attrs.keyUsage |= ENCIPHER_ONLY;
                }
                if(kue.hasUsageFlag(8)) {
                    attrs.keyUsage |= DECIPHER_ONLY;
                }
            }
            else if( (usage == CERTIFICATE) && type.equals(PKIX.id_ce_certificatePolicies) ) {
                attrs.cpDefined = true;
                attrs.cpCritical = ext.getCritical();
                attrs.certificatePolicies = ((CertificatePoliciesExtension) ext).getCertificatePolicies();
            }
            else if( ((usage == CERTIFICATE) || (usage == CR_LIST)) && type.equals(PKIX.id_ce_authorityKeyIdentifier) ) {
                // The critical flag is stored even when neither form below turns out to be
                // defined. In that case the extension is recorded in no defined flag and is not
                // added to the generic list.
                attrs.akidCritical = ext.getCritical();
                AuthorityKeyIDExtension akid = (AuthorityKeyIDExtension) ext;
                attrs.authorityKeyID = akid.getAuthorityKeyID();
                // Only the first X500Name among the issuer names is kept; other GeneralName forms
                // are skipped. The list may be null.
                Enumeration names = akid.authorityCertIssuer();
                while((names != null) && names.hasMoreElements()) {
                    Object o = names.nextElement();
                    if(o instanceof X500Name) {
                        attrs.authorityKeyIssuer = (X500Name) o;
                        break;
                    }
                }
                attrs.authorityKeySerial = akid.getAuthorityCertSerialNo();
                // The two forms are flagged on their own: the key ID needs only a non-null ID,
                // while the issuer form needs both an X500Name issuer and a serial number.
                if(attrs.authorityKeyID != null) {
                    attrs.akidIdDefined = true;
                }
                if((attrs.authorityKeyIssuer != null) && (attrs.authorityKeySerial != null)) {
                    attrs.akidIsnDefined = true;
                }
            }
            else if( (usage == CERTIFICATE) && type.equals(PKIX.id_ce_subjectKeyIdentifier) ) {
                attrs.skidDefined = true;
                attrs.skidCritical = ext.getCritical();
                attrs.subjectKeyID = ((SubjectKeyIDExtension) ext).getSubjectKeyID();
            }
            else if( (usage == CERTIFICATE) && type.equals(X509Extension.id_netscape_ce_type) ) {
                attrs.nctDefined = true;
                attrs.nctCritical = ext.getCritical();
                NetscapeCertTypeExtension nct = (NetscapeCertTypeExtension) ext;

                if(nct.hasUsageFlag(0)) {
                    attrs.netscapeCertType |= NETSCAPE_SSL_CLIENT;
                }
                if(nct.hasUsageFlag(1)) {
                    attrs.netscapeCertType |= NETSCAPE_SSL_SERVER;
                }
                if(nct.hasUsageFlag(2)) {
                    attrs.netscapeCertType |= NETSCAPE_EMAIL;
                }
                if(nct.hasUsageFlag(3)) {
                    attrs.netscapeCertType |= NETSCAPE_OBJECT_SIGNER;
                }
                if(nct.hasUsageFlag(5)) {
                    attrs.netscapeCertType |= NETSCAPE_SSL_CA;
                }
                if(nct.hasUsageFlag(6)) {
                    attrs.netscapeCertType |= NETSCAPE_EMAIL_CA;
                }
                if(nct.hasUsageFlag(7)) {
                    attrs.netscapeCertType |= NETSCAPE_CODE_SIGNING_CA;
                }
            }
            else if( (usage == CERTIFICATE) && type.equals(X509Extension.id_set_ce_type) ) {
                attrs.sctDefined = true;
                attrs.sctCritical = ext.getCritical();
                try {
                    // The raw extension value is parsed as a bit string and read as an int mask.
                    attrs.setCertType = (new ASN1BitString(new UnsyncByteArrayInputStream(ext.getValue()))).intValue();
                }
                catch(IOException ioe) {
                    // A value that fails to parse still leaves the SET type defined, with an empty
                    // mask of 0.
                    attrs.setCertType = 0;
                }
            }
            else if( (usage == CR_LIST) && type.equals(PKIX.id_ce_cRLNumber) ) {
                attrs.crlnDefined = true;
                attrs.crlnCritical = ext.getCritical();
                attrs.CRLNumber = ((CRLNumberExtension) ext).getCRLNumber();
            }
            else {
                // This branch catches unrecognized types and recognized types that are not allowed
                // for the given usage.
                attrs.addGenericExt(ext);
            }
        }

        return attrs;
    }

    // BasicConstraintsExtension
    private boolean CADefined;
    /**
     * CACritical and CA mean something only while CADefined is true; the getters enforce this
     * through check.
     */
    private boolean CACritical;
    private boolean CA;

    public boolean isCADefined() {
        return CADefined;
    }

    public boolean isCACritical() {
        // Throws IllegalStateException if basic constraints was never set or read.
        check(CADefined);
        return CACritical;
    }

    public boolean getCA() {
        check(CADefined);
        return CA;
    }

    public void setCA(boolean CA) {
        // The one-argument form marks basic constraints as critical.
        setCA(CA, true);
    }

    public void setCA(boolean CA, boolean CACritical) {
        this.CA = CA;
        this.CACritical = CACritical;
        CADefined = true;
    }

    // KeyUsageExtension
    public static final int DIGITAL_SIGNATURE = 0x0001;
    /**
     * Each key usage constant is 1 shifted left by its bit position (0 to 8), which toString
     * relies on when it indexes names by shift count.
     */
    public static final int NON_REPUDIATION   = 0x0002;
    public static final int KEY_ENCIPHERMENT  = 0x0004;
    public static final int DATA_ENCIPHERMENT = 0x0008;
    public static final int KEY_AGREEMENT     = 0x0010;
    public static final int KEY_CERT_SIGN     = 0x0020;
    public static final int CRL_SIGN          = 0x0040;
    public static final int ENCIPHER_ONLY     = 0x0080;
    public static final int DECIPHER_ONLY     = 0x0100;

    private boolean kuDefined;
    private boolean kuCritical;
    /**
     * Bitwise OR of the key usage constants above, and zero until something is set or read.
     */
    private int keyUsage;

    public boolean isKeyUsageDefined() {
        return kuDefined;
    }

    public boolean isKeyUsageCritical() {
        check(kuDefined);
        return kuCritical;
    }

    public int getKeyUsage() {
        check(kuDefined);
        return keyUsage;
    }

    public void setKeyUsage(int keyUsage) {
        // The one-argument form marks key usage as critical.
        setKeyUsage(keyUsage, true);
    }

    public void setKeyUsage(int keyUsage, boolean kuCritical) {
        this.keyUsage = keyUsage;
        this.kuCritical = kuCritical;
        kuDefined = true;
    }

    // CertificatePoliciesExtension
    private boolean cpDefined;
    private boolean cpCritical;
    /**
     * Holds whatever Vector the caller or the policies extension supplies. The reference is stored
     * as is, so later changes to that Vector show through.
     */
    private Vector certificatePolicies;

    public boolean isCertificatePoliciesDefined() {
        return cpDefined;
    }

    public boolean isCertificatePoliciesCritical() {
        check(cpDefined);
        return cpCritical;
    }

    public Vector getCertificatePolicies() {
        check(cpDefined);
        return certificatePolicies;
    }

    public void setCertificatePolicies(Vector certificatePolicies) {
        // The one-argument form marks certificate policies as non-critical.
        setCertificatePolicies(certificatePolicies, false);
    }

    public void setCertificatePolicies(Vector certificatePolicies, boolean cpCritical) {
        this.certificatePolicies = certificatePolicies;
        this.cpCritical = cpCritical;
        cpDefined = true;
    }    

    // AuthorityKeyIDExtension
    private byte[] authorityKeyID;
    private X500Name  authorityKeyIssuer;
    private BigInteger  authorityKeySerial;
    private boolean akidCritical;
    private boolean akidIsnDefined;
    /**
     * Both forms can be defined together, and they share one critical flag, so the last setter
     * called decides criticality for both.
     */
    private boolean akidIdDefined;

    public boolean isAuthorityKeyIdentifierDefined() {
        // True if either form is defined, which is also the guard used for the shared critical
        // flag.
        return (akidIsnDefined || akidIdDefined);
    }

    public boolean isAuthorityKeyIdentifierIsnDefined() {
        return akidIsnDefined;
    }

    public boolean isAuthorityKeyIdentifierIdDefined() {
        return akidIdDefined;
    }

    public boolean isAuthorityKeyIdentifierCritical() {
        // Uses the same either-form guard, because both forms share akidCritical.
        check(akidIsnDefined || akidIdDefined);
        return akidCritical;
    }

    public X500Name getAuthorityKeyIdentifierIssuer() {
        check(akidIsnDefined);
        return authorityKeyIssuer;
    }

    public BigInteger getAuthorityKeyIdentifierSerialNo() {
        check(akidIsnDefined);
        return authorityKeySerial;
    }

    public byte[] getAuthorityKeyIdentifierID() {
        check(akidIdDefined);
        return authorityKeyID;
    }

    public void setAuthorityKeyIdentifier(byte[] id) {
        setAuthorityKeyIdentifier(id, false);
    }

    /**
     * Uses the certificate's issuer name and its serial number, which together name the issuing
     * CA's certificate (RFC 5280 4.2.1.1).
     */
    public void setAuthorityKeyIdentifier(X509 certificate) {
        // Reads the given certificate's issuer name and serial number, then stores them as a
        // non-critical issuer and serial pair; the certificate must not be null.
        setAuthorityKeyIdentifier(certificate.getIssuer(),
                                certificate.getSerialNo(), false);
    }

    public void setAuthorityKeyIdentifier(X500Name issuer, BigInteger serialNo) {
        setAuthorityKeyIdentifier(issuer, serialNo, false);
    }

    public void setAuthorityKeyIdentifier(byte[] id, boolean crit) {
        this.authorityKeyID = id;
        this.akidCritical = crit;
        // Setting the key ID leaves any issuer and serial pair in place, so both forms may then be
        // defined.
        akidIdDefined = true;
    }

    public void setAuthorityKeyIdentifier(X509 certificate, boolean crit) {
        setAuthorityKeyIdentifier(certificate.getIssuer(),
                                    certificate.getSerialNo(), crit);
    }

    public void setAuthorityKeyIdentifier(X500Name issuer, BigInteger serialNo, boolean crit) {
        this.authorityKeyIssuer = issuer;
        this.authorityKeySerial = serialNo;
        this.akidCritical = crit;
        // The issuer and serial are stored without a null check. fromExtensionSet only marks this
        // form defined when both are non-null, but this setter does not.
        akidIsnDefined = true;
    }

    // SubjectKeyIDExtension
    private byte[] subjectKeyID;
    private boolean skidCritical;
    private boolean skidDefined;

    public boolean isSubjectKeyIdentifierDefined() {
        return skidDefined;
    }

    public boolean isSubjectKeyIdentifierCritical() {
        check(skidDefined);
        return skidCritical;
    }

    public byte[] getSubjectKeyIdentifier() {
        check(skidDefined);
        return subjectKeyID;
    }

    public void setSubjectKeyIdentifier(byte[] id) {
        // The one-argument form marks the subject key ID as non-critical.
        setSubjectKeyIdentifier(id, false);
    }

    public void setSubjectKeyIdentifier(byte[] id, boolean crit) {
        this.subjectKeyID = id;
        this.skidCritical = crit;
        skidDefined = true;
    }

    // NetscapeCertTypeExtension
    public static final int NETSCAPE_SSL_CLIENT      = 0x0001;
    public static final int NETSCAPE_SSL_SERVER      = 0x0002;
    public static final int NETSCAPE_EMAIL           = 0x0004;
    public static final int NETSCAPE_OBJECT_SIGNER   = 0x0008;
    /**
     * Bit 0x10 (position 4) is skipped; toString prints it as "unknown4" if it appears in the
     * mask.
     */
    public static final int NETSCAPE_SSL_CA          = 0x0020;
    public static final int NETSCAPE_EMAIL_CA        = 0x0040;
    public static final int NETSCAPE_CODE_SIGNING_CA = 0x0080;

    private boolean nctDefined;
    private boolean nctCritical;
    /**
     * Bitwise OR of the NETSCAPE_ constants, with bit n standing for Netscape type position n.
     */
    private int netscapeCertType;

    public boolean isNetscapeCertTypeDefined() {
        return nctDefined;
    }

    public boolean isNetscapeCertTypeCritical() {
        check(nctDefined);
        return nctCritical;
    }

    public int getNetscapeCertType() {
        check(nctDefined);
        return netscapeCertType;
    }

    public void setNetscapeCertType(int netscapeCertType) {
        // The one-argument form marks the Netscape type as non-critical.
        setNetscapeCertType(netscapeCertType, false);
    }

    public void setNetscapeCertType(int netscapeCertType, boolean nctCritical) {
        this.netscapeCertType = netscapeCertType;
        this.nctCritical = nctCritical;
        nctDefined = true;
    }

    // SET certificate type extension
    public static final int SET_CARD = 0x0001;
    /**
     * SET type constants take bits 0 to 9 in the same order as the names in toString, so 0x0003
     * prints as "card, mer".
     */
    public static final int SET_MER  = 0x0002;
    public static final int SET_PGWY = 0x0004;
    public static final int SET_CCA  = 0x0008;
    public static final int SET_MCA  = 0x0010;
    public static final int SET_PCA  = 0x0020;
    public static final int SET_GCA  = 0x0040;
    public static final int SET_BCA  = 0x0080;
    public static final int SET_RCA  = 0x0100;
    public static final int SET_ACQ  = 0x0200;

    private boolean sctCritical;
    private boolean sctDefined;
    /**
     * Integer mask that toExtensionSet turns into a bit string through BigInteger.
     */
    private int setCertType;

    public boolean isSETCertTypeDefined() {
        return sctDefined;
    }

    public boolean isSETCertTypeCritical() {
        check(sctDefined);
        return sctCritical;
    }

    public int getSETCertType() {
        check(sctDefined);
        return setCertType;
    }

    public void setSETCertType(int setCertType) {
        // The one-argument form marks the SET type as critical.
        setSETCertType(setCertType, true);
    }

    public void setSETCertType(int setCertType, boolean sctCritical) {
        this.setCertType = setCertType;
        this.sctCritical = sctCritical;
        sctDefined = true;
    }

    // CRLNumberExtension (for CRLs only)
    private boolean crlnCritical;
    private boolean crlnDefined;
    /**
     * Read by fromExtensionSet only when the usage is CR_LIST.
     */
    private BigInteger CRLNumber;

    public boolean isCRLNumberDefined() {
        return crlnDefined;
    }

    public boolean isCRLNumberCritical() {
        check(crlnDefined);
        return crlnCritical;
    }

    public BigInteger getCRLNumber() {
        check(crlnDefined);
        return CRLNumber;
    }

    public void setCRLNumber(BigInteger CRLNumber) {
        // The one-argument form marks the CRL number as non-critical.
        setCRLNumber(CRLNumber, false);
    }

    public void setCRLNumber(BigInteger CRLNumber, boolean crlnCritical) {
        this.CRLNumber = CRLNumber;
        this.crlnCritical = crlnCritical;
        crlnDefined = true;
    }

    // Extensions not covered by the attributes above
    private Vector genericExts; // Vector(X509Extension)

    /**
     * Returns the stored Vector itself, which may be null when no generic extension was ever
     * added.
     */
    public Vector getGenericExts() {
        return genericExts;
    }

    public void setGenericExts(Vector extensions) {
        // Replaces the whole list by reference; null is allowed and means no generic extensions.
        genericExts = extensions;
    }

    public void addGenericExt(X509Extension ext) {
        // The list is created on the first add, so an attributes object with no generic extensions
        // keeps it null.
        if(genericExts == null) {
            genericExts = new Vector();
        }
        genericExts.addElement(ext);
    }

    /**
     * Shared guard behind every getter except the isXxxDefined ones; it throws when the given
     * defined flag is false.
     */
    private void check(boolean b) throws IllegalStateException {
        if(!b) {
            throw new IllegalStateException("Attempt to access an undefined attribute");
        }
    }

    public String toString() {
        // Each defined part is appended with a leading ", " and the first one is cut off at the
        // end. With nothing defined the result is the empty string.
        String s = "";

        if(CADefined) {
            s += ", CA = " + CA;
        }

        if(kuDefined) {
            String[] usages = {"digitalSignature", "nonRepudiation", "keyEncipherment", "dataEncipherment",
                               "keyAgreement", "keyCertSign", "cRLSign", "encipherOnly", "decipherOnly"};

            s += ", keyUsage = {";
            boolean first = true;
            for(int u = 0; u < usages.length; ++u) {
                // The name index matches the shift, for example keyUsage 0x0041 gives "keyUsage =
                // {digitalSignature, cRLSign}".
                if( (keyUsage & (1 << u)) != 0 ) {
                    if( !first ) {
                        s += ", ";
                    }
                    first = false;
                    s += usages[u];
                }
            }
            s += "}";
        }

        if(cpDefined) {
            s += ", certificatePolicies = " + certificatePolicies;
        }

        if(skidDefined) {
            s += ", subjectKeyIdentifier = " + Utils.toHexString(subjectKeyID);
        }

        // Here the issuer and serial form wins when both are defined, while toExtensionSet emits
        // the key ID in that case.
        if(akidIdDefined || akidIsnDefined) {
            s += ", authorityKeyIdentifier = ";
            if(akidIsnDefined) {
                s += "{issuer = " + authorityKeyIssuer + ", serialNo = " + authorityKeySerial + "}";
            }
            else {
                s += "{keyID = " + Utils.toHexString(authorityKeyID) + "}";
            }
        }

        if(nctDefined) {
            // The placeholder at index 4 keeps the indices aligned with the constants, because no
            // Netscape constant uses 0x10.
            String[] usages = {"SSL-client", "SSL-server", "E-mail", "Object-Signer",
                               "unknown4", "SSL-CA", "E-mail-CA", "Object-Signing-CA"};

            s += ", netscapeCertType = {";
            boolean first = true;
            for(int u = 0; u < usages.length; ++u) {
                if( (netscapeCertType & (1 << u)) != 0 ) {
                    if( !first ) {
                        s += ", ";
                    }
                    first = false;
                    s += usages[u];
                }
            }
            s += "}";
        }

        if(sctDefined) {
            // Only the ten lowest bits are named, so any higher bits in setCertType are not
            // printed.
            String[] usages = {"card", "mer", "pgwy", "cca", "mca", "pca", "gca", "bca", "rca", "acq"};

            s += ", setCertType = {";
            boolean first = true;
            for(int u = 0; u < usages.length; ++u) {
                if( (setCertType & (1 << u)) != 0 ) {
                    if( !first ) {
                        s += ", ";
                    }
                    first = false;
                    s += usages[u];
                }
            }
            s += "}";
        }

        if(crlnDefined) {
            s += ", CRLNumber = " + CRLNumber;
        }

        if( (genericExts != null) && (genericExts.size() > 0) ) {
            s += ", genericExts = {";

            boolean first = true;
            for(Enumeration e = genericExts.elements(); e.hasMoreElements(); ) {
                if(!first) {
                    s += ", ";
                }
                else {
                    first = false;
                }
                s += "[" + (X509Extension) e.nextElement() + "]";
            }

            s += "}";
        }

        if(s.length() > 0) {
            // Cuts the two characters of the first separator, for example ", CA = true" becomes
            // "CA = true".
            return s.substring(2);  // Remove initial ", "
        }

        return s;
    }
}
