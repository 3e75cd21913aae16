/*
 * Reads typed values from a cursor by column name, returning boxed values so that SQL NULL comes
 * back as null for the boolean, integer and double reads. Each read except hasKey resolves the
 * name with getColumnIndexOrThrow, so an unknown key fails rather than reading some other column;
 * hasKey lets callers test first.
 */
package com.salesforce.crm.db;

import android.database.Cursor;

import com.salesforce.crm.datastore.TypedDataProvider;
import com.salesforce.crm.util.DateUtil;

import java.util.Calendar;

public class CursorTypedDataProviderImpl implements TypedDataProvider
{
  private final Cursor src;
  
  public CursorTypedDataProviderImpl(Cursor src)
  {
    this.src = src;
  }
    
    public boolean hasKey(String key)
    {
      return src.getColumnIndex(key) >  -1;
    }
    
    public String stringValue(String key)
    {
      // There is no NULL check here; whatever the cursor returns for a NULL string or blob is
      // passed through.
      return src.getString(src.getColumnIndexOrThrow(key));
    }
    public byte[] blobValue(String key)
    {
      return src.getBlob(src.getColumnIndexOrThrow(key));
    }
    
    public Boolean boolValue(String key)
    {
      int col = src.getColumnIndexOrThrow(key);
      // Any stored integer above zero is true: 1 or 5 give true, 0 or -1 give false.
      return src.isNull(col) ? null : Boolean.valueOf(src.getInt(col) > 0);
    }
    
    public Integer intValue(String key)
    {
      int col = src.getColumnIndexOrThrow(key);
      return src.isNull(col) ? null : Integer.valueOf(src.getInt(col));
    }
    
    public Double doubleValue(String key)
    {
      int col = src.getColumnIndexOrThrow(key);
      return src.isNull(col) ? null : Double.valueOf(src.getDouble(col));
    }
    
    public Calendar dateValue(String key)
    {
        return DateUtil.dateValue(src, src.getColumnIndexOrThrow(key));
    }
    
    public Calendar dateTimeValue(String key)
    {
        return DateUtil.dateTimeValue(src, src.getColumnIndexOrThrow(key));
    }
}
