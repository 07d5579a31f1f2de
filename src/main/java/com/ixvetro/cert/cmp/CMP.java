/*
 * Defines the CMP and CRMF object identifiers as constants that extend a private base arc array.
 * At class initialization, it files the name of a typed attribute class for each constant with the
 * OIDManager. The constants fall into three families, InfoTypeAndValue types, registration
 * controls and registration infos, and each family is registered under its own property name.
 * Registration happens in the OIDRegistrar constructor, which the static block calls after the
 * fields are set. The mappings therefore exist only once CMP has been initialized, for instance by
 * the first read of one of its constants.
 */
package com.ixvetro.cert.cmp;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.utils.OIDManager;

/**
 * Object identifiers of CMP (RFC 4210) and CRMF (RFC 4211): the id-it
 * InfoTypeAndValue types, the id-regCtrl registration controls and the
 * id-regInfo registration infos.
 */
public final class CMP {

    /**
     * Base arcs 1.3.6.1.5.5.7 that each constant extends; for example (pkix, 4, 1) becomes
     * 1.3.6.1.5.5.7.4.1. Static fields are initialized in textual order, so this array must stay
     * above the constants, or they would be built from a null array.
     */
    private static final int[] pkix = {1, 3, 6, 1, 5, 5, 7};

    // id-it: 1.3.6.1.5.5.7.4.n
    public static final ASN1ObjectID id_it_CAProtEncCert = new ASN1ObjectID(pkix, 4, 1);
    public static final ASN1ObjectID id_it_SignKeyPairTypes = new ASN1ObjectID(pkix, 4, 2);
    public static final ASN1ObjectID id_it_EncKeyPairTypes = new ASN1ObjectID(pkix, 4, 3);
    public static final ASN1ObjectID id_it_PreferredSymmAlg = new ASN1ObjectID(pkix, 4, 4);
    public static final ASN1ObjectID id_it_CAKeyUpdateInfo = new ASN1ObjectID(pkix, 4, 5);
    public static final ASN1ObjectID id_it_CurrentCRL = new ASN1ObjectID(pkix, 4, 6);
    public static final ASN1ObjectID id_it_UnsupportedOIDs = new ASN1ObjectID(pkix, 4, 7);
    public static final ASN1ObjectID id_it_KeyPairParamReq = new ASN1ObjectID(pkix, 4, 10);
    public static final ASN1ObjectID id_it_KeyPairParamRep = new ASN1ObjectID(pkix, 4, 11);
    public static final ASN1ObjectID id_it_RevPassphrase = new ASN1ObjectID(pkix, 4, 12);
    public static final ASN1ObjectID id_it_ImplicitConfirm = new ASN1ObjectID(pkix, 4, 13);
    public static final ASN1ObjectID id_it_ConfirmWaitTime = new ASN1ObjectID(pkix, 4, 14);
    public static final ASN1ObjectID id_it_OrigPKIMessage = new ASN1ObjectID(pkix, 4, 15);

    // id-regCtrl: 1.3.6.1.5.5.7.5.1.n
    public static final ASN1ObjectID id_regCtrl_regToken = new ASN1ObjectID(pkix, 5, 1, 1);
    public static final ASN1ObjectID id_regCtrl_authenticator = new ASN1ObjectID(pkix, 5, 1, 2);
    public static final ASN1ObjectID id_regCtrl_pkiPublicationInfo = new ASN1ObjectID(pkix, 5, 1, 3);
    public static final ASN1ObjectID id_regCtrl_pkiArchiveOptions = new ASN1ObjectID(pkix, 5, 1, 4);
    /** id-regCtrl-oldCertID of RFC 4211. */
    public static final ASN1ObjectID id_regCtrl_olderCertID = new ASN1ObjectID(pkix, 5, 1, 5);
    public static final ASN1ObjectID id_regCtrl_protocolEncrKey = new ASN1ObjectID(pkix, 5, 1, 6);

