package com.salesforce.crm.db;

import android.database.Cursor;

/**
 * android.database.MergeCursor that keeps its cursors, so subclasses can reach the one holding the
 * current row.
 */
public class MergeCursor extends android.database.MergeCursor
{
  private final Cursor[] cursors;

  public MergeCursor(Cursor[] cursors)
  {
    super(cursors);
    this.cursors = cursors;
  }

  /**
   * The cursor holding the current row; before the first row this is the first non-null cursor,
   * after the last row null.
   */
  protected Cursor getCurrentCursor()
  {
    int pos = getPosition();
    for (Cursor c : cursors)
    {
      if (c == null) continue;
      int n = c.getCount();
      if (pos < n) return c;
      pos -= n;
    }
    return null;
  }
}
