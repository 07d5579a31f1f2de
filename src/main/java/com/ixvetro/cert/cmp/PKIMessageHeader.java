package com.ixvetro.cert.cmp;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Date;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1String;
import com.ixvetro.cert.AttributeTypeAndValueList;
import com.ixvetro.cert.GeneralName;
import com.ixvetro.cert.cmp.attribute.InfoTypeAndValue;
import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.InvalidKeyException;
import com.ixvetro.crypto.PasswordBasedMAC;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.crypto.Signature;
import com.ixvetro.crypto.SignatureException;
import com.ixvetro.utils.OIDManager;
import com.ixvetro.utils.Streamable;
import com.ixvetro.utils.Utils;
import com.ixvetro.utils.VersionException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * Class that represents a PKIHeader.  Note that some methods in this
 * class modify the data for the associated protection field.  In
 * particular, changing the senderNonce, recipNonce, senderKID, recipKID
 * and various other fields will change the protection.
 */
public class PKIMessageHeader implements ASN1Object {

	private PKIMessage.Version  version;
	private GeneralName         sender, recipient;
	private Date                messageTime;
	private AlgorithmIdentifier protectionAlg;
	private byte[]              senderKID, recipKID;
	private byte[]              transactionID;    /* for grouping messages */
	private byte[]              senderNonce, recipNonce;
	private Vector              freeText;
	private AttributeTypeAndValueList generalInfo;

	/* not part of the encoding */
	private transient Signature signature;
	private transient PasswordBasedMAC messageMac;

	/* used to cache the encoding of this header */
	private transient ASN1Object cachedEncoding;


    /**
     * Constructs a new PKIMessageHeader, with version CMP2000.
     */
	public PKIMessageHeader (GeneralName sender, GeneralName recipient) {
		// CMP2000 is the default version. The optional fields start out null and are left out of
		// the encoding until they are set.
		this(sender, recipient, PKIMessage.Version.CMP2000);
	}


    /** 
     * Constructs a PKIMessageHeader.  All other fields
     * are currently set to null
     */
	public PKIMessageHeader (GeneralName sender, GeneralName recipient,
							 PKIMessage.Version version)
	{
		this.sender = sender;
		this.recipient       = recipient;
		this.version         = version;
	}


    /**
     * Inputs a PKIMessageHeader from the given InputStream.
     */
	public PKIMessageHeader (InputStream in) 
		throws IOException
	{
		// Every field is replaced from the stream. An absent optional field becomes null.
		input(in);
	}


    /**
     * Constructs an empty PKIMessageHeader
     */
	public PKIMessageHeader () {	}
	

    /**
     * Gets the PKIMessage version for this PKIMessageHeader.
     */
	public PKIMessage.Version getVersion () {
		return version;
	}


    /**
     * Gets the sender for this header
     */
	public GeneralName getSender () {
		return sender;
	}


    /**
     * Gets the recipient for this header
     */
	public GeneralName getRecipient () {
		return recipient;
	}


    /**
     * Gets the messageTime for this header
     */
	public Date getMessageTime () {
		return messageTime;
	}


    /**
     * Sets the messageTime for this message
     */
	public void setMessageTime (Date date) {
		messageTime = date;
		invalidateEncoding();
	}


    /**
     * Gets the protectionAlgID (may be null)
     */
	public AlgorithmIdentifier getProtectionAlgID () {
		return protectionAlg;
	}


    /**
     * Sets the public key message protection for this PKIMessage.
     * Note that either this method, or setMessageProtection(byte[])
     * should be used to compute the messageProtection before
     * outputting the message.
     *
     * @param alg      an algorithm supporting signature
     * @param privKey  a private key for the algorithm
     */
	public void setMessageProtection (AlgorithmIdentifier alg, PrivateKey privKey) 
		throws AlgorithmIdentifierException, InvalidKeyException
	{
		signature = Signature.getInstance(alg);
		signature.setPrivateKey(privKey);
		// Only one kind of protection is held at a time. Choosing a signature drops any password
		// MAC, and the password setter does the reverse.
		messageMac = null;
		// The identifier is taken from the signature object, not from the argument. It becomes
		// part of the header, so the protected bytes change.
		setProtectionAlg(signature.getAlgID());
	}

