/*
 * Builds a one-condition WHERE fragment "column operator?" and passes the value as a single bind,
 * so the value never appears in the SQL text. For example, ("Name", "=", "Acme") with alias a
 * gives "a.Name =?" and binds ["Acme"].
 */
package com.salesforce.crm.datastore;

import java.util.Collections;
import java.util.List;

public class SimpleValueDataFilter implements DataFilter {

    private final String where;
    private final String value;

    public SimpleValueDataFilter(String columnName, String operator, String value) {
        this.where = columnName + " " + operator + "?";
        this.value = value;
    }

    @Override
    public String getWhereClause(String primaryTableAlias) {
        return primaryTableAlias == null ? where : primaryTableAlias + "." + where;
    }

    @Override
    public List<String> getBinds() {
        return Collections.singletonList(value);
    }
}
