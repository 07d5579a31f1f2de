package com.ixvetro.utils;

import java.io.OutputStream;

/**
 * This class creates a null output stream.
 * All bytes sent to the stream are thrown away.
 */ 
public class NullOutputStream extends OutputStream {
    
    /**
     * OutputStream's other write methods funnel into this one, so every byte is discarded.
     */
    public void write(int b) { }
}
