/*
 * Deletes every row from both the local and the server search result tables in one transaction on
 * a background thread, whatever search id the rows belong to.
 */
package com.salesforce.crm.activities.search;

import android.os.AsyncTask;

import com.salesforce.crm.datastore.Database;
import com.salesforce.crm.datastore.DatabaseManager;

/**
 * A task that empties the local and server search result tables
 */
public class SearchCleanupTask extends AsyncTask<Void, Void, Void> {

    private final DatabaseManager mgr;

    public SearchCleanupTask(DatabaseManager mgr) {
        this.mgr = mgr;
    }

    @Override
    protected Void doInBackground(Void... params) {
        Database db = mgr.getDataDb();
        // Does nothing when the data database is not available.
        if (db != null) {
            db.beginTransaction();
            db.execSQL("DELETE FROM _LocalSearchResults");
            db.execSQL("DELETE FROM _SearchResults");
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        return null;
    }

}
