package com.ixvetro.cert.cms;

import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.AlgorithmIdentifier;

/**
 * CMS content types, attribute types and algorithm identifiers
 * (RFC 5652, RFC 2634, RFC 3161, RFC 3370).
 * <p>
 * Each constant is a single shared instance, so it may be compared
 * with <code>==</code> as well as with <code>equals</code>.
 */
public final class CMS {

  /**
   * Only static constants live here. des_ede3_cbc, rc2_cbc, md5 and sha_1 are the same objects as
   * the matching AlgID constants, so == also holds against those. Identifiers parsed from a stream
   * are new objects, so compare them with equals.
   */
  private CMS() {}

  /** id-data 1.2.840.113549.1.7.1 */
  public static final ASN1ObjectID id_data =
    new ASN1ObjectID(new int[] {1, 2, 840, 113549, 1, 7, 1});

  /** id-signedData 1.2.840.113549.1.7.2 */
  public static final ASN1ObjectID id_signedData =
    new ASN1ObjectID(new int[] {1, 2, 840, 113549, 1, 7, 2});

  /** id-envelopedData 1.2.840.113549.1.7.3 */
  public static final ASN1ObjectID id_envelopedData =
    new ASN1ObjectID(new int[] {1, 2, 840, 113549, 1, 7, 3});

  /** id-digestedData 1.2.840.113549.1.7.5 */
  public static final ASN1ObjectID id_digestedData =
    new ASN1ObjectID(new int[] {1, 2, 840, 113549, 1, 7, 5});

  /** id-encryptedData 1.2.840.113549.1.7.6 */
  public static final ASN1ObjectID id_encryptedData =
    new ASN1ObjectID(new int[] {1, 2, 840, 113549, 1, 7, 6});

  /** id-ct-receipt 1.2.840.113549.1.9.16.1.1 (RFC 2634) */
  public static final ASN1ObjectID id_ct_receipt =
    new ASN1ObjectID(new int[] {1, 2, 840, 113549, 1, 9, 16, 1, 1});

  /** id-ct-authData 1.2.840.113549.1.9.16.1.2 */
  public static final ASN1ObjectID id_ct_authData =
    new ASN1ObjectID(new int[] {1, 2, 840, 113549, 1, 9, 16, 1, 2});

  /** id-ct-TSTInfo 1.2.840.113549.1.9.16.1.4 (RFC 3161) */
  public static final ASN1ObjectID id_ct_TSTInfo =
    new ASN1ObjectID(new int[] {1, 2, 840, 113549, 1, 9, 16, 1, 4});

  /** content-type attribute 1.2.840.113549.1.9.3 */
  public static final ASN1ObjectID id_contentType =
    new ASN1ObjectID(new int[] {1, 2, 840, 113549, 1, 9, 3});

  /** message-digest attribute 1.2.840.113549.1.9.4 */
  public static final ASN1ObjectID id_messageDigest =
    new ASN1ObjectID(new int[] {1, 2, 840, 113549, 1, 9, 4});

  /** des-ede3-cbc 1.2.840.113549.3.7, NULL parameters (no IV). */
  public static final AlgorithmIdentifier des_ede3_cbc = AlgID.DES_EDE3_CBC;

  /** rc2-cbc 1.2.840.113549.3.2, NULL parameters (no IV). */
  public static final AlgorithmIdentifier rc2_cbc = AlgID.RC2_CBC;

  /** md5 1.2.840.113549.2.5 */
  public static final AlgorithmIdentifier md5 = AlgID.md5;

  /** sha-1 1.3.14.3.2.26 */
  public static final AlgorithmIdentifier sha_1 = AlgID.sha_1;

  /** hmac-SHA1 1.3.6.1.5.5.8.1.2, parameters absent (RFC 3370 3.1). */
  public static final AlgorithmIdentifier hmac_SHA_1 =
    new AlgorithmIdentifier(
      new ASN1ObjectID(new int[] {1, 3, 6, 1, 5, 5, 8, 1, 2}), false);

  /** id-alg-CMS3DESwrap 1.2.840.113549.1.9.16.3.6, NULL parameters (RFC 3370 4.3.1). */
  public static final AlgorithmIdentifier id_alg_CMS3DESwrap =
    new AlgorithmIdentifier(
      new ASN1ObjectID(new int[] {1, 2, 840, 113549, 1, 9, 16, 3, 6}));

  /** id-alg-CMSRC2wrap 1.2.840.113549.1.9.16.3.7, RC2wrapParameter 58 (128-bit, RFC 3370 4.3.2). */
  public static final AlgorithmIdentifier id_alg_CMSRC2wrap =
    new AlgorithmIdentifier(
      new ASN1ObjectID(new int[] {1, 2, 840, 113549, 1, 9, 16, 3, 7}),
      new ASN1Integer(58L));
}
