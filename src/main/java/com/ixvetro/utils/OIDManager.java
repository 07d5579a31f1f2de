/*
 * Keeps, for each ASN1 object identifier, a set of string properties that mostly name
 * implementation classes. It also keeps a reverse table from attribute short names to identifiers.
 * Lookups that miss fall back to an optional parent manager. A process-wide instance lives in a
 * static field, and getOIDManager builds it lazily from mapDefaults unless setOIDManager installed
 * one first. Entries come from setProperties and setProperty, or from load, which reads identifier
 * lines each followed by a properties block that the inner filter stream cuts off at the next '&'.
 * getMapping turns a stored class name into a Class, loading it only on demand.
 */
package com.ixvetro.utils;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.cert.PKIX;
import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.AlgorithmIdentifier;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Manages information about behaviors associated with OIDs.
 */
public class OIDManager {
  
  /**
   * Shared instance handed out by getOIDManager; null until the first get or set, and written only
   * while holding lockDefault.
   */
  private static OIDManager oidManager = null;
  /**
   * Sets the OIDManager to use when obtaining information
   * about objects associated with OIDs.
   * @param om The OIDManager to use.
   */
  public static void setOIDManager (OIDManager om) {
    // Replacing the shared instance affects only later getOIDManager calls; code that already
    // holds the old instance keeps using it.
    synchronized (lockDefault) {
      oidManager = om;
    }
  }
  /**
   * Gets the OIDManager information about objects
   * associated with OIDs.
   * @return The OIDManager to use.  If no one has
   * originally called setOIDManager(), the default 
   * OIDManager will be provided which knows about algorithms,
   * and identity attribute standards.
   */
  public static OIDManager getOIDManager () {
    synchronized (lockDefault) {
      // Creation happens inside the lock so that two first callers arriving together build and
      // install only one default manager.
      if (oidManager == null) {
        oidManager = getDefaultOIDManager();
      }
    }
    return oidManager;
  }

  /**
   * Builds a parentless manager filled by mapDefaults; it is called only from getOIDManager.
   */
  private  static OIDManager getDefaultOIDManager () {
    OIDManager def = new OIDManager();
    def.mapDefaults();
    return def;
  }

  /**
   * Maps each identifier to its own Properties; an entry here hides the parent's whole set for the
   * same identifier in getProperties.
   */
  private Hashtable oidmap = new Hashtable();
  /**
   * Maps upper-cased attribute short names such as "CN" to identifiers; it is filled only as a
   * side effect of setProperty with "attributeTypeName".
   */
  private Hashtable attmap = new Hashtable();
  /**
   * Fallback used by getProperties, getProperty and getAttributeType when this manager has no
   * answer; the parent chain must not loop back on itself, since each lookup recurses upward until
   * a manager without a parent.
   */
  protected OIDManager parent = null;
  public OIDManager () {
  }
  public OIDManager (OIDManager parent) {
    this.parent = parent;
  }

  /**
   * Replaces the whole set for the identifier and returns the previous local set or null; unlike
   * setProperty it never updates the attribute-name table, even if p holds "attributeTypeName".
   */
  public Properties setProperties (ASN1ObjectID oid, 
                                   Properties p) {
    return (Properties)oidmap.put (oid, p);
  }

  /**
   * Returns the local set if there is one, else the nearest ancestor's; the stored object itself
   * is returned, so changes made to it are seen by later lookups.
   */
  public Properties getProperties (ASN1ObjectID oid) {
    Properties p = (Properties)oidmap.get (oid);
    if (p == null && parent != null) {
      p = parent.getProperties (oid);
    }
    return p;
  }

  public String setProperty (ASN1ObjectID oid, String propName,
                             String propVal) {
    // Because getProperties falls back to the parent, when only an ancestor has a set for this
    // identifier the new value is put into that ancestor's Properties object rather than into a
    // new local one.
    Properties p = getProperties (oid);
    if (p == null) {
      p = new Properties();
      setProperties (oid, p);
    }
    // Setting "attributeTypeName" also records the reverse mapping, so after
    // setProperty(id_at_commonName, "attributeTypeName", "CN"), getAttributeType("cn") returns
    // id_at_commonName.
    if (propName.equals ("attributeTypeName")) {
      setAttributeType (propVal, oid);
    }
    // Returns the value previously held under propName in that set, or null.
    return (String)p.put (propName, propVal);
  }

