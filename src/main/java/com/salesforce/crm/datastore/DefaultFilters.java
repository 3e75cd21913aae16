/*
 * Builds the built-in list-view filters for a schema object. Each filter carries a localized
 * label, a fixed identifier, and either its own SQL where fragment with bind values or a
 * DataFilter it forwards to. LabeledFilter holds the shared label, identifier, sort order and
 * display-column logic; subclasses supply where clauses directly or, through
 * DelegatingLabeledFilter, pass them on to a delegate built at construction. The My Open filters
 * combine an owner test for the current user with, for opportunities, tasks and cases whose
 * picklist table exists, a test against the open values read from the local database. Callers get
 * a where clause for a table alias, its binds in placeholder order, and a CursorAdapter for the
 * results.
 */
package com.salesforce.crm.datastore;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;

import com.google.common.collect.Lists;
import com.salesforce.crm.R;
import com.salesforce.crm.activities.list.MyOpenCaseCursorAdapter;

import java.util.Collections;
import java.util.List;

/**
 * Only a namespace: every filter is a static nested class, each built from a Context for its label
 * and the SCObject it filters.
 */
public class DefaultFilters {

    /**
     * Both closing filters build their CloseDate condition once, in the constructor, and differ
     * only in label, identifier and the single Equal value passed ("+1m" here, "+0m" below).
     */
    public static class ClosingNextMonth extends DelegatingLabeledFilter {
        public ClosingNextMonth(Context ctx, SCObject so) {
                super(ctx, so, R.string.filters_view_nextmonth,
                        "_Closing_Next_Month", 
                        FieldValueDataFilter.makeFieldValueDataFilter(so.getFields().get("CloseDate"),
                                FieldValueDataFilter.FilterOperator.Equal, 
                                Collections.singletonList("+1m")));
        }

    }

    public static class ClosingThisMonth extends DelegatingLabeledFilter {
        public ClosingThisMonth(Context ctx, SCObject so) {
            super(ctx, so, 
                        R.string.filters_view_thismonth, "_Closing_This_Month",
                        FieldValueDataFilter.makeFieldValueDataFilter(so.getFields().get("CloseDate"), 
                                FieldValueDataFilter.FilterOperator.Equal, 
                                Collections.singletonList("+0m")));
        }

    }

    /**
     * The where clause looks up the IsActive column name in the object's schema and tests it
     * against 1 without the table alias, so no binds are needed.
     */
    public static class ActiveUsers extends LabeledFilter implements ListViewDefinition {

        public ActiveUsers(Context ctx, SCObject so) {
            super(ctx, so, R.string.filters_view_active_users, "_Active_Users");
        }

        @Override
        public String getWhereClause(String primaryAlias) {
            return "(" + scobject.getFields().get("IsActive").getColumnName() + "=1)";
        }

        @Override
        public List<String> getBinds() {
            // The clause has no ? placeholders, so there is nothing to bind.
            return null;
        }

    }

    /**
     * Like ActiveUsers, but the column name IsActive is written into the clause as is rather than
     * looked up, and it uses the same label resource as All.
     */
    public static class ActivePricebooks extends LabeledFilter implements ListViewDefinition {

        public ActivePricebooks(Context ctx, SCObject so) {
            super(ctx, so, R.string.filters_view_all, "_Active_Pricebooks");
        }

        @Override
        public String getWhereClause(String primaryAlias) {
            return "(IsActive=1)";
        }

        @Override
        public List<String> getBinds() {
            return null;
        }

    }

    /**
     * Adapts a ready-made DataFilter to ListViewDefinition. Label, identifier and columns come
     * from LabeledFilter, while the clause and binds are both forwarded to the same delegate, so
     * their placeholders and values stay matched.
     */
    static class DelegatingLabeledFilter extends LabeledFilter implements ListViewDefinition {
        /**
         * Fixed at construction; subclasses build it in the super(...) call, so any schema or
         * database lookups it needs have already run.
         */
        private final DataFilter delegate;
        DelegatingLabeledFilter(Context ctx, SCObject so, int label, String id, DataFilter delegate) {
            super(ctx, so, label, id);
            this.delegate = delegate;
        }

        @Override
        public String getWhereClause(String primaryAlias) {
            // The alias is passed through so a delegate such as My can qualify its columns, as in
            // primaryAlias.OwnerId.
            return delegate.getWhereClause(primaryAlias);
        }

        @Override
        public List<String> getBinds() {
            return delegate.getBinds();
        }
    }

