/*
 * Lets a symmetric cipher take a key or generate one, optionally from a chosen random source and
 * length.
 */
package com.ixvetro.crypto;

/**
 * Symmetric cipher interface.
 */
public interface SymmetricCipher
{
    public void setKey(SymmetricKey key) 
	throws InvalidKeyException;

    public void generateKey(RandomBitsSource r, int keyLength);

    public void generateKey(RandomBitsSource r);

    public void generateKey();
}
