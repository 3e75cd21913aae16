/*
 * Applies synced table messages to the local data database. The table name minus its first two
 * characters names the schema object. For DBUpdate tables each record is inserted, updated or
 * deleted according to its operation, while DBDelete tables are emptied. processTable sets
 * per-table state (db, scobject, allFields) that processRecord relies on and clears it in finally,
 * so one table is handled at a time. Alongside the object table, the code keeps the _Name cache,
 * _Recent and _Bookmarks in step and sends local broadcasts.
 */
package com.salesforce.crm.datastore;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.common.collect.Lists;
import com.salesforce.crm.db.QueryHelper;
import com.salesforce.crm.udas.MessageDispatcher;
import com.salesforce.crm.udas.Record;
import com.salesforce.crm.udas.Table;
import com.salesforce.crm.udas.TableNamePrefixHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DataRecordHandler extends TableNamePrefixHandler {
	private final DatabaseManager databases;
	/**
	 * Primary key column, placed first in allFields ahead of the schema fields.
	 */
	private final FieldImpl idField;

	/**
	 * Set by initForTable and cleared by cleanup, so they are only valid while processTable runs.
	 */
	private Database db;
	private SCObject scobject;
	/**
	 * Reused across tables: it is cleared rather than reallocated.
	 */
	private ArrayList<Field> allFields;

	public DataRecordHandler(DatabaseManager mgr) {
		super("SF");
		this.databases = mgr;
		idField = new PkField("1", "Id", ColumnType.TEXT);
		allFields = Lists.newArrayList();
	}

	private Context getContext() {
		return databases.getContext();
	}

	@Override
	protected boolean processTable(MessageDispatcher md, Table t) throws Exception {
		try {
			initForTable(t);

			switch (t.getType()) {
				case DBUpdate:
					// The field list must be built before the base class hands the records to
					// processRecord, which passes allFields on.
					initFields();
					return super.processTable(md, t);
				case DBDelete:
					return truncateTable();
				default:
					return false;
			}
		}
		catch (InvalidSchemaReferenceException e) {
			logger.warning("can't find schema info for " + t.getName() + " skipping " + t.getType() + " request");
			// The exception is not rethrown, so a table with no schema info is logged and skipped
			// like a handled table; the finally block still clears state.
			return true;
		}
		finally {
			cleanup();
		}
	}

	private void initForTable(Table t) throws InvalidSchemaReferenceException {
		db = databases.getDataDb();
		// Throws when no schema object has that name; processTable catches the exception.
		scobject = databases.getSchemaFactory().getSCObjectNamedOrThrow(t.getName().substring(2));
	}

	private void cleanup() {
		db = null;
		scobject = null;
		allFields.clear();
	}

	private void initFields() {
		Collection<SCField> fields = scobject.getFields().values();

		allFields.clear();
		// The extra slot is for idField.
		allFields.ensureCapacity(fields.size() + 1);
		allFields.add(idField);
		allFields.addAll(fields);
	}

	@Override
	protected boolean processRecord(MessageDispatcher md, Table t, Record r) throws Exception {
		switch (r.getOperation()) {
			case Add:
				return insert(allFields, t, r);
			case Update:
				return update(allFields, t, r);
			case Delete:
				return delete(allFields, t, r);
		}
		// Any other operation reports false.
		return false;
	}

	private boolean insert(List<Field> fields, Table t, Record r) {

		// store the record...
		DbHelpers.insert(db, t.getName(), fields, r);

		// if the object has a namefield, then cache the name of the record along with the id...
		SCField nf = scobject.getNameField();
		if (nf != null) {
			// INSERT OR REPLACE lets a re-added id overwrite its _Name row. The name is read back
			// from the row just stored, using the object's name SQL expression.
			db.execSQL(String.format("INSERT OR REPLACE INTO _Name(Id, Name) select Id, %s from %s where Id=?", scobject.getNameFieldSQL(scobject.getTableName()), scobject.getTableName()), r.getId());
		}

		sendUpdateBroadcast(r);

		return true;
	}

	private boolean update(List<Field> fields, Table t, Record r) {
		DbHelpers.update(db, t.getName(), fields, r);

		// if the object has a namefield, then update the cached name if necessary...
		SCField nf = scobject.getNameField();
		if (nf != null) {
			// Both binds are the record id: one picks the source row and the other the _Name row.
			// This is an UPDATE, so no _Name row is created when none exists.
			db.execSQL(String.format("update _Name set name=(select %s from %s where Id=?) where Id=?", scobject.getNameFieldSQL(scobject.getTableName()), scobject.getTableName()), r.getId(), r.getId());
		}

		sendUpdateBroadcast(r);

		return true;
	}

	private void sendUpdateBroadcast(Record r) {
		Intent i = new Intent("crm.RECORD_UPDATED");
		i.putExtra("crm.RECORD_ID", r.getId());
		LocalBroadcastManager.getInstance(getContext()).sendBroadcast(i);
	}

	private boolean delete(List<Field> fields, Table t, Record r) {
		// A single transaction removes the object row and its _Name, _Recent and _Bookmarks
		// entries together.
		db.beginTransaction();
		try {
			DbHelpers.delete(db, t.getName(), "Id", r.getId());
			DbHelpers.delete(db, "_Recent", "Id", r.getId());
			DbHelpers.delete(db, "_Name", "Id", r.getId());
			DbHelpers.delete(db, "_Bookmarks", "Id", r.getId());

			db.setTransactionSuccessful();
		}
		finally {
			db.endTransaction();
		}
		return true;
	}

	private boolean truncateTable() {
		String tableName = scobject.getTableName();

		logger.info("deleting all data from table " + tableName + " in data.db");

		// Nothing is deleted or broadcast when the table was never created, and true is returned
		// either way.
		if (QueryHelper.tableExists(db, tableName)) {
			db.execSQL("delete from " + tableName);

			// Related rows are matched by id prefix, e.g. prefix "XYZ" becomes LIKE 'XYZ%'.
			String prefixWildcard = scobject.getPrefix() + "%";

			db.execSQL("delete from _Name where id like ?", prefixWildcard);
			db.execSQL("delete from _Recent where id like ?", prefixWildcard);
			db.execSQL("delete from _Bookmarks where id like ?", prefixWildcard);

			Intent i = new Intent("crm.TABLE_TRUNCATED");
			i.putExtra("crm.TABLE_NAME", tableName);
			LocalBroadcastManager.getInstance(databases.getContext()).sendBroadcast(i);
		}

		return true;
	}

	/**
	 * Replaces oldId with newId in recent items, the object table and _Name inside one data-db
	 * transaction. The object table is found from newId's prefix.
	 */
	static void updateId(DatabaseManager databases, String oldId, String newId) {
		SCObject type = databases.getSchemaFactory().getSCObjectWithPrefix(newId);
		// nothing to update if the object type of the new id is unknown
		if (type == null) return;

		String tableName = type.getTableName();
		Database db = databases.getDataDb();

		db.beginTransaction();
		try {
			// first take care of the recent items list...
			databases.getRecentItems()
			         .newIdChanged(oldId, newId);

			// update the object table
			db.execSQL("update " + tableName + " set Id=? where Id=?", newId, oldId);

			// update name cache table
			db.execSQL("update _Name set Id=? where Id=?", newId, oldId);
			db.setTransactionSuccessful();
		}
		finally {
			db.endTransaction();
		}
	}
}
