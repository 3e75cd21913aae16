/*
 * Contract for handlers that create, index and upgrade their tables.
 */
package com.salesforce.crm.datastore;

public interface DbInitializer {

    void initializeDatabase(Database db);

    void initializeIndexes(Database db);

    void upgradeDatabase(Database db, int oldVersion, int newVersion);
}
