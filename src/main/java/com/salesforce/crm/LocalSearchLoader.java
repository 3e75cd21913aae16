package com.salesforce.crm;

import android.content.Context;

import com.salesforce.crm.datastore.Database;
import com.salesforce.crm.datastore.DatabaseManager;
import com.salesforce.crm.db.CursorHelper;

/**
 * Loader used while searching locally.
 *
 * It's responsible for populating the search results table.
 */
public class LocalSearchLoader extends DataQueryLoader {
	/**
	 * Reads back only rows tagged with this loader's searchId. The record Id is exposed twice, as
	 * DetailId and Id.
	 */
	private static final String LOCAL_SEARCH_RESULTS_SQL =
	        "Select Id DetailId, Id Id, Name name, rowid _id from _localSearchResults where searchId=?";
	private final DatabaseManager databases;
	private final String searchTerm;
	private final long searchId;

	public LocalSearchLoader(Context context, DatabaseManager mgr, String searchTerm, long searchId) {
		super(context, new SimpleQueryProvider(mgr.getDataDb(), LOCAL_SEARCH_RESULTS_SQL, String.valueOf(searchId)));
		this.searchTerm = searchTerm;
		this.searchId = searchId;
		this.databases = mgr;
	}

	@Override
	public CursorHelper loadInBackground() {
		// Clear the old search results and execute a new local query
		Database db = databases.getDataDb();
		// The delete and insert share one transaction. If the insert throws,
		// setTransactionSuccessful is skipped and the delete rolls back too.
		db.beginTransaction();
		try {
			// TODO If the cost of recreating the contents of the table on every operation is too high, key based on searchTerm and ignore subsequent adds
			db.execSQL("DELETE from _localSearchResults");

			// Populate the local search table with an aggregate view of each object that's marked as 'searchable'
			LocalSearchBuilder b = new LocalSearchBuilder(databases, searchTerm, searchId);
			QueryProvider qp = b.build();
			// qp.getDb() is the same data database, so the insert runs inside this transaction.
			qp.getDb().execSQL(qp.getSql(), qp.getBinds());

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		// Let the superclass enumerate the data to this query provider
		return super.loadInBackground();
	}
}