    /**
     * Sets the password based message protection for this PKIMessage.
     * Note that either this method, or setMessageProtection(byte[])
     * should be used to compute the messageProtection before
     * outputting the message.
     *
     * @param alg    an algorithm supporting PasswordBasedMAC
     * @param password  a password
     */
	public void setMessageProtection (AlgorithmIdentifier alg, byte[] password)
		throws AlgorithmIdentifierException
	{
		// Parameters already carried by the algorithm identifier are reused. Otherwise the default
		// random source is passed in, and the resulting MAC's identifier is what gets recorded
		// below.
		if (alg.getParameters() != null) {
			messageMac = new PasswordBasedMAC(alg, password);
		}
		else {
			messageMac = new PasswordBasedMAC(alg, password, 
											  RandomBitsSource.getDefault());
		}
		signature = null;
		setProtectionAlg(messageMac.getAlgID());
	}


    /**
     * Sets the (default) password based message protection for this
     * PKIMessage.  Note that either this method, or
     * setMessageProtection(alg, password) should be used to compute
     * the messageProtection before outputting the message.
     *
     * @param password  a password
     */
	public void setMessageProtection (byte[] password)
		throws AlgorithmIdentifierException
	{
		setMessageProtection(AlgID.PasswordBasedMac, password);
	}


    /**
     * Sets the public key message protection for this PKIMessage.
     * Note that either this method, or setMessageProtection(byte[])
     * should be used to compute the messageProtection before
     * outputting the message.  The (default) algorithm is determined
     * by looking at the type of key given.
     *
     * @param privKey  a private key
     */
	public void setMessageProtection (PrivateKey privKey) 
		throws AlgorithmIdentifierException, InvalidKeyException
	{
		try {
			signature = Signature.getInstance(privKey);
		} catch (SignatureException e) {
			// Only the message of the original exception is kept.
			throw new InvalidKeyException(e.toString());
		}
		messageMac = null;
		setProtectionAlg(signature.getAlgID());
	}


    /**
     * Gets the senderNonce attached to this header (may be null)
     */
	public byte[] getSenderNonce () {
		// The array is returned as held. Changing its contents in place does not clear the cached
		// encoding, and the same holds for the other byte-array getters.
		return senderNonce;
	}

    /**
     * Gets the recipNonce attached to this header (may be null)
     */
	public byte[] getRecipNonce () {
		return recipNonce;
	}


    /**
     * Sets the senderNonce for this message
     */
	public void setSenderNonce (byte[] nonce) {
		senderNonce = nonce;
		invalidateEncoding();
	}


    /**
     * Generates a random senderNonce and sets it as the senderNonce,
     * returning the result
     */
	public byte[] generateSenderNonce () {
		// 16 bytes gives a 128-bit random nonce. The nonce is stored and also returned.
		setSenderNonce(RandomBitsSource.getDefault().randomBytes(new byte[16]));
		return senderNonce;
	}


    /**
     * Sets the recipNonce for this message
     */
	public void setRecipNonce (byte[] nonce) {
		recipNonce = nonce;
		invalidateEncoding();
	}


    /**
     * Gets the transactionID attached to this header (may be null)
     */
	public byte[] getTransactionID () {
		return transactionID;
	}

    /**
     * Sets the transactionID attached to this header
     */
	public void setTransactionID (byte[] id) {
		transactionID = id;
		invalidateEncoding();
	}


    /**
     * Sets the senderKID for this message
     */
	public void setSenderKID (byte[] kid) {
		senderKID = kid;
		invalidateEncoding();
	}

    /**
     * Sets the recipKID for this message
     */
	public void setRecipKID (byte[] kid) {
		recipKID = kid;
		invalidateEncoding();
	}


    /**
     * Gets the senderKID (may be null)
     */
	public byte[] getSenderKID () {
		return senderKID;
	}

    /**
     * Gets the recipKID (may be null)
     */
	public byte[] getRecipKID () {
		return recipKID;
	}


