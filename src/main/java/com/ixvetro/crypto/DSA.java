package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.math.BigInteger;

/**
 * This class implements the Digital Signature Algorithm with SHA-1.
 * <P>
 * To verify a digital signature using this class, first create an object (with a default
 * constructor). 
 * Call setAlgID and setPublicKey. This public key, obtained
 * from a digital certificate, must contain the parameters (p, q, and g).
 * Use setSigBytes, setDocument, then verify.
 *
 * <P>To sign a document, first create 
 * an instance of this class, with either a default constructor,
 * <CODE>DSA(DSAPublicKey pk)</CODE>,
 * or <CODE>DSA(DSAPublicKey pk, DSAPrivateKey qk, RandomBitsSource rbs)</CODE>.
 * If an instance of <CODE>DSA</CODE> is created with a default constructor
 * then the private key and the random bits source must be set by
 * <CODE>setPrivateKey</CODE>/<CODE>setRandomBitsSource</CODE>
 * methods.  Normally, a DSA key pair is generated using a <CODE>DSAKeyPairGenerator</CODE> 
 * ({@link DSAKeyPairGenerator}).
*/
public final class DSA extends Signature {
	public static final ASN1ObjectID dsaKeyOID = AlgID.dsa.getOID();
	public static final ASN1ObjectID dsaKeyOldOID = AlgID.dsaOld.getOID();
	public static final ASN1ObjectID dsaSigOID = AlgID.dsaWithSHA1.getOID();
	public static final ASN1ObjectID dsaSigOldOID = AlgID.dsaWithSHA.getOID();
	public static final ASN1ObjectID dsaSigOldOID2 = AlgID.dsaWithSHA1Old.getOID();
	
	private ASN1ObjectID algOID = dsaSigOID;
	
	private DSAPublicKey publicKey;
	private DSAPrivateKey privateKey;
	private RandomBitsSource rbs;
	private MessageDigest sha;
	private byte[] hash;
	
	/**
	 * Creates an instance of this class for verification.
	 * Use <CODE>setAlgID</CODE>, <CODE>setPublicKey</CODE>, <CODE>setSigBytes</CODE>,
	 * <CODE>setDocument</CODE>, and <CODE>verify</CODE>.
	 */
	public DSA() {
	}
	
	/**
	 * Creates an instance of this class for signature verification.
	 * Use <CODE>setAlgID</CODE>, <CODE>setSigBytes</CODE>, <CODE>setDocument</CODE>,
	 * and <CODE>verify</CODE>.
	 */
	public DSA(DSAPublicKey pk) {
		this();
		publicKey = pk;
	}
	
	public DSA(DSAPublicKey pk, DSAPrivateKey qk) {
		this(pk, qk, RandomBitsSource.getDefault());
	}
	
	public DSA(DSAPublicKey pk, DSAPrivateKey qk, RandomBitsSource rs) {
		this();
		publicKey = pk;
		privateKey = qk;
		rbs = rs;
	}
	
	public DSA(DSAPublicKey pk, DSAPrivateKey qk, byte[] document) throws SignatureException {
		this(pk, qk, RandomBitsSource.getDefault(), document);
	}
	
	public DSA(DSAPublicKey pk, DSAPrivateKey qk, RandomBitsSource rs,
	byte[] document) throws SignatureException {
		this(pk, qk, rs);
		setDocument(document);
		// This constructor signs at once, and the result is available through getSigBytes.
		sign();
	}
	
	/**
	 * Creates a DSA signature engine when only the private key
	 * is known, and signs the document.
	 */
	public DSA(DSAPrivateKey qk, byte[] document) throws SignatureException {
		this(qk, RandomBitsSource.getDefault(), document);
	}
	
	public DSA(DSAPrivateKey qk, RandomBitsSource rs, byte[] document)
	throws SignatureException {
		// No public key is needed here, because signing reads p, q and g from the private key.
		this(null, qk, rs, document);
	}
	
	public DSA(DSAPublicKey pk, byte[] sigBytes, byte[] document) {
		this(pk);
		setSigBytes(sigBytes);
		setDocument(document);
	}
	
	public void setAlgID(AlgorithmIdentifier algID) throws AlgorithmIdentifierException {
		algOID = algID.getOID();
	}
	
	public AlgorithmIdentifier getAlgID() {
		return new AlgorithmIdentifier(algOID, false);
	}
	
	public AlgorithmIdentifier getDigestEncryptionAlgID() {
		return AlgID.dsaWithSHA1;
	}
	
	public String algName() { return "DSA";}
	
	public void setHash(byte[] d) {
		hash = d;
	}
	
	public void setPublicKey(PublicKey pk) throws InvalidKeyException {
		if (pk instanceof DSAPublicKey) {
			publicKey = (DSAPublicKey)pk;
		} else throw new InvalidKeyException();
	}
	
