/*
 * SQL database abstraction for the datastore: queries return a CursorHelper, statements take
 * positional binds as varargs or a collection, and transactions follow begin, mark successful,
 * then end.
 */
package com.salesforce.crm.datastore;

import android.content.ContentValues;

import com.salesforce.crm.db.CursorHelper;

import java.util.Collection;

public interface Database {
	public boolean isOpen();
	
	public CursorHelper query(String sql, Collection<String> binds);
	public CursorHelper query(String sql, String ... binds);
	
	public void execSQL(String sql);
	public void execSQL(String sql, Object ... binds);
	public void execSQL(String sql, Collection<Object> binds);
	
	public long insertOrThrow(String table, String nullColumnHack, ContentValues values);
	
	public void beginTransaction();
	public void setTransactionSuccessful();
	public void endTransaction();

	public void close();

	public String getPath();
}
