package com.ixvetro.cert;

import com.ixvetro.crypto.AuthenticationException;
import com.ixvetro.crypto.PublicKey;

/** Root class to represent certificates; may refer to an x509 certificate or other
 * certificate type.
 */
public abstract class Certificate {

    /** public key for certificate.
     */
    protected PublicKey key;

    /** entity holding certificate.
     */
    protected Entity holder;
    
    /** Verify validity of contents, relative to the client's environment.
     * Client may set extra keys, certificates, revocation lists, etc. depending on the type
     * of certificate in question.
     * @return true if certificate is valid.
     * @exception AuthenticationException unexpected exceptional condition in the authentication process.
     */
    public abstract boolean verify() throws AuthenticationException;

    /** Retrieve public key for this certificate.
     * @return this certificate's public key.
     */
    public PublicKey getKey() {
	// getKey and getPublicKey return the same protected field, which subclasses set.
	return key;
    }

    /** Retrieve public key for this certificate.
     * @return this certificate's public key.
     */
    public PublicKey getPublicKey() {
	return key;
    }

    /** Get holder entity for this certificate.
     * @return entity holding this certificate.
     */
    public Entity getHolder() {
	// Returns the protected holder field as subclasses left it. The code here never assigns it.
	return holder;
    }
}
