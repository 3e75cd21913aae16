/*
 * Creates, opens and upgrades two unencrypted SQLite databases: data.db, which holds app
 * bookkeeping tables, and a schema database whose file name the caller passes. The schema tables
 * come from the schema handlers. Each getter builds a fresh Android SQLiteOpenHelper. That helper
 * runs onCreate for a new file, or onUpgrade when the stored version is below the current
 * constant. Both delegate to protected hooks that take the Database wrapper, so the encrypted
 * subclass reuses them with its own open helpers. canOpenDatabase always returns true here.
 */
package com.salesforce.crm.datastore;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.salesforce.crm.udas.TableHandler;

/**
 * A helper that deals with the file system and setup of the data/schema dbs
 */
class DatabaseManagerHelperPlain extends DatabaseManager.DatabaseManagerHelper {

	/**
	 * The open helper compares the stored version with this value to decide whether to call
	 * onUpgrade. When raising it, add a matching DATA_TABLES_Vn array and a branch in
	 * onUpgradeDataDb.
	 */
	protected static final int CURRENT_DATA_DB_VERSION = 7;
	/**
	 * onUpgradeSchemaDb does nothing, so raising this value would only record the new version
	 * number.
	 */
	protected static final int CURRENT_SCHEMA_DB_VERSION = 1;
	
    /**
     * Shared by the initial creation and by the V5 upgrade, which drops and recreates the table.
     * Both paths therefore end with the same column list.
     */
    private static final String CREATE_RECORD_CACHE = "CREATE TABLE IF NOT EXISTS " + DbNames.SAVE_STATUS_TABLE_NAME
            + " (pkid text primary key, op text, backupRecord blob, statusCode integer, resultCode integer, localizedError text, soapFault text, processingTimestamp double, changedFields blob, editType text)";

    /**
     * Base tables and indexes for a new data database. Every statement uses IF NOT EXISTS, so it
     * does not fail on an object that already exists.
     */
    private static final String [] DATA_TABLES = {
        "CREATE TABLE IF NOT EXISTS _Schema ( name text, isActive integer )",
        "CREATE TABLE IF NOT EXISTS " + DbNames.NAME_DENORM_TABLE_NAME        + " ( Id text primary key, name text)",
        "CREATE TABLE IF NOT EXISTS " + DbNames.RECENT_TABLE_NAME             + " ( Id text primary key, timestamp number)",
        "CREATE TABLE IF NOT EXISTS _Temporary ( Id text primary key, searchId integer)",
        "CREATE TABLE IF NOT EXISTS _SearchResults ( pkId text primary key, Id text, searchId integer, name text, dbrecord blob)",
        "CREATE TABLE IF NOT EXISTS _LocalSearchResults ( pkId text primary key, Id text, searchId integer, name text)",
        "CREATE TABLE IF NOT EXISTS " + DbNames.SELECTED_LISTVIEWS_TABLE_NAME + " ( listView text primary key, identifier text)",
        "CREATE INDEX IF NOT EXISTS ix_searchresults_Id on " + "_SearchResults" + " (Id)",
        "CREATE INDEX IF NOT EXISTS ix_searchresults_searchId on " + "_SearchResults" + " (searchId)",
        "CREATE INDEX IF NOT EXISTS ix_localsearchresults_Id on " + "_LocalSearchResults" + " (Id)",
        "CREATE INDEX IF NOT EXISTS ix_localsearchresults_searchId on " + "_LocalSearchResults" + " (searchId)",
        "CREATE TABLE IF NOT EXISTS _Scheduler (request integer primary key autoincrement, requestTimestamp integer, completedTimestamp integer, result integer, full integer )",
        CREATE_RECORD_CACHE,
        "CREATE TABLE IF NOT EXISTS " + DbNames.USAGE_TRACKER_TABLE_NAME + " (usageid integer primary key autoincrement, type text, timestamp double, sessionLength int, requestid text)",
        "CREATE INDEX IF NOT EXISTS ix_scheduler_requestTimestamp on _Scheduler (requestTimestamp)"
    };
    
    private static final String [] DATA_TABLES_V2 = {
        "CREATE TABLE IF NOT EXISTS _LocalSettings (_id text primary key, val text)",
    };
    
    /**
     * SSConfig is not created by any array in this class. These statements run only on upgrade
     * from version 2 or lower, never on a fresh create.
     */
    private static final String [] DATA_TABLES_V3 = {
        "ALTER TABLE SSConfig ADD COLUMN contentViewer TEXT",
        "ALTER TABLE SSConfig ADD COLUMN contentDelivery TEXT",
    };
    
    /**
     * Relies on _RecordCache existing from DATA_TABLES. It is recreated empty, so any cached save
     * statuses are discarded.
     */
    private static final String [] DATA_TABLES_V5 = {
        "DROP TABLE _RecordCache",
        CREATE_RECORD_CACHE,
    };
    
