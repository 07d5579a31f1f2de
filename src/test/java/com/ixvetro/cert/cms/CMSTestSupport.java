/*
 * Static helpers that the CMS tests import: loading classpath fixtures, writing files into a
 * test's temp directory, running openssl as a child process, and parsing hex and PEM. run and ok
 * take the directory as openssl's working directory, so file names in the arguments are relative
 * to it.
 */
package com.ixvetro.cert.cms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixvetro.cert.*;
import com.ixvetro.crypto.*;
import com.ixvetro.utils.*;

import java.io.*;
import java.util.*;
import java.nio.file.Files;

/** Fixtures and openssl runs shared by the CMS tests. */
final class CMSTestSupport {
    /**
     * K3 is 48 hex digits (24 bytes) for 3DES and KR is 32 hex digits (16 bytes) for RC2. The same
     * strings are passed to openssl as -secretkey.
     */
    static final String K3 = "0123456789ABCDEFFEDCBA987654321089ABCDEF01234567";
    static final String KR = "00112233445566778899AABBCCDDEEFF";

    private CMSTestSupport() {}

    static byte[] resource(String name) throws IOException {
        // The name resolves relative to this class's package; the null result for a missing
        // resource becomes an IOException that names it.
        try (InputStream in = CMSTestSupport.class.getResourceAsStream(name)) {
            if (in == null) throw new IOException("missing fixture " + name);
            return in.readAllBytes();
        }
    }

    static ByteArrayInputStream in(byte[] b) {
        return new ByteArrayInputStream(b);
    }

    static ByteArrayInputStream in(String fixture) throws IOException {
        return in(resource(fixture));
    }

    /** The DER inside a PEM fixture. */
    static byte[] pem(String name) throws IOException {
        // Every dashed armour line and all whitespace are removed, leaving only base64. A file
        // with several PEM blocks would decode as their concatenation.
        String t = new String(resource(name), "US-ASCII").replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        return Base64.getDecoder().decode(t);
    }

    static X509 cert(String name) throws IOException {
        return new X509(new ByteArrayInputStream(pem(name)));
    }

    /** An unencrypted PKCS#8 PEM key. */
    static PrivateKey key(String name) throws IOException {
        return CryptoUtils.inputPrivateKey(new ByteArrayInputStream(pem(name)));
    }

    static void write(File dir, String name, byte[] data) throws IOException {
        Files.write(new File(dir, name).toPath(), data);
    }

    static byte[] der(CMSContentInfo ci) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ci.output(b);
        return b.toByteArray();
    }

    /** Runs openssl in dir; returns {exit code, stdout, stderr}. */
    static Object[] run(File dir, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of("openssl"));
        cmd.addAll(Arrays.asList(args));
        File err = new File(dir, "openssl.err");
        // stderr goes to a file that is read only after waitFor. stdout is drained before waitFor,
        // so the child cannot block on a full pipe.
        Process p = new ProcessBuilder(cmd).directory(dir).redirectError(err).start();
        // Closing stdin gives openssl end-of-file at once if it tries to read input.
        p.getOutputStream().close();
        byte[] out = p.getInputStream().readAllBytes();
        return new Object[] {p.waitFor(), out, new String(Files.readAllBytes(err.toPath()))};
    }

    /** Runs openssl, requires success, returns stdout. */
    static byte[] ok(File dir, String... args) throws Exception {
        Object[] r = run(dir, args);
        // The child's stderr becomes the failure message.
        assertEquals(0, r[0], (String) r[2]);
        return (byte[]) r[1];
    }

    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        // Two digits make one byte; for example "FF" parses to 255 and is cast to -1. An odd
        // trailing digit is ignored.
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    static int indexOf(byte[] a, byte[] b) {
        outer:
        for (int i = 0; i + b.length <= a.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        // Throwing instead of returning -1 lets callers assert absence with assertThrows.
        throw new AssertionError("pattern not found");
    }

    /** Flips a bit of the first "quick" in the content. */
    static byte[] tamper(byte[] der) throws IOException {
        // The array is modified in place and also returned, so the caller's fixture bytes change.
        der[indexOf(der, "quick".getBytes("US-ASCII"))] ^= 1;
        return der;
    }
}
