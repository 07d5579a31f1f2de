package com.ixvetro.utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class just contains useful static methods commonly used in HTTP clients
 * and servers.
 */
public class HttpUtils {
    /**
     * Reads a single line of input from an InputStream.
     * Lines end with LF or CR LF; a trailing CR is removed.
     * Returns null at end of stream when nothing was read.
     */
    public static String readCanonicalLine(InputStream input) throws IOException  {
	StringBuffer s=new StringBuffer(128);
	boolean done=false;
	int c=0;
	do {
	    // Each byte is widened to a char one-to-one, so the line is read as ISO-8859-1 text.
	    c=input.read();
	    switch (c) {
	    case -1:    /* i.e. end of file */
	    case '\n':  /* i.e. end of line (typical case) */
		done=true;
		break;
	    default:
		s.append((char)c);
	    }
	} while(!done);
	/* Special test for weird trailing end of file: c==-1 and s.length==0 */
	int slen=s.length();
	// End of stream with nothing read gives null. A last line without LF is still returned.
	if(c==-1 && slen==0)
	    return null;
	/* Strip the CR left over from a CR LF line ending */
	if(slen > 0 && s.charAt(slen-1)=='\r')
	    s.setLength(slen-1);  
	return s.toString();
    }

    /**
     * Converts a string such as "Content-type" to title case, 
     * i.e. "Content-Type".
     * The first letter and every letter following a '-' are capitalized;
     * all others are lowercased.
     */
    public static String toTitleCase(String str) {
	StringBuffer retstr=new StringBuffer(str.toLowerCase());
	// An empty string throws here, since it has no character 0.
	retstr.setCharAt(0, Character.toUpperCase(retstr.charAt(0)));
	int strlen=str.length();
	for (int i=1; i < strlen; i++)
	    if (retstr.charAt(i-1) == '-')
		retstr.setCharAt(i, Character.toUpperCase(retstr.charAt(i)));
	return retstr.toString();
    }
}