    // id-regInfo: 1.3.6.1.5.5.7.5.2.n
    public static final ASN1ObjectID id_regInfo_utf8Pairs = new ASN1ObjectID(pkix, 5, 2, 1);
    public static final ASN1ObjectID id_regInfo_certReq = new ASN1ObjectID(pkix, 5, 2, 2);

    /**
     * Private, because only the static members are meant for use and the class is not
     * instantiated.
     */
    private CMP() {
    }

    /**
     * Registers the typed attribute classes of com.ixvetro.cert.cmp.attribute
     * with the OIDManager. The class names are strings, so no class is loaded here.
     */
    public static class OIDRegistrar {
        /**
         * The work is done in the constructor, so creating an instance, as the static block of CMP
         * does, is what fills in the mappings.
         */
        public OIDRegistrar() {
            OIDManager om = OIDManager.getOIDManager();
            // Property names that keep the three families apart; a reader has to ask the
            // OIDManager under the same name to find the class, just as X509ExtensionSet asks
            // under "extension".
            String it = "infoTypeAndValue";
            String ctrl = "registrationControl";
            String info = "registrationInfo";
            // The trailing dot lets each simple class name be appended directly to form a fully
            // qualified name.
            String pkg = "com.ixvetro.cert.cmp.attribute.";
            om.setProperty(id_it_CAProtEncCert, it, pkg + "CAProtEncCertInfo");
            om.setProperty(id_it_SignKeyPairTypes, it, pkg + "SignKeyPairTypesInfo");
            om.setProperty(id_it_EncKeyPairTypes, it, pkg + "EncKeyPairTypesInfo");
            om.setProperty(id_it_PreferredSymmAlg, it, pkg + "PreferredSymmAlgInfo");
            om.setProperty(id_it_CAKeyUpdateInfo, it, pkg + "CAKeyUpdateInfo");
            om.setProperty(id_it_CurrentCRL, it, pkg + "CurrentCRLInfo");
            om.setProperty(id_it_UnsupportedOIDs, it, pkg + "UnsupportedOIDsInfo");
            om.setProperty(id_it_KeyPairParamReq, it, pkg + "KeyPairParamReqInfo");
            om.setProperty(id_it_KeyPairParamRep, it, pkg + "KeyPairParamRepInfo");
            om.setProperty(id_it_RevPassphrase, it, pkg + "RevPassphraseInfo");
            om.setProperty(id_it_ImplicitConfirm, it, pkg + "ImplicitConfirmInfo");
            om.setProperty(id_it_ConfirmWaitTime, it, pkg + "ConfirmWaitTimeInfo");
            om.setProperty(id_it_OrigPKIMessage, it, pkg + "OrigPKIMessageInfo");
            om.setProperty(id_regCtrl_regToken, ctrl, pkg + "RegTokenRegControl");
            om.setProperty(id_regCtrl_authenticator, ctrl, pkg + "AuthenticatorRegControl");
            om.setProperty(id_regCtrl_pkiPublicationInfo, ctrl, pkg + "PKIPubInfoRegControl");
            om.setProperty(id_regCtrl_pkiArchiveOptions, ctrl, pkg + "PKIArchiveOptionRegControl");
            // The constant named olderCertID is filed under the OldCertIDRegControl class.
            om.setProperty(id_regCtrl_olderCertID, ctrl, pkg + "OldCertIDRegControl");
            om.setProperty(id_regCtrl_protocolEncrKey, ctrl, pkg + "ProtocolEncrKeyRegControl");
            om.setProperty(id_regInfo_utf8Pairs, info, pkg + "UTF8PairsRegInfo");
            om.setProperty(id_regInfo_certReq, info, pkg + "CertRequestRegInfo");
        }
    }

    static {
        // Runs when CMP is initialized and after every static field above it, so each constant
        // passed to setProperty has already been built.
        new OIDRegistrar();
    }
}
