package com.salesforce.crm.datastore;

/**
 * Unchecked failure of a database operation, so callers catch one type whatever the engine threw.
 */
public class DatabaseException extends RuntimeException {

    public DatabaseException(Throwable cause) {
        super(cause);
    }
}
