package com.salesforce.crm.datastore;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.salesforce.crm.db.QueryHelper;

/**
 * Static helpers to add, remove and look up the bookmark for a specified recordId.
 */
public class Bookmarks {
    public static void add(DatabaseManager dbs, String recordId) {
        // INSERT OR REPLACE replaces an existing row for the same Id instead of failing on a
        // uniqueness constraint. Listeners are notified either way.
        dbs.getDataDb().execSQL("INSERT OR REPLACE INTO _Bookmarks (Id) values (?)", recordId);
        sendBroadcast( dbs.getContext(), recordId, true);
    }
    
    public static void delete(DatabaseManager db, String recordId) {
        db.getDataDb().execSQL("DELETE FROM _Bookmarks where Id=?", recordId);
        sendBroadcast( db.getContext(), recordId, false);        
    }

    public static void deleteAll(DatabaseManager db) {
        // Unlike add and delete, no broadcast is sent, so open views are not told of the change.
        db.getDataDb().execSQL("DELETE FROM _Bookmarks");
    }
    
    /**
     * For Sync scenarios, a bookmark or 'favorite' must be 
     * maintained even if the ID of the record changes.
     */
    public static void updateId(DatabaseManager db, String oldRecordId, String newRecordId) {
        // No broadcast is sent here, so views showing either id are not notified.
        db.getDataDb().execSQL("UPDATE _Bookmarks set Id=? Where Id=?", newRecordId, oldRecordId);
    }

    public static boolean isFavorite(DatabaseManager db, String recordId) {
        return QueryHelper.stringQuery(db.getDataDb(), null, "select Id from _Bookmarks where Id=?", recordId) != null;
    }
    
    
    /**
     * Inform listeners when a bookmark is added/deleted so that onscreen views
     * can update their local favorite icon.
     */
    private static void sendBroadcast(Context ctx, String recordId, boolean wasAdded) {
        Intent i = new Intent("crm.BOOKMARKS_UPDATED");
        i.putExtra("crm.RECORD_ID", recordId);
        i.putExtra("crm.ADDED", wasAdded);

        // LocalBroadcastManager delivers the intent only to receivers registered within this app's
        // process.
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(i);        
    }
}
