/*
 * Supplies the SQL for the bookmark list to the shared recent-records loader.
 */
package com.salesforce.crm.activities.bookmarks;

import android.content.Context;

import com.salesforce.crm.activities.recent.RecentLoader;
import com.salesforce.crm.datastore.DatabaseManager;

import java.util.Collections;
import java.util.List;

class BookmarksLoader extends RecentLoader {
    /**
     * The inner join drops bookmarks with no _Name row; names sort case-insensitively, and ROWID
     * is aliased to _id, the column Android cursor adapters require.
     */
    private static final String BOOKMARKS_QUERY =
            "select " +
            "b.Id Id, " +
            "b.Id DetailId, " +
            "n.Name name, " +
            "b.ROWID AS _id " +
            "from _Bookmarks b " +
            "inner join _Name n on b.Id = n.Id " +
            "order by n.Name COLLATE NOCASE ASC";

    BookmarksLoader(Context context, DatabaseManager mgr) {
        super(context, mgr);
    }

    @Override
    protected String getQuery() {
        return BOOKMARKS_QUERY;
    }

    @Override
    protected List<String> getBinds() {
        // The query has no placeholders, so there are no bind values.
        return Collections.emptyList();
    }
}
