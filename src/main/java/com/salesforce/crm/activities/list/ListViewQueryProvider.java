/*
 * Builds the SQL and binds for a list view. The query selects the row id and Id, a constant marker
 * column, and each display column under its alias, then adds a combined where clause and the sort
 * order. The alias constants are shared with the row adapters, which read LIST_COLUMN_1 and
 * LIST_COLUMN_2 from the cursor.
 */
package com.salesforce.crm.activities.list;

import android.net.Uri;

import com.salesforce.crm.Actions;
import com.salesforce.crm.datastore.Database;
import com.salesforce.crm.datastore.FieldPath;
import com.salesforce.crm.datastore.ListViewDefinition;
import com.salesforce.crm.datastore.QueryBuilder;
import com.salesforce.crm.datastore.SCObject;
import com.salesforce.crm.datastore.SortDescriptor;
import com.salesforce.crm.db.DataQueryLoader;

import java.util.Collection;
import java.util.List;

public class ListViewQueryProvider implements DataQueryLoader.QueryProvider {
	
	/**
	 * Column aliases in the result, all sharing the ListColumn__ prefix, such as ListColumn__1.
	 */
	public static final String LIST_COLUMN_BASE = "ListColumn__";
	public static final String LIST_COLUMN_1 = LIST_COLUMN_BASE + "1";
	public static final String LIST_COLUMN_2 = LIST_COLUMN_BASE + "2";
	public static final String LIST_COLUMN_SORT = LIST_COLUMN_BASE + "Sort";
	public static final String LIST_FKS_FOLLOWED = LIST_COLUMN_BASE + "FksFollowed";
	
	private final Database db;
	
	protected final SCObject scobject;
	protected final ListViewDefinition listview;
	
	public ListViewQueryProvider(Database db, SCObject obj, ListViewDefinition listview) {
		this.db = db;
		scobject = obj;
		this.listview = listview;
	}
	
	public ListViewDefinition getListViewDefinition() {
		return listview;
	}

	Uri getNotificationUri() {
		// The base URI plus the object's key prefix; ListViewLoader watches this URI for changes.
		return Uri.withAppendedPath(Actions.BASE_SFDC_URI, scobject.getPrefix()); 
	}
	
	@Override
	public Database getDb() {
		return db;
	}

	@Override
	public String getSql() {
		// Ids and columns are selected first, then the where clause, then the order by, which may
		// add one more select.
		QueryBuilder b = new QueryBuilder(scobject);
		appendSelectIds(b);
		appendSelects(b);
		appendWhere(b);
		appendOrderBy(b);
		return b.toSql();		
	}

	/**
	 * Only the first sort descriptor decides this; with no sort order it is false.
	 */
	public boolean isAlphaIndexed() {
		List<SortDescriptor> s = getSortOrder();		
		return s != null && s.size() > 0 && s.get(0).isAlphaIndexed();
	}
	
	protected List<SortDescriptor> getSortOrder() {
		return listview.getSortOrder();
	}

	protected void appendOrderBy(QueryBuilder query) {
		Collection<SortDescriptor> so = getSortOrder();
		if (so == null || so.size() == 0) return;
		boolean addedSortSelect = false;
		// Every descriptor adds its ordering, but only the first one's sort column is also
		// selected, as LIST_COLUMN_SORT.
		for (SortDescriptor sd : so) {
			String sortCol = sd.addSortOrderToQuery(query);
			if (!addedSortSelect) {
				query.addSelectExpr(sortCol, LIST_COLUMN_SORT);
				addedSortSelect = true;
			}
		}
	}

	@Override
	public String[] getBinds() {
		List<String> b = listview.getBinds();
		// An empty or missing list gives null, so the query runs with no binds.
		if (b == null || b.size() == 0) return null;
		return b.toArray(new String[b.size()]);
	}
	

	protected void appendSelectIds(QueryBuilder b) {
		// Android's CursorAdapter needs a column named _id, so the SQLite ROWID is exposed under
		// that name.
		b.addSelect("ROWID", "_id");
		b.addSelect("Id", "Id");
        b.addSelectExpr("1", LIST_FKS_FOLLOWED);
    }

	private void appendSelects(QueryBuilder b) {
		for (FieldPath col: listview.getDisplayColumns()) {
			b.addSelectFieldPath(col, col.getAlias());
		}
    }

	protected void appendWhere(QueryBuilder b) {

		String lvdWhere = listview.getWhereClause(b.getPrimaryAlias());
        // A clause that is only whitespace counts as no clause.
        if (lvdWhere != null && lvdWhere.trim().length() == 0) lvdWhere = null;

		String typeWhere = scobject.getDefaultSQLFilter(b.getPrimaryAlias(), SCObject.FilterUsage.ListView);

        // Both clauses are wrapped so that OR inside either one cannot leak out; "A" and "B"
        // become "(A) AND (B)". If both are null, no where clause is added.
        if (typeWhere != null && lvdWhere != null) {
            b.addWhere("(" + lvdWhere + ") AND (" + typeWhere + ")");
        } else if (typeWhere != null) {
		    b.addWhere(typeWhere);
		} else if (lvdWhere != null) {
		    b.addWhere(lvdWhere);
        }
	}
	

}
