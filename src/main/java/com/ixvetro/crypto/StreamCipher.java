package com.ixvetro.crypto;

/** 
 * The base interface for bulk encryption stream ciphers.
 */
public interface StreamCipher 
{
}
