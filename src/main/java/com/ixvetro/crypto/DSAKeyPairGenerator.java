package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.math.Prime;

import java.io.IOException;
import java.math.BigInteger;

/**
	Generates DSA key pairs.  The key pairs can
	also be obtained from digital certificates.
*/

public class DSAKeyPairGenerator extends KeyPairGenerator {
	private DSAParams params;
	private AlgorithmIdentifier keyAlgID = AlgID.dsa;
	
	protected static final DSAParams params512 = new DSAParams(
	new BigInteger("12492156315694258518438122119006323799237110162140490763848"
	+"993256055871214032560900677394116414321425392480831123940478668629071213037930849067708987561797"),
	new BigInteger("801990017674004996592495372795475144432167785027"),
	new BigInteger("2416161294771127319901315666703790942713833681450164303616"
	+"597296690475377189730893345413708325615307310225313979735602963720957950755258782529372026391641"));
	
	protected static final DSAParams params768 = new DSAParams(
	new BigInteger("847198100946155561710307399779508173184457128156664161164"
	+"146219421882327915073475669013220667420258484908654810304407590381994918086595198517076267445552648272351841808065130519547223"
	+"061029101550004978958642084687668586641485517199"),
	new BigInteger("822710224377225222128937326700907925490005902807"),
	new BigInteger("774809834959489591459661268156343047964339133423157824672"
	+"710776212233910908008334483365011387676918733816159938484546866731411707418746020651507449962477749235816006996558751009410902691"
	+"182747947857176879528177046533903302222963959"));
	
	protected static final DSAParams params1024 = new DSAParams(
	new BigInteger("161756768501353294066626183132608614763109713347781303307809494201788145786086766632"
	+"565723776515877527063255282137713643496150680763718237323344135572062802611728216674705098439563128548"
	+"289535101877916048620151565468004419332049256669008213336599980552248203559391936808645815662034554991029528611306511263023"),
	new BigInteger("1079797971804353485335126622997120532804240961111"),
	new BigInteger("6530309311322880764774476607659473863630893214684539533075"
	+"034340133395178524950590072708632400423957022360602591219745803762207151326446958725779643269855471917579006976398481954391601082"
	+"152120248406291574749383155233113276975161340818874285909301731513558916061705580890998449766759627672339082497014715890"));
	
	/**
		Sets the key algorithm identifier.  If the identifier carries
		non-NULL parameters, they are used as the DSA parameters.
		@param algID <CODE>AlgID.dsa</CODE> or <CODE>AlgID.dsaOld</CODE>.
	*/
	public void setAlgID(AlgorithmIdentifier algID) throws AlgorithmIdentifierException {
		// Only the dsa and dsaOld OIDs are accepted.
		if (!algID.getOID().equals(AlgID.dsa.getOID()) && !algID.getOID().equals(AlgID.dsaOld.getOID()))
			throw new AlgorithmIdentifierException("Unknown DSA key algorithm identifier");
		keyAlgID = algID;
		ASN1Object algParam = algID.getParameters();
		// The ASN1Null class is resolved by name once and cached. Absent or ASN1Null parameters
		// leave the current params unchanged.
		if (algParam != null
				&& algParam.getClass() != (asn1NullClass != null ? asn1NullClass : (asn1NullClass = classForName("com.ixvetro.ASN1.ASN1Null")))) {
			try {
				// Parameters that are not already DSAParams must be an ASN1Sequence. A parse error
				// is reported as AlgorithmIdentifierException.
				params = (algParam instanceof DSAParams) ? (DSAParams) algParam : new DSAParams((ASN1Sequence) algParam);
			} catch (IOException e) {
				throw new AlgorithmIdentifierException("Invalid DSA parameters.");
			}
		}
	}
	
	/**
		Initializes the key generator.  The parameters
		p, q, and g are predefined by this class for 512/768/1024
		bits and generated otherwise.
		@param nLenBits length of the prime modulus in bits.
	*/
	public void initialize(int nLenBits, RandomBitsSource rbs) {
		initialize(getParameters(nLenBits, rbs), rbs);
	}
	
