package com.ixvetro.utils;

import java.io.IOException;

/**
 * For corrupted objects.
 */
public
class OutputGenerationException extends IOException {
/**
 * Creates an OutputGenerationException.
 */
  public OutputGenerationException () {
    super ();
  }
/**
 * Creates an OutputGenerationException.
 */
  public OutputGenerationException (String msg) {
    super (msg);
  }
/**
 * Creates an OutputGenerationException.
 */
  public OutputGenerationException (Exception e) {
    // Keeps only the text of the cause and does not chain it.
    this ("{original exception is " + e.toString() + "}");
  }
}
