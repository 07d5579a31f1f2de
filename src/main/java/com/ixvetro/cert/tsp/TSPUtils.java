package com.ixvetro.cert.tsp;

import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.cert.Attribute;
import com.ixvetro.cert.AttributeSet;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.cert.X509ExtensionSet;
import com.ixvetro.cert.cmp.PKIStatusInfo;
import com.ixvetro.cert.cms.CMSSignedDataContentInfo;
import com.ixvetro.cert.cms.CMSSignerInfo;
import com.ixvetro.cert.cms.ESSCertID;
import com.ixvetro.cert.cms.UnknownSignerException;
import com.ixvetro.cert.extension.ExtKeyUsageExtension;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.AuthenticationException;
import com.ixvetro.crypto.MessageDigest;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class contains helper methods to verify various data
 * elements of time-stamp-tokens and time-stamping responses.
 *
 */

public class TSPUtils {

    /**
     * Performs the required verification that an extKeyUsage extension
     * exists in the given signing <code>certificate</code>, that the  
     * extKeyUsage extension is marked critical, and that the purpose 
     * value of the extKeyUsage is "id-kp-timeStamping".
     *
     * @param certificate An instance of X509 which contains the 
     *                    signature verification certificate.
     * 
     * @exception TSPException if the signing certificate does not
     *                         conform to the requirements above.
     */
    public static void verifyKeyPurposeID(X509 certificate) 
	throws TSPException {

	X509Extension xtnsn;
	X509ExtensionSet   xSet;
	ExtKeyUsageExtension eku;
	// This instance is created only to obtain the extension type used for the lookup.
	xtnsn = new ExtKeyUsageExtension();
	xSet  = certificate.getExtensionSet();
	if (xSet == null) {
	    throw new TSPException("KeyPurposeID id-kp-timeStamping not present "+
				"in signing certificate."); 
	}
	// Checks run in order: extension set present, extKeyUsage present, timeStamping purpose
	// present, extension marked critical. Each failure throws.
	Object value = xSet.getExtension(xtnsn.getType());
	if (value == null) {
	    throw new TSPException("KeyPurposeID id-kp-timeStamping not present "+
				"in signing certificate."); 
	}
	// The cast relies on the set returning an ExtKeyUsageExtension for this type.
	eku = (ExtKeyUsageExtension) value;
	if (!eku.hasKeyPurpose(PKIX.id_kp_timeStamping)) {
	    throw new TSPException("KeyPurposeID id-kp-timeStamping not present "+
				"in signing certificate."); 
	}
	if (!eku.getCritical()) 
	    throw new TSPException("KeyPurposeID id-kp-timeStamping is present "+
				"in signing certificate but extended key"+
				" usage fiels extension is not marked " +
				" critical.");
    }


    /**
     * Verifies the signature of the given <code>cmsSignedData</code>
     * instance using the given <code>certificate</code>. The purpose of
     * this is to verify the signature of the time stamp token of a
     * time-stamp response. The id-aa-signingCertificate attribute of
     * the signer must correspond to the given certificate.
     *
     * @param cmsSignedData An instance of CMSSignedDataContentInfo
     *                      that encapsulates the time stamp token
     *                      whose signature is to be verified.
     * 
     * @param certificate   This is the certificate used to verify the 
     *                      signature. Once the signature has been verified, 
     *                      the contents of the cmsSignedData can
     *                      be trusted.
     *
     * @exception TSPException if the signature cannot be verified
     *                         successfully.
     */

    // verify signature of time stamp token
    public static void verifyTimeStampTokenSignature 
                              (CMSSignedDataContentInfo cmsSignedData,
			       X509 certificate)
    throws TSPException {

	Enumeration signers = cmsSignedData.signers();
	if (signers == null)
	    throw new TSPException("No signatures found.");

	// Exactly one signer is accepted. A second element means multiple signatures and is rejected.
	Object o = signers.nextElement();
	if (o != null && signers.hasMoreElements())
	    throw new TSPException("Multiple signatures found.");
	    
	AttributeSet signed   = null;			 
	Attribute attr = null;
	Vector attrValues = null;

	signed   = ((CMSSignerInfo)o).getSignedAttributes();
	// Only the signed attributes are searched for the attribute.
	if (signed != null) 
	    attr = signed.getAttribute(TSP.id_aa_signingCertificate);
	if (attr == null) 
	    throw new TSPException("id-aa-signingCertificate attribute "+
				   "not present");
	attrValues = attr.getValues();
	if ((attrValues == null) || (attrValues.size() == 0))
	    throw new TSPException("Value for id-aa-signingCertificate "+
				   "attribute not found");

	ESSCertID essCertID = null;

	try {
	    // Only the first value of the attribute is decoded. Any further values are ignored.
	    essCertID= new ESSCertID(Utils.toStream((ASN1Object) 
						    attrValues.elementAt(0)));
	}
	catch (IOException io) { throw new TSPException(io.getMessage()); }
	
	boolean flag = false;
	try {
	    // The certificate is matched against the ESSCertID before the signature is checked. A
	    // non-matching certificate fails without signature verification.
	    flag = essCertID.compareTo(certificate);
	}
	catch (AlgorithmIdentifierException ae) {
	    throw new TSPException(ae.getMessage());
	}
	if (flag == false) throw new TSPException("id-aa-signingCertificate "+
			       "attribute does not correspond to "+
					  "given certificate");
	try {
	    // Each failure type maps to its own TSPException message.
	    cmsSignedData.verifySignature(certificate);
	}
	catch (AlgorithmIdentifierException a) {
            throw new TSPException("Unsupported algorithm.");
	}
	catch (AuthenticationException e) {
            throw new TSPException("Signature could not be verified.");
	}
	catch  (UnknownSignerException u) {
            throw new TSPException("Signature does not correspond to " +
				   "certificate.");            
	}
    }

