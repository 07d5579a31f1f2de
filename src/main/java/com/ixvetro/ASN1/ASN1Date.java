/*
 * Encodes and decodes the UTCTime and GeneralizedTime ASN.1 time types, keeping the exact text so
 * that a decoded time re-encodes byte for byte. Building from a Date formats it in UTC to whole
 * seconds. Reading checks the header, then parse turns the text into a Date, applying any +hhmm or
 * -hhmm offset. The header is rebuilt from the tag and the text length on each output or length
 * call.
 */
package com.ixvetro.ASN1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * This class represents the UTCTime (universal tag 23) and GeneralizedTime
 * (universal tag 24) types of ASN1.
 **/
public class ASN1Date implements ASN1TaggedObject {

  private int tag;
  /**
   * The text of the value, as read or as encoded.
   **/
  private String text;
  private Date value;

  /**
   * Encodes d in UTC, without fractional seconds, as GeneralizedTime
   * (yyyyMMddHHmmssZ) if generalizedTime is true, otherwise as UTCTime
   * (yyMMddHHmmssZ).
   **/
  public ASN1Date(Date d, boolean generalizedTime) {
    // The tag stays 23 or 24 and picks both the header tag and the label printed by toString.
    tag = generalizedTime ? 24 : 23;
    SimpleDateFormat f = new SimpleDateFormat(
        generalizedTime ? "yyyyMMddHHmmss'Z'" : "yyMMddHHmmss'Z'", Locale.US);
    f.setTimeZone(TimeZone.getTimeZone("UTC"));
    text = f.format(d);
    // Drops the milliseconds so that getValue matches the encoded text; floorMod rounds down even
    // before 1970, e.g. -1500 ms gives -2000, where % would give -1000.
    value = new Date(d.getTime() - Math.floorMod(d.getTime(), 1000L));
  }

  /**
   * Encodes d as GeneralizedTime.
   **/
  public ASN1Date(Date d) {
    this(d, true);
  }

  public ASN1Date(InputStream in) throws IOException {
    input(in);
  }

  public Date getValue() {
    return value;
  }

  /**
   * Reads a UTCTime or a GeneralizedTime.
   **/
  public static Date inputValue(InputStream in) throws IOException {
    return new ASN1Date(in).getValue();
  }

  public void input(InputStream in) throws IOException {
    ASN1Header h = new ASN1Header(in);
    h.checkTagClass(0);
    h.checkEncodingMethod(0);
    if (h.getTag() != 23 && h.getTag() != 24) {
      throw new ASN1FormatException("Got tag " + h.getTag() + " instead of a time.");
    }
    String s = new String(h.readBody(in), "ISO-8859-1");
    // Parsing runs before tag and text are assigned, so a malformed value throws and leaves the
    // old fields unchanged.
    value = parse(s, h.getTag() == 24);
    tag = h.getTag();
    text = s;
  }

  /**
   * UTCTime YYMMDDhhmm[ss](Z|+-hhmm), YY below 50 meaning 20YY;
   * GeneralizedTime YYYYMMDDhh[mm[ss[.f*]]](Z|+-hhmm|none for UTC).
   **/
  private static Date parse(String s, boolean generalized) throws ASN1FormatException {
    try {
      int pos = 0;
      int year;
      if (generalized) {
        year = Integer.parseInt(digits(s, 0, 4));
        pos = 4;
      } else {
        year = Integer.parseInt(digits(s, 0, 2));
        // Two-digit years use a fixed window: 49 gives 2049 and 50 gives 1950.
        year += year < 50 ? 2000 : 1900;
        pos = 2;
      }
      int month = Integer.parseInt(digits(s, pos, 2));
      int day = Integer.parseInt(digits(s, pos + 2, 2));
      int hour = Integer.parseInt(digits(s, pos + 4, 2));
      pos += 6;
      int minute = 0;
      int second = 0;
      int millis = 0;
      // UTCTime always has minutes; GeneralizedTime may stop after the hour, with minutes and
      // seconds then 0.
      if (!generalized || isDigit(s, pos)) {
        minute = Integer.parseInt(digits(s, pos, 2));
        pos += 2;
        if (isDigit(s, pos)) {
          second = Integer.parseInt(digits(s, pos, 2));
          pos += 2;
          if (generalized && pos < s.length() && (s.charAt(pos) == '.' || s.charAt(pos) == ',')) {
            int start = ++pos;
            while (isDigit(s, pos)) {
              pos++;
            }
            if (pos == start) {
              throw new ASN1FormatException("Invalid time: " + s);
            }
            // Pads or cuts the fraction to three digits of milliseconds: ".5" gives 500 and
            // ".1234" gives 123.
            String frac = (s.substring(start, pos) + "00").substring(0, 3);
            millis = Integer.parseInt(frac);
          }
        }
      }
      int offset = 0;
      if (pos < s.length()) {
        char c = s.charAt(pos);
        if (c == 'Z' && pos + 1 == s.length()) {
          pos++;
        } else if ((c == '+' || c == '-') && pos + 5 == s.length()) {
          int oh = Integer.parseInt(digits(s, pos + 1, 2));
          int om = Integer.parseInt(digits(s, pos + 3, 2));
          // Converts the offset to milliseconds of local time ahead of UTC; it is subtracted on
          // return, e.g. "1000+0130" gives 5,400,000, so the result is 08:30 UTC.
          offset = (oh * 60 + om) * 60000 * (c == '-' ? -1 : 1);
        } else {
          throw new ASN1FormatException("Invalid time: " + s);
        }
      } else if (!generalized) {
        throw new ASN1FormatException("Invalid time: " + s);
      }
      // Allows a second of 60 so that a leap second is not rejected.
      if (month < 1 || month > 12 || day < 1 || day > 31 || hour > 23 || minute > 59
          || second > 60) {
        throw new ASN1FormatException("Invalid time: " + s);
      }
      Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
      cal.clear();
      cal.set(year, month - 1, day, hour, minute, second);
      cal.set(Calendar.MILLISECOND, millis);
      return new Date(cal.getTimeInMillis() - offset);
    } catch (NumberFormatException e) {
      throw new ASN1FormatException("Invalid time: " + s);
    }
  }

  private static boolean isDigit(String s, int pos) {
    return pos < s.length() && s.charAt(pos) >= '0' && s.charAt(pos) <= '9';
  }

  private static String digits(String s, int pos, int n) throws ASN1FormatException {
    for (int i = pos; i < pos + n; i++) {
      if (!isDigit(s, i)) {
        throw new ASN1FormatException("Invalid time: " + s);
      }
    }
    return s.substring(pos, pos + n);
  }

  private ASN1Header makeHeader() {
    // The length counts chars because output writes one byte per char; the text comes from
    // ISO-8859-1 or from formatted digits, so each char fits one byte.
    return new ASN1Header(tag, 0, 0, text.length());
  }

  public void output(OutputStream out) throws IOException {
    makeHeader().output(out);
    for (int i = 0, n = text.length(); i < n; i++) {
      // OutputStream.write(int) keeps only the low eight bits of each char.
      out.write(text.charAt(i));
    }
  }

  public int length() {
    return makeHeader().totalLength();
  }

  public String toString() {
    return (tag == 24 ? "GeneralizedTime " : "UTCTime ") + text;
  }
}
