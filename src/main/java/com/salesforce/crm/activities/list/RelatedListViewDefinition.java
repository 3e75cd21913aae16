/*
 * Wraps a base list view so that it returns only rows linked to one parent. Label, identifier,
 * binds and the custom flag come straight from the base view. For a non-custom view, the display
 * columns and sort order come from the related list's schema entry. The where clause joins a
 * foreign-key equality on the related list's reference field with the base view's filter, and
 * subclasses can replace either part through makeFkFilter and buildWhereClause. The related list
 * and parent row are each loaded once on first use and then cached.
 */
package com.salesforce.crm.activities.list;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;

import com.salesforce.crm.datastore.DatabaseManager;
import com.salesforce.crm.datastore.FieldPaths;
import com.salesforce.crm.datastore.InvalidSchemaReferenceException;
import com.salesforce.crm.datastore.ListViewDefinition;
import com.salesforce.crm.datastore.NoSuchRowException;
import com.salesforce.crm.datastore.SCField;
import com.salesforce.crm.datastore.SCRelated;
import com.salesforce.crm.datastore.SObject;
import com.salesforce.crm.datastore.SortDescriptor;
import com.salesforce.crm.util.AXMLog;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

class RelatedListViewDefinition implements ListViewDefinition {
    protected final DatabaseManager mgr;
    private final ListViewDefinition baseListView;
    private final int relatedListId;
    private SCRelated relatedList;
    private final static Logger logger = AXMLog.getLogger(RelatedListViewDefinition.class);
    protected final String parentId;
    private SObject parentRow;

    RelatedListViewDefinition(DatabaseManager mgr, ListViewDefinition baseListView, String parentId, int relatedListId) {
        this.mgr = mgr;
        this.baseListView = baseListView;
        this.relatedListId = relatedListId;
        this.parentId = parentId;
    }

    /**
     * Synchronized so concurrent callers load and share a single cached instance.
     */
    synchronized SCRelated getRelated() {
        if (relatedList == null) {
            relatedList = mgr.getSchemaFactory().getSCRelated(relatedListId);
        }
        return relatedList;
    }

    protected synchronized SObject getParentRow() {
        if (parentRow == null) {
            try {
                parentRow = SObject.makeSObject(mgr, parentId);
            } catch (InvalidSchemaReferenceException e) {
                logger.log(Level.WARNING, "schema disappeared!", e);
                // Both checked failures are logged and rethrown unchecked, so callers need no
                // handling of their own.
                throw new RuntimeException(e);
            } catch (NoSuchRowException e) {
                logger.log(Level.WARNING, "Parent row for relatedlist doesn't exist!", e);
                throw new RuntimeException(e);
            }
        }
        return parentRow;
    }

    @Override
    public List<String> getBinds() {
        return baseListView.getBinds();
    }

    @Override
    public String getLabel() {
        return baseListView.getLabel();
    }

    @Override
    public String getIdentifier() {
        return baseListView.getIdentifier();
    }

    @Override
    public boolean isCustom() {
        return baseListView.isCustom();
    }

    @Override
    public FieldPaths getDisplayColumns() {
        // Custom views keep their own columns; otherwise the related list's columns are combined
        // with the related object's list-view support columns.
        return isCustom() ? baseListView.getDisplayColumns() :
                FieldPaths.combine(getRelated().getColumns(), getRelated().getRelatedObject().getListViewSupportColumns());
    }

    @Override
    public String getWhereClause(String primaryTableAlias) {
        String filterWhere = baseListView.getWhereClause(primaryTableAlias);
        String rlWhere = makeFkFilter(primaryTableAlias, getRelated().getReferenceField(), parentId);
        return buildWhereClause(primaryTableAlias, filterWhere, rlWhere);
    }

    protected String makeFkFilter(String primaryTableAlias, SCField fkField, String fkValue) {
        // quotes in the value are doubled so it stays a single SQL string literal
        String quotedValue = fkValue == null ? null : fkValue.replace("'", "''");
        // Example: alias t, column AccountId and value O'Brien give (t.AccountId='O''Brien').
        return "(" + primaryTableAlias + "." + fkField.getColumnName() + "='" + quotedValue + "')";
    }

    protected String buildWhereClause(String primaryTableAlias, String baseFilter, String relatedFilter) {
        // Example: related (t.AccountId='x') and base Status='Open' give (t.AccountId='x') AND
        // (Status='Open'); a null or empty base filter leaves only the related filter.
        return (baseFilter != null && baseFilter.length() > 0) ?
                relatedFilter + " AND (" + baseFilter + ")" : relatedFilter;
    }

    @Override
    public List<SortDescriptor> getSortOrder() {
        List<SortDescriptor> sort;
        if (isCustom()) {
            sort = baseListView.getSortOrder();
        }
        else {
            sort = getRelated().getSortOrder();
            // A null or empty related-list sort falls back to the base view's order.
            if (sort == null || sort.size() == 0) {
                sort = baseListView.getSortOrder();
            }
        }
        return sort;
    }

    @Override
    public CursorAdapter makeAdapter(Context ctx, Cursor c) {
        // Uses the same columns getDisplayColumns reports, whether the view is custom or not.
        return getRelated().getRelatedObject().makeDefaultAdapter(ctx, getDisplayColumns(), c);
    }
}
