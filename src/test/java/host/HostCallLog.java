/*
 * Serves the device's call log in tests from one in-memory SQLite table. onCreate builds the
 * table, query hands its arguments straight to SQLite, and insert adds a row and notifies
 * observers of Calls.CONTENT_URI. The Uri argument of each method is ignored, so every URI reaches
 * the same table.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog.Calls;

/**
 * The device's call log (Robolectric has none): a provider for CallLog.Calls on an in-memory
 * table whose columns are the Calls column names; inserts notify the observers of the calls URI.
 */
public class HostCallLog extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database: the log starts empty with each provider
        // instance and is gone with it.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calls (" + Calls._ID + " INTEGER PRIMARY KEY, " + Calls.NUMBER + " TEXT, "
                + Calls.DATE + " INTEGER, " + Calls.DURATION + " INTEGER, " + Calls.TYPE + " INTEGER, "
                + Calls.CACHED_NAME + " TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Projection, selection and sort order pass to SQLite unchanged, so callers must use the
        // column names created above.
        return db.query("calls", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert("calls", null, values);
        // Observers registered on Calls.CONTENT_URI hear of the new call whatever URI the insert
        // came in on.
        getContext().getContentResolver().notifyChange(Calls.CONTENT_URI, null);
        // The returned URI is the calls URI with the new row id appended.
        return ContentUris.withAppendedId(Calls.CONTENT_URI, id);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
