/*
 * Turns a FieldPath into an ORDER BY term on a QueryBuilder.
 */
package com.salesforce.crm.datastore;

public class FieldPathSortDescriptor implements SortDescriptor {
    private final FieldPath path;
    private final boolean ascending;

    public FieldPathSortDescriptor(FieldPath path, boolean ascending) {
        this.path = path;
        this.ascending = ascending;
    }

    /** returns the fully qualified column for the sort key */
    @Override
    public String addSortOrderToQuery(QueryBuilder query) {
        // addFieldPath supplies the table alias that qualifies the last step's column. For
        // example, alias t1 and column Name add "t1.Name ASC" and return "t1.Name".
        String tableAlias = query.addFieldPath(this.path);
        FieldPathElement e = path.getLastItem();
        String colName;
        if (e.isField()) {
            colName = e.getField().getColumnName();
        } else {
            colName = e.getName();
        }
        String fqColName = tableAlias + "." + colName;
        String order = fqColName + (this.ascending ? " ASC" : " DESC");
        query.addOrderBy(order);
        return fqColName;
    }

    @Override
    public boolean isAlphaIndexed() {
        // Only text-typed field columns count as alpha indexed; name steps never do.
        return path.getLastItem().isField() && path.getLastItem().getField().getColumnType() == ColumnType.TEXT;
    }
}