    /**
     * Checks that the length of the hashed message of the given
     * <code>messageImprint</code> matches the digest length of its
     * hash algorithm.
     *
     * @param messageImprint An instance of MessageImprint to be validated.
     * 
     * @exception TSPException if the messageImprint is not valid.
     */
    public static void validateMessageImprint(MessageImprint messageImprint) 
	throws TSPException, AlgorithmIdentifierException {

	AlgorithmIdentifier digestAlgorithm = 
	    messageImprint.getHashAlgorithm();
	byte [] hashedMessage = messageImprint.getHashedMessage();

	// getInstance throws AlgorithmIdentifierException for an unsupported algorithm, and it
	// propagates to the caller.
	MessageDigest digest = MessageDigest.getInstance(digestAlgorithm);

	int algLength = digest.getDigestLength(); 
	int arrayLength = hashedMessage.length;

	// The hash length must equal the digest size. For example, SHA-1 yields 20 bytes, so a 32-byte
	// hashedMessage paired with SHA-1 is rejected.
	if (algLength != arrayLength)
	    throw new TSPException
		("Length of hashedMessage (" + arrayLength +
		 ") does not match length specified by hashAlgorithm " +
		 digestAlgorithm + ": (" + algLength +
		 ") for the messageImprint field.");
    }

    /**
     * Validates the <i>status</i> parameter of the given 
     * <code>TSPTimeStampResp</code> and its consistency with the
     * presence of the time stamp token.
     *
     * @param timeStampResp An instance of TSPTimeStampResp to be 
     *                      validated.
     * 
     * @exception TSPException if the status is not valid.
     */

    public static void validateStatus(TSPTimeStampResp timeStampResp) 
	throws TSPException {
	
	PKIStatusInfo status = timeStampResp.getStatus();
	if (status == null)
	    throw new TSPException("status field is not set");

	// Only PKIStatus values 0 through 5 are accepted. Anything else is rejected before the token
	// is inspected.
	int statusValue = status.getStatus().getValue();
	if (statusValue < 0 || statusValue > 5)
	    throw new TSPException("Unsupported value for PKIStatus: " + 
				   statusValue);

	// If the response holds a TSTInfo but no token yet, this builds and signs one.
	CMSSignedDataContentInfo timeStampToken = 
	    timeStampResp.getTimeStampToken();
	
	// A token is required for granted and grantedWithMods. It is forbidden for every other status.
	if ((timeStampToken == null) && 
	    ((statusValue == PKIStatusInfo.Status.GRANTED.getValue()) ||
	     (statusValue == PKIStatusInfo.Status.GRANTED_WITH_MODS.getValue())))
	    throw new TSPException ("timeStampToken MUST be present when " +
				    "status contains a PKIStatus value of " +
				    statusValue);
	
	if ((timeStampToken != null) &&
	    ((statusValue != PKIStatusInfo.Status.GRANTED.getValue()) &&
	     (statusValue != PKIStatusInfo.Status.GRANTED_WITH_MODS.getValue())))
	    throw new TSPException ("timeStampToken MUST NOT be present " +
				    "when status contains a PKIStatus " +
				    "value of " + statusValue);
	
	// Without a token a failInfo must be present, and every listed failure must be one of the
	// supported values. An empty array passes.
	if (timeStampToken == null) {
	    PKIStatusInfo.Failure[] failureArray = status.getFailures();
	    if (failureArray == null)
		throw new TSPException("failInfo missing from status field " +
				       "when timeStampToken is not present");
	    else {
		for (int i = 0; i < failureArray.length; i++) {
		    int failureValue = failureArray[i].getValue();
		    switch (failureValue) {
		    case 0:  // badAlg
		    case 2:  // badRequest
		    case 5:  // badDataFormat
		    case 14: // timeNotAvailable
		    case 15: // unacceptedPolicy
		    case 16: // unacceptedExtension
		    case 17: // addInfoNotAvailable
		    case 25: // systemFailure
			break;
		    default:
			throw new TSPException("Unsupported value for " +
					       "PKIFailureInfo: " + 
					       failureValue); 
		    }
		}
	    }
	}
    }
}
