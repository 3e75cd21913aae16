/*
 * Base for handlers that apply incoming table messages to the writable schema database, one table
 * per handler, using the column list given at construction. A delete table message empties the
 * table and any support tables a subclass names. An update table message goes on to
 * TableNameHandler's own processing, and processRecord maps each record's Add, Update or Delete
 * operation to insert, update or delete through DbHelpers. As a DbInitializer the class also
 * creates the table from the same field list, with no indexes and no upgrade steps by default.
 */
package com.salesforce.crm.datastore;

import com.salesforce.crm.udas.MessageDispatcher;
import com.salesforce.crm.udas.Record;
import com.salesforce.crm.udas.Table;
import com.salesforce.crm.udas.TableNameHandler;
import com.salesforce.crm.util.AXMLog;

import java.io.IOException;
import java.util.List;
import java.util.logging.Logger;

abstract class SchemaHandlerBase extends TableNameHandler implements DbInitializer {

    protected static final Logger logger = AXMLog.getLogger(SchemaHandlerBase.class);

    protected final DatabaseManager databases;
	protected final List<? extends Field> fields;

	SchemaHandlerBase(DatabaseManager dbm, String tableName, List<? extends Field> fields) {
	    super(tableName);
	    this.databases = dbm;
	    this.fields = fields;
	}

	@Override
    protected boolean processTable(MessageDispatcher md, Table t) throws Exception {
	    switch (t.getType()) {
	    case DBDelete:
	        // A delete table message empties the whole table rather than removing single rows.
	        return truncateTable(getDatabase(), t);
	    case DBUpdate:
	        return super.processTable(md, t);
	    default:
	        logger.warning("Unhandled TableType of " + t.getType());
	        return false;
	    }
	}

	@Override
	protected boolean processRecord(MessageDispatcher md, Table t, Record r) throws Exception {
	    Database db = getDatabase();
	    switch (r.getOperation()) {
        case Add:
            return insert(db, t, r);
        case Update:
            return update(db, t, r);
        case Delete:
            return delete(db, t, r);
        default:
            logger.warning("unknown record operation " + r.getOperation());
            return false;
        }
    }

	protected Database getDatabase() throws IOException {
        return databases.getWritableSchemaDb();
	}

    protected boolean insert(Database db, Table t, Record r) {
	    DbHelpers.insert(db, t.getName(), fields, r);
	    return true;
	}

	protected boolean update(Database db, Table t, Record r) {
	    DbHelpers.update(db, t.getName(), fields, r);
        return true;
    }

	protected boolean delete(Database db, Table t, Record r) {
	    // Rows are removed by matching the _id column against the record's id.
	    DbHelpers.delete(db, t.getName(), "_id", r.getId());
        return true;
	}

	protected boolean truncateTable(Database db, Table t) {
		logger.info("deleting all data from " + t.getName());
		// The table name is joined into the SQL text because SQL cannot bind a table name as a
		// parameter.
		db.execSQL("delete from " + t.getName());
		List<String> supportTables = getSupportTables();
		if(supportTables != null) {
			for(String table : supportTables) {
				logger.info("deleting all data from " + table);
				db.execSQL("delete from " + table);
			}
		}
	    return true;
	}

	/**
	 * Subclasses return extra table names to be emptied together with the main table; null means
	 * there are none.
	 */
	protected List<String> getSupportTables() {
		return null;
	}

    @Override
    public void initializeIndexes(Database db) {
        // Default: no indexes.
    }

    @Override
    public void initializeDatabase(Database db) {
        DbHelpers.createTable(db, getTableName(), fields);
    }

    @Override
    public void upgradeDatabase(Database db, int oldVersion, int newVersion) {
        // No-op.
    }
}
