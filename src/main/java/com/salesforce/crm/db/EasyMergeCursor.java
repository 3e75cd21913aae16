/*
 * Merges several cursors into one while keeping the typed and name-based read methods. The
 * constructor checks each input before handing the array to MergeCursor. After that, every
 * TypedDataProvider and EasyCursor call goes to getCurrentCursor, the source cursor the merged
 * position currently falls in, so column names resolve against that source's own columns.
 */
package com.salesforce.crm.db;

import android.database.Cursor;

import com.salesforce.crm.datastore.TypedDataProvider;

import java.util.Calendar;

public class EasyMergeCursor extends MergeCursor implements TypedDataProvider, EasyCursor
{
  public EasyMergeCursor(EasyCursor[] cursors)
  {
    super(verifyCursors(cursors));
  }
  
  /**
   * Each entry must be non-null and a TypedDataProvider. The cast to Cursor adds a third
   * requirement and throws ClassCastException if it fails. An empty array passes and yields an
   * empty Cursor array.
   */
  private static Cursor[] verifyCursors(EasyCursor[] src)
  {
    Cursor[] res = new Cursor[src.length];
    
    for (int i = 0; i < src.length; i++)
    {
      EasyCursor c = src[i];
      if (c == null) throw new NullPointerException("Cursor at index " + i + " is null");
      if (!(c instanceof TypedDataProvider)) throw new IllegalArgumentException("Cursor at index " + i + " to merge must implement TypedDataProvider & EasyCursor interfaces");
      res[i] = (Cursor)c;
    }
    
    return res;
  }

  private TypedDataProvider getTdp()
  {
    // The casts here and in getEc rely on verifyCursors having accepted only inputs that are
    // EasyCursor, TypedDataProvider and Cursor at once.
    return (TypedDataProvider)getCurrentCursor();
  }
  
  private EasyCursor getEc()
  {
    return (EasyCursor)getCurrentCursor();
  }
  
  public boolean hasKey(String key)
  {
    return getTdp().hasKey(key);
  }

  public String stringValue(String key)
  {
    return getTdp().stringValue(key);
  }

  public byte[] blobValue(String key)
  {
    return getTdp().blobValue(key);
  }

  public Boolean boolValue(String key)
  {
    return getTdp().boolValue(key);
  }

  public Integer intValue(String key)
  {
    return getTdp().intValue(key);
  }

  public Double doubleValue(String key)
  {
    return getTdp().doubleValue(key);
  }

  public Calendar dateValue(String key)
  {
    // Date reads go through EasyCursor rather than TypedDataProvider; the same object implements
    // both, so the call reaches the same method.
    return getEc().dateValue(key);
  }

  public Calendar dateTimeValue(String key)
  {
    return getEc().dateTimeValue(key);
  }

  public double getDouble(String column)
  {
    return getEc().getDouble(column);
  }

  public int getInt(String column)
  {
    return getEc().getInt(column);
  }

  public long getLong(String column)
  {
    return getEc().getLong(column);
  }

  public short getShort(String column)
  {
    return getEc().getShort(column);
  }

  public String getString(String column)
  {
    return getEc().getString(column);
  }

  public byte[] getBlob(String column)
  {
    return getEc().getBlob(column);
  }

  public boolean getBoolean(String column)
  {
    return getEc().getBoolean(column);
  }

  public boolean isNull(String column)
  {
    return getEc().isNull(column);
  }
  
  public String getString(String column, String defaultValue)
  {
    // Defaults apply per source: a column missing from the current source yields defaultValue,
    // even if another merged cursor has it.
    return getEc().getString(column, defaultValue);
  }

  public short getShort(String column, short defaultValue)
  {
    return getEc().getShort(column, defaultValue);
  }

  public int getInt(String column, int defaultValue)
  {
    return getEc().getInt(column, defaultValue);
  }

  public long getLong(String column, long defaultValue)
  {
    return getEc().getLong(column, defaultValue);
  }

  public double getDouble(String column, double defaultValue)
  {
    return getEc().getDouble(column, defaultValue);
  }

  public byte[] getBlob(String column, byte[] defaultValue)
  {
    return getEc().getBlob(column, defaultValue);
  }

  public boolean getBoolean(String column, boolean defaultValue)
  {
    return getEc().getBoolean(column, defaultValue);
  }
}
