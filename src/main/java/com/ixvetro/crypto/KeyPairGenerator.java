package com.ixvetro.crypto;

import com.ixvetro.utils.OIDManager;

/**
 * This abstract class specifies the key pair generation capability
 * of a Key Generator.
 */
public abstract class KeyPairGenerator{

    protected RandomBitsSource rbs;
    /**
     * Sets the random bits source used for key generation.
     */
    public void setRandomBitsSource(RandomBitsSource rbs) {
        this.rbs = rbs;
    }
    /**
     * Initializes key generator using key size and random bit source.
     */
    public abstract void initialize(int keysize, RandomBitsSource rbs);

    /**
     * Sets the key algorithm identifier.
     */
    public abstract void setAlgID(AlgorithmIdentifier algID)
	throws AlgorithmIdentifierException;

    /**
     * Generates a pair of Private Key, Public Key.
     */
    public abstract KeyPair generateKeyPair();

    /**
     * This method returns the standard name for this algorithm when
     * it is used to identify a key if one can be determined.
     * Otherwise, an empty string is returned.
     */
    public abstract String getAlgorithm();

    /**
     * Returns a KeyPairGenerator for a particular algorithm.
     */
    public static KeyPairGenerator getInstance(String algName)
  throws IllegalArgumentException {
	// Only the exact, case-sensitive names RSA, DSA and DSAold are accepted. Any other name throws
	// IllegalArgumentException.
	if (algName.equals("RSA")) {
	    return KeyPairGenerator.getInstance(AlgID.rsaEncryption);
	}
	else if (algName.equals("DSA")) {
	    return KeyPairGenerator.getInstance(AlgID.dsa);
	}
	else if (algName.equals ("DSAold")) {
	    return KeyPairGenerator.getInstance(AlgID.dsaOld);
	}
	else throw new IllegalArgumentException
	    ("Unrecognized key algorithm: "+ algName);
    }
    
  /** 
   * Returns a key pair generator for the specified algorithm ID.
   *
   * Uses the "keyPairGenerator" property for the OID to obtain the
   * class name of the generator.
   *
   * @param algID the algorithm ID of the key pair generator 
   *        sought.
   * @return a key pair generator supporting the algorithm
   *         represented by the algID.
   * @throws IllegalArgumentException if no key pair generator can
   *         be found for the given algorithm ID.
   */
  public static KeyPairGenerator getInstance(AlgorithmIdentifier algID)
         throws IllegalArgumentException {
    OIDManager om = OIDManager.getOIDManager();
    // The generator class name comes from the keyPairGenerator property that OIDManager holds for
    // this OID. A missing property is reported as IllegalArgumentException.
    String kpgName = om.getProperty(algID.getOID(),
                                    "keyPairGenerator");
    if(kpgName == null) {
      throw new IllegalArgumentException
             ("Can not find a key pair generator " +
              "for this algorithm ID.");
    }
    try {
      // The class needs an accessible no-argument constructor. The cast fails if the named class
      // is not a KeyPairGenerator.
      KeyPairGenerator answer =
                       (KeyPairGenerator)Class.forName(kpgName).
                                               newInstance();
      // The algorithm ID is passed on, so the generator can reject an ID it does not handle. That
      // rejection is also turned into IllegalArgumentException.
      answer.setAlgID(algID);
      return answer;
    }
    catch (IllegalAccessException e) {
       throw new IllegalArgumentException
           ("Unable to access " + kpgName + ':' + e.toString());
    }
    catch (InstantiationException e) {
       throw new IllegalArgumentException
           ("Unable to instantiate " + kpgName + ':' + e.toString());
    }
    catch(ClassNotFoundException e) {
      throw new IllegalArgumentException(e.toString());
    }
    catch(ClassCastException e) {
      throw new IllegalArgumentException(e.toString());
    }
    catch(AlgorithmIdentifierException e) {
      throw new IllegalArgumentException(e.toString());
    }
  }
}
