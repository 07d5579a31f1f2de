package com.ixvetro.cert.cms;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.GeneralName;
import com.ixvetro.cert.X509;
import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.MessageDigest;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Enumeration;
import java.util.Vector;

/**
 * ESSCertID (RFC 2634 5.4.1): identifies a signing certificate by the
 * SHA-1 hash of its encoding and, optionally, its issuer and serial number.
 * <pre>
 * ESSCertID ::= SEQUENCE {
 *     certHash Hash,
 *     issuerSerial IssuerSerial OPTIONAL }
 * IssuerSerial ::= SEQUENCE {
 *     issuer GeneralNames,
 *     serialNumber CertificateSerialNumber }
 * SigningCertificate ::= SEQUENCE {
 *     certs SEQUENCE OF ESSCertID,
 *     policies SEQUENCE OF PolicyInformation OPTIONAL }
 * </pre>
 */
public class ESSCertID {

  private byte[] certHash;
  /**
   * GeneralName elements of the issuer; null when issuerSerial is absent.
   */
  private Vector issuer;
  private BigInteger serialNumber;

  /**
   * Reads an ESSCertID, or a SigningCertificate, of which the first
   * ESSCertID is taken and the rest skipped.
   */
  public ESSCertID(InputStream in) throws IOException {
    ASN1ConstructedInputStream seq = new ASN1SequenceInputStream(in);
    // The first element tells the two forms apart: tag 4 (OCTET STRING) is the certHash of a bare
    // ESSCertID, anything else is the certs SEQUENCE.
    if (seq.getCurrentTag() == 4) {
      inputBody(seq);
      seq.terminate();
    } else {
      ASN1ConstructedInputStream certs = new ASN1SequenceInputStream(seq);
      ASN1ConstructedInputStream first = new ASN1SequenceInputStream(certs);
      inputBody(first);
      first.terminate();
      // The other ESSCertIDs and any policies are passed over unparsed.
      certs.terminate(true);
      seq.terminate(true);
    }
  }

  private void inputBody(ASN1ConstructedInputStream s) throws IOException {
    certHash = ASN1OctetString.inputValue(s);
    // Without issuerSerial, issuer stays null and compareTo checks the hash alone.
    if (s.hasMoreData()) {
      ASN1ConstructedInputStream issuerSerial = new ASN1SequenceInputStream(s);
      ASN1ConstructedInputStream names = new ASN1SequenceInputStream(issuerSerial);
      issuer = new Vector();
      while (names.hasMoreData()) {
        issuer.addElement(new GeneralName(names));
      }
      names.terminate();
      serialNumber = ASN1Integer.inputValue(issuerSerial);
      issuerSerial.terminate();
    }
  }

  /**
   * Checks that this identifies the given certificate: the SHA-1 hash of
   * its encoding, and, when present, its serial number and issuer (one of
   * the directory names).
   */
  public boolean compareTo(X509 cert) throws AlgorithmIdentifierException {
    MessageDigest md = MessageDigest.getInstance(AlgID.sha_1);
    // The hash covers the whole encoding, so a certificate with any byte different fails here. A
    // certHash that is not SHA-1 sized never matches.
    if (!Utils.areEqual(md.computeDigest(cert.getEncoded()), certHash)) {
      return false;
    }
    if (issuer == null) {
      return true;
    }
    // serialNumber is set whenever issuer is, so it is not null here.
    if (!serialNumber.equals(cert.getSerialNo())) {
      return false;
    }
    for (Enumeration e = issuer.elements(); e.hasMoreElements();) {
      GeneralName name = (GeneralName) e.nextElement();
      // Only directory names are compared. An issuer list holding no directory name therefore
      // gives false.
      if (name.getType() == GeneralName.Type.DIRECTORY_NAME
          && cert.getIssuer().equals(name.getValue())) {
        return true;
      }
    }
    return false;
  }
}
