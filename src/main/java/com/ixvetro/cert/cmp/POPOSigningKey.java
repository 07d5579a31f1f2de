/*
 * Holds a signature-based proof of possession: an optional poposkInput block, the signature
 * algorithm and the signature bits. poposkInput carries either a sender name under tag [0] or a
 * password-based MAC over the public key, together with the SubjectPublicKeyInfo. Objects come
 * either from input(), which keeps the raw encoding and only splits the outer SEQUENCE, or from
 * one of the constructors. The getters for the sender name, MAC and key call ensureParsed(), which
 * lazily decodes poposkInput once. A locally built object must have sign() called before output()
 * or length(), because buildEncoding() refuses to encode without signatureBytes.
 */
package com.ixvetro.cert.cmp;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.cert.GeneralName;
import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.AuthenticationException;
import com.ixvetro.crypto.InvalidKeyException;
import com.ixvetro.crypto.PBMacAlgID;
import com.ixvetro.crypto.PasswordBasedMAC;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.PublicKey;
import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.crypto.Signature;
import com.ixvetro.crypto.SignatureException;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.Streamable;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * The ProofOfPossession.POPOSigningKey class.
 */
class POPOSigningKey implements ASN1Object {
    /*
        POPOSigningKey ::= SEQUENCE {
            poposkInput         [0] IMPLICIT PKIMessage.MsgAuthInfo OPTIONAL,
                -- the PKIMessage.MsgAuthInfo MUST only contain a sender name (if it
                -- does, this MUST match the sender field of the enclosing PKIMessage.PKIHeader)
                -- or a public key MAC
            algorithmIdentifier     Cryptlib.AlgorithmIdentifier,
            signature               BIT STRING }
    */

    private AlgorithmIdentifier algorithmIdentifier;
    /**
     * Caches the outer SEQUENCE. After input() it is the encoding that was read, so output()
     * writes it back unchanged until resetAll() clears it.
     */
    private transient ASN1Object encodedForm;
    private transient AlgorithmIdentifier macAlgID;
    private transient ASN1Sequence publicKeyMAC;
    private transient ASN1Sequence subjectPublicKeyInfo;
    private transient PublicKey publicKey;
    /**
     * This is the only decoded part of poposkInput that is not transient. ensureParsed() rebuilds
     * the transient fields below from it.
     */
    private ASN1Sequence poposkInput;
    private transient byte[] macBytes;
    private byte[] signatureBytes;
    /**
     * Because this starts false even on constructed objects, the first getter call re-derives
     * senderName, publicKeyMAC, macAlgID, macBytes, subjectPublicKeyInfo and publicKey from
     * poposkInput, replacing the values the constructor stored.
     */
    private transient boolean parsed = false;

    private transient GeneralName senderName;

    public ASN1Sequence getPKMac() {
        ensureParsed();
        return publicKeyMAC;
    }

    /**
     * Checks a signature made over the DER bytes of the certificate request, as produced by
     * sign(certReq, ...), rather than over poposkInput.
     */
    public boolean verifySignature(PublicKey publicKey, CertRequest certReq) throws SignatureException {
        return verifyDocument(publicKey, Utils.toBytes(certReq));
    }

    /**
     * Signs the DER encoding of input with the algorithm chosen at construction. Algorithm and key
     * errors are rethrown as SignatureException carrying the original exception text.
     */
    public void sign(ASN1Object input, PrivateKey sigKey, RandomBitsSource rbSrc) throws SignatureException {
        try {
            Signature sig = Signature.getInstance(algorithmIdentifier);
            sig.setPrivateKey(sigKey);
            sig.setRandomBitsSource(rbSrc);
            sig.setDocument(Utils.toBytes(input));
            signatureBytes = sig.sign();
        }
        catch (AlgorithmIdentifierException e) { throw new SignatureException(e.toString()); }
        catch (InvalidKeyException e) { throw new SignatureException(e.toString()); }
    }

    public POPOSigningKey(InputStream src) throws IOException {
        input(src);
    }

    public PublicKey getPublicKey() {
        ensureParsed();
        return publicKey;
    }

    private boolean verifyDocument(PublicKey publicKey, byte[] document) throws SignatureException {
        try {
            Signature sig = Signature.getInstance(algorithmIdentifier);
            sig.setPublicKey(publicKey);
            sig.setDocument(document);
            sig.setSigBytes(signatureBytes);
            return sig.verify();
        }
        catch (AlgorithmIdentifierException e) { throw new SignatureException(e.toString()); }
        catch (InvalidKeyException e) { throw new SignatureException(e.toString()); }
        catch (AuthenticationException e) { throw new SignatureException(e.toString()); }
    }

