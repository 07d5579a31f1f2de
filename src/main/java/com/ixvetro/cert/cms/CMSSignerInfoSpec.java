package com.ixvetro.cert.cms;

import com.ixvetro.cert.AttributeSet;
import com.ixvetro.cert.IssuerAndSerialNo;
import com.ixvetro.cert.X500Name;
import com.ixvetro.cert.X509;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.utils.Utils;

import java.math.BigInteger;

/**
 * Specifies all the information required to generate a CMSSignerInfo
 * block inside SignedData.
 */

public final class CMSSignerInfoSpec
{
  /**
   * Used by equals to compare specs field by field.
   */
  IssuerAndSerialNo getIssuerAndSerialNo() { return issuerAndSerialNo; }

  private boolean
    useSPKIOption,
    useSPKI64;

  private byte [] 
    spki160,
    spki64;

  private IssuerAndSerialNo issuerAndSerialNo;

  private AttributeSet
    authenticatedAttributes,
    unauthenticatedAttributes;

  private AlgorithmIdentifier
    digestAlgID,
    digestEncryptionAlgID;

  private PrivateKey signerKey;

  public X500Name getIssuer(){
    return issuerAndSerialNo.getIssuer();
  }

  public BigInteger getSerialNo(){
    return issuerAndSerialNo.getSerialNo();
  }
  
  /**
   * The signer is using the SPKI option.
   */
  public boolean isSPKI(){
    return useSPKIOption;
  }

  /**
   * Returns null unless the spki option is on; then the 64-bit or 160-bit identifier depending on
   * useSPKI64.
   */
  byte [] getActiveSPKI(){
    if (!useSPKIOption)
      return null;
    if (useSPKI64)
      return spki64;
    return spki160;
  }

  public boolean isSPKI64(){
    return useSPKI64;
  }
  
  public byte [] generate160BitSPKI(){
    return spki160;
  }

  public byte [] generate64BitSPKI(){
    return spki64;
  }

  /**
   * Returns the authenticated (signed) attributes, or null if there are none.
   */
  public AttributeSet getAuthenticatedAttributes(){
    return authenticatedAttributes;
  }

  /**
   * Returns the unauthenticated attributes, which are not covered by the
   * signature, or null if there are none.
   */
  public AttributeSet getUnauthenticatedAttributes(){
    return unauthenticatedAttributes;
  }

  /**
   * Call getDigestAlgID to get the digest algorithm identifier that was
   * used to generate the signature.
   */
  public AlgorithmIdentifier getDigestAlgID(){
    return digestAlgID;
  }

  /**
   * Call getDigestEncryptionAlgID to get the algorithm identifier that
   * was used to digitally sign the digest.
   */
  public AlgorithmIdentifier getDigestEncryptionAlgID(){
    return digestEncryptionAlgID;
  }

  /**
   * Creates an instance of CMSSignerInfoSpec that identifies the signer
   * by issuer and serial number.
   * @param authenticatedAttributes the attributes to sign along with the
   * content, can be null.
   * @param signerKey The key to use to sign the digest.
   * @param unauthenticatedAttributes can be null, if none
   */
  public CMSSignerInfoSpec(AttributeSet authenticatedAttributes,
                       PrivateKey signerKey,
                       X509 signerCertificate,
                       AlgorithmIdentifier digestAlgID,
                       AlgorithmIdentifier digestEncryptionAlgID,
                       AttributeSet unauthenticatedAttributes)
  {
    this(authenticatedAttributes, signerKey, signerCertificate,
         digestAlgID, digestEncryptionAlgID, unauthenticatedAttributes,
         false);
  }
  

  /**
   * Both identifiers and the issuer and serial are computed from the certificate at construction,
   * so a null certificate fails here. The attribute sets are kept by reference, not cloned, so
   * later changes by the caller show through.
   */
  public CMSSignerInfoSpec(AttributeSet authenticatedAttributes,
                       PrivateKey signerKey,
                       X509 signerCertificate,
                       AlgorithmIdentifier digestAlgID,
                       AlgorithmIdentifier digestEncryptionAlgID,
                       AttributeSet unauthenticatedAttributes,
                       boolean useSPKIOption)
  {
    this.authenticatedAttributes = authenticatedAttributes;
    this.signerKey = signerKey;
    this.digestAlgID = digestAlgID;
    this.digestEncryptionAlgID = digestEncryptionAlgID;
    this.unauthenticatedAttributes = unauthenticatedAttributes;
    this.useSPKIOption = useSPKIOption;

    issuerAndSerialNo = new IssuerAndSerialNo(signerCertificate.getIssuer(),
                                             signerCertificate.getSerialNo());

    spki160 = CMSUtils.generateSPKI160(signerCertificate);
    spki64 = CMSUtils.generateSPKI64(signerCertificate);
  }

  /**
   * Chooses which identifier getActiveSPKI returns; has no effect unless the spki option was
   * enabled.
   */
  public void useSPKI64(boolean useSPKI64){
    this.useSPKI64 = useSPKI64;
  }

  /**
   * The equals operation compares the fields of both specs and then
   * the results of their hashCode() operations.
   * @param o the object against which 'this' here is compared.
   */
  
  public boolean equals(Object o){
    if (!(o instanceof CMSSignerInfoSpec))
      return false;
    CMSSignerInfoSpec other = (CMSSignerInfoSpec) o;
    if (!issuerAndSerialNo.equals(other.getIssuerAndSerialNo()))
      return false;
    if (!digestAlgID.equals(other.getDigestAlgID()))
      return false;
    if (!digestEncryptionAlgID.equals(other.getDigestEncryptionAlgID()))
      return false;
    if (!signerKey.equals(other.getSignerKey()))
      return false;
    if (!Utils.areEqual(spki64, other.generate64BitSPKI()))
      return false;
    if (!Utils.areEqual(spki160, other.generate160BitSPKI()))
      return false;
    if (useSPKI64 != other.isSPKI64())
      return false;
    if (useSPKIOption != other.isSPKI())
      return false;
    return (hashCode() == other.hashCode());
  }

  /**
   * Retrieve the PrivateKey object used to digitally sign the
   * CMSSignerInfo block.
   * @return the private key that can used to sign the CMSSignerInfo
   * block
   */
  public PrivateKey getSignerKey(){
    return signerKey;
  }
  
  /**
   * The hashCode string concatenates each element's encoding into a
   * String object and returns the hash code of that String object.
   */
  public int hashCode(){
    StringBuffer sb = new StringBuffer(new String(issuerAndSerialNo.getEncoded()));
    sb.append(digestAlgID.hashCode());
    sb.append(digestEncryptionAlgID.hashCode());
    if (authenticatedAttributes != null)
      sb.append(new String(Utils.toBytes(authenticatedAttributes)));
    if (unauthenticatedAttributes != null)
      sb.append(new String(Utils.toBytes(unauthenticatedAttributes)));
    sb.append(new String(Utils.toBytes(signerKey)));
    sb.append(useSPKIOption);
    sb.append(new String(spki64));
    sb.append(new String(spki160));
    return sb.toString().hashCode();
  }
}