    /**
     * Keeps the DatabaseManager itself because LabeledFilter does not store one and
     * MyOpenCaseCursorAdapter needs it.
     */
    public static class MyOpenCases extends MyOpen {
        private final DatabaseManager mgr;
        public MyOpenCases(Context ctx, DatabaseManager dbs, SCVersion ver, SCObject so) {
            super(ctx, dbs, ver, so);
            mgr = dbs;
        }

        /**
         * Builds a fresh list on each call, bypassing the cache in
         * LabeledFilter.getDisplayColumns. Fields missing from the schema are left out, so the
         * list holds from zero to four paths.
         */
        @Override
        public FieldPaths getDisplayColumns() {
            FieldPaths cols = new FieldPaths();
            // Only the first two columns get aliases; the other two are added with a null alias.
            addIfExists(cols, "Subject", "ListColumn__1");
            addIfExists(cols, "AccountId", "ListColumn__2");
            addIfExists(cols, "CaseNumber");
            addIfExists(cols, "ContactId");
            return cols;
        }

        @Override
        public CursorAdapter makeAdapter(Context ctx, Cursor c) {
            // Shows the case-specific columns from the override above instead of the object's
            // default adapter.
            return new MyOpenCaseCursorAdapter(ctx, mgr, getDisplayColumns(), c);
        }
    }

    /**
     * The status condition is not tied to this subclass: makeFilter picks it from the SCObject
     * passed in.
     */
    public static class MyOpenTasks extends MyOpen {
        public MyOpenTasks(Context ctx, DatabaseManager dbs, SCVersion ver, SCObject so) {
            super(ctx, dbs, ver, so);
        }
    }

    public static class MyOpenOpportunities extends MyOpen {
        public MyOpenOpportunities(Context ctx, DatabaseManager dbs, SCVersion ver, SCObject so) {
            super(ctx, dbs, ver, so);
        }
    }

    /**
     * All three subclasses share one identifier. The delegate comes from a static helper because
     * nothing can run before super(...) in a constructor.
     */
    public abstract static class MyOpen extends DelegatingLabeledFilter {

        public static final String IDENTIFIER = "_My_Open";

        public MyOpen(Context ctx, DatabaseManager dbs, SCVersion ver, SCObject so) {
            super(ctx, so, R.string.filters_view_myopen, IDENTIFIER, makeFilter(ctx, dbs, ver, so));
        }

        /**
         * Always adds the owner test and at most one status test, chosen by object type and only
         * when the matching picklist table exists. Example: an Opportunity with OpportunityStage
         * present gives And(My, StageName Equal [open stages]); any other object gives And(My)
         * alone.
         */
        private static DataFilter makeFilter(Context ctx, DatabaseManager dbs, SCVersion ver, SCObject so) {
            // A capacity of 2 fits the owner filter plus at most one status filter.
            List<DataFilter> filters = Lists.newArrayListWithCapacity(2);
            filters.add(new My(ctx, ver, so));
            SCFactory factory = dbs.getSchemaFactory();
            if (so.isObject(StandardObject.Opportunity) && factory.hasSCObjectWithName("OpportunityStage")) {
                filters.add(
                        FieldValueDataFilter.makeFieldValueDataFilter(so.getFields().get("StageName"), 
                                FieldValueDataFilter.FilterOperator.Equal, getOpenItemValues(dbs, "OpportunityStage")));
            } else if (so.isObject(StandardObject.Task) & factory.hasSCObjectWithName("TaskStatus")) {
                filters.add(
                        FieldValueDataFilter.makeFieldValueDataFilter(so.getFields().get("Status"), 
                                FieldValueDataFilter.FilterOperator.Equal, getOpenItemValues(dbs, "TaskStatus")));
            } else if (so.isObject(StandardObject.Case) && factory.hasSCObjectWithName("CaseStatus")) {
                filters.add(
                        FieldValueDataFilter.makeFieldValueDataFilter(so.getFields().get("Status"), 
                                FieldValueDataFilter.FilterOperator.Equal, getOpenItemValues(dbs, "CaseStatus")));
            }
            return new DataFilters.And(filters);
        }

        /**
         * Queries local picklists table, and pulls out all values in picklist that
         * aren't 'closed'
         * @return  List of values
         */
        static List<String> getOpenItemValues(DatabaseManager dbs, String picklistId) {
            // Example: picklistId "TaskStatus" gives select MasterLabel from SFTaskStatus where
            // IsClosed=0. The id becomes part of the table name, so it must name an existing local
            // table.
            String sql = String.format("select %s from SF%s where %s=0", "MasterLabel", picklistId, "IsClosed");
            List<String> results = Lists.newArrayList();
            // Values come in whatever order the query returns them; an empty table, or one where
            // every value is closed, gives an empty list.
            Cursor c = dbs.getDataDb().query(sql);
            try {
                while (c.moveToNext()) {
                    results.add(c.getString(0));
                }
                return results;
            } finally {
                // Closes the cursor whether the loop returns normally or a read throws.
                c.close();
            }
        }

