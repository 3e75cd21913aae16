package com.salesforce.crm.db;

import android.database.Cursor;

import com.google.common.collect.Lists;
import com.salesforce.crm.activities.detail.SerializerUtil;
import com.salesforce.crm.datastore.FieldPath;
import com.salesforce.crm.datastore.FieldPathElement;
import com.salesforce.crm.datastore.FieldPaths;
import com.salesforce.crm.datastore.SCObject;
import com.salesforce.crm.udas.Record;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;

/**
 * Cursor over rows that hold a serialized Record in a blob column (e.g. server search results).
 * The list columns the query does not select are served from the row's Record: each column named
 * by an alias of the display columns (the given ones, or the object's list view columns when none
 * are given) or of the object's support columns. Their indexes follow the query's own columns.
 */
public class SerializedRecordCursorHelper extends CursorHelper
{
  private final String blobColumn;
  private final int srcColumnCount;
  private final List<FieldPath> served;
  private final String[] columnNames;

  private int recordPosition = -1;
  private Record record;

  public SerializedRecordCursorHelper(CursorHelper cursor, String blobColumn, SCObject type, FieldPaths displayColumns)
  {
    // The inner cursor is taken over directly, so there is one layer of forwarding.
    super(cursor.src);
    this.blobColumn = blobColumn;
    this.srcColumnCount = src.getColumnCount();
    this.served = Lists.newArrayList();
    FieldPaths cols = FieldPaths.combine(displayColumns != null ? displayColumns : type.getListViewDisplayColumns(),
        type.getListViewSupportColumns());
    List<String> names = Lists.newArrayList(src.getColumnNames());
    if (cols != null)
    {
      for (FieldPath p : cols)
      {
        String alias = p.getAlias();
        if (alias != null && !names.contains(alias))
        {
          names.add(alias);
          served.add(p);
        }
      }
    }
    this.columnNames = names.toArray(new String[names.size()]);
  }

  @Override
  protected int findColumnIndex(String columnName)
  {
    int i = super.findColumnIndex(columnName);
    if (i < 0)
    {
      for (int j = 0; j < served.size(); j++)
      {
        if (served.get(j).getAlias().equals(columnName)) return srcColumnCount + j;
      }
    }
    return i;
  }

  @Override
  public int getColumnCount()
  {
    return columnNames.length;
  }

  @Override
  public String getColumnName(int columnIndex)
  {
    return columnNames[columnIndex];
  }

  @Override
  public String[] getColumnNames()
  {
    return columnNames.clone();
  }

  /**
   * The Record of the current row, read once per position; null when the blob is empty or cannot
   * be read.
   */
  private Record getRecord()
  {
    int pos = src.getPosition();
    if (pos != recordPosition)
    {
      recordPosition = pos;
      try
      {
        record = SerializerUtil.deserializeRecord(src, blobColumn);
      }
      catch (IOException ex)
      {
        logger.log(Level.WARNING, "Unable to read the record of row " + pos, ex);
        record = null;
      }
      catch (ClassNotFoundException ex)
      {
        logger.log(Level.WARNING, "Unable to read the record of row " + pos, ex);
        record = null;
      }
    }
    return record;
  }

  /**
   * The value of a served column as the data tables hold it (Integer, Double, Long millis, String,
   * byte[]), or null.
   */
  private Object servedValue(int columnIndex)
  {
    Record r = getRecord();
    if (r == null) return null;
    FieldPathElement first = served.get(columnIndex - srcColumnCount).getPath().get(0);
    return first.isField() ? first.getField().getValueFromRecord(r) : r.get(first.getName());
  }

  private Number servedNumber(int columnIndex)
  {
    Object v = servedValue(columnIndex);
    return v instanceof Number ? (Number)v : Integer.valueOf(0);
  }

  @Override
  public String getString(int columnIndex)
  {
    if (columnIndex < srcColumnCount) return super.getString(columnIndex);
    Object v = servedValue(columnIndex);
    return v == null ? null : v.toString();
  }

  @Override
  public short getShort(int columnIndex)
  {
    return columnIndex < srcColumnCount ? super.getShort(columnIndex) : servedNumber(columnIndex).shortValue();
  }

  @Override
  public int getInt(int columnIndex)
  {
    return columnIndex < srcColumnCount ? super.getInt(columnIndex) : servedNumber(columnIndex).intValue();
  }

  @Override
  public long getLong(int columnIndex)
  {
    return columnIndex < srcColumnCount ? super.getLong(columnIndex) : servedNumber(columnIndex).longValue();
  }

  @Override
  public float getFloat(int columnIndex)
  {
    return columnIndex < srcColumnCount ? super.getFloat(columnIndex) : servedNumber(columnIndex).floatValue();
  }

  @Override
  public double getDouble(int columnIndex)
  {
    return columnIndex < srcColumnCount ? super.getDouble(columnIndex) : servedNumber(columnIndex).doubleValue();
  }

  @Override
  public byte[] getBlob(int columnIndex)
  {
    if (columnIndex < srcColumnCount) return super.getBlob(columnIndex);
    Object v = servedValue(columnIndex);
    return v instanceof byte[] ? (byte[])v : null;
  }

  @Override
  public boolean isNull(int columnIndex)
  {
    return columnIndex < srcColumnCount ? super.isNull(columnIndex) : servedValue(columnIndex) == null;
  }

  @Override
  public int getType(int columnIndex)
  {
    if (columnIndex < srcColumnCount) return super.getType(columnIndex);
    Object v = servedValue(columnIndex);
    if (v == null) return Cursor.FIELD_TYPE_NULL;
    if (v instanceof Integer || v instanceof Long) return Cursor.FIELD_TYPE_INTEGER;
    if (v instanceof Number) return Cursor.FIELD_TYPE_FLOAT;
    if (v instanceof byte[]) return Cursor.FIELD_TYPE_BLOB;
    return Cursor.FIELD_TYPE_STRING;
  }
}
