/*
 * Name-based column reads for a cursor: plain getters that resolve the column by name, date and
 * date-time reads, and overloads that fall back to a caller-given default.
 */
package com.salesforce.crm.db;

import java.util.Calendar;

public interface EasyCursor
{
  public String getString(String column);
  public short getShort(String column);
  public int getInt(String column);
  public long getLong(String column);
  public double getDouble(String column);
  public boolean getBoolean(String column);
  public byte[] getBlob(String column);
  public boolean isNull(String column);
  
  public Calendar dateValue(String columnName);
  public Calendar dateTimeValue(String columnName);
  
  /**
   * EasyCursorImpl returns defaultValue only when the column name is absent, not when the stored
   * value is NULL.
   */
  public String getString(String column, String defaultValue);
  public short getShort(String column, short defaultValue);
  public int getInt(String column, int defaultValue);
  public long getLong(String column, long defaultValue);
  public double getDouble(String column, double defaultValue);
  public byte[] getBlob(String column, byte[] defaultValue);
  public boolean getBoolean(String column, boolean defaultValue);
}
