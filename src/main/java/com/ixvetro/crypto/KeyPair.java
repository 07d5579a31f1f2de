package com.ixvetro.crypto;

/**
 * A holder for a public key and its private key.
 */
public final class KeyPair {
    private PublicKey publicKey;
    private PrivateKey privateKey;

    /**
     * Creates a key pair.
     * @param pub The public key.
     * @param priv The private key.
     */
    public KeyPair(PublicKey pub, PrivateKey priv) {
	// Both keys are stored as given. Nothing checks that they belong together or are non-null.
	publicKey = pub;
	privateKey = priv;
    }

    /**
     * @return The public key.
     */
    public PublicKey getPublic() {
	return publicKey;
    }

    /**
     * @return The private key.
     */
    public PrivateKey getPrivate() {
	return privateKey;
    }
}
