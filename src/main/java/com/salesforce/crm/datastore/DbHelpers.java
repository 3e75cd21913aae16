/*
 * Builds and runs parameterised SQL statements for tables described by a collection of Field
 * objects, taking values from a ValueProvider record. Table and column names are concatenated into
 * the SQL text. Values go through ? placeholders, with a bind list kept in the same order as the
 * placeholders.
 */
package com.salesforce.crm.datastore;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

/** General helper functions that are useful when working with databases */

class DbHelpers {

    /** Does an insert (or replace) into the specified table based on the record provided */
    static void insert(Database db, String tableName,
                       Collection<? extends Field> fields,
                       ValueProvider<String> r) {
        // (name,sort) values (?,?)
        final List<Object> binds = Lists.newArrayList();
        // names and vals grow in step, one column and one placeholder per field; for fields Id and
        // Name this yields "REPLACE INTO t (Id, Name) VALUES (?, ?)".
        final StringBuilder names = new StringBuilder(128);
        final StringBuilder vals = new StringBuilder(128);
        for (Field f : fields) {
            binds.add(f.getValueFromRecord(r));
            if (names.length() > 0) {
                names.append(", ");
                vals.append(", ");
            }
            names.append(f.getColumnName());
            vals.append("?");
        }
        final StringBuilder sql = new StringBuilder(names.length() + 32 + vals.length());
        // REPLACE removes any row with a conflicting key before inserting, so columns missing from
        // fields take their defaults instead of keeping their old values.
        sql.append("REPLACE INTO ").append(tableName).append(" (").append(names).append(")");
        sql.append(" VALUES (").append(vals).append(")");
        db.execSQL(sql.toString(), binds);
    }

    /** Does an update to the specified table based on the record provided */
    static void update(Database db, String tableName,
                       Collection<? extends Field> fields,
                       ValueProvider<String> r) {

        final List<Object> binds = Lists.newArrayList();

        final StringBuilder fieldSql = new StringBuilder(128);
        Field pk = null;

        for (Field f : fields) {
            if (f.isPrimaryKey()) {
                // The first primary-key field found is kept, and it never goes into the SET list.
                pk = pk == null ? f : pk;
            } else if (r.hasKey(f.getFieldName())) { // only update if fields are defined
                if (fieldSql.length() > 0) {
                    fieldSql.append(", ");
                }
                fieldSql.append(f.getColumnName()).append(" =?");
                // SET values are bound in column order; the key value is appended last to match
                // the WHERE placeholder.
                binds.add(f.getValueFromRecord(r));
            }
        }

        if (!binds.isEmpty()) { // only do the update if we have something to
            final StringBuilder sql = new StringBuilder(fieldSql.length() + 128);
            sql.append("UPDATE ").append(tableName);
            sql.append(" SET ").append(fieldSql);
            // A primary-key field must be among fields whenever any other field is present in the
            // record, because pk is dereferenced here.
            sql.append(" WHERE ").append(pk.getColumnName()).append(" =?");

            binds.add(r.get(pk.getFieldName()));
            db.execSQL(sql.toString(), binds);
        }
    }

    /** Delete a single record from a table */
    static void delete(Database db, final String tableName,
                       final String fieldName,
                       final String fieldValue) {
        // Only fieldValue is bound; the table and column names are inserted verbatim and must be
        // valid identifiers.
        db.execSQL("DELETE FROM " + tableName + " WHERE " + fieldName + "=?", fieldValue);
    }

    /** create table from fields */
    static void createTable(final Database db, String tableName,
                            Collection<? extends Field> fields) {
        final StringBuilder fieldsSql = new StringBuilder(128);
        for (Field f : fields) {
            if (fieldsSql.length() > 0) {
                fieldsSql.append(", ");
            }
            fieldsSql
                .append(f.getColumnName())
                .append(" ").append(f.getColumnType().toString().toLowerCase());
            if (f.isPrimaryKey()) {
                fieldsSql.append(" primary key");
            }
        }
        final StringBuilder sql = new StringBuilder(fieldsSql.length() + 128);
        sql.append("create table if not exists ").append(tableName)
            .append("(").append(fieldsSql).append(")");
        db.execSQL(sql.toString());
    }
}