	public void addFreeText (String ftxt) {
		// The list is created lazily, so getFreeText stays null until the first entry is added.
		if (freeText == null) {
			freeText = new Vector();
		}
		freeText.addElement(ftxt);
		invalidateEncoding();
	}

	public Vector getFreeText () {
		// The Vector is returned as held. Adding to it directly bypasses invalidateEncoding, so a
		// cached encoding would go stale.
		return freeText;
	}

    /**
     * Gets the generalInfo (may be null)
     */
	public AttributeTypeAndValueList getGeneralInfo () {
		return generalInfo;
	}

	/**
	 * Uses the class registered for the OID, if any; otherwise a
	 * generic InfoTypeAndValue.
	 */
	public void addGeneralInfo (ASN1ObjectID oid, ASN1Object inputValue) {
		InfoTypeAndValue info = null;
		Class cls = OIDManager.getOIDManager().getMapping(oid, "infoTypeAndValue");
		if (cls != null) {
			try {
				// This needs an accessible no-argument constructor. A mapped class that can't be
				// built or isn't an InfoTypeAndValue falls back to the generic form below.
				// Exceptions thrown by setValue are not caught.
				info = (InfoTypeAndValue) cls.newInstance();
				info.setValue(inputValue);
			} catch (IllegalAccessException e) {
				info = null;
			} catch (InstantiationException e) {
				info = null;
			} catch (ClassCastException e) {
				info = null;
			}
		}
		if (info == null) {
			info = new InfoTypeAndValue(oid, inputValue);
		}

		addGeneralInfo(info);
	}

	public void addGeneralInfo (ASN1ObjectID oid) {
		addGeneralInfo(oid, null);
	}

	public void addGeneralInfo (InfoTypeAndValue infov) {
		// The list is created on first use. An entry for an OID already present is added again
		// rather than replaced.
		if (generalInfo == null) {
			generalInfo = new AttributeTypeAndValueList();
		}
		generalInfo.addAttribute(infov);
		invalidateEncoding();
	}




	private void setProtectionAlg (AlgorithmIdentifier algid) 
		throws AlgorithmIdentifierException
	{
		protectionAlg = algid;
		invalidateEncoding();
	}

    /**
     * For internal use only.
     */
	byte[] computeProtection (byte[] input)
		throws com.ixvetro.crypto.SignatureException
	{
		if (messageMac != null) {
			return messageMac.computeDigest(input);
		}

		if (signature != null) {
			signature.setDocument(input);
			return signature.sign();
		}

		// With neither a MAC nor a signature set there is no protection, and null is returned.
		return null;
	}


	/**
	 * Every setter that changes an encoded field must call this. Otherwise output() keeps writing
	 * the old bytes and the protection is computed over stale data.
	 */
	private void invalidateEncoding () {
		cachedEncoding = null;
	}




	public String toString() {
		StringBuffer buf = new StringBuffer();

		buf.append("{ version = ").append(version);
		buf.append(", sender = ").append(sender);
		buf.append(", recipient = ").append(recipient).append(',');
		if (messageTime != null) {
			buf.append(" messageTime = ").append(messageTime).append(',');
		}
		if (protectionAlg != null) {
			buf.append(" protectionAlg = ").append(protectionAlg).append(',');
		}
		if (senderKID != null) {
			buf.append(" senderKID = ").append(Utils.toHexString(senderKID));
			buf.append(',');
		}
		if (recipKID != null) {
			buf.append(" recipKID = ").append(Utils.toHexString(recipKID));
			buf.append(',');
		}
		if (transactionID != null) {
			buf.append(" transactionID = ").append(Utils.toHexString(transactionID)).append(',');
		}
		if (senderNonce != null) {
			buf.append(" senderNonce = ").append(Utils.toHexString(senderNonce)).append(',');
		}
		if (recipNonce != null) {
			buf.append(" recipNonce = ").append(Utils.toHexString(recipNonce)).append(',');
		}
		if (freeText != null) {
			buf.append(" freeText = {");
			int len = freeText.size();
			for (int i = 0; i < len; i++) {
				buf.append(" \"").append((String) freeText.elementAt(i)).append('"');
				if (i != len - 1) {
					buf.append(',');
				}
			}
			buf.append(" }").append(',');
		}
		if (generalInfo != null) {
			buf.append(" generalInfo = ").append(generalInfo);
		}

		// Each field appends a trailing comma. The last one is dropped here so the closing brace
		// follows cleanly.
		if (buf.charAt(buf.length() - 1) == ',') {
			buf.setLength(buf.length() - 1);
		}
		buf.append(" }");
		
		return buf.toString();
	}


