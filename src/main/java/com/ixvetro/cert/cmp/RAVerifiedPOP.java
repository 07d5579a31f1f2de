package com.ixvetro.cert.cmp;

import com.ixvetro.ASN1.ASN1Null;
import com.ixvetro.ASN1.ASN1Object;

import java.io.IOException;
import java.io.InputStream;

/**
 * Proof of possession checked by a registration authority. Its encoding is an ASN.1 NULL, so it
 * carries no content beyond its type.
 */
public class RAVerifiedPOP 
extends ProofOfPossession
{

	private transient ASN1Object nullValue;
	/**
	 * java.lang.Object method.
	 */
	public String toString()
	{
		return new StringBuffer().
			append(type).
			append(" { null }").
			toString();
	}

	
	/**
	 * Clear a previously cached encoded value.
	 * <code>Streamable</code> method.
	 */
	void clearEncoded() 
	{
		nullValue = null;
	}
	
	
	private static final Type type = Type.RA_VERIFIED;

	/** 
	 * Returns the type of this RAVerifiedPOP, i.e. ProofOfPossession.Type.RA_VERIFIED.
	 * @see Type
	 */
	public Type getType()
	{
		return type;
	}
	
	
	/// Instantiates a RAVerifiedPOP from the given InputStream
	public RAVerifiedPOP(InputStream is)
	  throws IOException
	{
	  input(is);
	}
	
	/**
	 * Streamable method.
	 * Read an representation (in ASN.1 BER) from <code>is</code>
	 */
	public void input(InputStream is)
	throws IOException 
	{
		markChanged();
		// The NULL read from the stream becomes the cached encoding, so encode returns it instead
		// of building a new one.
		nullValue = new ASN1Null(is);
	}

/**
 * Creates a new instance of RAVerifiedPOP
 */
public RAVerifiedPOP() {
}

/**
 * Returns the ASN1Object encoded version of this POP
 */
ASN1Object encode()
{
        // Covers a new object or a cleared cache, so encode never returns null.
        if (nullValue == null) {
	        nullValue = new ASN1Null();
	}
	return nullValue;

}

}
