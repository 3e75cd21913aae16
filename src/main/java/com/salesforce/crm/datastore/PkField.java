/*
 * Primary-key field; by default an INTEGER column "_id" with field name "1", and it always reports
 * isPrimaryKey as true.
 */
package com.salesforce.crm.datastore;

class PkField extends FieldImpl {
    PkField() {
        this(ColumnType.INTEGER);
    }

    PkField(ColumnType type) {
        this("1", "_id", type);
    }

    PkField(String fieldName, String colName, ColumnType type) {
        super(fieldName, colName, type);
    }

    @Override public boolean isPrimaryKey() { return true; }
}
