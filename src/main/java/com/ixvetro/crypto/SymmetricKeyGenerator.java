/*
 * Creates random symmetric keys whose default byte length depends on the algorithm identifier.
 * getInstance looks up a generator class for the identifier's OID through OIDManager, instantiates
 * it reflectively and calls setAlgID, which fixes the default length and stores the identifier.
 * The generateKey overloads then fill that many bytes from a RandomBitsSource and wrap them in a
 * SymmetricKey tagged with the identifier. Until setAlgID runs, the default length is zero and the
 * identifier null.
 */
package com.ixvetro.crypto;

import com.ixvetro.utils.OIDManager;

/**
 * Generates symmetric keys.
 */
public class SymmetricKeyGenerator 
{
    protected static final int BLOWFISH_DEFAULT_LENGTH = 56;
    protected static final int DES_DEFAULT_LENGTH = 8;
    protected static final int DES_EDE3_DEFAULT_LENGTH = 24;
    protected static final int ARCFOUR_DEFAULT_LENGTH = 16;
    protected static final int RC2_DEFAULT_LENGTH = 16;

    protected AlgorithmIdentifier algID;
    /**
     * Default key length in bytes, chosen by setAlgID and zero until then.
     */
    private int length;
  
   /**
     * Factory.
     * Gets an instance of the symmetric key generator configured
     * for the given algorithm identifier.
     * @param ai the algorithm identifier of the key to generate
     * @return a SymmetricKeyGenerator set with <code>ai</code>
     * @exception IllegalArgumentException if no generator can be created for <code>ai</code>
     */
   public static SymmetricKeyGenerator getInstance(AlgorithmIdentifier ai)
		throws IllegalArgumentException {
	OIDManager oidm = OIDManager.getOIDManager();
        String className = 
            oidm.getProperty(ai.getOID(), "symmetricKeyGenerator");
	// Null means OIDManager has no generator class registered for this OID.
	if (className == null)
	    throw new IllegalArgumentException("Can not find a symmetric key generator for this algorithm ID.");

	try {
	    SymmetricKeyGenerator skg = 
		(SymmetricKeyGenerator) Class.forName(className).newInstance();
	    // setAlgID rejects OIDs it does not recognise; that failure, like each caught reflective
	    // failure, is rethrown as IllegalArgumentException.
	    skg.setAlgID(ai);
	    return skg;
	} catch (IllegalAccessException iae) {
            throw new IllegalArgumentException("Unable to access "
						   + className + ":" + iae.toString());
        } catch (InstantiationException ie) {
            throw new IllegalArgumentException("Unable to instantiate "
						   + className + ":" + ie.toString());
        } catch (ClassNotFoundException cnfe) {
            throw new IllegalArgumentException(cnfe.toString());
        } catch (ClassCastException cce) {
            throw new IllegalArgumentException(cce.toString());
	} catch (AlgorithmIdentifierException aie) {
	    throw new IllegalArgumentException(aie.toString());
	}
    }

    public void setAlgID(AlgorithmIdentifier a) throws AlgorithmIdentifierException {
	if (a.getOID().equals(AlgID.RC2_CBC.getOID())) {
	    int lengthEffective;
	    // The RC2 effective key length is in bits, so 128 bits gives 16 bytes; identifiers without
	    // one, or with a value under 8 bits, fall back to 16.
	    if (a instanceof RC2AlgorithmIdentifier)
		lengthEffective = 
		    ((RC2AlgorithmIdentifier)a).getEffectiveKeyLength()/8;
	    else
		lengthEffective = 0;
	    length = 
		lengthEffective > 0 ? lengthEffective : RC2_DEFAULT_LENGTH;
	} else if (a.getOID().equals(AlgID.desCBC.getOID()) || 
	    a.getOID().equals(AlgID.desECB.getOID())) {
	    length = DES_DEFAULT_LENGTH;
	} else if (a.getOID().equals(AlgID.DES_EDE3_CBC.getOID()) ||
		   a.getOID().equals(AlgID.DES_EDE3_ECB.getOID())) {
	    length = DES_EDE3_DEFAULT_LENGTH;
	} else if (a.getOID().equals(AlgID.BLOWFISH.getOID())) {
	    length = BLOWFISH_DEFAULT_LENGTH;
	} else if (a.getOID().equals(AlgID.RC4.getOID())) {
	    length = ARCFOUR_DEFAULT_LENGTH;
	} else
	    throw new AlgorithmIdentifierException("Unknown symmetric key algorithm.");
	// Assigned only after a length was chosen, so an unknown OID leaves the previous identifier
	// and length unchanged.
	algID = a;
    }

    public AlgorithmIdentifier getAlgID() {
	return algID;
    }

    /**
     * The explicit length overrides the one set by setAlgID, and algID is attached as it stands.
     */
    public SymmetricKey generateKey(RandomBitsSource r, int length) {
	return new SymmetricKey(genKey(r, length), algID);
    }

    /**
     * Uses the default length chosen by setAlgID.
     */
    public SymmetricKey generateKey(RandomBitsSource r) {
	return generateKey(r, length);
    }

    public SymmetricKey generateKey(int length) {
	return generateKey(RandomBitsSource.getDefault(), length);
    }

    public SymmetricKey generateKey() {
	return generateKey(RandomBitsSource.getDefault());
    }

    /**
     * A negative length makes the allocation throw NegativeArraySizeException, and zero yields an
     * empty key.
     */
    static byte [] genKey(RandomBitsSource r, int length) {
	byte [] key = new byte [length];
	r.randomBytes(key);
	return key;
    }
}