    private static final String [] DATA_TABLES_V6 = {
        "CREATE TABLE IF NOT EXISTS _Bookmarks ( Id text primary key )",
    };
    private static final String [] DATA_TABLES_V7 = {
        "CREATE TABLE IF NOT EXISTS _LoggedCalls (id integer primary key, recordId text, timestamp double)",
        "CREATE TABLE IF NOT EXISTS _IdMap (localId text primary key, serverId text, timestamp double)",
    };

    protected final Context context;

    DatabaseManagerHelperPlain(Context ctx) {
        context = ctx;
    }

    Database getDataDb() {
        return new DatabaseImpl(new DataDbOpenHelper(context).getWritableDatabase());
    }

    Database getSchemaDb(DatabaseManager mgr, String defaultSchemaFileName) {
        return new DatabaseImpl(new SchemaDbOpenHelper(context, mgr, defaultSchemaFileName).getReadableDatabase());
    }

    Database getWritableSchemaDb(DatabaseManager mgr, String defaultSchemaFileName) {
        return new DatabaseImpl(new SchemaDbOpenHelper(context, mgr, defaultSchemaFileName).getWritableDatabase());
    }
    
    boolean canOpenDatabase() {
    	return true;
    }

    /**
     * For every schema handler that is also a DbInitializer, creates its tables and then its
     * indexes, in the order getHandlers returns them.
     */
    protected void onCreateSchemaDb(Database db, DatabaseManager mgr) {
        for (TableHandler h : new SchemaHandlers(mgr).getHandlers()) {
            if (h instanceof DbInitializer) {
                DbInitializer   dbi = (DbInitializer) h;
                dbi.initializeDatabase(db);
                dbi.initializeIndexes(db);
            }
        }
    }

    protected void onUpgradeSchemaDb(Database db, DatabaseManager mgr, int oldVersion, int newVersion) {
        // no schema upgrades
    }

    /**
     * Statements run in array order; a failing statement stops the loop and its exception
     * propagates to the caller.
     */
    protected void execSQLs(Database db, String [] toExec) {
    	for (String sql : toExec) {
    		db.execSQL(sql);
    	}
    }
    
    /**
     * A fresh database gets the final layout directly. V3 and V5 are skipped because DATA_TABLES
     * already holds the current record-cache definition, and SSConfig is not created here.
     */
    protected void onCreateDataDb(Database db) {
    	execSQLs(db, DATA_TABLES);
    	execSQLs(db, DATA_TABLES_V2);
    	
    	execSQLs(db, DATA_TABLES_V6);
    	execSQLs(db, DATA_TABLES_V7);
    }

    /**
     * Steps accumulate. From version 3, the checks for 4, 5 and 6 pass, so V5, V6 and V7 run in
     * that order; from version 6, only V7 runs. There is no V4 array, so the "<= 4" check covers
     * both 3 and 4.
     */
    protected void onUpgradeDataDb(Database db, int oldVersion, int newVersion) {
        // Upgrades are built up, so that the tables have been initialized (if we get here we know this is an upgrade)
    	if (oldVersion <= 1)
    		execSQLs(db, DATA_TABLES_V2);
    	if (oldVersion <= 2)
    		execSQLs(db, DATA_TABLES_V3);
    	if (oldVersion <= 4)
    		execSQLs(db, DATA_TABLES_V5);
    	if (oldVersion <= 5)
    		execSQLs(db, DATA_TABLES_V6);
    	if (oldVersion <= 6)
    		execSQLs(db, DATA_TABLES_V7);
    }

    /**
     * Builds a new helper for data.db on every getDataDb call, using the current data version.
     */
    private class DataDbOpenHelper extends SQLiteOpenHelper {
        DataDbOpenHelper(Context ctx) {
            super(ctx, "data.db", null, CURRENT_DATA_DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            onCreateDataDb(new DatabaseImpl(db));
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            onUpgradeDataDb(new DatabaseImpl(db), oldVersion, newVersion);
        }
    }

    private class SchemaDbOpenHelper extends SQLiteOpenHelper {
        private final DatabaseManager mgr;

        SchemaDbOpenHelper(Context ctx, DatabaseManager mgr, String schemaDbName) {
            // Callers may pass null to get the default schema.db file.
            super(ctx, schemaDbName == null ? "schema.db" : schemaDbName, null, CURRENT_SCHEMA_DB_VERSION);
            this.mgr = mgr;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            onCreateSchemaDb(new DatabaseImpl(db), mgr);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            onUpgradeSchemaDb(new DatabaseImpl(db), mgr, oldVersion, newVersion);
        }
    }
}
