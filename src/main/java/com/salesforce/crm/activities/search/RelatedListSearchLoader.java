/*
 * Runs a single-type local search limited to records linked to one parent record through a related
 * list. It reuses LocalSearchSingleTypeLoader to read the results and only swaps in a builder that
 * adds one more where condition. That condition compares the related list's reference column with
 * the parent id pkId, and relatedListId selects which relationship, and so which column, is used.
 */
package com.salesforce.crm.activities.search;

import android.content.Context;

import com.salesforce.crm.datastore.DatabaseManager;
import com.salesforce.crm.datastore.SCObject;
import com.salesforce.crm.datastore.SCRelated;

/**
 * Specialized loader for related list searches.
 */
public class RelatedListSearchLoader extends LocalSearchSingleTypeLoader {

    private final String pkId;
    private final int relatedListId;

    public RelatedListSearchLoader(Context context, DatabaseManager dbs, String searchTerm, long searchId,
            SCObject type, String pkId, int relatedListId) {
        super(context, dbs, searchTerm, searchId, type);
        this.pkId = pkId;
        this.relatedListId = relatedListId;
    }

    /* (non-Javadoc)
     * @see com.salesforce.crm.activities.search.LocalSearchLoader#makeSearchBuilder(com.salesforce.crm.datastore.DatabaseManager, java.lang.String, long, com.salesforce.crm.datastore.SCObject)
     */
    @Override
    protected LocalSearchBuilder makeSearchBuilder(DatabaseManager dbs, String searchText, long searchId, SCObject type) {
        // Called from LocalSearchLoader.loadInBackground, so the parent filter applies only to the
        // insert step.
        return new RelatedSearchBuilder(dbs, searchText, searchId, type);
    }

    /**
     * Provides an extra filter on the parent ID
     */
    private class RelatedSearchBuilder extends LocalSearchBuilder {

        public RelatedSearchBuilder(DatabaseManager mgr, String searchText, long searchId,
                SCObject type) {
            super(mgr, searchText, searchId, type);
        }

        /* (non-Javadoc)
         * @see com.salesforce.crm.activities.search.LocalSearchBuilder#appendAdditionalWhere(java.lang.StringBuilder)
         */
        @Override
        protected void appendAdditionalWhere(StringBuilder query) {
            // The column is the reference field of the related list definition looked up by
            // relatedListId.
            SCRelated rel = databases.getSchemaFactory().getSCRelated(relatedListId);
            String colName = rel.getReferenceField().getColumnName();
            // escape quotes so the id stays inside the SQL string literal
            String escapedPkId = pkId == null ? null : pkId.replace("'", "''");
            query.append(" AND ( ");
            // Appended after the token groups' closing parenthesis and before the LIMIT, e.g. AND
            // ( col='a''b') for a pkId of a'b.
            query.append(colName).append("=").append("'").append(escapedPkId).append("')");
        }
    }
}
