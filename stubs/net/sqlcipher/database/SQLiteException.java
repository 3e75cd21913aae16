package net.sqlcipher.database;

/**
 * Stand-in for SQLCipher's SQLiteException. The stand-in SQLiteDatabase and SQLiteOpenHelper
 * throw it in place of android's android.database.sqlite.SQLiteException.
 */
public class SQLiteException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public SQLiteException(String error) {
        super(error);
    }
}
