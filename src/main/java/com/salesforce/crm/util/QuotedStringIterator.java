package com.salesforce.crm.util;

import java.util.Iterator;

/**
 * Supports parsing a String containing delimited, possibly quoted fields. Embedded quotes are
 * honored, and delimiters within fields are ignored.
 */
public class QuotedStringIterator implements Iterator<String> {
  private final String src;
  private int position = 0;
  private final char delim;

  public QuotedStringIterator(String src, char delim) {
    this.src = src;
    this.delim = delim;
  }

  /*
   * (non-Javadoc)
   * @see java.util.Iterator#hasNext()
   */
  @Override
  public boolean hasNext() {
    // A null source yields no fields.
    return src != null && position < src.length();
  }

  /*
   * (non-Javadoc)
   * @see java.util.Iterator#next()
   */
  @Override
  public String next() {
    // Returns the text up to the next delimiter that is outside quotes. Quote characters stay in
    // the field. Returns null when exhausted.
    if (hasNext()) {
      int saved = position;
      final char EOF = (char) 0;
      char inquote = EOF;
      char prev = EOF;
      char c;
      do {
        c = src.charAt(position);
        if (c == delim && inquote == EOF) {
          // The increment skips the delimiter so the next call starts after it.
          return src.substring(saved, position++);
        }

        // Either quote kind opens a quote, but only the same kind closes it. A quote after a
        // backslash never toggles.
        if ( c == '\'' || c == '"' ) {
          if ( prev != '\\' ) {
            if ( inquote == EOF ) {
              //open quote
              inquote = c;
            } else if (c == inquote) {
              //end quote
              inquote = EOF;            }
          }
        }
        prev = c;
        position++;
      } while (position < src.length());
      // A trailing delimiter gives no empty last field, since position then equals the length.
      return src.substring(saved, position++);
    }
    return null;
  }

  /*
   * (non-Javadoc)
   * @see java.util.Iterator#remove()
   */
  @Override
  public void remove() {
    throw new UnsupportedOperationException();
  }

}
