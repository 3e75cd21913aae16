/*
 * Describes how one record value maps to a typed, named database column.
 */
package com.salesforce.crm.datastore;

interface Field {

    ColumnType getColumnType();
    boolean isPrimaryKey();
    Object getValueFromRecord(ValueProvider<String> provider);
    String getFieldName();
    String getColumnName();
}
