package com.ixvetro.cert;

import static org.junit.jupiter.api.Assertions.*;

import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.PrivateKeyPKCS8;
import com.ixvetro.utils.CryptoUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** PKCS#12 files with a password. */
class PKCS12Test {

  // /com/ixvetro/crypto/pbe-key.der: openssl genrsa -out k.pem 512; openssl pkcs8 -topk8 -nocrypt -in k.pem -outform DER
  // c.pem: openssl req -x509 -new -sha1 -key k.pem -subj /CN=alice -days 3650 -out c.pem
  // pkcs12-alice.p12: openssl pkcs12 -export -in c.pem -inkey k.pem -name alice -keypbe PBE-SHA1-3DES -certpbe PBE-SHA1-3DES -macalg sha1 -passout pass:secret
  // pkcs12-alice-legacy.p12: openssl pkcs12 -export -legacy -in c.pem -inkey k.pem -name alice -passout pass:secret
  static byte[] resource(String name) throws IOException {
    try (InputStream in = PKCS12Test.class.getResourceAsStream(name)) {
      return in.readAllBytes();
    }
  }

  static final String[] OPENSSL_FILES = {"pkcs12-alice.p12", "pkcs12-alice-legacy.p12"};

  static PKCS12ShroudedKeyBag keyBag(PKCS12 p) {
    for (Object safe : p.getSafes()) {
      for (Object bag : ((PKCS12Safe) safe).getBags()) {
        if (bag instanceof PKCS12ShroudedKeyBag) return (PKCS12ShroudedKeyBag) bag;
      }
    }
    return fail("no shrouded key bag");
  }

  @Test
  void opensslAndJdkReadOurP12(@TempDir Path dir) throws Exception {
    byte[] der = resource("/com/ixvetro/crypto/pbe-key.der");
    PrivateKey key = CryptoUtils.inputPrivateKey(new ByteArrayInputStream(der));

    PKCS12 p = new PKCS12("pw");
    PKCS12Safe s = new PKCS12Safe(p, -2);
    PKCS12ShroudedKeyBag bag = new PKCS12ShroudedKeyBag(s, new PrivateKeyPKCS8(key));
    bag.setFriendlyName("alice");
    s.addBag(bag);
    p.addSafe(s);
    Path f = dir.resolve("ours.p12");
    try (OutputStream o = Files.newOutputStream(f)) { p.output(o); }

    Process proc = new ProcessBuilder("openssl", "pkcs12", "-in", f.toString(), "-passin", "pass:pw",
        "-info", "-nodes").redirectErrorStream(true).start();
    String info = new String(proc.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
    assertEquals(0, proc.waitFor(), info);
    assertTrue(info.contains("MAC: sha1, Iteration 2048"), info);
    assertTrue(info.contains("Shrouded Keybag: pbeWithSHA1And3-KeyTripleDES-CBC"), info);
    assertTrue(info.contains("friendlyName: alice"), info);
    String b64 = info.substring(info.indexOf("-----BEGIN PRIVATE KEY-----") + 27,
                                info.indexOf("-----END PRIVATE KEY-----"));
    assertArrayEquals(der, Base64.getMimeDecoder().decode(b64));

    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(f)) { ks.load(in, "pw".toCharArray()); }
    assertEquals(List.of("alice"), Collections.list(ks.aliases()));
    assertArrayEquals(der, ks.getKey("alice", "pw".toCharArray()).getEncoded());
  }

  @Test
  void readsOpensslP12AndRejectsWrongPassword() throws Exception {
    byte[] der = resource("/com/ixvetro/crypto/pbe-key.der");
    for (String name : OPENSSL_FILES) {
      byte[] p12 = resource(name);
      PKCS12 p = new PKCS12("secret");
      p.input(new ByteArrayInputStream(p12));
      PKCS12ShroudedKeyBag bag = keyBag(p);
      assertEquals("alice", bag.getFriendlyName());
      assertArrayEquals(der, bag.getPrivateKey().getEncoded(), name);

      assertThrows(IOException.class, () -> new PKCS12("Secret").input(new ByteArrayInputStream(p12)));
    }
  }

  /** The certificate bag (in an RC2-40 safe) survives a read and write. */
  @Test
  void certificateBagsAreWrittenBackUnchanged() throws Exception {
    byte[] p12 = resource("pkcs12-alice-legacy.p12");
    PKCS12 p = new PKCS12("secret");
    p.input(new ByteArrayInputStream(p12));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    p.output(out);

    KeyStore original = KeyStore.getInstance("PKCS12");
    original.load(new ByteArrayInputStream(p12), "secret".toCharArray());
    KeyStore ours = KeyStore.getInstance("PKCS12");
    ours.load(new ByteArrayInputStream(out.toByteArray()), "secret".toCharArray());
    assertNotNull(original.getCertificate("alice"));
    assertEquals(original.getCertificate("alice"), ours.getCertificate("alice"));
  }

  @Test
  void macFailureIsAnError() throws Exception {
    byte[] p12 = resource("pkcs12-alice.p12");
    // MacData ends with: 04 14 <20-byte MAC> 04 08 <salt> 02 02 08 00
    p12[p12.length - 15] ^= 1;
    IOException e = assertThrows(IOException.class,
        () -> new PKCS12("secret").input(new ByteArrayInputStream(p12)));
    assertTrue(e.getMessage().contains("MAC"), e.getMessage());
  }
}
