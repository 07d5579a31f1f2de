import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Set;
import com.ixvetro.ASN1.ASN1String;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.cert.X500Name;
import com.ixvetro.cert.X509;
import com.ixvetro.cert.cms.CMSDataContentInfo;
import com.ixvetro.cert.cms.CMSSignedDataContentInfo;
import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.KeyPair;
import com.ixvetro.crypto.MD5RandomBitsSource;
import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.crypto.RSAKeyPairGenerator;
import com.ixvetro.utils.Utils;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Generates an RSA key pair, makes a self-signed certificate, signs a message as CMS SignedData,
 * reads it back and verifies it.
 */
public class SignExample {
    public static void main(String[] args) throws Exception {
        // The default random source seeds itself from a slow spinning-thread entropy source;
        // a source seeded once from the platform is quicker for a short run.
        MD5RandomBitsSource random = new MD5RandomBitsSource(false);
        // generateSeed draws 32 seed bytes from the platform once, and this happens before the
        // source is installed as the default.
        random.seed(new SecureRandom().generateSeed(32));
        // From here on, code that asks RandomBitsSource for its default gets this already seeded
        // source.
        RandomBitsSource.setDefault(random);

        RSAKeyPairGenerator generator = new RSAKeyPairGenerator();
        // This makes a 1024-bit RSA modulus, drawing its randomness from the same seeded source.
        generator.initialize(1024, random);
        KeyPair pair = generator.generateKeyPair();

        // Name ::= SEQUENCE OF SET OF { type, value }: here CN=Example
        ASN1Sequence ava = new ASN1Sequence();
        ava.addElement(new ASN1ObjectID("2.5.4.3"));
        ava.addElement(new ASN1String("Example", 12));
        ASN1Set rdn = new ASN1Set();
        rdn.addElement(ava);
        ASN1Sequence dn = new ASN1Sequence();
        dn.addElement(rdn);
        // The name is parsed from the DER bytes of dn rather than built from the ASN1 objects
        // directly.
        X500Name name = new X500Name(new ByteArrayInputStream(Utils.toBytes(dn)));

        // Subject and issuer are the same name and the pair's own private key signs, so the
        // certificate is self-signed, with serial number 1.
        X509 cert = new X509(name, pair.getPublic(), name, pair.getPrivate(), BigInteger.ONE, 365);

        CMSSignedDataContentInfo signed = new CMSSignedDataContentInfo(new CMSDataContentInfo("Hello, CMS".getBytes("UTF-8")));
        signed.addSignature(null, pair.getPrivate(), cert, AlgID.sha1, AlgID.rsaEncryption, null);
        // The certificate is carried inside the message. elementAt(0) below relies on it being the
        // only one added.
        signed.addCertificate(cert);
        byte[] der = Utils.toBytes(signed);

        CMSSignedDataContentInfo read = new CMSSignedDataContentInfo(new ByteArrayInputStream(der));
        X509 signer = (X509) read.getCertificates().elementAt(0);
        // The signature is checked against the certificate taken from the parsed message, not
        // against cert from above.
        read.verifySignature(signer);
        System.out.println("subject: " + signer.getSubject());
        System.out.println("content: " + new String(((CMSDataContentInfo) read.getEnclosed()).getData(), "UTF-8"));
        System.out.println("signature verified");
    }
}