  public String getProperty (ASN1ObjectID oid, String propName) {
    Properties p = getProperties (oid);
    // With no set here or in any ancestor there is no value at all.
    if (p == null) return null;
    String s = p.getProperty (propName);
    // A local set that exists but lacks the name still lets the parent answer, so a child can
    // override single properties and inherit the rest.
    if (s == null && parent != null) {
      s = parent.getProperty (oid, propName);
    }
    return s;
  }

  /**
   * Returns the class named by the property (looked up as in getProperty), or null when the
   * property is not set or the class can not be loaded.
   */
  public Class getMapping (ASN1ObjectID oid, String propName) {
    String n = getProperty (oid, propName);
    if (n == null) return null;
    try {
      return Class.forName (n);
    } catch (ClassNotFoundException e) {
      return null;
    } catch (LinkageError e) {
      return null;
    }
  }

  /**
   * Returns the identifier previously bound to the upper-cased name, or null; a later registration
   * of the same name replaces the earlier one.
   */
  private ASN1ObjectID setAttributeType (String atName, 
                                         ASN1ObjectID oid) {
    return (ASN1ObjectID)
      attmap.put (atName.toUpperCase(), oid);
  }

  public ASN1ObjectID getAttributeType (String atName) {
    // Upper-casing here and in setAttributeType makes lookups case-insensitive; the parent
    // receives the already upper-cased name.
    ASN1ObjectID oid = (ASN1ObjectID)attmap.get (atName.toUpperCase());
    if (oid == null && parent != null) {
      oid = (ASN1ObjectID)
        parent.getAttributeType (atName.toUpperCase());
    }
    return oid;
  }

  /**
   * Reads entries until end of stream, each a key line holding an identifier (optionally prefixed
   * by '&' and padded with whitespace) followed by properties lines up to the next '&'. Lines
   * starting with '#' or '!' before a key are skipped. A key that ASN1ObjectID rejects throws
   * IOException, and entries loaded before it stay in place. Sets are stored with setProperties,
   * so "attributeTypeName" values read here never reach the attribute-name table.
   */
  public void load (InputStream is) throws IOException {
    int c;
    for (;;) {
      ASN1ObjectID oid = null;
      c = is.read();
      if (c == -1) return;
      while (Character.isWhitespace ((char)c)) {
        c = is.read();
      }
      if (c == -1) return;
      if (c == '#' || c == '!') {
        do {
          c = is.read();
        } while (c != -1 && c != '\r' && c != '\n');
        continue;
      }
      // Keys may carry an ampersand prefix and are
      // delimited by newline characters.
      StringBuffer oidB = new StringBuffer();
      // The '\r' or '\n' ending the key is consumed but not kept; with "\r\n" the '\n' is left for
      // Properties.load, which ignores the resulting empty line.
      do {
        oidB.append ((char)c);
        c = is.read();
      } while (c != -1 && (c != '\r' && c != '\n'));
      String s = oidB.toString();
      if (s.length() > 0) {
        // Only the first key in a stream arrives with its '&'; later keys lose theirs to the
        // filter stream, which consumes the '&' that ends the previous block.
        if (s.charAt (0) == '&') {
          s = s.substring (1);
        }
        try {
          // Both trims are needed because whitespace after the '&' or at the line end survives the
          // initial skip, e.g. "& 1.2.3 " becomes "1.2.3".
          oid = new ASN1ObjectID (rTrim(lTrim (s)));
          Properties props = new Properties();
          // For input "1.2.3\nkey=v\n&1.2.4\nk2=w", the key loop took "1.2.3" and its '\n', this
          // load sees "key=v\n" and stops on the '&', and the next outer pass reads "1.2.4"
          // directly.
          props.load (new OIDManagerInputStream (this, is));
          setProperties (oid, props);
        } catch (InvalidFormatException ife) {
          throw new IOException (ife.toString());
        }
      }
    }
  }

  /**
   * Feeds Properties.load only the bytes of one block by reporting end of stream at the first '&'
   * outside a comment, consuming that '&' and nothing after it. A '#' or '!' anywhere, not only at
   * line start, begins a comment stretch running to the next '\r' or '\n', and an '&' inside that
   * stretch does not end the block. An '&' elsewhere, even inside a value, does end it. Once the
   * end is seen, every later read returns -1.
   */
  private static class OIDManagerInputStream extends FilterInputStream {
    private boolean comment;
    private boolean atEOF;
    private final OIDManager manager;

