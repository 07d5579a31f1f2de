package com.ixvetro.cert;

import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.utils.CryptoUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;

/**
 * Fixtures and cross-checks shared by the cert tests. Fixtures (OpenSSL 3.0, RSA/DSA 1024, SHA-1):
 * ca.cnf: database=index.txt, default_md=sha1, policy C/O optional, CN supplied, [v3ca] critical CA:TRUE,
 * critical keyCertSign+cRLSign, subjectKeyIdentifier=hash.
 * ca.der: openssl ca -selfsign -preserveDN -config ca.cnf -in ca.csr (/C=US/O=Acme/CN=Root CA) -startdate 20000101000000Z -enddate 20491231235959Z -extensions v3ca
 * ca.key8.der: openssl pkcs8 -topk8 -nocrypt -in ca.key -outform DER
 * req.der: openssl req -new -sha1 -key leaf.key -subj "/C=US/O=Acme/CN=Alice" -addext "keyUsage=critical,digitalSignature" -outform DER
 * leaf.der: openssl ca -config ca.cnf -in leaf.csr (= req.der) -startdate 20000101000000Z -enddate 20491231235959Z (serial 0x1000, v1)
 * crl.der: openssl ca -revoke leaf.pem -crl_reason keyCompromise; openssl ca -gencrl -crl_lastupdate 20000101000000Z -crl_nextupdate 20491231235959Z (crlnumber 05)
 * spkac.txt: openssl spkac -key leaf.key -challenge hello
 * dsa.key8.der / dsa.pub.der: openssl genpkey -paramfile (DSA 1024/160); openssl pkcs8 -topk8 -nocrypt -outform DER; openssl pkey -pubout -outform DER
 * extensions.der: see X509Test.parseOpensslCertificate
 */
final class CertTestSupport {

    private CertTestSupport() {
    }

    /**
     * A missing resource gives a null stream and a NullPointerException.
     */
    static byte[] res(String name) throws IOException {
        try (InputStream in = CertTestSupport.class.getResourceAsStream(name)) {
            return in.readAllBytes();
        }
    }

    static X509 ca() throws IOException {
        return new X509(res("ca.der"));
    }

    static PrivateKey caKey() throws IOException {
        return CryptoUtils.inputPrivateKey(new ByteArrayInputStream(res("ca.key8.der")));
    }

    static X509Certificate jdkCert(byte[] der) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    static X509CRL jdkCrl(byte[] der) throws Exception {
        return (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(der));
    }

    static byte[] hex(String s) {
        return HexFormat.of().parseHex(s);
    }

    /** The extnValue inside the OCTET STRING that X509Certificate/X509CRL.getExtensionValue returns. */
    static byte[] extnValue(byte[] jdkExtensionValue) {
        // getExtensionValue returns a DER OCTET STRING, so the header is skipped. A short length
        // gives a 2-octet header; 04 81 xx gives 2 + 1 = 3. A one-octet tag is assumed.
        int off = (jdkExtensionValue[1] & 0x80) == 0 ? 2 : 2 + (jdkExtensionValue[1] & 0x7f);
        return Arrays.copyOfRange(jdkExtensionValue, off, jdkExtensionValue.length);
    }

    static String pem(String type, byte[] der) {
        // PEM needs 64-character base64 lines; the MIME encoder breaks them with plain newlines.
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(der)
            + "\n-----END " + type + "-----\n";
    }

    static void write(File f, String s) throws IOException {
        Files.writeString(f.toPath(), s);
    }

    /** Runs openssl in dir; returns stdout and stderr together. */
    static String openssl(File dir, String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add("openssl");
        cmd.addAll(Arrays.asList(args));
        // Stderr is merged because openssl prints some status lines there. Reading all output
        // before waitFor keeps a full pipe from blocking the process.
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        // The exit status is ignored; callers judge by the output text.
        p.waitFor();
        return out;
    }
}
