package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.File;

/**
 * Stand-in for SQLCipher's SQLiteDatabase. SQLCipher's native library cannot load on a JVM, so
 * every call is handed on to an android.database.sqlite.SQLiteDatabase: the files are plain
 * SQLite and the key is accepted but not used. Android's SQLiteExceptions are rethrown as this
 * package's SQLiteException.
 */
public class SQLiteDatabase {

    /**
     * Handed on as it is to android.database.sqlite, which builds the cursors.
     */
    public interface CursorFactory extends android.database.sqlite.SQLiteDatabase.CursorFactory {
    }

    private final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * There is no native library to load: android.database.sqlite is already there.
     */
    public static void loadLibs(Context context) {
    }

    /**
     * The files are plain SQLite, which has no cipher format versions, so there is nothing to
     * convert.
     */
    public static void upgradeDatabaseFormatFromVersion1To2(File databaseToMigrate, String password) {
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        try {
            return db.rawQuery(sql, selectionArgs);
        } catch (android.database.sqlite.SQLiteException ex) {
            throw translate(ex);
        }
    }

    public void execSQL(String sql) {
        try {
            db.execSQL(sql);
        } catch (android.database.sqlite.SQLiteException ex) {
            throw translate(ex);
        }
    }

    /**
     * Android refuses null bind arguments, so null runs the statement without any.
     */
    public void execSQL(String sql, Object[] bindArgs) {
        if (bindArgs == null) {
            execSQL(sql);
            return;
        }
        try {
            db.execSQL(sql, bindArgs);
        } catch (android.database.sqlite.SQLiteException ex) {
            throw translate(ex);
        }
    }

    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
        try {
            return db.insertOrThrow(table, nullColumnHack, values);
        } catch (android.database.sqlite.SQLiteException ex) {
            throw translate(ex);
        }
    }

    public void beginTransaction() {
        try {
            db.beginTransaction();
        } catch (android.database.sqlite.SQLiteException ex) {
            throw translate(ex);
        }
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        try {
            db.endTransaction();
        } catch (android.database.sqlite.SQLiteException ex) {
            throw translate(ex);
        }
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public void close() {
        db.close();
    }

    public String getPath() {
        return db.getPath();
    }

    /**
     * Keeps android's message, which callers test, and its exception as the cause.
     */
    static SQLiteException translate(android.database.sqlite.SQLiteException ex) {
        SQLiteException rv = new SQLiteException(ex.getMessage());
        rv.initCause(ex);
        return rv;
    }
}