    /**
     * Inputs the PKIHeader
     */
    public void input (InputStream in)
		throws IOException 
	{
		// Clearing first keeps a stale encoding from surviving if the sequence read fails.
		invalidateEncoding();

		// The parsed sequence is kept as the cached encoding, so output() and length() reproduce
		// the received header exactly until a setter clears it. If parsing fails further down,
		// this cache already holds the new sequence while the fields hold a mix of old and new
		// values.
		cachedEncoding = new ASN1Sequence(in);
		ASN1ConstructedInputStream aseq = new ASN1SequenceInputStream(Utils.toStream(cachedEncoding));

		/* header version: only CMP1999 and CMP2000 are accepted */
		int v = ASN1Integer.inputValue(aseq).intValue();
		// Only CMP1999 and CMP2000 pass. Any other value is rejected after it has already been
		// stored in version.
		version = PKIMessage.Version.fromValue(v);
		if (version != PKIMessage.Version.CMP1999 &&
			version != PKIMessage.Version.CMP2000) 
		{
			throw new VersionException("Unsupported version: " +version);
		}

		sender = new GeneralName(aseq);
		recipient = new GeneralName(aseq);

		/* optional: [0] messageTime, [1] protectionAlg,
		   [2] senderKID, [3] recipKID,
		   [4] transactionID, [5] senderNonce,
		   [6] recipNonce, [7] freeText, [8] generalInfo
		*/
		ASN1ConstructedInputStream cons;

		// Optional fields are read only in ascending tag order. A field that appears out of order
		// is not consumed here and ends up rejected by the trailing-data check below.
		if (aseq.hasMoreData() && aseq.getCurrentTag() == 0) {
			cons = new ASN1ConstructedInputStream(aseq, 0);
			messageTime = ASN1Date.inputValue(cons);
			cons.terminate();
		}
		else {
			messageTime = null;
		}

		if (aseq.hasMoreData() && aseq.getCurrentTag() == 1) {
			cons = new ASN1ConstructedInputStream(aseq, 1);
			protectionAlg = new AlgorithmIdentifier(cons);
			cons.terminate();
		}
		else {
			protectionAlg = null;
		}

		if (aseq.hasMoreData() && aseq.getCurrentTag() == 2) {
			cons = new ASN1ConstructedInputStream(aseq, 2);
			senderKID = ASN1OctetString.inputValue(cons);
			cons.terminate();
		}
		else {
			senderKID = null;
		}

		if (aseq.hasMoreData() && aseq.getCurrentTag() == 3) {
			cons = new ASN1ConstructedInputStream(aseq, 3);
			recipKID = ASN1OctetString.inputValue(cons);
			cons.terminate();
		}
		else {
			recipKID = null;
		}

		if (aseq.hasMoreData() && aseq.getCurrentTag() == 4) {
			cons = new ASN1ConstructedInputStream(aseq, 4);
			transactionID = ASN1OctetString.inputValue(cons);
			cons.terminate();
		}
		else {
			transactionID = null;
		}

		if (aseq.hasMoreData() && aseq.getCurrentTag() == 5) {
			cons = new ASN1ConstructedInputStream(aseq, 5);
			senderNonce = ASN1OctetString.inputValue(cons);
			cons.terminate();
		}
		else {
			senderNonce = null;
		}

		if (aseq.hasMoreData() && aseq.getCurrentTag() == 6) {
			cons = new ASN1ConstructedInputStream(aseq, 6);
			recipNonce = ASN1OctetString.inputValue(cons);
			cons.terminate();
		}
		else {
			recipNonce = null;
		}

		if (aseq.hasMoreData() && aseq.getCurrentTag() == 7) {
			cons = new ASN1ConstructedInputStream(aseq, 7);
			// freeText is a SEQUENCE of strings inside the [7] wrapper. The inner stream is closed
			// before the outer one.
			ASN1ConstructedInputStream cons2 = new ASN1SequenceInputStream(cons);
			freeText = new Vector();
			while (cons2.hasMoreData()) {
				freeText.addElement(ASN1String.inputValue(cons2));
			}
			cons2.terminate();
			cons.terminate();
		}
		else {
			freeText = null;
		}

		if (aseq.hasMoreData() && aseq.getCurrentTag() == 8) {
			cons = new ASN1ConstructedInputStream(aseq, 8);
			generalInfo = new AttributeTypeAndValueList();
			ASN1ConstructedInputStream cons2 = 
				new ASN1SequenceInputStream(cons);
			while (cons2.hasMoreData()) {
				generalInfo.addAttribute(InfoTypeAndValue.inputInstance(cons2));
			}
			cons2.terminate();
			cons.terminate();
		}
		else {
			generalInfo = null;
		}

		/* should be no more data */
		if (aseq.hasMoreData()) {
			throw new ASN1FormatException("Unexpected header field tag: "+aseq.getCurrentTag());
		}
		aseq.terminate();
	}


