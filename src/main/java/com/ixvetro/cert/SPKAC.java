package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1String;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.PublicKey;
import com.ixvetro.crypto.SignatureException;
import com.ixvetro.utils.CryptoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Netscape signed public key and challenge:
 * SignedPublicKeyAndChallenge ::= SEQUENCE { publicKeyAndChallenge SEQUENCE {
 * spki SubjectPublicKeyInfo, challenge IA5String }, signatureAlgorithm AlgorithmIdentifier,
 * signature BIT STRING }.
 */
public class SPKAC implements ASN1Object {

    private PublicKey key;
    private String challenge;
    /**
     * Kept as parsed, so the signature is checked over the original bytes rather than a
     * re-encoding.
     */
    private ASN1Sequence publicKeyAndChallenge;
    private ASN1Sequence signed = null;  /* null until signed or read */

    /** Read a SignedPublicKeyAndChallenge. */
    public SPKAC(InputStream in) throws IOException {
	input(in);
    }

    /** An unsigned SPKAC; sign it before output. */
    public SPKAC(PublicKey key, String challenge) {
	this.key = key;
	this.challenge = challenge;
	publicKeyAndChallenge = new ASN1Sequence();
	publicKeyAndChallenge.addElement(CryptoUtils.subjectPublicKeyInfo(key));
	// Universal tag 22 is IA5String, the type the challenge field requires.
	publicKeyAndChallenge.addElement(new ASN1String(challenge, 22));
    }

    public PublicKey getPublicKey() {
	return key;
    }

    public String getChallenge() {
	return challenge;
    }

    /** Sign with the private key matching the public key. */
    public void sign(PrivateKey privateKey) throws SignatureException {
	// Signs publicKeyAndChallenge and replaces any earlier signature.
	signed = CryptoUtils.signASN1(publicKeyAndChallenge, privateKey);
    }

    /** @return true if signed and the signature verifies with the public key inside. */
    public boolean verify() {
	// Verifies against the key carried inside, so success shows possession of the matching private
	// key.
	return signed != null && CryptoUtils.verifySignedASN1(signed, getPublicKey());
    }

    public void input(InputStream in) throws IOException {
	ASN1Sequence seq = new ASN1Sequence(in);
	try {
	    ASN1Sequence pkac = (ASN1Sequence) seq.elementAt(0);
	    key = CryptoUtils.inputSPKI((ASN1Sequence) pkac.elementAt(0));
	    challenge = ((ASN1String) pkac.elementAt(1)).getValue();
	    publicKeyAndChallenge = pkac;
	} catch (ClassCastException e) {
	    throw new ASN1FormatException(e.toString());
	} catch (ArrayIndexOutOfBoundsException e) {
	    throw new ASN1FormatException(e.toString());
	}
	// Assigned only after parsing succeeds, and holds the whole structure as read.
	signed = seq;
    }

    public void output(OutputStream out) throws IOException {
	if (signed == null) {
	    throw new IOException("SPKAC not signed");
	}
	signed.output(out);
    }

    /** @return the length of the encoding, or 0 if not signed yet. */
    public int length() {
	// Returns 0 while unsigned, although output throws in that state.
	return (signed != null) ? signed.length() : 0;
    }
}
