package com.salesforce.crm.datastore;

/**
 * A checked exception, so callers must handle or declare a missing schema reference.
 */
public class InvalidSchemaReferenceException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Thrown if the schema references an object that doesn't exist.
     */
    public InvalidSchemaReferenceException(String detailMessage) {
        super(detailMessage);
    }

    public InvalidSchemaReferenceException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