	public void setPrivateKey(PrivateKey qk) throws InvalidKeyException {
		if (qk instanceof DSAPrivateKey) {
			privateKey = (DSAPrivateKey)qk;
		} else throw new InvalidKeyException();
	}
	
	public void setRandomBitsSource(RandomBitsSource rs) {
		rbs = rs;
	}
	
	public boolean verify() throws AuthenticationException {
		try {
			DSAParams params = publicKey.getParams();
			BigInteger p = params.getP();
			BigInteger q = params.getQ();
			BigInteger g = params.getG();
			
			BigInteger y = publicKey.getY();
			
			// The signature bytes are read as a sequence of exactly two integers, r then s. This
			// is the layout sign() writes.
			ASN1Sequence rs = new ASN1Sequence(new UnsyncByteArrayInputStream(
			getSigBytes()));
			if (rs.size() != 2)
				throw new AuthenticationException("Invalid signature format");
			BigInteger r, s;
			try {
				r = ((ASN1Integer)rs.elementAt(0)).getValue();
				s = ((ASN1Integer)rs.elementAt(1)).getValue();
			} catch (ClassCastException e) {
				throw new AuthenticationException("Invalid signature format");
			}
			// r and s must each lie in 1..q-1 or the signature is rejected before any arithmetic.
			// This also keeps s invertible modulo the prime q for modInverse below.
			if (r.signum() <= 0 || r.compareTo(q) >= 0
			|| s.signum() <= 0 || s.compareTo(q) >= 0)
				throw new AuthenticationException("Invalid signature format");
			
			byte[] hashBytes;
			// A digest given through setHash takes precedence over the document and is used as is,
			// without rehashing.
			if (hash != null)
				hashBytes = hash;
			else {
				// The SHA-1 digest object is created on first use and kept for later calls on this
				// instance.
				if (sha == null) try {
					sha = MessageDigest.getInstance(AlgID.sha_1);
				} catch (AlgorithmIdentifierException e) {
					throw new RuntimeException("SHA1 class not found. " + e.toString());
				}
				
				if (getDocument() != null) {
					sha.init();
					sha.update(getDocument());
				}
				sha.computeCurrent();
				hashBytes = sha.digestBits;
			}
			
			// Signum 1 reads the digest as an unsigned big-endian number, so a first byte of 0x80
			// or more never makes it negative.
			BigInteger hs = new BigInteger(1, hashBytes);
			BigInteger w = s.modInverse(q);
			BigInteger u1 = w.multiply(hs).mod(q);
			BigInteger u2 = w.multiply(r).mod(q);
			// v = ((g^u1 * y^u2) mod p) mod q. The signature holds only when v equals r.
			BigInteger v = g.modPow(u1, p).multiply(y.modPow(u2, p)).mod(p).mod(q);
			return v.equals(r);
		} catch (java.io.IOException e) {
			throw new AuthenticationException(e.toString());
		}
	}
	
	public byte[] sign() throws SignatureException {
		// Signing with no random source set falls back to the default source and keeps it for
		// later calls.
		if (rbs == null) rbs = RandomBitsSource.getDefault();
		
		DSAParams params = privateKey.getParams();
		BigInteger p = params.getP();
		BigInteger q = params.getQ();
		BigInteger g = params.getG();
		
		BigInteger x = privateKey.getX();
		
		byte[] hashBytes;
		if (hash != null)
			hashBytes = hash;
		else {
			if (sha == null) try {
				sha = MessageDigest.getInstance(AlgID.sha_1);
			} catch (AlgorithmIdentifierException e) {
				throw new RuntimeException("SHA1 class not found. " + e.toString());
			}
			
			if (getDocument() != null) {
				sha.init();
				sha.update(getDocument());
			}
			sha.computeCurrent();
			hashBytes = sha.digestBits;
		}
		
		BigInteger hs = new BigInteger(1, hashBytes);
		
		BigInteger r, s, k;
		BigInteger one = BigInteger.valueOf(1);
		// Candidate k values have as many bits as q and are redrawn until 1 < k < q. For a 160-bit
		// q, each draw is a 160-bit number.
		int qLenBits = q.bitLength();
		
		while (true) {
			// per-signature secret k with 1 < k < q
			do {
				k = rbs.randomBigInteger(qLenBits);
			} while (k.compareTo(one) <= 0 || k.compareTo(q) >= 0);
			
			BigInteger invK = k.modInverse(q);
			// r = (g^k mod p) mod q and s = k^-1 * (H + x*r) mod q, where H is the digest as an
			// unsigned integer.
			r = g.modPow(k, p).mod(q);
			s = hs.add(x.multiply(r)).mod(q).multiply(invK).mod(q);
			break;
		}
		
		ASN1Sequence rs = new ASN1Sequence();
		rs.addElement(new ASN1Integer(r));
		rs.addElement(new ASN1Integer(s));
		// The encoded pair is stored, so getSigBytes returns the same bytes as this method.
		setSigBytes(Utils.toBytes(rs));
		
		return getSigBytes();
	}
}
