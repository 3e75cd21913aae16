/*
 * Key-based typed reads (string, bytes, boolean, integer, double, date, date-time), with hasKey to
 * test whether a key exists.
 */
package com.salesforce.crm.datastore;

import java.util.Calendar;

public interface TypedDataProvider
{
  public boolean hasKey(String key);
  public String stringValue(String key);
  public byte[] blobValue(String key);
  public Boolean boolValue(String key);
  public Integer intValue(String key);
  public Double doubleValue(String key);
  public Calendar dateValue(String key);
  public Calendar dateTimeValue(String key);
}
