/*
 * Composes a SOQL query once, at construction, for records of one type whose relation field equals
 * the parent id. The query can be narrowed by a LIKE match on the type's name field. startSearch
 * sends it through the transport service.
 */
package com.salesforce.crm.activities.list;

import android.content.Context;

import com.salesforce.crm.datastore.SCField;
import com.salesforce.crm.datastore.SCObject;
import com.salesforce.crm.udas.TransportService;
import com.salesforce.crm.util.TextUtil;

public class RelatedServerSearchBuilder {
    private final String soql;
    private final int maxRecords;

    public RelatedServerSearchBuilder(String searchTerm, SCObject type, int maxRecords, String pkId, SCField relField) {
        this.maxRecords = maxRecords;

        StringBuilder query = new StringBuilder(128);
        query.append("SELECT * FROM ").append(type.getName()).append(" WHERE ");
        query.append(relField.getName()).append("=").append("'").append(pkId).append("'");
        if (searchTerm != null && searchTerm.length() > 0) {
            SCField nameField = type.getNameField();
            // Without a name field, the type's name is used as the column. Example: term acme with
            // name field Name appends AND Name LIKE '%acme%'.
            String name = (nameField != null) ? nameField.getName() : type.getName();
            query.append(" AND ").append(name).append(" LIKE '%").append(TextUtil.escapeSOQLReservedChars(searchTerm)).append("%'");
        }
        soql = query.toString();
    }

    public String getSoql() {
        return soql;
    }

    public void startSearch(Context ctx, long searchId) {
        // The tag is SDSearch- followed by the search id, for example SDSearch-42.
        TransportService.QUERY.startSoqlQuery(ctx, soql, "SDSearch-" + searchId, maxRecords, searchId);
    }

}