	private ASN1Object encodeSequence () {
		// The sequence is rebuilt only when the cache was cleared by a setter, or was never set.
		if (cachedEncoding == null) {
			ASN1Sequence aseq = new ASN1Sequence();

			aseq.addElement(new ASN1Integer(version.getValue()));
			aseq.addElement(sender);
			aseq.addElement(recipient);
			if (messageTime != null) {
				// RFC 4210: messageTime [0] GeneralizedTime
				ASN1Date obj = new ASN1Date(messageTime, true);
				aseq.addElement(new ASN1GenericConstructed(obj, 0));
			}
			if (protectionAlg != null) {
				aseq.addElement(new ASN1GenericConstructed(protectionAlg, 1));
			}
			if (senderKID != null) {
				aseq.addElement(new ASN1GenericConstructed(new ASN1OctetString(senderKID), 2));
			}
			if (recipKID != null) {
				aseq.addElement(new ASN1GenericConstructed(new ASN1OctetString(recipKID), 3));
			}
			if (transactionID != null) {
				aseq.addElement(new ASN1GenericConstructed(new ASN1OctetString(transactionID), 4));
			}
			if (senderNonce != null) {
				aseq.addElement(new ASN1GenericConstructed(new ASN1OctetString(senderNonce), 5));
			}
			if (recipNonce != null) {
				aseq.addElement(new ASN1GenericConstructed(new ASN1OctetString(recipNonce), 6));
			}
			// An empty freeText list is left out of the encoding, but generalInfo is written even
			// when its list is empty.
			if (freeText != null && freeText.size() > 0) {
				ASN1Sequence aseq2 = new ASN1Sequence();
				int len = freeText.size();
				for (int i = 0; i < len; i++) {
					/* 12 is the UTF8String tag */
					aseq2.addElement(new ASN1String((String) freeText.elementAt(i), 12));
				}
				aseq.addElement(new ASN1GenericConstructed(aseq2, 7));
			}
			if (generalInfo != null) {
				aseq.addElement(new ASN1GenericConstructed(generalInfo, 8));
			}

			cachedEncoding = aseq;
		}

		return cachedEncoding;
	}


    /**
     * Outputs this PKIHeader
     */
	public void output (OutputStream out) 
		throws IOException 
	{
		// The cached or freshly built sequence is written. A header read from a stream and left
		// unchanged is written back exactly as it was received.
		Streamable seq = (Streamable) encodeSequence();
		seq.output(out);
	}


    /**
     * Gets the length of the encoded PKIHeader
     */
	public int length () {
		Streamable seq = (Streamable) encodeSequence();
		return seq.length();
	}
}
