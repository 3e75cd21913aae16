/*
 * Adapts a SQLCipher SQLiteDatabase to the Database interface by passing each call to the wrapped
 * handle. The query, execSQL and insert methods rethrow SQLiteException as DatabaseException, so
 * callers handle one exception type. Transaction and close calls pass straight through. The
 * Collection overloads turn their bindings into arrays and forward to the varargs forms, and query
 * results come back wrapped in a CursorHelper.
 */
package com.salesforce.crm.datastore;

import android.content.ContentValues;

import com.google.common.base.Joiner;
import com.salesforce.crm.db.CursorHelper;
import com.salesforce.crm.util.AXMLog;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

public class EncryptedDatabaseImpl implements Database {
    /**
     * At FINE level, SQL passed to query and to execSQL without bindings is written here, along
     * with the query bindings.
     */
    private static final Logger logger = AXMLog.getLogger(DatabaseImpl.class);
    private final SQLiteDatabase db;

    EncryptedDatabaseImpl(SQLiteDatabase db) {
        this.db = db;
    }

    @Override
    public boolean isOpen() {
        return db.isOpen();
    }

    @Override
    public CursorHelper query(String sql, Collection<String> binds) {
        // A null collection is forwarded as a null array rather than an empty one.
        String[] arr = binds==null ? null : binds.toArray(new String[binds.size()]);
        return query(sql, arr);
    }

    @Override
    public CursorHelper query(String sql, String ... binds) {
        // The guard skips building the joined binding string when FINE logging is off; null
        // bindings print as "<null>".
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("query:" + sql + " binds:"+(binds == null ? "none" : Joiner.on(",").useForNull("<null>").join(binds)));
        }
        try {
            return new CursorHelper(this.db.rawQuery(sql, binds));
        } catch (SQLiteException ex) {
            throw new DatabaseException(ex);
        }
    }

    @Override
    public void execSQL(String sql) {
        if(logger.isLoggable(Level.FINE)) {
            logger.fine("execSQL:"+sql);
        }
        try {
            this.db.execSQL(sql);
        } catch (SQLiteException ex) {
            throw new DatabaseException(ex);
        }
    }

    @Override
    public void execSQL(String sql, Object ... binds) {
        try {
            this.db.execSQL(sql, binds);
        } catch (SQLiteException ex) {
            throw new DatabaseException(ex);
        }
    }

    @Override
    public void execSQL(String sql, Collection<Object> binds) {
        // Uses the same null handling as the query overload, so a null collection reaches execSQL
        // as a null array.
        Object[] arr = binds==null ? null : binds.toArray(new Object[binds.size()]);
        this.execSQL(sql, arr);
    }

    /**
     * Pair this with endTransaction; whether setTransactionSuccessful was called in between
     * decides if endTransaction commits or rolls back.
     */
    @Override
    public void beginTransaction() {
        this.db.beginTransaction();
    }

    @Override
    public void setTransactionSuccessful() {
        this.db.setTransactionSuccessful();
    }

    @Override
    public void endTransaction() {
        this.db.endTransaction();
    }

    @Override
    public void close() {
        this.db.close();
    }

    @Override
    public String getPath() {
        return this.db.getPath();
    }

    @Override
    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
        try {
            return this.db.insertOrThrow(table, nullColumnHack, values);
        } catch (SQLiteException ex) {
            throw new DatabaseException(ex);
        }
    }
}
