package com.ixvetro.cert.tsp;

import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.utils.Streamable;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Abstract class that defines some necessary methods for allowing 
 * communication between a TSA (Time Stamping Authority) and an end-entity.
 *
 */
public abstract class TSPMessage implements Streamable
{
    /**
     * Receives the complete DER bytes of one top-level SEQUENCE, including its tag and length.
     */
    abstract protected void parseMessage(byte[] data)
	throws IOException;

    abstract protected byte[] getEncoded()
	throws IOException;

    /**
     * Gets the length of this object.
     *
     * @return the length of this object, or -1 if there is an error
     * while encoding this object
     */
    public int length()
    {
	try {
	    // Encodes the whole message just to measure it, and returns -1 on failure.
	    return getEncoded().length;
	} catch(IOException e) {
	    return -1;
	}
    }

    /**
     * Reads this message from a stream.
     *
     * @param is the stream to read the message from
     * @throws IOException if an error occurs while reading from the
     * stream
     */
    public void input(InputStream is) throws IOException
    {
	// Reads exactly one SEQUENCE so that the stream is left positioned after this message.
	ASN1Sequence seq = new ASN1Sequence(is);
	parseMessage(com.ixvetro.utils.Utils.toBytes(seq));
    }

   /**
     * Writes this message to a stream.
     *
     * @param os the stream to write the message to
     * @throws IOException if an error occurs while writing to the
     * stream
     */

    public void output(OutputStream os) throws IOException
    {
	os.write(getEncoded());
    }

    /**
     * Gets the hashed message representation (i.e digest) of the
     * contents of this message.
     *
     * @return a MessageImprint containing the hashed message 
     * representation of this message
     */
    abstract public MessageImprint getMessageImprint();
}
