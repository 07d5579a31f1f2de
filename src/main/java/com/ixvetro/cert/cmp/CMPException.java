package com.ixvetro.cert.cmp;

/**
 * This class <code>CMPException</code> represents exceptions that might occur
 * during the creation or use of CMP protocol messages.
 */
public class CMPException extends Exception
{
    /**
     * Create an exception with no descriptive message.
     */
    public CMPException()
    {
        // With no argument the detail message stays null, so getMessage() returns null.
        super();
    }

    /**
     * Create an exception with a descriptive message.
     *
     * @param s The descriptive message.
     */
    public CMPException(String s)
    {
        super(s);
    }
}
