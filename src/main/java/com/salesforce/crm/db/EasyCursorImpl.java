/*
 * Implements name-based reads over any Cursor by resolving the column name to an index, then
 * reading that index from the same cursor. When the cursor is a CursorHelper, these lookups hit
 * its cached name map.
 */
package com.salesforce.crm.db;

import android.database.Cursor;

import com.salesforce.crm.util.DateUtil;

import java.util.Calendar;

public class EasyCursorImpl implements EasyCursor
{
  private final Cursor src;
  
  public EasyCursorImpl(Cursor src)
  {
    this.src = src;
  }

  public String getString(String column)
  {
    // getString, getShort and the two date reads use getColumnIndexOrThrow, so an unknown name
    // throws IllegalArgumentException.
    return src.getString(src.getColumnIndexOrThrow(column));
  }
  
  public short getShort(String column)
  {
    return src.getShort(src.getColumnIndexOrThrow(column));
  }
  
  public int getInt(String column)
  {
    // getInt, getLong, getDouble, getBoolean, getBlob and isNull use getColumnIndex instead, so an
    // unknown name passes -1 to the cursor, and the outcome depends on that cursor.
    return src.getInt(src.getColumnIndex(column));
  }
  
  public long getLong(String column)
  {
    return src.getLong(src.getColumnIndex(column));
  }
  
  public double getDouble(String column)
  {
    return src.getDouble(src.getColumnIndex(column));
  }

  public boolean getBoolean(String column)
  {
    // Any value above zero counts as true: 1 gives true, while 0 or -1 give false.
    return src.getInt(src.getColumnIndex(column)) > 0;
  }
  
  public byte[] getBlob(String column)
  {
    return src.getBlob(src.getColumnIndex(column));
  }
  
  public boolean isNull(String column)
  {
    return src.isNull(src.getColumnIndex(column));
  }
  
  public Calendar dateValue(String columnName)
  {
    return DateUtil.dateValue(src, src.getColumnIndexOrThrow(columnName));
  }
  
  public Calendar dateTimeValue(String columnName)
  {
    return DateUtil.dateTimeValue(src, src.getColumnIndexOrThrow(columnName));
  }
    

  public String getString(String column, String defaultValue)
  {
    // A lookup result of -1 means the name is absent and the default is returned; a present column
    // is read even if its value is NULL.
    int i = src.getColumnIndex(column);
    return i > -1 ? src.getString(i) : defaultValue;
  }

  public short getShort(String column, short defaultValue)
  {
    int i = src.getColumnIndex(column);
    return i > -1 ? src.getShort(i) : defaultValue;
  }

  public int getInt(String column, int defaultValue)
  {
    int i = src.getColumnIndex(column);
    return i > -1 ? src.getInt(i) : defaultValue;
  }

  public long getLong(String column, long defaultValue)
  {
    int i = src.getColumnIndex(column);
    return i > -1 ? src.getLong(i) : defaultValue;
  }

  public double getDouble(String column, double defaultValue)
  {
    int i = src.getColumnIndex(column);
    return i > -1 ? src.getDouble(i) : defaultValue;
  }

  public byte[] getBlob(String column, byte[] defaultValue)
  {
    int i = src.getColumnIndex(column);
    return i > -1 ? src.getBlob(i) : defaultValue;
  }

  public boolean getBoolean(String column, boolean defaultValue)
  {
    int i = src.getColumnIndex(column);
    return i > -1 ? src.getInt(i) > 0 : defaultValue;
  }
}
