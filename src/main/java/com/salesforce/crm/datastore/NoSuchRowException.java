/*
 * Signals a missing row, keeping the object type and id; the message reads the type's table name,
 * so type must not be null.
 */
package com.salesforce.crm.datastore;

public class NoSuchRowException extends Exception {
    private final SCObject type;
    private final String pkId;

    public NoSuchRowException(SCObject type, String pkId) {
        super("There is no row in the table " + type.getTableName() + " with an Id of " + pkId);
        this.type = type;
        this.pkId = pkId;
    }

    public SCObject getSCObjectType() {
        return type;
    }

    public String getPkId() {
        return pkId;
    }
}
