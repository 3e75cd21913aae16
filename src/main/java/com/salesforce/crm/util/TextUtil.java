/*
 * String helpers: splitting at the first occurrence of a character, checking for all digits,
 * backslash-escaping SOSL or SOQL reserved characters, keeping a string's last characters, and
 * repeating a string.
 */
package com.salesforce.crm.util;

import java.util.Arrays;

public class TextUtil {
  /**
   * Sorted once at class load so that escape can find reserved characters with binary search.
   */
  private static final char[] soslReserved = makeSortedChars("?&|!{}[]()^~*:\\\"'+-");
  private static final char[] soqlReserved = makeSortedChars("\\\"\'");

  /**
   * Splits only at the first match, so split("a=b=c", '=') gives ["a", "b=c"]. No match, or null
   * input, gives a one-element array holding s.
   */
  public static String[] split(String s, char atChar) {
    if (s == null) {
      return new String[] { s };
    }
    int loc = s.indexOf(atChar);
    return loc == -1 ? new String[] { s } 
        : new String[] { s.substring(0, loc), s.substring(loc + 1) };
  }
  
  /**
   * Leading and trailing whitespace is ignored, and null, empty or blank input gives false.
   */
  public static boolean isAllDigits(String s) {
    boolean all = false;
    if (s != null) {
      s = s.trim();
      final int length = s.length();
      if (length != 0) {
        all = true;
        for (int i = 0; i < length; i++) {
          if (!Character.isDigit(s.charAt(i))) {
            return false;
          }
        }
      }
    }
    return all;
  }

  private static char[] makeSortedChars(String special) {
    char[] arr = special.toCharArray();
    Arrays.sort(arr);
    return arr;
  }

  public static CharSequence escapeSOSLReservedChars(String src) {
    if (src == null) return src;
    return escape(src, soslReserved);
  }

  public static CharSequence escapeSOQLReservedChars(String src) {
    if (src == null) return src;
    return escape(src, soqlReserved);
  }

  private static CharSequence escape(String src, char[] toEscape) {
    final StringBuffer sb = new StringBuffer(src.length());
    for (int i = 0, n = src.length(); i < n; i++) {
      char ch = src.charAt(i);
      // Each reserved character gets one backslash in front, so for SOSL "a*b" becomes "a\*b".
      if (Arrays.binarySearch(toEscape, ch) >= 0) {
        sb.append('\\');
      }
      sb.append(ch);
    }
    return sb;
  }

  /**
   * Keeps the last maxLength characters, so truncRight("abcdef", 4) gives "cdef".
   */
  public static String truncRight(String s, int maxLength) {
    if (s == null) {
      return s;
    }
    if (s.length() > maxLength) {
      s = s.substring(s.length() - maxLength);
    }
    return s;
  }

  /**
   * A zero or negative count returns an empty string without reading s.
   */
  public static String repeat(String s, int count) {
    if (count > 0) {
      StringBuilder sb = new StringBuilder(s.length() * count);
      while (count-- > 0) {
        sb.append(s);
      }
      return sb.toString();
    } else {
      return "";
    }
  }

}  // TextUtil
