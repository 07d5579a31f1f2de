/*
 * Runs LDAPUtils publishing and LDAPCertificateValidator against an in-memory directory server,
 * reached through a JNDI DirContext. Before each test, start launches the server on a loopback
 * ephemeral port and adds a country, an organization and one person entry. It also generates a
 * fresh RSA key pair and issues a CA certificate that later certificates share as issuer and key.
 * stop closes the context and shuts the server down after each test. The tests read raw attribute
 * bytes through JNDI and compare them with the library's encodings.
 */
package com.ixvetro.cert.ldap;

import static org.junit.jupiter.api.Assertions.*;

import com.ixvetro.cert.CRL;
import com.ixvetro.cert.CertificateStatus;
import com.ixvetro.cert.ValidationException;
import com.ixvetro.cert.X500Name;
import com.ixvetro.cert.X509;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.PublicKey;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.Utils;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.util.Hashtable;
import java.util.Vector;
import javax.naming.Context;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Publishing and validation against an in-memory directory (UnboundID), reached through JNDI. */
class LDAPUtilsTest {
    private InMemoryDirectoryServer server;
    private DirContext ctx;
    private PrivateKey caKey;
    private PublicKey caPub;
    private X509 caCert;

    @BeforeEach
    void start() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("C=US");
        // A null schema turns off schema checking, so certificate and CRL attributes can be stored
        // on entries whose object classes would not otherwise permit them.
        config.setSchema(null);
        // Port 0 lets the server pick a free port, which is read back through getListenPort for
        // the URL.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", java.net.InetAddress.getLoopbackAddress(), 0, null));
        server = new InMemoryDirectoryServer(config);
        server.startListening();
        // Entries are added parent first, because each DN needs its parent to exist.
        server.add("dn: C=US", "objectClass: country", "c: US");
        server.add("dn: O=Acme,C=US", "objectClass: organization", "o: Acme");
        server.add("dn: CN=Alice,O=Acme,C=US", "objectClass: inetOrgPerson", "cn: Alice", "sn: A");
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, "ldap://127.0.0.1:" + server.getListenPort() + "/");
        ctx = new InitialDirContext(env);
        java.security.KeyPairGenerator g = java.security.KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        java.security.KeyPair kp = g.generateKeyPair();
        // The JDK keys are converted through their encodings: PKCS#8 for the private key and
        // SubjectPublicKeyInfo for the public key.
        caKey = CryptoUtils.inputPrivateKey(new ByteArrayInputStream(kp.getPrivate().getEncoded()));
        caPub = CryptoUtils.inputSPKI(kp.getPublic().getEncoded());
        caCert = cert("CN=Root CA,O=Acme,C=US", 1);
    }

    @AfterEach
    void stop() throws Exception {
        ctx.close();
        server.shutDown(true);
    }

    private static X500Name name(String dn) throws Exception {
        return new X500Name(new ByteArrayInputStream(new X500Principal(dn).getEncoded()));
    }

    private X509 cert(String subject, int serial) throws Exception {
        // Every certificate gets the CA public key as its subject key and is signed by the CA key
        // under the Root CA issuer name. Only the subject and serial vary.
        return new X509(name(subject), caPub, name("CN=Root CA,O=Acme,C=US"), caKey, BigInteger.valueOf(serial), 30);
    }

    private byte[] read(String dn, String attr) throws Exception {
        Attribute a = ctx.getAttributes(dn, new String[] {attr}).get(attr);
        // Returns null when the entry lacks the attribute, and only the first value otherwise.
        return a == null ? null : (byte[]) a.get();
    }

    @Test
    void publishesReadsAndRemovesCertificatesAndCRLs() throws Exception {
        X509 alice = cert("CN=Alice,O=Acme,C=US", 2);
        X509 alice2 = cert("CN=Alice,O=Acme,C=US", 3);
        LDAPUtils.addUserCert(alice, ctx);
        LDAPUtils.addUserCert(alice2, ctx);
        LDAPUtils.addCACert(alice.getSubject(), caCert, ctx);
        byte[] first = read("CN=Alice,O=Acme,C=US", "userCertificate;binary");
        // The JDK parse shows serial 2, so the first stored value is the certificate that was
        // added first.
        assertEquals(BigInteger.TWO, ((java.security.cert.X509Certificate) java.security.cert.CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(first))).getSerialNumber());
        assertArrayEquals(Utils.toBytes(alice), first);
        byte[] der = read("CN=Alice,O=Acme,C=US", "cACertificate;binary");
        assertArrayEquals(Utils.toBytes(caCert), der);
        assertEquals(caCert, LDAPUtils.getCACerts(alice.getSubject(), ctx).elementAt(0));
        Vector users = LDAPUtils.getUserCerts(alice.getSubject(), ctx);
        assertEquals(2, users.size());
        assertTrue(users.contains(alice) && users.contains(alice2));
        // Asking for the attribute name without ";binary" returns the same two certificates.
        assertEquals(2, LDAPUtils.getCerts(alice.getSubject(), "userCertificate", ctx).size());

        LDAPUtils.removeUserCert(alice2, ctx);
        users = LDAPUtils.getUserCerts(alice.getSubject(), ctx);
        assertEquals(1, users.size());
        assertEquals(alice, users.elementAt(0));
        // Removing by subject drops all remaining certificates. The getter then returns null, not
        // an empty Vector.
        LDAPUtils.removeUserCert(alice.getSubject(), ctx);
        assertNull(LDAPUtils.getUserCerts(alice.getSubject(), ctx));
        LDAPUtils.removeCACert(alice.getSubject(), caCert, ctx);
        assertNull(LDAPUtils.getCACerts(alice.getSubject(), ctx));

        CRL crl = new CRL(caCert.getSubject(), caKey, 7);
        crl.addCertificate(BigInteger.valueOf(2));
        LDAPUtils.addCRL(alice.getSubject(), crl, ctx);
        assertArrayEquals(Utils.toBytes(crl), read("CN=Alice,O=Acme,C=US", "certificateRevocationList;binary"));
        CRL crl2 = new CRL(caCert.getSubject(), caKey, 7);
        crl2.addCertificate(BigInteger.valueOf(3));
        // updateCRL replaces the stored list, so serial 2 from the first CRL is no longer revoked.
        LDAPUtils.updateCRL(alice.getSubject(), crl2, ctx);
        CRL back = LDAPUtils.getCRL(alice.getSubject(), ctx);
        assertArrayEquals(Utils.toBytes(crl2), Utils.toBytes(back));
        assertTrue(back.isRevoked(BigInteger.valueOf(3)));
        assertFalse(back.isRevoked(BigInteger.valueOf(2)));
    }

    @Test
    void createsCAEntryWithAndWithoutCRL() throws Exception {
        // Without an explicit CRL, createCA still fills in CRL and ARL attributes at the
        // certificate's subject; the ARL must verify against the CA certificate.
        LDAPUtils.createCA(caCert, caKey, ctx);
        String dn = "CN=Root CA,O=Acme,C=US";
        assertArrayEquals(Utils.toBytes(caCert), read(dn, "cACertificate;binary"));
        assertNotNull(new CRL(new ByteArrayInputStream(read(dn, "certificateRevocationList;binary"))));
        CRL arl = new CRL(caCert, new ByteArrayInputStream(read(dn, "authorityRevocationList;binary")));
        assertTrue(arl.verifySignature());

        X509 sub = cert("CN=Sub CA,O=Acme,C=US", 9);
        CRL crl = new CRL(caCert.getSubject(), caKey, 7);
        crl.addCertificate(BigInteger.valueOf(5));
        // With an explicit CRL, that CRL is stored byte for byte under the new CA's entry.
        LDAPUtils.createCA(sub, caKey, crl, ctx);
        assertArrayEquals(Utils.toBytes(crl), read("CN=Sub CA,O=Acme,C=US", "certificateRevocationList;binary"));
        assertEquals(sub, LDAPUtils.getCACerts(sub.getSubject(), ctx).elementAt(0));
    }

    @Test
    void validatesCertificatesAgainstTheDirectory() throws Exception {
        X509 alice = cert("CN=Alice,O=Acme,C=US", 2);
        LDAPCertificateValidator v = new LDAPCertificateValidator(ctx);
        // Before publication the status is UNKNOWN. Once the certificate is published it is VALID,
        // and a different certificate with the same subject is INVALID. A subject with no entry
        // throws, and a validator with no context reports UNKNOWN.
        assertEquals(CertificateStatus.UNKNOWN, v.validateCert(alice).getStatusCode());
        LDAPUtils.addUserCert(alice, ctx);
        assertEquals(CertificateStatus.VALID, v.validateCert(alice).getStatusCode());
        assertEquals(CertificateStatus.INVALID, v.validateCert(cert("CN=Alice,O=Acme,C=US", 3)).getStatusCode());
        assertThrows(ValidationException.class, () -> v.validateCert(cert("CN=Bob,O=Acme,C=US", 4)));
        assertEquals(CertificateStatus.UNKNOWN, new LDAPCertificateValidator().validateCert(alice).getStatusCode());
    }
}
