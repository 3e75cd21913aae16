/*
 * Assembles a SQL SELECT statement piecewise in four buffers (select list, FROM with joins, WHERE,
 * ORDER BY) and joins them in toSql. The constructor gives the primary table alias t0.
 * addFieldPath walks the reference fields of a FieldPath and appends one LEFT OUTER JOIN per hop
 * under a fresh alias. addSelectFieldPath then uses the alias it returns to choose the column or
 * name expression to select. Sort descriptors call back into the builder to add their terms, and
 * toSql reads the buffers without clearing them.
 */
package com.salesforce.crm.datastore;

public class QueryBuilder {
    private StringBuilder fields;
    private StringBuilder from;
    private StringBuilder where;
    private StringBuilder orderby;
    /**
     * Counter behind generated table aliases, so every table in one builder gets a distinct alias.
     */
    private int nextAlias;
    private final String primaryAlias;
    private final SCObject primaryObject;

    public QueryBuilder(SCObject primaryObject) {
        fields = new StringBuilder(128);
        from = new StringBuilder(32);
        where = new StringBuilder(32);
        orderby = new StringBuilder(32);
        nextAlias = 0;
        // Takes alias t0 for the primary table, so joins added later are numbered from t1.
        primaryAlias = nextAlias();
        this.primaryObject = primaryObject;
        from.append(primaryObject.getTableName()).append(" ").append(primaryAlias);
    }

    private String nextAlias() {
        // Post-increment returns the current value before bumping it: the first call yields "t0",
        // the second "t1".
        return "t" + (nextAlias++);
    }

    public String getPrimaryAlias() {
        return primaryAlias;
    }

    public void addSelect(String field, String alias) {
        addSelectExpr(primaryAlias + "." + field, alias);
    }

    public void addSelectExpr(String expr, String alias) {
        // A comma goes only between entries, and a null alias leaves the expression without an AS
        // clause.
        if(fields.length() > 0) fields.append(",");
        fields.append(expr);
        if(alias != null) fields.append(" AS ").append(alias);
    }

    public void addSelect(String tableAlias, SCField field, String alias) {
        addSelect(tableAlias, field, alias, false);
    }
    
    // If polyFK, then select the column rather than the Name field SQL.
    public void addSelect(String tableAlias, SCField field, String alias, boolean hasPolyFK) {
        // The object's name field is selected through its name SQL expression, unless the path
        // crosses a polymorphic foreign key, in which case the raw column is used.
        if(field.equals(field.getSCObject().getNameField()) && ! hasPolyFK) {
            addSelectExpr(field.getSCObject().getNameFieldSQL(tableAlias), alias);
        }
        else {
            addSelectExpr(tableAlias + "." + field.getColumnName(), alias);
        }
    }

    public void addSelectFieldPath(FieldPath fp, String alias) {
        // Alias of the last table joined while resolving the path, or t0 if no reference was
        // followed.
        String tableAlias = addFieldPath(fp);
        FieldPathElement lastElement = fp.getLastItem();
        if(lastElement.isField()) {
            SCField lastfield = lastElement.getField();
            // A trailing reference field has already been joined by addFieldPath, so tableAlias
            // points at the referenced row. One target selects that object's name field, several
            // targets select the name column of the _Name join, and zero targets add nothing.
            if(lastfield.getType() == SCField.FieldType.Reference) {
                int rc = lastfield.getReferences().size();
                if(rc == 1) {
                    SCField nf = lastfield.getReferences().get(0).getNameField();
                    if(nf != null) { // No name field if poly, so return id
                        addSelect(tableAlias, nf, alias);
                    }
                    // Clients can deal with getting the id of polymorphic fields.
                    else {
                        addSelectExpr(tableAlias + ".Id", alias);
                    }
                }
                else if(rc > 1){
                    addSelectExpr(tableAlias + ".name", alias);
                }
            }
            else {
                addSelect(tableAlias, lastElement.getField(), alias, fp.hasPolyFK());
            }
        }
        else {
            // A non-field element is selected by its name as a column of the last joined table.
            addSelectExpr(tableAlias + "." + lastElement.getName(), alias);
        }
    }
    
    public String addFieldPath(FieldPath fp) {
        String currentAlias = primaryAlias;
        SCObject primaryObject = this.primaryObject;
        for(FieldPathElement e : fp.getPath()) {
            if (e.isField()) {
                SCField f = e.getField();
                // Resolution stops at the first non-reference field, and no later element is
                // joined.
                if (f.getType() != SCField.FieldType.Reference) {
                    break;
                }
                String newAlias = nextAlias();
                // Example: from t0, a reference field with column C whose single target has table
                // T appends " LEFT OUTER JOIN T t1 ON t0.C=t1.Id". With several targets the _Name
                // table is joined the same way.
                if(f.getReferences().size() == 1) {
                    SCObject currentObject = f.getReferences().get(0);
                    // TODO: do something when we have an invalid currentObject
    
                    from.append(" LEFT OUTER JOIN ").append(currentObject.getTableName()).append(" ").append(newAlias);
                    from.append(" ON ").append(currentAlias).append(".").append(f.getColumnName()).append("=").append(newAlias).append(".Id");
                }
                else {
                    // TODO: handle polymorphic lookups better
                    from.append(" LEFT OUTER JOIN ").append("_Name").append(" ").append(newAlias);
                    from.append(" ON ").append(currentAlias).append(".").append(f.getColumnName()).append("=").append(newAlias).append(".Id");
                }
                // The next hop joins from this table rather than from the primary one.
                currentAlias = newAlias;
            }
            else {
                break; // We're done resolving FKs.
            }
        }
        return currentAlias;
    }
    
    public void addWhere(String where) {
        // Appended verbatim with no separator, so callers making several calls must supply
        // connectors such as AND themselves.
        this.where.append(where);
    }
    
    public void addOrderBy(String order) {
        if(orderby.length() > 0) {
            orderby.append(", ");
        }
        orderby.append(order);
    }
    
    public String addSortDescriptor(SortDescriptor s) {
        // The descriptor adds its own joins and terms through this builder, and its string result
        // is passed back unchanged.
        return s.addSortOrderToQuery(this);
    }
    
    public String toSql() {
        // The capacity is only an estimate, and the builder grows if the text is longer.
        StringBuilder sql = new StringBuilder(fields.length() + 20 + from.length() + where.length() + orderby.length());
        sql.append("SELECT ").append(fields);
        sql.append(" FROM ").append(from);
        // WHERE and ORDER BY are emitted only when their buffers hold text, so an empty query is
        // just SELECT … FROM ….
        if(where.length() > 0) {
            sql.append(" WHERE ").append(where);
        }
        if(orderby.length() > 0) {
            sql.append(" ORDER BY ").append(orderby);
        }
        return sql.toString();
    }
}
