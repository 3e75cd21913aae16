/*
 * Maps a non-key column whose field and column names may differ; values are read from a record by
 * field name.
 */
package com.salesforce.crm.datastore;

import com.salesforce.crm.util.Base64;

class FieldImpl implements Field {
    private final String fieldName;
    private final String columnName;
    private final ColumnType type;

    FieldImpl(String name, ColumnType type) {
        this(name, name, type);
    }

    FieldImpl(String fieldName, String colName, ColumnType type) {
        this.fieldName = fieldName;
        this.columnName = colName;
        this.type = type;
    }

    @Override
    public String getFieldName() {
        return fieldName;
    }

    @Override
    public ColumnType getColumnType() {
        return type;
    }

    @Override
    public String getColumnName() {
        return columnName;
    }

    @Override
    public boolean isPrimaryKey() {
        return false;
    }

    @Override
    public Object getValueFromRecord(ValueProvider<String> row) {
        String s = row.get(getFieldName());
        Object o = s;
        ColumnType ct = getColumnType();
        // A missing value falls back to the column type's default. BLOB columns decode that string
        // from Base64 into bytes, and other types return the string itself.
        if (o == null) {
            s = ct.getDefaultValue();
            o = s;
        }
        return ct == ColumnType.BLOB ? Base64.decode(s.toCharArray()) : o;
    }
}