	/**
		Initializes the DSA key parameters (p,
		q, g) before key generation.
	*/
	public void initialize(DSAParams params, RandomBitsSource rbs) {
		this.params = params;
		setRandomBitsSource(rbs);
	}
	
	/**
	 * Generates a key pair for DSA.
		<P>
		<CODE>initialize(nLenBits, rbs)</CODE>
		method must previously be called before this method is called.
	*/
	public KeyPair generateKeyPair() {
		
		// params must be set first, by initialize or by setAlgID with parameters. Otherwise this
		// throws NullPointerException.
		BigInteger p = params.getP();
		BigInteger q = params.getQ();
		BigInteger g = params.getG();
		BigInteger one = BigInteger.valueOf(1);
		int qLenBits = q.bitLength();
		BigInteger x;
		// The default source is stored, so later calls reuse it.
		if (rbs == null) rbs = RandomBitsSource.getDefault();
		while (true) {
			do {
				// Rejection sampling over qLenBits bits, repeated until 1 < x < q.
				x = rbs.randomBigInteger(qLenBits);
			} while (x.compareTo(one) <= 0 || x.compareTo(q) >= 0);
			
			BigInteger y = g.modPow(x, p);
			DSAPublicKey y1 = new DSAPublicKey(y, params);
			DSAPrivateKey x1 = new DSAPrivateKey(x, params);
			// Both keys take the OID chosen by setAlgID, which is dsa by default.
			y1.setKeyAlgOID(keyAlgID.getOID());
			x1.setKeyAlgOID(keyAlgID.getOID());
			return new KeyPair(y1, x1);
		}
	}
	
	/**
		Returns the algorithm name: <CODE>"DSA"</CODE>.
	*/
	public String getAlgorithm() { return "DSA";}
	
	/** Returns the predefined DSA parameters for key lengths 512, 768, and 1024;
	for any other length, new parameters are generated.
	*/
	public static DSAParams getParameters(int nLenBits, RandomBitsSource rbs) {
		// The predefined sizes return shared static instances. Any other size runs the slow
		// parameter search.
		if (nLenBits == 512) return params512;
		else if (nLenBits == 768) return params768;
		else if (nLenBits == 1024) return params1024;
		else return generateParameters(nLenBits, rbs);
	}
	
