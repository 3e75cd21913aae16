/*
 * Wraps a base list view definition and narrows it to the children of one parent record. Label,
 * identifier, binds and the custom flag pass through unchanged. The where clause adds an equality
 * test on the related list's reference column against the parent id. Columns come from the related
 * list unless the base view is custom, and the related list's sort order wins when it has one.
 */
package com.salesforce.crm;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;

import com.salesforce.crm.datastore.FieldPath;
import com.salesforce.crm.datastore.ListViewDefinition;
import com.salesforce.crm.datastore.SCFactory;
import com.salesforce.crm.datastore.SCRelated;
import com.salesforce.crm.datastore.SortDescriptor;

import java.util.List;

class RelatedListViewDefinition implements ListViewDefinition {
    private final SCFactory factory;
    private final ListViewDefinition baseListView;
    private final int relatedListId;
    private final String pkId;
    /**
     * Null until the first getRelated call, which fetches it from the factory and caches it.
     */
    private SCRelated relatedList;

    RelatedListViewDefinition(SCFactory factory, ListViewDefinition baseListView, String pkId, int relatedListId) {
        this.factory = factory;
        this.baseListView = baseListView;
        this.relatedListId = relatedListId;
        this.pkId = pkId;
    }

    SCRelated getRelated() {
        if (this.relatedList == null) this.relatedList = factory.getSCRelated(relatedListId);
        return this.relatedList;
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
    public List<FieldPath> getDisplayColumns(String primaryTableAlias) {
        // A custom base view keeps its own columns; otherwise the related list's configured
        // columns are shown.
        return isCustom() ? baseListView.getDisplayColumns(primaryTableAlias) : getRelated().getColumns();
    }

    @Override
    public String getWhereClause(String primaryTableAlias) {
        String filterWhere = baseListView.getWhereClause(primaryTableAlias);
        // quotes in the id are doubled so it stays a single SQL literal
        String rlWhere = "(" + primaryTableAlias + "." +
                getRelated().getReferenceField().getColumnName() +
                "='" + String.valueOf(pkId).replace("'", "''") + "')";
        // Following the example, a base filter Status='Open' yields (t.AccountId='001x') AND
        // (Status='Open'); the parentheses keep an OR in the filter from escaping the AND.
        return (filterWhere != null && filterWhere.length() > 0) ?
                rlWhere + " AND (" + filterWhere + ")" : rlWhere;
    }

    @Override
    public List<SortDescriptor> getSortOrder() {
        List<SortDescriptor> sorts = getRelated().getSortOrder();
        // Falls back to the base view's sort order when the related list's sort order is null or
        // empty.
        return ((sorts == null || sorts.size() == 0) ? baseListView.getSortOrder() : sorts);
    }

    @Override
    public CursorAdapter makeAdapter(Context ctx, Cursor c) {
        return null;
    }
}
