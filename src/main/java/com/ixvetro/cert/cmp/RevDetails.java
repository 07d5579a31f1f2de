package com.ixvetro.cert.cmp;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.cert.X509ExtensionSet;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One entry of a revocation request: a certificate template plus optional extensions. The encoding
 * is cached after the first build.
 */
public class RevDetails implements ASN1Object
{
	private CertTemplate certTemplate;
	private X509ExtensionSet extensions;
	private transient ASN1Object encoded;

	/**
	 * Returns the certificate template.
	 * @see CertTemplate
	 */
	public CertTemplate getCertTemplate()
	{
		return certTemplate;
	}

	/**
	 * Streamable method.
	 * Writes the ASN.1 encoded version to the given stream
	 */
	public void output(OutputStream os)
	throws IOException
	{
		encode().output(os);
	}

	/**
	 * Streamable method
	 */

	public int length()
	{
		return encode().length();
	}


	/**
	 * Streamable method.
	 * Read an representation (in ASN.1 BER) from <code>is</code>
	 */
	public void input(InputStream is)
	throws IOException
	{
	    // Drops the old cache first, so a failed read cannot leave a stale encoding behind.
	    clearEncoded(); 
	    encoded = new ASN1Sequence(is);
	    ASN1ConstructedInputStream ais = new ASN1SequenceInputStream(Utils.toStream(encoded));
	    certTemplate = new CertTemplate(ais);
	    // Extensions are optional and are read only when data remains after the template.
	    if (ais.hasMoreData())
		extensions = new X509ExtensionSet(ais);

	    ais.terminate();
	}


	/**
	 * Clear a previously cached encoded value.
	 * <code>Streamable</code> method.
	 */
	private void clearEncoded() 
	{
		encoded = null;
	}

	/// Instantiates a RevDetails from the given InputStream
	public RevDetails(InputStream is)
	  throws IOException
	{
	  input(is);
	}

	/// Instantiates an RevDetails from the given arguments
	public RevDetails(CertTemplate ct, X509ExtensionSet ext)
	{
	    // Arguments are stored as given. ext may be null, which means no extensions.
	    certTemplate = ct;
	    extensions = ext;
	}

	/// Instantiates an RevDetails without extensions
	public RevDetails(CertTemplate ct)
	{
		this(ct, (X509ExtensionSet) null);
	}

	/// Instantiates an empty RevDetails.
	public RevDetails()
	{
	  // Does nothing
	}

	/// Returns a particular Extension from this attribute's extension SET
	/// -- or null if not found.
	public X509Extension getExtension(ASN1ObjectID oid)
	{
	      // Returns null both when no extensions are set and when the OID is absent.
	      if ( extensions != null ) {
		return extensions.getExtension(oid);
	      }
	      return null;
	}

	public void addExtension(X509Extension ext)
	{
		if (extensions == null)
			extensions = new X509ExtensionSet();
		extensions.addExtension(ext);
		// The cached encoding is dropped, so the next encode includes the new extension.
		clearEncoded();
	}

	public X509ExtensionSet getExtensions()
	{
		return extensions;
	}

	/**
	 * java.lang.Object
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		// certTemplate must be set. The extensions part is printed only when present.
		sb.append("certDetails = ").append(certTemplate.toString());
		if (extensions != null)
			sb.append("crlEntryDetails = " + extensions.toString());
		return sb.toString();
	}

	/**
	 * Encode relevant structures in ASN.1 format
	 */
	private ASN1Object encode()
	{

        // Built once from the template, then the extensions if present. This is the same order
        // input reads them.
        if (encoded == null) {
		ASN1Sequence s1 = new ASN1Sequence();
		s1.addElement(certTemplate);
		if (extensions != null) {
			s1.addElement(extensions);
		}
		encoded = s1;
	}
	return encoded;

	}
}
