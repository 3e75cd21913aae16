/*
 * Runs a single-type local search for the reference picker. It swaps in a search builder that adds
 * the same not-yet-synced filter the picker's list views use, so searching and browsing offer the
 * same records.
 */
package com.salesforce.crm.activities.detail;

import android.content.Context;

import com.salesforce.crm.activities.search.LocalSearchBuilder;
import com.salesforce.crm.activities.search.LocalSearchSingleTypeLoader;
import com.salesforce.crm.datastore.DatabaseManager;
import com.salesforce.crm.datastore.SCObject;

public class ReferencePickerLocalSearchLoader extends LocalSearchSingleTypeLoader {

    public ReferencePickerLocalSearchLoader(Context context, DatabaseManager mgr, String searchTerm, long searchId, SCObject type) {
        super(context, mgr, searchTerm, searchId, type);
    }

    @Override
    protected LocalSearchBuilder makeSearchBuilder(DatabaseManager mgr, String searchTerm, long searchId, SCObject type) {
        return new ReferenceSearchBuilder(mgr, searchTerm, searchId, type);
    }

    private static class ReferenceSearchBuilder extends LocalSearchBuilder {

        public ReferenceSearchBuilder(DatabaseManager mgr, String searchText, long searchId, SCObject type) {
            super(mgr, searchText, searchId, type);
        }

        @Override
        protected void appendAdditionalWhere(StringBuilder query) {
            // Joined with AND onto the builder's existing conditions; the null alias leaves Id
            // unqualified in this query.
            query.append(" AND ");
            ReferenceListViewDefinition.appendNoLocalOnlyFilter(query, null);
        }

    }
}
