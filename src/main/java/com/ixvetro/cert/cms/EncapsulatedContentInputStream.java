package com.ixvetro.cert.cms;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;

import java.io.IOException;

/**
 * The EncapsulatedContentInfo reader under the name the DigestedData
 * reader uses; see {@link ContentInfoInputStream}.
 */
class EncapsulatedContentInputStream extends ContentInfoInputStream
{
    EncapsulatedContentInputStream(ASN1ConstructedInputStream parent) throws IOException
    {
	// Adds nothing of its own; all parsing is done by ContentInfoInputStream.
	super(parent);
    }
}
