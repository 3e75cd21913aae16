/*
 * Orders query results by one field, ascending or descending. For TEXT columns it adds COLLATE
 * NOCASE so letters sort without regard to case. addSortOrderToQuery qualifies the column with the
 * query's primary alias, adds the order clause, and returns the qualified column name. Equality
 * and the hash code depend on the field and the direction together.
 */
package com.salesforce.crm.datastore;

public class SortDescriptorImpl implements SortDescriptor {

    private final SCField field;
    private final boolean ascending;

    public SortDescriptorImpl(SCField field, boolean ascending) {
        assert field != null : "field can't be null";
        this.field = field;
        this.ascending = ascending;
    }

    public String getColumnName() {
        return field.getName();
    }

    public boolean isAscending() {
        return ascending;
    }

    public boolean isCaseInsensitive() {
        return field.getColumnType() == ColumnType.TEXT;
    }

    @Override
    public boolean isAlphaIndexed() {
        // Uses the same TEXT test as isCaseInsensitive, so every text column counts as
        // alpha-indexed.
        return field.getColumnType() == ColumnType.TEXT;
    }

    @Override
    public String addSortOrderToQuery(QueryBuilder query) {
        String order = query.getPrimaryAlias() + "." + getBaseOrderClause();
        query.addOrderBy(order);
        return query.getPrimaryAlias() + "." + getColumnName();
    }

    private String getBaseOrderClause() {
        // For example, a TEXT column Name in ascending order gives "Name COLLATE NOCASE ASC",
        // while a non-TEXT column Amount in descending order gives "Amount DESC".
        return getColumnName() + (isCaseInsensitive() ? " COLLATE NOCASE" : "") + (ascending ? " ASC" : " DESC");
    }

    @Override
    public String toString() {
        return getBaseOrderClause();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (ascending ? 1231 : 1237);
        result = prime * result + ((field == null) ? 0 : field.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        SortDescriptorImpl other = (SortDescriptorImpl) obj;
        if (ascending != other.ascending) return false;
        if (field == null) {
            if (other.field != null) return false;
        } else if (!field.equals(other.field)) return false;
        return true;
    }
}
