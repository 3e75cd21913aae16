/*
 * Splits a row on commas without breaking inside quotes, then returns each field with one outer
 * pair of double quotes removed and backslash escapes undone.
 */
package com.salesforce.crm.util;

public class CsvReader extends QuotedStringIterator {

  public CsvReader(String row) {
    super(row, ',');
  }

  @Override
  public String next() {
    return unquote(super.next());
  }

  private String unquote(String s) {
    if (s == null) {
      return null;
    }
    if (s.startsWith("\"") && s.endsWith("\"")) {
      s = s.substring(1, s.length() - 1);
    }
    s = s.replace("\\\"", "\"");
    return s.replace("\\\\", "\\");
  }
}