    /**
     * If poposkInput is null, nothing is decoded and every derived field stays null, but parsed
     * still becomes true so later calls return immediately.
     */
    private void ensureParsed() {
        if (!parsed) {
            clearCache();
            if (poposkInput != null)
                try {
                    ASN1ConstructedInputStream input = new ASN1SequenceInputStream(Utils.toStream(poposkInput));
                    // Tag 0 is the sender GeneralName alternative. Reading it clears the MAC
                    // fields so the two alternatives never coexist.
                    if (input.getCurrentTag() == 0) {
                        ASN1ConstructedInputStream sender = new ASN1ConstructedInputStream(input, 0);
                        senderName = new GeneralName(sender);
                        sender.terminate();
                        publicKeyMAC = null;
                        macAlgID = null;
                        macBytes = null;
                    }
                    else if (input.getCurrentTag() == 16) {
                        publicKeyMAC = new ASN1Sequence(input);
                        macAlgID = new PBMacAlgID(Utils.toStream(publicKeyMAC.elementAt(0)));
                        macBytes = ((ASN1BitString) publicKeyMAC.elementAt(1)).getValue();
                        senderName = null;
                    }
                    else
                        throw new ASN1FormatException("Unexpected tag " + input.getCurrentTag());
                    // In both branches the SubjectPublicKeyInfo follows the authentication info
                    // and is converted to a PublicKey.
                    subjectPublicKeyInfo = new ASN1Sequence(input);
                    publicKey = CryptoUtils.inputSPKI(subjectPublicKeyInfo);
                    input.terminate();
                }
                catch (IOException e) {
                    // Decoding errors surface as IllegalArgumentException so that getters do not
                    // need to declare IOException.
                    throw new IllegalArgumentException(e.toString());
                }
            parsed = true;
        }
    }

    public void output(OutputStream dst) throws IOException {
        ((Streamable) buildEncoding()).output(dst);
    }

    public POPOSigningKey(AlgorithmIdentifier sigAlgID) {
        algorithmIdentifier = sigAlgID;
    }

    public byte[] getSignatureBytes() {
        return signatureBytes;
    }

    public GeneralName getSenderName() {
        ensureParsed();
        return senderName;
    }

    public AlgorithmIdentifier getMacAlgID() {
        ensureParsed();
        return macAlgID;
    }

    public void input(InputStream src) throws IOException {
        resetAll();
        encodedForm = new ASN1Sequence(src);
        ASN1ConstructedInputStream poposk = new ASN1SequenceInputStream(Utils.toStream(encodedForm));
        // The optional poposkInput arrives with implicit tag [0]. Setting the current tag to 16
        // lets it be read as an ordinary SEQUENCE, and when the first element has any other tag
        // the field is absent.
        if (poposk.getCurrentTag() == 0) {
            poposk.setCurrentTag(16);
            poposkInput = new ASN1Sequence(poposk);
        }
        else
            poposkInput = null;
        // The algorithm identifier and signature are always present and must follow in this order.
        algorithmIdentifier = new AlgorithmIdentifier(poposk);
        signatureBytes = ASN1BitString.inputValue(poposk);
        poposk.terminate();
    }

    private void clearCache() {
        parsed = false;
        senderName = null;
        publicKeyMAC = null;
        macAlgID = null;
        macBytes = null;
        subjectPublicKeyInfo = null;
        publicKey = null;
    }

    private void resetAll() {
        encodedForm = null;
        clearCache();
    }

    /**
     * Verifies against the DER encoding of poposkInput, matching what sign(PrivateKey,
     * RandomBitsSource) signs.
     */
    public boolean verifySignature(PublicKey publicKey) throws SignatureException {
        return verifyDocument(publicKey, Utils.toBytes(poposkInput));
    }

    public String toString() {
        ensureParsed();
        StringBuffer res = new StringBuffer();
        res.append('{');
        if (poposkInput != null) {
            res.append(" poposkInput = {");
            res.append(" authInfo = {");
            if (senderName != null) {
                res.append(" sender = ");
                res.append(senderName);
            }
            if (publicKeyMAC != null) {
                res.append(" publicKeyMAC = {");
                res.append(" algId = ");
                res.append(macAlgID);
                res.append(", value = ");
                res.append(macBytes != null ? Utils.toHexString(macBytes) : "null");
                res.append(" }");
            }
            res.append(" }");
            res.append(", publicKey = {");
            res.append(" algorithm = ");
            res.append(publicKey != null ? publicKey.getAlgID().toString() : "null");
            res.append(", subjectPublicKey = ");
            res.append(publicKey);
            res.append(" }");
            res.append(" }");
        }
        res.append(", algorithmIdentifier = ");
        res.append(algorithmIdentifier);
        res.append(", signature = ");
        res.append(signatureBytes != null ? Utils.toHexString(signatureBytes) : "null");
        res.append(" }");
        return res.toString();
    }

