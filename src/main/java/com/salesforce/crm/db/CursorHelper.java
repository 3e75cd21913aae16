/*
 * Wraps an Android Cursor so rows can be read by column name, with typed and defaulted getters
 * layered on top. Plain Cursor methods are forwarded unchanged to the wrapped cursor. Name lookups
 * go through getColumnIndex, which caches each found index in a map. The EasyCursorImpl and
 * CursorTypedDataProviderImpl helpers are built around this wrapper rather than the raw cursor, so
 * their lookups share that cache. Subclasses can change how names resolve by overriding
 * findColumnIndex, or seed the cache with addCachedColumnNameLookup.
 */
package com.salesforce.crm.db;

import android.content.ContentResolver;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;

import com.google.common.collect.Maps;
import com.salesforce.crm.datastore.TypedDataProvider;
import com.salesforce.crm.util.AXMLog;
import com.salesforce.crm.util.DateUtil;

import java.util.Calendar;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CursorHelper implements Cursor, EasyCursor, TypedDataProvider
{
  protected static final Logger logger = AXMLog.getLogger(CursorHelper.class);

  /**
   * Protected so subclasses can reach the wrapped cursor directly, bypassing the name cache.
   */
  protected final Cursor src;
  /**
   * Column-name to index cache filled by getColumnIndex and addCachedColumnNameLookup; nothing
   * here removes entries, so they hold for the life of this wrapper.
   */
  private final Map<String,Integer> cols;
  private final CursorTypedDataProviderImpl td;
  private final EasyCursorImpl easy;
    
    public CursorHelper(Cursor src)
    {
      // Double wrapping still proceeds, adding a second cache and forwarding layer; the Throwable
      // is passed so the log records the caller's stack trace.
      if (src instanceof CursorHelper) logger.log(Level.WARNING, "CursorHelper wrapping a CursorHelper", new Throwable());
      this.src = src;
      this.cols = Maps.newHashMap();
      // Both helpers receive this wrapper, not src, so their calls to getColumnIndex and
      // getColumnIndexOrThrow go through the cache.
      this.td = new CursorTypedDataProviderImpl(this);
      this.easy = new EasyCursorImpl(this);
    }
    
    /**
     * Name-based getters forward to EasyCursorImpl, which resolves the name back through this
     * class's cached lookup.
     */
    public String getString(String column)
    {
      return easy.getString(column);
    }
    
    public short getShort(String column)
    {
      return easy.getShort(column);
    }
    
    public int getInt(String column)
    {
      return easy.getInt(column);
    }
    
    public long getLong(String column)
    {
      return easy.getLong(column);
    }
    
    public double getDouble(String column)
    {
      return easy.getDouble(column);
    }

    public boolean getBoolean(String column)
    {
      return easy.getBoolean(column);
    }
    
    public byte[] getBlob(String column)
    {
      return easy.getBlob(column);
    }
    
    public boolean isNull(String column)
    {
      return easy.isNull(column);
    }
    
    public Calendar getDateValue(String columnName)
    {
        // Gives the same result as dateValue(String), which reaches DateUtil through the
        // typed-data helper; an unknown name throws IllegalArgumentException from
        // getColumnIndexOrThrow.
        return DateUtil.dateValue(this, getColumnIndexOrThrow(columnName));
    }
    
    public Calendar getDateTimeValue(String columnName)
    {
        return DateUtil.dateTimeValue(this, getColumnIndexOrThrow(columnName));
    }
    

    /**
     * The defaulted overloads return defaultValue only when the column name is unknown; a column
     * that exists but holds NULL is still read from the cursor.
     */
    public String getString(String column, String defaultValue)
    {
      return easy.getString(column, defaultValue);
    }

    public short getShort(String column, short defaultValue)
    {
      return easy.getShort(column, defaultValue);
    }

    public int getInt(String column, int defaultValue)
    {
      return easy.getInt(column, defaultValue);
    }

    public long getLong(String column, long defaultValue)
    {
      return easy.getLong(column, defaultValue);
    }

    public double getDouble(String column, double defaultValue)
    {
      return easy.getDouble(column, defaultValue);
    }

    public byte[] getBlob(String column, byte[] defaultValue)
    {
      return easy.getBlob(column, defaultValue);
    }

    public boolean getBoolean(String column, boolean defaultValue)
    {
      return easy.getBoolean(column, defaultValue);
    }
    
    /**
     * Closing the wrapper closes the wrapped cursor; the name cache is left untouched.
     */
    public void close()
    {
      src.close();
    }

    public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer)
    {
      src.copyStringToBuffer(columnIndex, buffer);
    }

    public void deactivate()
    {
      src.deactivate();
    }

    public int getColumnCount()
    {
      return src.getColumnCount();
    }

    /**
     * Uncached lookup used on a cache miss; overriding it changes how every name-based read
     * resolves, since they all pass through getColumnIndex.
     */
    protected int findColumnIndex(String columnName)
    {
      return src.getColumnIndex(columnName);
    }
    
    /**
     * Returns the cached index if there is one, otherwise asks findColumnIndex. Only hits (index
     * above -1) are stored, so a missing name is looked up again on every call and keeps returning
     * -1. Example: if "name" is column 2, the first call stores 2 and later calls return 2 from
     * the map.
     */
    public int getColumnIndex(String columnName)
    {
      Integer i = cols.get(columnName);
      if (i == null)
      {
        i = findColumnIndex(columnName);
        if (i > -1) cols.put(columnName, i);
      }
      return i;
    }
    
    protected void addCachedColumnNameLookup(String columnName, int columnIndex)
    {
      // The given index is stored without checking it against the wrapped cursor's columns, and it
      // replaces any earlier entry for that name.
      cols.put(columnName, columnIndex);
    }
    
    public int getColumnIndexOrThrow(String columnName) throws IllegalArgumentException
    {
      // Builds on getColumnIndex and so shares its cache; any negative index becomes an
      // IllegalArgumentException that names the column.
      int i = getColumnIndex(columnName);
      if (i < 0) throw new IllegalArgumentException("column '" + columnName + "' does not exist");
      return i;
    }

    public String getColumnName(int columnIndex)
    {
      return src.getColumnName(columnIndex);
    }

    public String[] getColumnNames()
    {
      return src.getColumnNames();
    }

    public int getCount()
    {
      return src.getCount();
    }

    public Bundle getExtras()
    {
      return src.getExtras();
    }

    public void setExtras(Bundle extras)
    {
      src.setExtras(extras);
    }

    public Uri getNotificationUri()
    {
      return src.getNotificationUri();
    }

    /**
     * Index-based reads bypass the name cache and go straight to the wrapped cursor.
     */
    public byte[] getBlob(int columnIndex)
    {
      return src.getBlob(columnIndex);
    }

    public double getDouble(int columnIndex)
    {
      return src.getDouble(columnIndex);
    }

    public float getFloat(int columnIndex)
    {
      return src.getFloat(columnIndex);
    }

    public int getInt(int columnIndex)
    {
      return src.getInt(columnIndex);
    }

    public long getLong(int columnIndex)
    {
      return src.getLong(columnIndex);
    }

    public short getShort(int columnIndex)
    {
      return src.getShort(columnIndex);
    }

    public String getString(int columnIndex)
    {
      return src.getString(columnIndex);
    }

    public int getType(int columnIndex)
    {
      return src.getType(columnIndex);
    }

    public boolean isNull(int columnIndex)
    {
      return src.isNull(columnIndex);
    }

    public int getPosition()
    {
      return src.getPosition();
    }

    public boolean getWantsAllOnMoveCalls()
    {
      return src.getWantsAllOnMoveCalls();
    }

    public boolean isAfterLast()
    {
      return src.isAfterLast();
    }

    public boolean isBeforeFirst()
    {
      return src.isBeforeFirst();
    }

    public boolean isClosed()
    {
      return src.isClosed();
    }

    public boolean isFirst()
    {
      return src.isFirst();
    }

    public boolean isLast()
    {
      return src.isLast();
    }

    public boolean move(int offset)
    {
      // Moving between rows leaves the cache valid, because it maps names to column positions, not
      // to row data.
      return src.move(offset);
    }

    public boolean moveToFirst()
    {
      return src.moveToFirst();
    }

    public boolean moveToLast()
    {
      return src.moveToLast();
    }

    public boolean moveToNext()
    {
      return src.moveToNext();
    }

    public boolean moveToPosition(int position)
    {
      return src.moveToPosition(position);
    }

    public boolean moveToPrevious()
    {
      return src.moveToPrevious();
    }

    public void registerContentObserver(ContentObserver observer)
    {
      src.registerContentObserver(observer);
    }

    public void registerDataSetObserver(DataSetObserver observer)
    {
      src.registerDataSetObserver(observer);
    }

    public boolean requery()
    {
      return src.requery();
    }

    public Bundle respond(Bundle extras)
    {
      return src.respond(extras);
    }

    public void setNotificationUri(ContentResolver cr, Uri uri)
    {
      src.setNotificationUri(cr, uri);
    }

    public void unregisterContentObserver(ContentObserver observer)
    {
      src.unregisterContentObserver(observer);
    }

    public void unregisterDataSetObserver(DataSetObserver observer)
    {
      src.unregisterDataSetObserver(observer);
    }
    
    /**
     * TypedDataProvider methods forward to CursorTypedDataProviderImpl, which returns null for SQL
     * NULL in the boolean, integer and double reads and throws for unknown keys.
     */
    public boolean hasKey(String key)
    {
      return td.hasKey(key);
    }
    
    public String stringValue(String key)
    {
      return td.stringValue(key);
    }
    public byte[] blobValue(String key)
    {
      return td.blobValue(key);
    }
    
    public Boolean boolValue(String key)
    {
      return td.boolValue(key);
    }
    
    public Integer intValue(String key)
    {
      return td.intValue(key);
    }
    
    public Double doubleValue(String key)
    {
      return td.doubleValue(key);
    }
    
    /**
     * This method also serves EasyCursor.dateValue, because both interfaces declare the same
     * signature.
     */
    public Calendar dateValue(String key)
    {
      return td.dateValue(key);
    }
    
    public Calendar dateTimeValue(String key)
    {
      return td.dateTimeValue(key);
    }
}
