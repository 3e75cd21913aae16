/*
 * Maintains a table of recently used record ids, capped at MAX_RECENT_ITEMS by pruning the oldest
 * timestamps. A cached row-count hint avoids counting on every insert: -1 means unknown and forces
 * a count query, and a recount also happens after more than ten incremental adjustments.
 */
package com.salesforce.crm.datastore;

import com.salesforce.crm.db.QueryHelper;

public class RecentItems {

    public static final int MAX_RECENT_ITEMS = 25;

    private final DatabaseManager databases;
    private int sizeHint;
    private int sizeHintCount;

    public RecentItems(DatabaseManager mgr) {
        databases = mgr;
        sizeHint = -1;
    }

    public void addRecentItem(String id) {
        Database db = databases.getDataDb();
        db.execSQL("INSERT OR REPLACE INTO _Recent (Id,timestamp) values(?,?)", id, System.currentTimeMillis());
        trimItems(1);
    }

    public void deleteRecentItem(String id) {
        databases.getDataDb().execSQL("DELETE FROM _Recent where Id=?", id);
        --sizeHint;
        ++sizeHintCount;
    }

    public void clearRecentItems() {
        databases.getDataDb().execSQL("DELETE FROM _Recent");
        sizeHint = 0;
    }

    public void newIdChanged(String originalId, String newId) {
        // Removes any row already holding newId first, so only one row carries that id after the
        // rename.
        deleteRecentItem(newId);
        databases.getDataDb().execSQL("Update _Recent set Id=? where Id=?", newId, originalId);
    }

    // Recounts the table every few calls, otherwise tracks the size incrementally.
    private void trimItems(int numAdded) {
        // Example: with the hint at 25 and fewer than eleven adjustments, an add makes it 26
        // without querying.
        if(sizeHint == -1 || sizeHintCount > 10) {
            sizeHint = (int)QueryHelper.countQuery(databases.getDataDb(), 0, "select count(*) from _Recent");
            sizeHintCount = 0;
        }
        else {
            sizeHint += numAdded;
            ++sizeHintCount;
        }
        if(sizeHint > MAX_RECENT_ITEMS) {
            Database db = databases.getDataDb();
            // Example: a hint of 27 deletes the 2 oldest rows, then resets the hint to -1 so the
            // next add recounts.
            db.execSQL("DELETE FROM _Recent where Id in (SELECT Id from _Recent order by timestamp asc limit ?)", sizeHint-MAX_RECENT_ITEMS);
            sizeHint = -1;
        }
    }
}
