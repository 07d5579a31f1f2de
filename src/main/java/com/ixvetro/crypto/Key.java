package com.ixvetro.crypto;

/**
 * This interface specifies abstract key operations.
 */

public interface Key {
    /**
     * Returns the standard algorithm name for this key.
     * Example: for PKCS #1 Private Key, returns "RSA".
     */
    String getAlgorithm();
    /**
     * Returns the name of the encoding of this key.
     */
    String getFormat();
    /**
     * Return the encoded data of this key in DER format.
     */
    byte[] getEncoded();
}
