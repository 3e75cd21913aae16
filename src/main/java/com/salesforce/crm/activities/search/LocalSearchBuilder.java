/*
 * Turns a search string into one SQL insert per searchable object, copying matching records into
 * the _localSearchResults table under a given search id. The string is split into tokens by
 * QuotedStringIterator, and each token becomes a %token% LIKE pattern. A record matches when every
 * token appears in at least one of the object's text-like fields and the object's default filter
 * also holds. When a type is given only that object is queried, and subclasses can add conditions
 * through appendAdditionalWhere. The statements are returned as query providers with their bind
 * values for the caller to execute.
 */
package com.salesforce.crm.activities.search;

import com.google.common.collect.Lists;
import com.salesforce.crm.datastore.DatabaseManager;
import com.salesforce.crm.datastore.SCField;
import com.salesforce.crm.datastore.SCObject;
import com.salesforce.crm.db.DataQueryLoader;
import com.salesforce.crm.util.QuotedStringIterator;

import java.util.List;

/**
 * Builds the queries for a local search
 */
public class LocalSearchBuilder {

    protected final DatabaseManager databases;
    protected final String search;
    protected final long searchId;
    /**
     * Object to restrict the search to, or null to search every object in the schema; it also
     * chooses between the GlobalSearch and SingleTypeSearch default filters.
     */
    protected final SCObject type;


    public LocalSearchBuilder(DatabaseManager mgr, String search, long searchId) {
        this(mgr, search, searchId, null);
    }

    public LocalSearchBuilder(DatabaseManager mgr, String search,
            long searchId, SCObject type) {
        this.databases = mgr;
        this.search = search;
        this.searchId = searchId;
        this.type = type;
    }

    /**
     * Builds a set of "like" filters for each token in the input string.
     */
    private List<String> buildLikeTokens() {
        // Example: the search acme corp yields %acme% and %corp%; how quoted phrases are split is
        // up to QuotedStringIterator.
        List<String> t = Lists.newArrayList();
        QuotedStringIterator i = new QuotedStringIterator(search, ' ');
        while(i.hasNext()) {
            t.add("%" + i.next() + "%");
        }
        return t;
    }

    /**
     * Builds the list of local search queries.
     */
    public List<DataQueryLoader.QueryProvider> build() {
        // Tokens are built once and shared by every object's query.
        List<String> tokens = buildLikeTokens();

        List<DataQueryLoader.QueryProvider> results = Lists.newArrayList();
        for (SCObject o : databases.getSchemaFactory().getAllObjects().values()) {
            if (type != null && !o.equals(type)) {
                continue;
            }
            DataQueryLoader.QueryProvider qp = build(o, tokens);
            // Objects that are not searchable or have no qualifying fields produce null and are
            // skipped.
            if (qp != null) {
                results.add(qp);
            }
        }
        return results;
    }

    private DataQueryLoader.QueryProvider build(SCObject o, List<String> likeTokens) {
        DataQueryLoader.QueryProvider provider = null;
        if (o.hasFlag(SCObject.Flag.Searchable)) {
            List<SCField> fields = Lists.newArrayList();
            for (SCField f : o.getFields().values()) {
                // Index searchable string fields only
                SCField.FieldType ft  = f.getType();
                // Email, Phone and String fields qualify by their type; other fields qualify only
                // when flagged as external id or name.
                if ( ft == SCField.FieldType.Email || ft == SCField.FieldType.Phone || ft == SCField.FieldType.String ||
                        f.hasFlag(SCField.Flag.ExternalId) || f.hasFlag(SCField.Flag.Name)) {
                    fields.add(f);
                }
            }

            if (fields.size() == 0) {
                // no searchable fields, just return
                return provider;
            }

            // binds receives one entry per field per token, in the same order the ? placeholders
            // are appended, e.g. 2 tokens over 3 fields give 6 binds.
            List<String> binds = Lists.newArrayList();
            StringBuilder q = new StringBuilder(128);

            q.append("insert into _localSearchResults (pkId, Id, searchId, name) ");
            // pkId joins the record Id and the search id with a dash, e.g. Id 001 in search 42
            // gives 001-42; the search id is written into the SQL as a number rather than bound.
            q.append("select Id || '-").append(searchId).append("'");
            q.append(", Id, ").append(searchId);
            q.append(", Name from (");

            q.append("select Id, ");
            q.append(o.getNameFieldSQL(null)).append(" as name");
            q.append(" from ").append(o.getTableName());

            q.append(" where (");

            boolean firstToken = true;

            // Append a filter to WHERE clause
            String objFilter = o.getDefaultSQLFilter(null, (type == null) ? SCObject.FilterUsage.GlobalSearch : SCObject.FilterUsage.SingleTypeSearch);
            // A null default filter leaves firstToken true, so the first token group gets no
            // leading AND.
            if (null != objFilter) {
                q.append(objFilter);
                firstToken = false;
            }

            // Each token becomes an OR group across the fields, and the groups are joined with
            // AND, e.g. (a like ? OR b like ?) AND (a like ? OR b like ?).
            for (String t : likeTokens) {
                boolean firstField = true;
                if (!firstToken) {
                    q.append(" AND ");
                }
                q.append("(");
                for (SCField f : fields) {
                    if (!firstField) {
                        q.append(" OR ");
                    }
                    q.append(f.getColumnName()).append(" like ?");
                    binds.add(t);
                    firstField = false;
                }
                q.append(")");
                firstToken = false;
            }
            q.append(")");

            // Hook for subclasses
            appendAdditionalWhere(q);

            // Closes the inner select and caps each object at 100 inserted rows.
            q.append(" ) LIMIT 100");

            provider = new DataQueryLoader.SimpleQueryProvider(databases.getDataDb(), q.toString(), binds);
        }
        return provider;
    }

    /**
     * Adds different filters to the additional query, for example a related list.
     * @param query the query being built
     */
    protected void appendAdditionalWhere(StringBuilder query) {
    }

}
