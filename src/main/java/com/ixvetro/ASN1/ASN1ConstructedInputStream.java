package com.ixvetro.ASN1;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the contents of one constructed element, definite or indefinite
 * length, one byte at a time from the underlying stream. It never reads
 * past the element, so the parent stream can be read on after it; child
 * streams can be stacked on it. The end-of-contents octets of an
 * indefinite element are never delivered; {@link #terminate()} checks
 * for them.
 **/
public class ASN1ConstructedInputStream extends InputStream {

  private InputStream in;
  /**
   * The header of this element; subclasses check its tag.
   **/
  ASN1Header header;
  private boolean indefinite;
  /**
   * Definite length: content bytes not yet taken from in.
   **/
  private int remaining;
  /**
   * Indefinite length: bytes of the current inner definite body not yet
   * taken from in.
   **/
  private int bodyLeft;
  /**
   * Indefinite length: inner indefinite elements whose end-of-contents has
   * not yet been read.
   **/
  private int depth;
  /**
   * Header bytes already taken from in (peeked, maybe retagged), delivered
   * before anything else.
   **/
  private byte[] pending = new byte[16];
  private int pendingPos;
  private int pendingLen;
  /**
   * True while pending starts with a whole undelivered identifier.
   **/
  private boolean peeked;
  private int peekedTag;
  private int idLen;
  /**
   * Indefinite length: the end-of-contents of this element has been read.
   **/
  private boolean ended;
  private boolean terminated;

  /**
   * Reads the header of a constructed element of any tag and class.
   **/
  public ASN1ConstructedInputStream(InputStream in) throws IOException {
    // The three-argument constructor reads the header first. Only a primitive header is refused
    // here, so both definite and indefinite constructed forms pass.
    this(in, new ASN1Header(in));
    if (header.getEncodingMethod() == 0) {
      throw new ASN1FormatException("Element is not constructed.");
    }
  }

  /**
   * Reads the header of a constructed context-specific [tag].
   **/
  public ASN1ConstructedInputStream(InputStream in, int tag) throws IOException {
    this(in);
    header.checkTagClass(128);
    header.checkTag(tag);
  }

  /**
   * Reads the contents of an element whose header has already been read.
   **/
  public ASN1ConstructedInputStream(InputStream in, ASN1Header header) throws IOException {
    this.in = in;
    this.header = header;
    this.indefinite = header.getEncodingMethod() == 2;
    this.remaining = indefinite ? 0 : header.getBodyLength();
  }

  private int inputByte() throws IOException {
    int b = in.read();
    if (b < 0) {
      throw new EOFException();
    }
    return b;
  }

  private void addPending(int b) {
    pending[pendingLen++] = (byte) b;
  }

  /**
   * At an element boundary, takes the next identifier from in (for an
   * indefinite length the whole header, so that the element boundaries
   * and the end-of-contents can be followed).
   **/
  private void peek() throws IOException {
    if (peeked || ended) {
      return;
    }
    // Mid-header or mid-body there is no next element to look at.
    if (pendingPos < pendingLen || bodyLeft > 0) {
      throw new ASN1FormatException("Not at an element boundary.");
    }
    pendingPos = 0;
    pendingLen = 0;
    if (!indefinite) {
      if (remaining == 0) {
        throw new ASN1FormatException("No more elements.");
      }
      // Definite length: only the identifier is taken, and each of its bytes is counted off
      // remaining. The length and body then pass through as plain counted bytes.
      int b0 = inputByte();
      remaining--;
      addPending(b0);
      int tag = b0 & 31;
      if (tag == 31) {
        tag = 0;
        int b;
        do {
          // At most five tag bytes may follow the first identifier byte, and none may run past
          // this element's own length.
          if (remaining == 0 || pendingLen == 6) {
            throw new ASN1FormatException("Bad tag.");
          }
          b = inputByte();
          remaining--;
          addPending(b);
          tag = (tag << 7) | (b & 0x7f);
        } while ((b & 0x80) != 0);
      }
      idLen = pendingLen;
      peekedTag = tag;
      peeked = true;
      return;
    }
    // Indefinite length: the whole header is taken, because only the headers show where inner
    // elements end and where this element's end-of-contents is.
    int b0 = inputByte();
    addPending(b0);
    int tag = b0 & 31;
    if (tag == 31) {
      tag = 0;
      int b;
      do {
        if (pendingLen == 6) {
          throw new ASN1FormatException("Bad tag.");
        }
        b = inputByte();
        addPending(b);
        tag = (tag << 7) | (b & 0x7f);
      } while ((b & 0x80) != 0);
    }
    idLen = pendingLen;
    int l = inputByte();
    addPending(l);
    int len = l;
    // 0x80 itself is the indefinite form and is handled below, not as a long length.
    if (l > 0x80) {
      int n = l & 0x7f;
      if (n > 4) {
        throw new ASN1FormatException("Length is too big: takes " + n + " bytes");
      }
      len = 0;
      for (int i = 0; i < n; i++) {
        int b = inputByte();
        addPending(b);
        len = (len << 8) | b;
      }
      if (len < 0) {
        throw new ASN1FormatException("Length is too big: takes " + n + " bytes");
      }
    }
    // The end-of-contents at depth 0 belongs to this element, so it is dropped and never
    // delivered. At a deeper depth it closes an inner indefinite element and passes through like
    // any header.
    if (b0 == 0 && l == 0) { // end of contents
      if (depth == 0) {
        ended = true;
        pendingLen = 0;
        return;
      }
      depth--;
    } else if (l == 0x80) {
      if ((b0 & 32) == 0) {
        throw new ASN1FormatException("Primitive element with indefinite length.");
      }
      // Inside an inner indefinite element bodyLeft stays 0, so its contents are followed header
      // by header as well.
      depth++;
    } else {
      bodyLeft = len;
    }
    peekedTag = tag;
    peeked = true;
  }

  public int read() throws IOException {
    if (terminated) {
      return -1;
    }
    if (pendingPos < pendingLen) {
      // Once a header byte is delivered the element can no longer be peeked or retagged. A peek
      // before the rest of the header is read throws.
      peeked = false;
      return pending[pendingPos++] & 0xff;
    }
    if (indefinite) {
      if (bodyLeft == 0) {
        peek();
        if (ended) {
          return -1;
        }
        peeked = false;
        return pending[pendingPos++] & 0xff;
      }
      bodyLeft--;
    } else {
      if (remaining == 0) {
        return -1;
      }
      remaining--;
    }
    return inputByte();
  }

  public int read(byte[] b, int off, int len) throws IOException {
    if (off < 0 || len < 0 || len > b.length - off) {
      throw new IndexOutOfBoundsException();
    }
    if (len == 0) {
      return 0;
    }
    if (terminated) {
      return -1;
    }
    if (pendingPos < pendingLen) {
      int n = Math.min(len, pendingLen - pendingPos);
      System.arraycopy(pending, pendingPos, b, off, n);
      pendingPos += n;
      peeked = false;
      return n;
    }
    // Bulk reads stay inside a known byte count. At an element boundary the single-byte read is
    // used, so the next header goes through peek.
    int max = indefinite ? bodyLeft : remaining;
    if (max == 0) {
      int c = read();
      if (c < 0) {
        return -1;
      }
      b[off] = (byte) c;
      return 1;
    }
    int n = in.read(b, off, Math.min(len, max));
    if (n < 0) {
      throw new EOFException();
    }
    if (indefinite) {
      bodyLeft -= n;
    } else {
      remaining -= n;
    }
    return n;
  }

  /**
   * Definite length: the bytes left. Indefinite length: at least 1 while
   * there are more elements, otherwise 0.
   **/
  public int available() throws IOException {
    if (terminated) {
      return 0;
    }
    if (!indefinite) {
      return pendingLen - pendingPos + remaining;
    }
    // hasMoreData may take the next header from in, so pending then holds at least one byte.
    return hasMoreData() ? Math.max(1, pendingLen - pendingPos + bodyLeft) : 0;
  }

  /**
   * Whether content is left before the end of this element.
   **/
  public boolean hasMoreData() throws IOException {
    if (terminated) {
      return false;
    }
    if (pendingPos < pendingLen) {
      return true;
    }
    if (!indefinite) {
      return remaining > 0;
    }
    if (ended) {
      return false;
    }
    // With depth above 0 an inner end-of-contents is still to come, so data is left without
    // peeking.
    if (bodyLeft > 0 || depth > 0) {
      return true;
    }
    peek();
    return !ended;
  }

  /**
   * The tag number of the next element, whatever its class, or -1 at the
   * end of the contents.
   **/
  public int getCurrentTag() throws IOException {
    if (!hasMoreData()) {
      return -1;
    }
    // For a definite length hasMoreData does not peek, so the identifier is taken here.
    peek();
    return peekedTag;
  }

  /**
   * Gives the next element the universal class and the given tag number,
   * keeping its constructed bit, length and contents. This is how IMPLICIT
   * tags are read.
   **/
  public void setCurrentTag(int tag) throws IOException {
    if (!hasMoreData()) {
      throw new ASN1FormatException("No element to retag.");
    }
    peek();
    // Example: a constructed [0] (A0) given tag 16 becomes 0x30. Tags of 31 and above put 31 in
    // the first byte, followed by base-128 bytes.
    byte[] id = new byte[tag < 31 ? 1 : 1 + ASN1Utils.lengthBase128(tag)];
    id[0] = (byte) ((pending[pendingPos] & 32) | (tag < 31 ? tag : 31));
    if (tag >= 31) {
      byte[] t = ASN1Utils.toBytesBase128(tag);
      System.arraycopy(t, 0, id, 1, t.length);
    }
    // The new identifier replaces the old one in front of the undelivered rest of the header (the
    // length bytes, for an indefinite length). At least 16 bytes keep room for addPending.
    byte[] p = new byte[Math.max(16, id.length + pendingLen - pendingPos - idLen)];
    System.arraycopy(id, 0, p, 0, id.length);
    System.arraycopy(pending, pendingPos + idLen, p, id.length, pendingLen - pendingPos - idLen);
    // For a definite length the old identifier bytes were already counted off remaining, so a new
    // identifier of another size leaves the length count right.
    pendingLen = id.length + pendingLen - pendingPos - idLen;
    pendingPos = 0;
    pending = p;
    idLen = id.length;
    peekedTag = tag;
  }

  /**
   * Ends this element. Definite length: no byte may be left. Indefinite
   * length: the next item must be the end-of-contents, which is consumed.
   * Does not close the underlying stream.
   * @exception ASN1FormatException if data is left
   **/
  public void terminate() throws IOException {
    if (terminated) {
      return;
    }
    if (!indefinite) {
      if (pendingPos < pendingLen || remaining > 0) {
        throw new ASN1FormatException("leftover data");
      }
    } else if (!ended) {
      if (pendingPos < pendingLen || bodyLeft > 0 || depth > 0) {
        throw new ASN1FormatException("leftover data");
      }
      peek();
      if (!ended) {
        throw new ASN1FormatException("leftover data: no end of contents");
      }
    }
    terminated = true;
  }

  /**
   * As {@link #terminate()}, but if skipRest is true the elements left are
   * skipped first.
   **/
  public void terminate(boolean skipRest) throws IOException {
    if (skipRest) {
      while (hasMoreData()) {
        // The header is read through this stream, so skipped elements still go through the
        // boundary tracking.
        ASN1Header h = new ASN1Header(this);
        h.skipBody(this);
      }
    }
    terminate();
  }
}
