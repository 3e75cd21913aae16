/*
 * Adapts an Android SQLiteDatabase to the Database interface. The query, execSQL and insertOrThrow
 * calls rethrow SQLiteException as DatabaseException, so callers handle a single exception type.
 * The transaction, close and path calls pass straight through. Queries are logged with their binds
 * at FINE, and bind-free execSQL is logged there too.
 */
package com.salesforce.crm.datastore;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.google.common.base.Joiner;
import com.salesforce.crm.db.CursorHelper;
import com.salesforce.crm.util.AXMLog;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
 * This class wraps SQLiteDatabase to handle exceptions and facilitate logging and various other helper functions to
 * further abstract the functionality from Android's SQLiteDatabase.
 */
public class DatabaseImpl implements Database {

	private final SQLiteDatabase db;

	/**
	 * Package-private, so only code in the datastore package can wrap a database.
	 */
	DatabaseImpl(SQLiteDatabase db) {
		this.db = db;
	}
	
	public boolean isOpen() {
		return db.isOpen();
	}

	public CursorHelper query(String sql, Collection<String> binds) {
		// Converts the collection to an array; a null collection stays null, meaning no binds.
		return query(sql, binds == null ? null : binds.toArray(new String[binds.size()]));
	}

	public CursorHelper query(String sql, final String... binds) {
		if (logger.isLoggable(Level.FINE)) {
			// The message is built only when FINE is enabled; null binds print as <null>.
			logger.fine("query:" + sql + " binds:" + (binds == null ? "none" : Joiner.on(",")
			                                                                         .useForNull("<null>")
			                                                                         .join(binds)));
		}
		try {
			return new CursorHelper(db.rawQuery(sql, binds));
		}
		catch (SQLiteException ex) {
			throw new DatabaseException(ex);
		}
	}

	public void execSQL(String sql) {
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("execSQL:" + sql);
		}

		try {
			db.execSQL(sql);
		}
		catch (SQLiteException ex) {
			throw new DatabaseException(ex);
		}
	}

	public void execSQL(String sql, Object... binds) {

		try {
			db.execSQL(sql, binds);
		}
		catch (SQLiteException ex) {
			throw new DatabaseException(ex);
		}
	}

	public void execSQL(String sql, Collection<Object> binds) {
		// Same conversion as the query overload: the collection becomes an array and null passes
		// through.
		execSQL(sql, binds == null ? null : binds.toArray(new Object[binds.size()]));
	}

	public void beginTransaction() {
		db.beginTransaction();
	}

	public void setTransactionSuccessful() {
		db.setTransactionSuccessful();
	}

	public void endTransaction() {
		db.endTransaction();
	}
	
	public void close() {
		db.close();
	}

	public String getPath() {
		return db.getPath();
	}
	
	private static final Logger logger = AXMLog.getLogger(DatabaseImpl.class);

	public long insertOrThrow(String table, String nullColumnHack, ContentValues values) throws DatabaseException {
		try {
			// On success returns the row id of the inserted row.
			return db.insertOrThrow(table, nullColumnHack, values);
		} catch (SQLiteException ex) {
			throw new DatabaseException(ex);
		}
	}
}
