package com.salesforce.crm;

import com.google.common.collect.Lists;
import com.salesforce.crm.datastore.DataFilter;
import com.salesforce.crm.datastore.DataFilters;
import com.salesforce.crm.datastore.Database;
import com.salesforce.crm.datastore.FieldPath;
import com.salesforce.crm.datastore.ListViewDefinition;
import com.salesforce.crm.datastore.QueryBuilder;
import com.salesforce.crm.datastore.SCObject;
import com.salesforce.crm.datastore.SortDescriptor;

import java.util.Collection;
import java.util.List;

/**
 * Data query provider for list views.
 */
public class ListViewQueryProvider implements DataQueryLoader.QueryProvider {
	private final Database db;

	protected final SCObject scobject;
	protected final ListViewDefinition listview;
	/**
	 * Either the list view itself, or the list view ANDed with a text match on the first two
	 * display columns when additionalFilter is given.
	 */
	protected final DataFilter actualFilter;

	/**
	 * SelectFilter refers to these aliases by name, so every query must select them.
	 */
	public static final String LIST_COLUMN_1 = "ListColumn__1";
	public static final String LIST_COLUMN_2 = "ListColumn__2";
	public static final String LIST_COLUMN_BASE = "ListColumn__";
	public static final String LIST_COLUMN_SORT = "ListColumn__Sort";

	ListViewQueryProvider(Database db, SCObject obj, ListViewDefinition listview, String additionalFilter) {
		this.db = db;
		this.scobject = obj;
		this.listview = listview;
		this.actualFilter = additionalFilter == null ? listview : new DataFilters.And(listview, new SelectFilter(additionalFilter));
	}

	ListViewDefinition getListViewDefinition() {
		return listview;
	}

	@Override
	public Database getDb() {
		return this.db;
	}

	@Override
	public String getSql() {
		QueryBuilder b = new QueryBuilder(scobject);
		// Select order fixes cursor column positions: display columns first, then Id and _id. The
		// sort column is appended later by appendOrderBy.
		appendSelects(b);		// NOTE: Order important
		appendSelectIds(b);		// NOTE: Order important
		appendWhere(b);
		appendOrderBy(b);
		return b.toSql();
	}

	boolean isAlphaIndexed() {
		List<SortDescriptor> s = getSortOrder();
		// False for a null or empty sort order. Only the first sort key decides.
		return (s != null && s.size() > 0 && s.get(0).isAlphaIndexed());
	}

	protected List<SortDescriptor> getSortOrder() {
		return listview.getSortOrder();
	}

	protected void appendOrderBy(QueryBuilder query) {
		Collection<SortDescriptor> so = getSortOrder();

		if (so == null || so.size() == 0) {
			return;
		}

		// Only the first key's sort column is copied into ListColumn__Sort for alpha grouping.
		// Later keys only affect ordering.
		boolean addedSortSelect = false;
		for (SortDescriptor sd : so) {
			// store the sort-column of the first sort key into a column for alpha-sort grouping
			String sortCol = sd.addSortOrderToQuery(query);

			if (!addedSortSelect) {
				query.addSelectExpr(sortCol, LIST_COLUMN_SORT);
				addedSortSelect = true;
			}
		}
	}

	@Override
	public String[] getBinds() {
		List<String> b = actualFilter.getBinds();
		// Returns null rather than an empty array when there is nothing to bind.
		return (b == null || b.size() == 0) ? null : b.toArray(new String[b.size()]);
	}

	///////////////////////////////////////////////////////////////////////////
	// Helper methods
	///////////////////////////////////////////////////////////////////////////

	protected void appendSelectIds(QueryBuilder b) {
		b.addSelect("Id", "Id");
		// ROWID is exposed as _id, the column name Android cursor adapters require.
		b.addSelect("ROWID", "_id");
	}

	protected void appendSelects(QueryBuilder b) {
		List<FieldPath> cols = listview.getDisplayColumns(b.getPrimaryAlias());
		appendSelects(b, cols);
	}

	protected void appendSelects(QueryBuilder b, List<FieldPath> cols) {
		// The first two columns always exist. With one display column, ListColumn__2 selects null.
		// Extra columns keep their own aliases.
		addDisplaySelect(b, cols, 0, LIST_COLUMN_1); // First row
		addDisplaySelect(b, cols, 1, LIST_COLUMN_2); // Second row

		// Finally, add any additional columns
		for (int i = 2; i < cols.size(); ++i) {
			b.addSelectFieldPath(cols.get(i), cols.get(i).getAlias());
		}
	}

	// Helper method to ensure there's always a column for the first and second rows,
	// selecting null when the list view has fewer display columns
	protected void addDisplaySelect(QueryBuilder b, List<FieldPath> cols, int columnIndex, String columnAlias) {
		if (columnIndex >= cols.size()) {
			b.addSelectExpr("null", columnAlias);
		} else {
			b.addSelectFieldPath(cols.get(columnIndex), columnAlias);
		}
	}

	protected void appendWhere(QueryBuilder b) {
		// Add our WHERE filters
		String where = actualFilter.getWhereClause(b.getPrimaryAlias());
		if (where != null && where.length() > 0) {
			b.addWhere(where);
		}
	}

	// TODO We should be able to set this filter and query the database to get an accurate number of hits
	// TODO In order for this to work with ListView, the search view needs to be refactored to be a first-class constraint that any query can use

	private class SelectFilter implements DataFilter {
		private final List<String> binds;

		SelectFilter(String filter) {
			// "acme" binds "%acme%" twice, once for each LIKE placeholder, in placeholder order.
			String s = "%" + filter + "%";
			this.binds = Lists.newArrayList(s, s);
		}

		@Override
		public String getWhereClause(String primaryTableAlias) {
			// Matches the select aliases, not table columns, so the primary alias is ignored.
			return "(" + ListViewQueryProvider.LIST_COLUMN_1 + " LIKE ? OR " + ListViewQueryProvider.LIST_COLUMN_2 + " LIKE ?)";
		}

		@Override
		public List<String> getBinds() {
			return binds;
		}
	}
}