	/** Generates new DSA parameters from a random seed.
	*/
	public static DSAParams generateParameters(int nLenBits, RandomBitsSource rbs) {
		return generateParameters(nLenBits, null, rbs);
	}
	
	
	/** Generates new DSA parameters.
	@param nLenBits the length of the prime modulus p in bits.
	@param seed if nonnull and exactly 20 bytes long, it is used
		as the seed for the first attempt at generating parameters.
	@param rbs random bits source.  Set <CODE>RandomBitsSource.getDefault()</CODE> if unsure.
	*/
	public static DSAParams generateParameters(int nLenBits, byte[] seed, RandomBitsSource rbs) {
		final int dgLen = 20;//sha1 digest length 160 bits
		byte[] seedBytes = new byte[dgLen];
		byte[] dg2 = new byte[dgLen];
		boolean noRandomBits = false; //use the given seed on the first pass
		// A seed of any other length is ignored and a random one is drawn. The given seed is used
		// only on the first pass.
		if (seed != null && seed.length == dgLen) {
			System.arraycopy(seed, 0, seedBytes, 0, dgLen);
			noRandomBits = true;
		}
		
		// For nLenBits 1024, n = 6, so ba_w holds 7 SHA-1 blocks (140 bytes, 1120 bits), of which
		// only the low 1023 bits are used.
		int n = (nLenBits - 1) / 160;
		int b = (nLenBits - 1) % 160;
		
		BigInteger p = null;
		BigInteger q = null, q2 = null;
		BigInteger one = BigInteger.valueOf(1);
		// pb = 2^(nLenBits-1) is the top bit of p, and pd = pb - 1 masks the bits below it.
		BigInteger pb = one.shiftLeft(nLenBits - 1);
		BigInteger pd = pb.subtract(one);
		
		int t;
		byte[] ba_v = new byte[dgLen];
		byte[] ba_w = new byte[(n + 1) * dgLen];
		
		MessageDigest sha = null;
		try {
			sha = MessageDigest.getInstance(AlgID.sha_1);
		} catch (AlgorithmIdentifierException e) {
			throw new RuntimeException("SHA1 class not found. " + e.toString());
		}
		for (;;) {
			// q is derived from the seed, then p is searched for with up to 4096 candidates
			if (noRandomBits)
				noRandomBits = false;
			else rbs.randomBytes(seedBytes);
			
			System.arraycopy(seedBytes, 0, dg2, 0, dgLen);
			
			sha.init();
			sha.update(dg2);
			sha.computeCurrent();
			System.arraycopy(sha.digestBits, 0, ba_v, 0, dgLen);
			
			// Treats dg2 as a 20-byte big-endian counter and adds one with carry. If every byte is
			// 0xFF, the counter wraps to zero.
			for (int i = dgLen - 1; i >= 0; i--) {
				dg2[i] += 1;
				if (dg2[i] != 0)
					break;
			}
			
			sha.init();
			sha.update(dg2);
			sha.computeCurrent();
			
			for (int i = 0; i < dgLen; i++)
				ba_v[i] ^= sha.digestBits[i];
			// Forcing the top and bottom bits makes q exactly 160 bits long and odd before the
			// primality test.
			ba_v[0] |= (byte) 0x80;
			ba_v[dgLen - 1] |= 0x01;
			q = new BigInteger(1, ba_v);
			
			
			if (!Prime.isProbablePrime(q, 100, rbs))
				continue;
			
			for (t = 0; t < 4096; t++) {
				// Each candidate consumes n + 1 further counter values. The first digest fills the
				// lowest-order block at the end of ba_w.
				for (int i = ba_w.length - dgLen; i >= 0;  i -= dgLen) {
					for (int j = dgLen - 1; j >= 0; j--) {
						dg2[j] += 1;
						if (dg2[j] != 0) break;
					}
					
					sha.init();
					sha.update(dg2);
					sha.computeCurrent();
					System.arraycopy(sha.digestBits, 0, ba_w, i, dgLen);
				}
				
				BigInteger w = new BigInteger(1, ba_w);
				
				q2 = q.shiftLeft(1);
				// Keeps the low nLenBits-1 bits of w and sets bit nLenBits-1, so x lies in
				// [2^(nLenBits-1), 2^nLenBits).
				BigInteger x = w.and(pd).add(pb);
				// Rounds x down to a multiple of 2q and adds one, so q divides p-1. The
				// subtraction can drop p below pb, which the next check rejects.
				p = x.subtract(x.mod(q2)).add(one);
				if (p.compareTo(pb) >= 0
						&& Prime.isProbablePrime(p, 100, rbs))
					break;
				p = null;
			}
			
			// After 4096 failed candidates, a fresh random seed is drawn and q is rebuilt.
			if (p == null) continue;
			
			// The division is exact because 2q divides p-1. Starting from h = 2, the first h^e mod
			// p other than 1 becomes g. seedBytes and t are returned with the parameters.
			BigInteger e = p.subtract(one).divide(q);
			BigInteger h = BigInteger.valueOf(2);
			BigInteger ee = null;
			for (;;) {
				ee = h.modPow(e, p);
				if (ee.compareTo(one) != 0) {
					return new DSAParams(p, q, ee, seedBytes, t);
				}
				h = h.add(one);
			}
		}
	}
	
	static Class asn1NullClass;
	/**
	 * A missing class is rethrown as NoClassDefFoundError, which is an Error rather than a checked
	 * exception.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName (className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError (e.getMessage());
		}
	}
}