        protected void addIfExists(FieldPaths cols, String column) {
            addIfExists(cols, column, null);
        }

        /**
         * Looks the field up by name on this filter's object and skips it when the object lacks
         * that field, so optional columns are simply omitted.
         */
        protected void addIfExists(FieldPaths cols, String column, String columnAlias) {
            SCField f = scobject.getFields().get(column);
            if (f != null) {
                cols.add(f.makeFieldPath(columnAlias));
            }
        }
    }

    /**
     * Keeps records whose OwnerId equals the current user's id.
     */
    public static class My extends LabeledFilter implements ListViewDefinition {

        private final List<String> binds;

        public My(Context ctx, SCVersion ver, SCObject so) {
            super(ctx, so, R.string.filters_view_my, "_MY");
            // The user id is read once here, and later calls reuse this list instead of asking
            // SCVersion again.
            binds = Collections.singletonList(ver.getUserId());
        }

        @Override
        public String getWhereClause(String primaryAlias) {
            // Example: alias "a" gives (a.OwnerId=?), with the single bind taken from binds.
            return  "(" + primaryAlias + "." + "OwnerId" + "=?)";
        }

        @Override
        public List<String> getBinds() {
            return binds;
        }
    }

    /**
     * Matches records the current user created but someone else now owns.
     */
    public static class MyDelegated extends LabeledFilter implements ListViewDefinition {

        private final List<String> binds;

        public MyDelegated(Context ctx, SCVersion ver, SCObject so) {
            super(ctx, so, R.string.filters_view_mydelegated, "_My_Delegated");
            // The id appears twice because the clause has two placeholders, bound in order: first
            // CreatedById, then OwnerId.
            binds = Lists.newArrayList(ver.getUserId(), ver.getUserId());
        }

        @Override
        public String getWhereClause(String primaryAlias) {
            return  "("+
                     primaryAlias + "." + "CreatedById" + "=? AND " + 
                     primaryAlias + "." + "OwnerId"     + "<>?)";
        }

        @Override
        public List<String> getBinds() {
            return binds;
        }
    }


    /**
     * Adds no condition: both the clause and the binds are null.
     */
    public static class All extends LabeledFilter implements ListViewDefinition {

        public static final String IDENTIFIER = "_ALL";

        public All(Context ctx, SCObject so) {
            super(ctx, so, R.string.filters_view_all, IDENTIFIER);
        }

        @Override
        public String getWhereClause(String primaryAlias) {
            return null;
        }

        @Override
        public List<String> getBinds() {
            return null;
        }
    }

    /**
     * Base for all filters here. The label is resolved once, while sort order, the default adapter
     * and display columns come from the SCObject.
     */
    private static class LabeledFilter {
        protected final String label;
        protected final String identifier;
        protected final SCObject scobject;
        /**
         * Filled on the first call to getDisplayColumns, then reused for the life of this filter.
         */
        private FieldPaths displayCols;

        LabeledFilter(Context ctx, SCObject so, int label, String identifier) {
            // The label resource is formatted with the object's plural name as its only argument.
            this.label = ctx.getString(label, so.getPlural());
            this.identifier = identifier;
            this.scobject = so;
        }

        public String getLabel() { return label; }

        public String getIdentifier() { return identifier; }

        @Override
        public String toString() { return getLabel(); }

        /**
         * Not cached: each call asks the SCObject again.
         */
        public List<SortDescriptor> getSortOrder() { return scobject.getSortOrder(); }

        public boolean isCustom() { return false; }

        /**
         * Goes through getDisplayColumns, so a subclass that overrides only that method also
         * changes the columns this adapter shows.
         */
        public CursorAdapter makeAdapter(Context ctx, Cursor c) {
            return scobject.makeDefaultAdapter(ctx, getDisplayColumns(), c);
        }

        public FieldPaths getDisplayColumns() {
            // The first call combines the list-view display columns with the support columns;
            // later calls return that same object.
            if (displayCols == null) {
                displayCols = FieldPaths.combine(
                        scobject.getListViewDisplayColumns(), 
                        scobject.getListViewSupportColumns());
            }
            return displayCols;
        }
    }


}
