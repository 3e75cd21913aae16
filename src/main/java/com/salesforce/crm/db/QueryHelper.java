/*
 * Runs single-value queries, reading column 0 of the first row, or returning a default when there
 * are no rows.
 */
package com.salesforce.crm.db;

import android.database.Cursor;

import com.salesforce.crm.datastore.Database;

public class QueryHelper
{
  public static long countQuery(Database db, long defaultValue, String sql, String... binds)
  {
    Cursor c = db.query(sql, binds);
    try
    {
      return c.moveToFirst() ? c.getLong(0) : defaultValue;
    }
    finally
    {
      // The finally block closes the cursor even if reading throws.
      c.close();
    }
  }
  
  public static String stringQuery(Database db, String defaultValue, String sql, String... binds)
  {
    Cursor c = db.query(sql, binds);
    try
    {
      return c.moveToFirst() ? c.getString(0) : defaultValue;
    }
    finally
    {
      c.close();
    }
  }
  
  public static boolean tableExists(Database db, String name)
  {
    // sqlite_master lists SQLite schema objects; a count above zero means a table with exactly
    // this name exists.
    return QueryHelper.countQuery(db, 0, "select count(name) from sqlite_master where type='table' and name=?", name) > 0;
  }
}
