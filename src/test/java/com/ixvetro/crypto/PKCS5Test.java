package com.ixvetro.crypto;

import static org.junit.jupiter.api.Assertions.*;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Password-protected PKCS#8 and the PKCS5 mode table. */
class PKCS5Test {

  // pbe-key.der: openssl genrsa -out k.pem 512; openssl pkcs8 -topk8 -nocrypt -in k.pem -outform DER
  // pbe-modeN.p8: openssl pkcs8 -topk8 -v1 <PBE-SHA1-3DES|PBE-MD5-DES|PBE-SHA1-RC4-128|PBE-SHA1-RC4-40|PBE-SHA1-2DES|PBE-SHA1-RC2-128|PBE-SHA1-RC2-40> -iter 2048 -in k.pem -outform DER -passout pass:secret -provider legacy -provider default
  static byte[] resource(String name) throws IOException {
    try (InputStream in = PKCS5Test.class.getResourceAsStream(name)) {
      return in.readAllBytes();
    }
  }

  /** Runs openssl pkcs8 on a DER file and returns the DER of the PEM key it prints. */
  static byte[] opensslPkcs8(Path file, String password) throws Exception {
    Process p = new ProcessBuilder("openssl", "pkcs8", "-inform", "DER", "-in", file.toString(),
        "-passin", "pass:" + password, "-provider", "legacy", "-provider", "default")
        .redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
    assertEquals(0, p.waitFor(), out);
    String b64 = out.substring(out.indexOf("-----BEGIN PRIVATE KEY-----") + 27,
                               out.indexOf("-----END PRIVATE KEY-----"));
    return Base64.getMimeDecoder().decode(b64);
  }

  @Test
  void opensslDecryptsOurPkcs8DefaultModeAndMode0(@TempDir Path dir) throws Exception {
    byte[] der = resource("pbe-key.der");
    RSAPrivateKey key = new RSAPrivateKey(der);

    PrivateKeyPKCS8 def = new PrivateKeyPKCS8("pw", key);        // mode 3
    RSAPrivateKeyPKCS8 m0 = new RSAPrivateKeyPKCS8(key, RandomBitsSource.getDefault()); // mode 0
    m0.setPassword("pw");

    Path f3 = dir.resolve("def.p8"), f0 = dir.resolve("m0.p8");
    try (OutputStream o = Files.newOutputStream(f3)) { def.output(o); }
    try (OutputStream o = Files.newOutputStream(f0)) { m0.output(o); }

    assertArrayEquals(der, opensslPkcs8(f3, "pw"));
    assertArrayEquals(der, opensslPkcs8(f0, "pw"));
  }

  @Test
  void readsOpensslPkcs8InEveryMode() throws Exception {
    byte[] der = resource("pbe-key.der");
    for (int mode = 0; mode <= 6; mode++) {
      PrivateKeyPKCS8 p = new PrivateKeyPKCS8("secret",
          new ByteArrayInputStream(resource("pbe-mode" + mode + ".p8")));
      assertEquals(mode, p.getMode());
      assertArrayEquals(der, p.getKey().getEncoded(), "mode " + mode);
    }
    // RSAPrivateKeyPKCS8 reads the same way
    RSAPrivateKeyPKCS8 rsa = new RSAPrivateKeyPKCS8();
    rsa.setPassword("secret");
    rsa.input(new ByteArrayInputStream(resource("pbe-mode0.p8")));
    assertEquals(new RSAPrivateKey(der).getModulus(), rsa.getModulus());
  }

  @Test
  void wrongOrMissingPasswordIsAnError() throws Exception {
    // 3DES and DES: caught by the padding check; RC4: the decrypted bytes do not parse
    for (int mode : new int[] {3, 0, 1}) {
      byte[] enc = resource("pbe-mode" + mode + ".p8");
      assertThrows(IOException.class,
          () -> new PrivateKeyPKCS8("Secret", new ByteArrayInputStream(enc)), "mode " + mode);
    }
    byte[] enc = resource("pbe-mode3.p8");
    IOException e = assertThrows(IOException.class,
        () -> new PrivateKeyPKCS8((String) null, new ByteArrayInputStream(enc)));
    assertTrue(e.getMessage().contains("No password set"), e.getMessage());
  }

  /** With openssl's salt and count, each mode gives openssl's algorithm identifier and ciphertext. */
  @Test
  void modeTableMatchesOpenssl() throws Exception {
    byte[] der = resource("pbe-key.der");
    for (int mode = 0; mode <= 6; mode++) {
      ASN1Sequence epki = new ASN1Sequence(
          new ByteArrayInputStream(resource("pbe-mode" + mode + ".p8")));
      ASN1Sequence algID = (ASN1Sequence) epki.elementAt(0);
      byte[] salt = ((ASN1OctetString) ((ASN1Sequence) algID.elementAt(1)).elementAt(0)).getValue();

      PKCS5 in = new PKCS5();
      in.inputAlgID(algID);
      assertEquals(mode, in.getMode());

      PKCS5 out = new PKCS5("secret", mode, 2048, null);
      out.setSalt(salt);
      assertArrayEquals(Utils.toBytes(algID), Utils.toBytes(out.outputAlgIDASN1()), "mode " + mode);
      assertArrayEquals(((ASN1OctetString) epki.elementAt(1)).getValue(), out.encrypt(der),
          "mode " + mode);
    }
    // pbeWithSHA1AndDES-CBC (1.2.840.113549.1.5.10) is not one of the modes
    ASN1Sequence unknown = new ASN1Sequence();
    unknown.addElement(new ASN1ObjectID(ASN1Utils.pkcsID, 5, 10));
    unknown.addElement(new ASN1Sequence());
    assertThrows(IOException.class, () -> new PKCS5().inputAlgID(unknown));
  }
}
