/*
 * Loads search results in two steps on the loader's background thread. First it replaces the
 * _localSearchResults rows for its search id inside one transaction, then it lets DataQueryLoader
 * run its query provider to read them back. The public constructor reads all result types for the
 * id, while the protected one lets subclasses pass an object type and their own results query.
 * makeSearchBuilder is the hook that decides which insert statements run.
 */
package com.salesforce.crm.activities.search;

import android.content.Context;

import com.salesforce.crm.datastore.Database;
import com.salesforce.crm.datastore.DatabaseManager;
import com.salesforce.crm.datastore.SCObject;
import com.salesforce.crm.db.CursorHelper;
import com.salesforce.crm.db.DataQueryLoader;

/**
 * A loader that runs a search of records by inserting any matching records into the
 * local search results table in the background and then loading them.
 */
public class LocalSearchLoader extends DataQueryLoader {

    /**
     * Reads back every row stored for one search id, whatever its object; DetailId and Id both
     * come from the record Id.
     */
    private static final String SEARCH_RESULTS_MULTI_TYPE_SQL =
            "Select Id DetailId, Id Id, Name name, rowid _id from " +
                    "_localSearchResults where searchId=?";

    private final String searchTerm;
    private final long searchId;
    private final DatabaseManager databases;
    private final SCObject type;


    public LocalSearchLoader(Context context, DatabaseManager dbs,
            String searchTerm, long searchId) {
        this(context, dbs, searchTerm, searchId, null,
                new SimpleQueryProvider(dbs.getDataDb(), SEARCH_RESULTS_MULTI_TYPE_SQL, String.valueOf(searchId)));
    }

    protected LocalSearchLoader(Context context, DatabaseManager dbs,
            String searchTerm, long searchId, SCObject type, QueryProvider qp) {
        super(context, qp);
        this.searchTerm = searchTerm;
        this.searchId = searchId;
        this.databases = dbs;
        this.type = type;
    }

    @Override
    public CursorHelper loadInBackground() {
        Database db = databases.getDataDb();
        db.beginTransaction();
        try {
            // Clearing the id's earlier rows first means running the same id again does not
            // duplicate results.
            db.execSQL("DELETE from _localSearchResults where searchId=?",
                    String.valueOf(searchId));

            LocalSearchBuilder builder = makeSearchBuilder(databases, searchTerm, searchId, type);
            // Each statement runs on the database its provider names; LocalSearchBuilder gives its
            // providers the data database, the same one that holds this transaction.
            for (QueryProvider qp : builder.build()) {
                qp.getDb().execSQL(qp.getSql(), qp.getBinds());
            }
            db.setTransactionSuccessful();
        } finally {
            // endTransaction sits in finally so the transaction is closed even when a statement
            // throws.
            db.endTransaction();
        }
        // The read runs after the transaction ends, so it sees the rows just inserted.
        return super.loadInBackground();
    }

    /**
     * Creates the builder for the search queries; subclasses may supply a specialized one.
     */
    protected LocalSearchBuilder makeSearchBuilder(DatabaseManager dbs, String searchTerm, long searchId, SCObject type) {
        return new LocalSearchBuilder(dbs, searchTerm, searchId, type);
    }
}