    public OIDManagerInputStream (OIDManager manager,
                                  InputStream in) {
      super(in);
      this.manager = manager;
      this.comment = false;
      this.atEOF = false;
    }
    public int read () throws IOException {
      if (atEOF) return -1;
      int c = in.read();
      if (c == -1) return c;
      if (comment) {
        if (c == '\r' || c == '\n') {
          comment = false;
        }
      } else if (c == '#' || c == '!') {
        comment = true;
      } else if (c == '&') {
        atEOF = true;
      }
      return atEOF ? -1 : c;
    }
    /**
     * FilterInputStream's bulk read would go straight to the wrapped stream, skipping the '&' and
     * comment tracking and reading past the block. Reading byte by byte through read() leaves the
     * underlying stream just after the '&'. It returns -1 only when nothing was read and the end
     * was reached.
     */
    public int read(byte[] b, int off, int len) throws IOException {
      int c = -1;
      int i = 0;
      while (i < len && (c = this.read()) != -1) {
        b[off + i++] = (byte)c;
      }
      return i == 0 && c == -1 ? -1 : i;
    }
  }
  /**
   * Returns s without leading whitespace, or "" when s is all whitespace.
   */
  private static String lTrim (String s) {
    int i = 0;
    for (i = 0; i<s.length() && Character.isWhitespace (s.charAt (i)) ; i++) {
    }
    return i < s.length() ? s.substring (i) : "";
  }
  /**
   * Mirror of lTrim working from the end: the index stops after the last non-whitespace character.
   */
  private static String rTrim (String s) {
    int i = 0;
    for (i = s.length(); i>0 && Character.isWhitespace (s.charAt (i - 1)) ; i--) {
    }
    return i > 0 ? s.substring (0, i) : "";
  }
  /**
   * Fills the default table with three kinds of entries. Algorithm identifiers get class names
   * under roles such as privateKey, publicKey, signature, useSignature, cipher, useCipher,
   * keyPairGenerator, symmetricKeyGenerator and messageDigest. Directory attribute types get short
   * names. Certificate and CRL extension identifiers get handler classes. Classes are given only
   * by name, so none is loaded until getMapping asks for it.
   */
  private void mapDefaults () {
    setProperty (AlgID.rsaEncryption.getOID(), "privateKey",
                 "com.ixvetro.crypto.RSAPrivateKey");
    setProperty (AlgID.rsaEncryption.getOID(), "publicKey",
                 "com.ixvetro.crypto.RSAPublicKey");
    setProperty (AlgID.rsaEncryption.getOID(), "useSignature",
                 "com.ixvetro.crypto.RSAMDSignature");
    setProperty (AlgID.rsaEncryption.getOID(), "keyPairGenerator",
                 "com.ixvetro.crypto.RSAKeyPairGenerator");
    setProperty (AlgID.rsaEncryption.getOID(), "cipher",
                 "com.ixvetro.crypto.RSApkcs1");
    setProperty (AlgID.rsaEncryption.getOID(), "useCipher",
                 "com.ixvetro.crypto.RSApkcs1");

    setProperty (AlgID.dsa.getOID(), "privateKey",
                 "com.ixvetro.crypto.DSAPrivateKey");
    setProperty (AlgID.dsa.getOID(), "publicKey",
                 "com.ixvetro.crypto.DSAPublicKey");
    setProperty (AlgID.dsa.getOID(), "useSignature",
                 "com.ixvetro.crypto.DSA");
    setProperty (AlgID.dsa.getOID(), "keyPairGenerator",
                 "com.ixvetro.crypto.DSAKeyPairGenerator");

    setProperty (AlgID.dsaOld.getOID(), "privateKey",
                 "com.ixvetro.crypto.DSAPrivateKey");
    setProperty (AlgID.dsaOld.getOID(), "publicKey",
                 "com.ixvetro.crypto.DSAPublicKey");
    setProperty (AlgID.dsaOld.getOID(), "useSignature",
                 "com.ixvetro.crypto.DSA");
    setProperty (AlgID.dsaOld.getOID(), "keyPairGenerator",
                 "com.ixvetro.crypto.DSAKeyPairGenerator");


    // Signature algorithm identifiers use the property "signature", while the key algorithm
    // identifiers above use "useSignature" for the same classes, so a lookup must use the name
    // that matches the kind of identifier it holds.
    setProperty (AlgID.md2WithRSAEncryption.getOID(),
                 "signature",
                 "com.ixvetro.crypto.RSAMDSignature");
    setProperty (AlgID.md5WithRSAEncryption.getOID(),
                 "signature",
                 "com.ixvetro.crypto.RSAMDSignature");
    setProperty (AlgID.sha_1WithRSAEncryption.getOID(),
                 "signature",
                 "com.ixvetro.crypto.RSAMDSignature");

    setProperty (AlgID.dsaWithSHA1.getOID(),
                 "signature", "com.ixvetro.crypto.DSA");
    setProperty (AlgID.dsaWithSHA.getOID(),
                 "signature", "com.ixvetro.crypto.DSA");
    setProperty (AlgID.dsaWithSHA1Old.getOID(),
                 "signature", "com.ixvetro.crypto.DSA");

    setProperty (AlgID.dhKeyAgreement.getOID(),
                 "cipher", "com.ixvetro.crypto.DiffieHellman");

    setProperty (AlgID.BLOWFISH.getOID(), "cipher",
                 "com.ixvetro.crypto.Blowfish");
    setProperty (AlgID.BLOWFISH.getOID(), "symmetricKeyGenerator",
                 "com.ixvetro.crypto.SymmetricKeyGenerator");

    setProperty (AlgID.RC2_CBC.getOID(), "cipher",
                 "com.ixvetro.crypto.RC2");
    setProperty (AlgID.RC2_CBC.getOID(), "symmetricKeyGenerator",
                 "com.ixvetro.crypto.SymmetricKeyGenerator");

    setProperty (AlgID.RC4.getOID(), "cipher",
                 "com.ixvetro.crypto.Arcfour");
    setProperty (AlgID.RC4.getOID(), "symmetricKeyGenerator",
                 "com.ixvetro.crypto.SymmetricKeyGenerator");

    setProperty (AlgID.DES_EDE3_CBC.getOID(), "cipher",
                 "com.ixvetro.crypto.DES_EDE");
    setProperty (AlgID.DES_EDE3_CBC.getOID(), "symmetricKeyGenerator",
                 "com.ixvetro.crypto.SymmetricKeyGenerator");

    setProperty (AlgID.DES_EDE3_ECB.getOID(), "cipher",
                 "com.ixvetro.crypto.DES_EDE");
    setProperty (AlgID.DES_EDE3_ECB.getOID(), "symmetricKeyGenerator",
                 "com.ixvetro.crypto.SymmetricKeyGenerator");

    setProperty (AlgID.desCBC.getOID(), "cipher",
                 "com.ixvetro.crypto.DES");
    setProperty (AlgID.desCBC.getOID(), "symmetricKeyGenerator",
                 "com.ixvetro.crypto.SymmetricKeyGenerator");

    setProperty (AlgID.desECB.getOID(), "cipher",
                 "com.ixvetro.crypto.DES");
    setProperty (AlgID.desECB.getOID(), "symmetricKeyGenerator",
                 "com.ixvetro.crypto.SymmetricKeyGenerator");


    setProperty (AlgID.md2.getOID(), "messageDigest",
                 "com.ixvetro.crypto.MD2");
    setProperty (AlgID.md5.getOID(), "messageDigest",
                 "com.ixvetro.crypto.MD5");
    setProperty (AlgID.sha_1.getOID(), "messageDigest",
                 "com.ixvetro.crypto.SHA");
    setProperty (AlgID.hmacMD5.getOID(), "messageDigest",
                 "com.ixvetro.crypto.HMAC");
    setProperty (AlgID.hmacSHA.getOID(), "messageDigest",
                 "com.ixvetro.crypto.HMAC");

    // These go through setProperty, so besides storing the name they fill attmap, e.g.
    // getAttributeType("ou") then returns id_at_organizationalUnitName.
    setProperty (PKIX.id_at_commonName, "attributeTypeName", "CN");
    setProperty (PKIX.id_at_localityName, "attributeTypeName", "L");
    setProperty (PKIX.id_at_stateOrProvinceName,
                 "attributeTypeName", "ST");
    setProperty (PKIX.id_at_organizationName,
                 "attributeTypeName", "O");
    setProperty (PKIX.id_at_organizationalUnitName,
                 "attributeTypeName", "OU");
    setProperty (PKIX.id_at_countryName, "attributeTypeName", "C");
    setProperty (PKIX.emailAddress, "attributeTypeName", "Email");

    // Both token-backed key identifiers resolve to the same key and signature classes; only the
    // private one also gets a "useCipher" entry.
    setProperty (cryptokiPrivateKey.getOID(), "privateKey",
                 "com.ixvetro.crypto.cryptoki.CkiPrivateKey");
    setProperty (cryptokiPrivateKey.getOID(), "publicKey",
                 "com.ixvetro.crypto.cryptoki.CkiPublicKey");
    setProperty (cryptokiPrivateKey.getOID(), "useSignature",
                 "com.ixvetro.crypto.cryptoki.CkiSignature");
    setProperty (cryptokiPrivateKey.getOID(), "useCipher",
                 "com.ixvetro.crypto.cryptoki.CkiRSApkcs1");
    setProperty (cryptokiPublicKey.getOID(), "privateKey",
                 "com.ixvetro.crypto.cryptoki.CkiPrivateKey");
    setProperty (cryptokiPublicKey.getOID(), "publicKey",
                 "com.ixvetro.crypto.cryptoki.CkiPublicKey");
    setProperty (cryptokiPublicKey.getOID(), "useSignature",
                 "com.ixvetro.crypto.cryptoki.CkiSignature");
    
    /* PKIX Standard Extensions */
    setProperty (PKIX.id_ce_subjectKeyIdentifier,
                 "extension",
                 "com.ixvetro.cert.extension.SubjectKeyIDExtension");
    setProperty (PKIX.id_ce_keyUsage,
                 "extension",
                 "com.ixvetro.cert.extension.KeyUsageExtension");
    setProperty (PKIX.id_ce_subjectAltName,
                 "extension",
                 "com.ixvetro.cert.extension.SubjectAltNameExtension");
    setProperty (PKIX.id_ce_issuerAltName,
                 "extension",
                 "com.ixvetro.cert.extension.IssuerAltNameExtension");
    setProperty (PKIX.id_ce_basicConstraints,
                 "extension",
                 "com.ixvetro.cert.extension.BasicConstraintsExtension");
    setProperty (PKIX.id_ce_cRLNumber,
                 "extension",
                 "com.ixvetro.cert.extension.CRLNumberExtension");
    setProperty (PKIX.id_ce_cRLReason,
                 "extension",
                 "com.ixvetro.cert.extension.CRLReasonExtension");
    setProperty (PKIX.id_ce_holdInstructionCode,
                 "extension", 
                 "com.ixvetro.cert.extension.CRLHoldInstructionExtension");
    setProperty (PKIX.id_ce_invalidityDate,
                 "extension", 
                 "com.ixvetro.cert.extension.CRLInvalidityDateExtension");
    setProperty (PKIX.id_ce_deltaCRLIndicator,
                 "extension",
                 "com.ixvetro.cert.extension.DeltaCRLIndicatorExtension");
    setProperty (PKIX.id_ce_issuingDistributionPoint,
                 "extension",
                 "com.ixvetro.cert.extension.IssuingDistPointExtension");
    setProperty (PKIX.id_ce_certificateIssuer,
                 "extension",
                 "com.ixvetro.cert.extension.CRLCertificateIssuerExtension");
    setProperty (PKIX.id_ce_nameConstraints,
                 "extension",
                 "com.ixvetro.cert.extension.NameConstraintsExtension");
    setProperty (PKIX.id_ce_certificatePolicies,
                 "extension",
                 "com.ixvetro.cert.extension.CertificatePoliciesExtension");
    setProperty (PKIX.id_ce_authorityKeyIdentifier,
                 "extension",
                 "com.ixvetro.cert.extension.AuthorityKeyIDExtension");
    setProperty (PKIX.id_ce_policyConstraints,
                 "extension",
                 "com.ixvetro.cert.extension.PolicyConstraintsExtension");
    setProperty (PKIX.id_ce_extKeyUsage,
                 "extension",
                 "com.ixvetro.cert.extension.ExtKeyUsageExtension");
    setProperty (PKIX.id_pe_authorityInfoAccess,
                 "extension",
                 "com.ixvetro.cert.extension.AuthorityInfoAccessExtension");
    /* Netscape Extensions */
    setProperty (PKIX.id_netscape_ce_type,
                 "extension",
                 "com.ixvetro.cert.extension.NetscapeCertTypeExtension");
  }

  /**
   * The same Ixvetro arc, ending in 2 and 1 and in 2 and 2, tells the two token-backed key kinds
   * apart.
   */
  static public final AlgorithmIdentifier cryptokiPrivateKey = 
    new AlgorithmIdentifier (new ASN1ObjectID 
                             (ASN1Utils.ixvetroID, 2, 1));
  static public final AlgorithmIdentifier cryptokiPublicKey = 
    new AlgorithmIdentifier (new ASN1ObjectID 
                             (ASN1Utils.ixvetroID, 2, 2));

  /**
   * Guards the shared instance in setOIDManager and getOIDManager; being static, it is shared by
   * every OIDManager.
   */
  static private final Object lockDefault = new Object();
}