    public int length() {
        return ((Streamable) buildEncoding()).length();
    }

    /**
     * Signs poposkInput itself. For an object made with the constructor that takes only an
     * algorithm, poposkInput is null, so the certificate request form of sign() applies instead.
     */
    public void sign(PrivateKey sigKey, RandomBitsSource rbSrc) throws SignatureException {
        sign(poposkInput, sigKey, rbSrc);
    }

    /**
     * Builds poposkInput as SEQUENCE { [0] sender name, SubjectPublicKeyInfo }, the sender-name
     * alternative that ensureParsed() recognises by tag 0.
     */
    public POPOSigningKey(AlgorithmIdentifier sigAlgID, PublicKey publicKey, GeneralName senderName) {
        poposkInput = new ASN1Sequence();
        this.senderName = senderName;
        poposkInput.addElement(new ASN1GenericConstructed(senderName, 0));
        this.publicKey = publicKey;
        subjectPublicKeyInfo = CryptoUtils.subjectPublicKeyInfo(publicKey);
        poposkInput.addElement(subjectPublicKeyInfo);
        algorithmIdentifier = sigAlgID;
    }

    public AlgorithmIdentifier getSignatureAlgID() {
        return algorithmIdentifier;
    }

    public ASN1Sequence getSPKI() {
        ensureParsed();
        return subjectPublicKeyInfo;
    }

    /**
     * poposkInput is re-tagged implicitly as [0] to mirror the setCurrentTag(16) step in input().
     * The result is cached, so a later sign() call does not change an encoding already built.
     */
    ASN1Object buildEncoding() {
        if (encodedForm == null) {
            ASN1Sequence poposk = new ASN1Sequence();
            if (poposkInput != null)
                poposk.addElement(ASN1Utils.addImplicitTag(poposkInput, 0));
            poposk.addElement(algorithmIdentifier);
            if (signatureBytes == null)
                throw new StreamableOutputException("Structure invalid without signature");
            poposk.addElement(new ASN1BitString(signatureBytes));
            encodedForm = poposk;
        }
        return encodedForm;
    }

    public byte[] getMacBytes() {
        ensureParsed();
        return macBytes;
    }

    // Use the following information from section 5 of RFC 2510:
    //      RFC2510: We recommend that the following values be used by
    //      CMP-compliant systems (unless the certificate at hand indicates
    //      otherwise):
    //
    //      one-way function:   id-sha1
    //      MAC:                id-PasswordBasedMac
    //      iterationCount:     1024
    //      salt:               8 to 20 bytes
    //
    public POPOSigningKey(AlgorithmIdentifier sigAlgID, PublicKey publicKey, byte[] passwd, RandomBitsSource rbSrc) throws AlgorithmIdentifierException {
        // The salt is padded so that salt plus password is at least 20 bytes, which is the SHA-1
        // output length. For example, a 5-byte password gives padding 20 - (8 + 5) = 7, so the
        // salt is 15 bytes. A 12-byte or longer password leaves the salt at 8 bytes, and an empty
        // password yields 20 bytes.
        int saltLength = 8;
        int oneWayFuncLength = 20;
        int saltPadding = oneWayFuncLength - (saltLength + passwd.length);
        if (saltPadding > 0)
            saltLength += saltPadding;
        byte[] salt = new byte[saltLength];
        rbSrc.randomBytes(salt);
        // The MAC uses the salt, SHA-1 as the one-way function, 1024 iterations and HMAC-SHA,
        // keyed by the password.
        PasswordBasedMAC oneWayFunc = new PasswordBasedMAC(new PBMacAlgID(salt, AlgID.sha1, BigInteger.valueOf(1024), AlgID.hmacSHA), passwd);
        this.publicKey = publicKey;
        subjectPublicKeyInfo = CryptoUtils.subjectPublicKeyInfo(publicKey);
        // The MAC covers the DER bytes of the SubjectPublicKeyInfo, so a receiver holding the same
        // password can recompute it from the SPKI in poposkInput.
        macBytes = oneWayFunc.computeDigest(Utils.toBytes(subjectPublicKeyInfo));
        // build PKMAC
        publicKeyMAC = new ASN1Sequence();
        macAlgID = oneWayFunc.getAlgID();
        publicKeyMAC.addElement(macAlgID);
        publicKeyMAC.addElement(new ASN1BitString(macBytes));

        // poposkInput becomes SEQUENCE { PKMAC, SubjectPublicKeyInfo }. Its first element is a
        // SEQUENCE, which is the tag 16 branch in ensureParsed().
        poposkInput = new ASN1Sequence();
        poposkInput.addElement(publicKeyMAC);
        poposkInput.addElement(subjectPublicKeyInfo);
        algorithmIdentifier = sigAlgID;
    }
}
