/*
 * Restricts a local search to one object type and reads its results through a list-view query
 * instead of the generic result query. The insert step still comes from LocalSearchLoader, with
 * the type passed on. The read step is a ListViewQueryProvider over an all-records list definition
 * whose where clause keeps only records whose Id was stored for this search id. Through
 * ListViewLoaderInfo it reports itself as a search result that is not alpha indexed.
 */
package com.salesforce.crm.activities.search;

import android.content.Context;

import com.salesforce.crm.activities.list.ListViewQueryProvider;
import com.salesforce.crm.datastore.DatabaseManager;
import com.salesforce.crm.datastore.DefaultFilters;
import com.salesforce.crm.datastore.ListViewDefinition;
import com.salesforce.crm.datastore.ListViewLoaderInfo;
import com.salesforce.crm.datastore.SCObject;
import com.salesforce.crm.db.DataQueryLoader;

import java.util.Collections;
import java.util.List;

/**
 * Specialization of a {@link LocalSearchLoader} for a particular object type.
 *
 */
public class LocalSearchSingleTypeLoader extends LocalSearchLoader implements ListViewLoaderInfo {

    /**
     * Constructs a search loader that searches a single type
     */
    public LocalSearchSingleTypeLoader(Context context, DatabaseManager dbs, String searchTerm, long searchId,
            SCObject type) {
        super(context, dbs, searchTerm, searchId, type,
                makeSearchResultsQueryProvider(context, dbs, searchId, type));
    }

    /**
     * Static because it runs in the arguments of the super constructor call, where instance
     * members cannot yet be used.
     */
    private static DataQueryLoader.QueryProvider makeSearchResultsQueryProvider(Context ctx, DatabaseManager dbs, long searchId, SCObject type) {
        ListViewDefinition searchResults = new SearchResultsListViewDefinition(ctx, type, searchId);
        return new ListViewQueryProvider(dbs.getDataDb(), type, searchResults);
    }

    private ListViewQueryProvider getListViewQueryProvider() {
        // The cast holds because the only constructor passes a ListViewQueryProvider.
        return (ListViewQueryProvider) super.getQueryProvider();
    }

    @Override
    public ListViewDefinition getListViewDefintion() {
        return getListViewQueryProvider().getListViewDefinition();
    }

    @Override
    public boolean isAlphaIndexed() {
        return false;
    }

    /**
     * Keeps the behavior of the All filter but replaces its where clause and binds.
     */
    protected static class SearchResultsListViewDefinition extends DefaultFilters.All {
        private final long searchId;

        SearchResultsListViewDefinition(Context ctx, SCObject obj, long searchId) {
            super(ctx, obj);
            this.searchId = searchId;
        }

        /* (non-Javadoc)
         * @see com.salesforce.crm.datastore.ListViewDefinition#getWhereClause(java.lang.String)
         */
        @Override
        public String getWhereClause(String primaryAlias) {
            // searches on just one object, not all the buckets
            return primaryAlias + ".Id in (select Id from " +
                    "_localSearchResults where searchId=?)";
        }

        /* (non-Javadoc)
         * @see com.salesforce.crm.datastore.ListViewDefinition#getBinds()
         */
        @Override
        public List<String> getBinds() {
            // One bind for the single ? in the where clause, e.g. search 42 binds "42".
            return Collections.singletonList(String.valueOf(searchId));
        }

    }

    /* (non-Javadoc)
     * @see com.salesforce.crm.datastore.ListViewLoaderInfo#isSearchResult()
     */
    @Override
    public boolean isSearchResult() {
        return true;
    }
}
