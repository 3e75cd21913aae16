/*
 * Receives the schema tables (named with the "SC" prefix) into the schema database, and when the
 * version table arrives it migrates the data database to match. SchemaHandlers builds a list of
 * per-table handlers on first use, and processTable hands each incoming table to the first handler
 * that accepts it. Most handlers only declare columns. Custom views, layouts, fields and forms
 * also split keyed values of a record into rows of support tables: filters, layout rows, picklists
 * and field references. Processing SCVersion commits the pending schema transaction and attaches
 * the previous schema as "old". It then drops, rebuilds, alters and creates the "SF" data tables
 * and their indexes, resets the schema cache and broadcasts the update, after which the handler
 * list is discarded.
 */
package com.salesforce.crm.datastore;

import android.content.Intent;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.salesforce.crm.R;
import com.salesforce.crm.activation.ActivationStatus;
import com.salesforce.crm.db.QueryHelper;
import com.salesforce.crm.udas.MessageDispatcher;
import com.salesforce.crm.udas.Record;
import com.salesforce.crm.udas.Table;
import com.salesforce.crm.udas.TableHandler;
import com.salesforce.crm.udas.TableNamePrefixHandler;
import com.salesforce.crm.util.CsvReader;
import com.salesforce.crm.util.TextUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

public class SchemaHandlers extends TableNamePrefixHandler {

	/**
	 * Keeps the manager so constructHandlers can pass it to each handler it builds; the prefix
	 * "SC" goes to the base handler.
	 */
	public SchemaHandlers(DatabaseManager mgr) {
		super("SC");
		manager = mgr;
	}

	@Override
	protected boolean processTable(MessageDispatcher md, Table t)
			throws Exception {

		// Handlers are tried in list order, and the first whose handleTable returns true ends the
		// search; false means no handler took the table.
		for (TableHandler h : getHandlers()) {
			if (h.handleTable(md, t)) {
				if (t.getName().equals("SCVersion")) {
					// Once SCVersion has been handled the list is dropped, so the next call to
					// getHandlers builds a fresh set of handler instances through
					// constructHandlers.
					handlers = null;
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds the list on first use and again after SCVersion has cleared it; until then callers
	 * get the same handler instances.
	 */
	List<? extends TableHandler> getHandlers() {
		if (handlers == null) {
			constructHandlers();
		}
		return handlers;
	}

	private void constructHandlers() {
		handlers = Lists.newArrayList(new SchemaHandlerBase[] {
				new SCApplications(manager), new SCTabs(manager),
				new SCObjects(manager), new SCFields(manager),
				new SCForms(manager), new SCLayouts(manager),
				new SCRelated(manager), new SCReports(manager),
				new SCVersion(manager), new SCCustomViews(manager) });
	}

	/**
	 * Column-definition factories used by the handlers' field lists; the two-name integerField
	 * takes a field name and a separate column name, as in the "default"/"_default" and
	 * "order"/"_order" pairs below.
	 */
	private static Field idField() {
		return new PkField();
	}

	private static Field textField(String n) {
		return new FieldImpl(n, ColumnType.TEXT);
	}

	private static Field integerField(String n) {
		return new FieldImpl(n, ColumnType.INTEGER);
	}

	private static Field integerField(String fn, String cn) {
		return new FieldImpl(fn, cn, ColumnType.INTEGER);
	}

	private static Field blobField(String n) {
		return new FieldImpl(n, ColumnType.BLOB);
	}

	/**
	 * Wraps a name in double quotes and doubles any embedded quote, so a"b becomes "a""b"; table,
	 * column and index names built from schema data pass through this before reaching SQL.
	 */
	private static String quoteIdentifier(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/**
	 * Stores custom views and turns each view's keys that start with "f" into rows of the
	 * _customviewFilters support table.
	 */
	public class SCCustomViews extends SchemaHandlerBase {

		SCCustomViews(DatabaseManager mgr) {
			super(mgr, "SCCustomViews", Lists
					.newArrayList(new Field[] { idField(),
							textField("t"), textField("db"),
							textField("d1"), textField("d2"),
							textField("o1"), textField("o2") }));
		}

		@Override
		protected List<String> getSupportTables() {
			return Collections
					.singletonList("_customviewFilters");
		}

		@Override
		public void initializeDatabase(Database db) {
			// The filter table is created after the base table, using the text-keyed filterFields
			// layout.
			super.initializeDatabase(db);
			DbHelpers.createTable(db, "_customviewFilters",
					filterFields);
		}

		@Override
		public void initializeIndexes(Database db) {
			super.initializeIndexes(db);
			db.execSQL(String.format(
					"CREATE INDEX IF NOT EXISTS ix_cvFilter_cv ON %s(customView)",
					"_customviewFilters"));
		}

		@Override
		protected boolean insert(Database db, Table t, Record r) {
			// The && means filter rows are written only when the base insert succeeds; update
			// below follows the same rule.
			return super.insert(db, t, r) && upsertFilterItems(db, r);
		}

		@Override
		protected boolean update(Database db, Table t, Record r) {
			return super.update(db, t, r) && upsertFilterItems(db, r);
		}

		@Override
		protected boolean delete(Database db, Table t, Record r) {
			// Filter rows are removed by their customView column only when the base delete
			// succeeded; otherwise nothing is touched and false is returned.
			if (super.delete(db, t, r)) {
				DbHelpers.delete(db, "_customviewFilters",
						"customView", r.getId());
				return true;
			}
			return false;
		}

		private boolean upsertFilterItems(Database db, Record r) {
			boolean ok = true;
			// Once one filter row fails, ok stays false and the || short-circuits, so the
			// remaining filter keys are not written and the method reports false.
			for (String key : r.keys()) {
				if (key.startsWith("f")) {
					if (!ok || !upsertFilterRow(db, key, r)) {
						ok = false;
					}
				}
			}
			return ok;
		}

		/**
		 * Called for keys starting with 'f', expected in the form
		 * f&lt;index&gt;-&lt;parameter&gt;.
		 */
		private boolean upsertFilterRow(Database db, String key, Record r) {
			// Example: key "f3-op" on view 42 gives filterId "42.f3-op", filterIdx "3" and
			// parameter "op"; "f3" or "f3-a-b" split into 1 or 3 parts and are rejected.
			String[] keyParts = key.split("-");
			if (keyParts.length != 2) {
				logger.warning("filterField has unexpected key format " + key);
				return false;
			}
			String filterId = r.getId() + "." + key;
			String index = keyParts[0].substring(1);
			String param = keyParts[1];
			String val = r.get(key);
			// An empty value deletes the filter row with that id instead of writing one, and still
			// counts as success.
			if (val.length() == 0) {
				DbHelpers.delete(db, "_customviewFilters", "_id",
						filterId);
				return true;
			}
			Record filter = new Record(filterId, Record.Operation.Add);
			filter.put("customView", r.getId());
			filter.put("filterIdx", index);
			filter.put("parameter", param);
			filter.put("value", val);
			DbHelpers.insert(db, "_customviewFilters",
					filterFields, filter);
			return true;
		}

		/**
		 * The primary key is text because filter ids are composite strings such as "42.f3-op".
		 */
		private final List<? extends Field> filterFields = Lists
				.newArrayList(new Field[] { new PkField(ColumnType.TEXT),
						integerField("customView"), integerField("filterIdx"),
						textField("parameter"), textField("value") });
	}

	// Receiving SCVersion triggers committing the schema changes and
	// updating the data store to match.
	public class SCVersion extends SchemaHandlerBase {
		SCVersion(DatabaseManager mgr) {
			super(mgr, "SCVersion", Lists.newArrayList(new Field[] {
					idField(), textField("version"),
					textField("id"),
					textField("name"),
					integerField("default", "_default")
			}));
		}

		/**
		 * Takes the name field of the record and passes it to ActivationStatus
		 * as the user name.
		 */
		private void checkAndUpdateUsername(Record r)
		{
		    // A record without a name leaves the stored user name untouched; the result of
		    // updateUsername only decides whether a log line is written.
		    String name = r.get("name");
		    if (name != null)
		    {
		        ActivationStatus as = ActivationStatus.getInstance(databases.getContext());
		        if (as.updateUsername(name))
		        {
		            logger.info("SCVersion contains new username " + name);
		        }
		    }
		}
		
		@Override
		protected boolean processRecord(MessageDispatcher md, Table t, Record r) throws Exception {
			// Migration runs only after the base handler has stored the version row; if that
			// fails, nothing below happens.
			if (!super.processRecord(md, t, r)) {
				return false;
			}

			checkAndUpdateUsername(r);
			
			logger.info("SCVersion received, updating dataStore and committing schema changes");

			// The read schema database serves as the previous schema, and the writable one holds
			// the changes just received.
			Database data = databases.getDataDb();
			Database old = databases.getSchemaDb();
			Database db = databases.getWritableSchemaDb();

			/*
			 * Commit the pending schema transaction, then attach the old
			 * schema as 'old' so both can be compared.
			 */

			db.setTransactionSuccessful();
			// SQLite refuses ATTACH while a transaction is open, so the pending schema transaction
			// must be ended before the attach below.
			db.endTransaction();

			// Every helper below reads the previous schema through the "old." prefix, so they only
			// work while this attachment is in place.
			db.execSQL("attach database '" + old.getPath() + "' as old ");
			boolean droppedTables;
			try {
				// Fields are dropped before new ones are added because dropOldFields rebuilds a
				// table from the old field list alone and would lose columns added earlier. New
				// tables get their full column set from buildFieldList. Indexes come last so that
				// tables rebuilt above get their indexes back.
				droppedTables = dropRemovedTables(data, db);

				Map<String, Integer> tables = objectsInBothSchema(db);
				for (Map.Entry<String, Integer> e : tables.entrySet()) {
					dropOldFields(data, db, e.getKey(), e.getValue());
				}

				for (Map.Entry<String, Integer> e : tables.entrySet()) {
					createNewFields(data, db, e.getKey(), e.getValue());
				}
				createNewTables(data, db);
				createIndexes(data, db);
			} finally {
				// Detaching in finally keeps the old schema from staying attached when a migration
				// step throws.
				db.execSQL("detach database old");
			}
			// ANALYZE refreshes SQLite's query planner statistics for the updated schema database.
			db.execSQL("ANALYZE");

			// VACUUM reclaims the space left by dropped tables in the data database and runs only
			// when at least one table was dropped.
			if (droppedTables) {
				data.execSQL("VACUUM");
			}
			// Schema writes are committed and the cached schema cleared before crm.SCHEMA_UPDATED
			// is broadcast, so receivers that reload the schema see the new version.
			SchemaHandlers.this.manager.commitSchemaWrites();
			SchemaHandlers.this.manager.getSchemaFactory().resetCache();
			Intent i = new Intent("crm.SCHEMA_UPDATED");
			LocalBroadcastManager.getInstance(SchemaHandlers.this.manager.getContext())
					.sendBroadcast(i);
			return true;
		}

		/**
		 * Example: an indexed field "Name" on object "Account" yields index "ix_SFAccount_Name" on
		 * "SFAccount"("Name"); "if not exists" lets repeated runs pass over indexes that already
		 * exist.
		 */
		private void createIndexes(Database data, Database schema) {
			// First, the indexes for fields flagged as indexed ((flags & 4) == 4)
			String indexedColumnsQuery = "select f.name, o.name from SCFields f "
					+ "inner join SCObjects o on f.object = o._id "
					+ "where (f.flags & 4) == 4 order by o._id";
			Cursor c = schema.query(indexedColumnsQuery);

			try {
				while (c.moveToNext()) {
					String column = c.getString(0);
					// Data tables are named by putting "SF" in front of the object name.
					String table = "SF" + c.getString(1);
					data.execSQL(String.format(
							"create index if not exists %s on %s (%s)",
							quoteIdentifier("ix_" + table + "_" + column),
							quoteIdentifier(table), quoteIdentifier(column)));
				}
			} finally {
				c.close();
			}

			// Second, the additional indexes defined in the
			// db_additional_indexes resource array
			for (String index : SchemaHandlers.this.manager.getContext().getResources()
					.getStringArray(R.array.db_additional_indexes)) {
				if (index == null) {
					logger.warning("skipping null additional index");
					continue;
				}
				// Each entry must have the form "Object.Field"; an entry such as "Account" or
				// "A.b.c" is logged and skipped.
				String[] parts = TextUtil.split(index, '.');
				if (parts.length != 2) {
					logger.warning("Additional index of '" + index
							+ "' is not valid, being skipped");
					continue;
				}

				// we should only create this index if the object exists and has
				// the correct field
				long count = QueryHelper
						.countQuery(
								schema,
								0L,
								"select count(*) from SCFields f inner join SCObjects o on f.object = o._id "
										+ "where o.name=? and f.name=?",
								parts[0], parts[1]);
				// The index is created only when exactly one field of that name exists on an
				// object of that name in the new schema; a count of 0 means the object or field is
				// absent.
				if (1 == count) {
					data.execSQL(String.format(
							"create index if not exists %s on %s (%s)",
							quoteIdentifier("ix_SF" + parts[0] + "_" + parts[1]),
							quoteIdentifier("SF" + parts[0]),
							quoteIdentifier(parts[1])));
				}

			}
		}

		/**
		 * Objects whose names don't appear in old.SCObjects get a new data table that already
		 * holds every field, so createNewFields is not needed for them.
		 */
		private void createNewTables(Database data, Database schema) {
			String newObjectQuery = "select _id, name from SCObjects where name not in "
					+ "(select name from old.SCObjects)";
			Cursor c = schema.query(newObjectQuery);
			try {
				while (c.moveToNext()) {
					createNewTable(data, schema, c.getInt(0), c.getString(1));
				}
			} finally {
				c.close();
			}
		}

		private void createNewTable(Database data, Database schema,
				int objectId, String objectName) {

			List<Field> fields = buildFieldList(schema, objectId);
			String tableName = "SF" + objectName;
			DbHelpers.createTable(data, tableName, fields);
		}

		/**
		 * Id is always the first column and primary key, and any SCFields row named Id is excluded
		 * so that column isn't declared twice; the other column types come from
		 * ColumnType.fromSfdcType.
		 */
		private List<Field> buildFieldList(Database schema, int objectId) {
			List<Field> fields = Lists.newArrayList();
			// We'll always include the Id field as the primary key
			fields.add(new PkField("1", "Id", ColumnType.TEXT));
			Cursor c = schema
					.query("select name, type from SCFields where object=? and name<>'Id'",
							String.valueOf(objectId));
			try {
				while (c.moveToNext()) {
					FieldImpl f = new FieldImpl(c.getString(0),
							ColumnType.fromSfdcType(c.getString(1)));
					fields.add(f);
				}
			} finally {
				c.close();
			}
			return fields;
		}

		/**
		 * Finds fields of the object in the new schema that have no same-named field under the
		 * same-named object in the old schema; the old side is matched by object name, not by _id.
		 */
		private void createNewFields(Database data, Database schema,
				String objectName, int objectId) {
			String newFieldsQuery = "select f.name, f.type from SCFields f "
					+ "where object=? and name not in (select of.name from old.SCFields of "
					+ "inner join old.SCObjects oo on of.object=oo._id where oo.name=?)";
			Cursor c = schema.query(newFieldsQuery,
					String.valueOf(objectId), objectName);
			try {
				while (c.moveToNext()) {
					String fn = c.getString(0);
					ColumnType type = ColumnType.fromSfdcType(c.getString(1));

					// Example: a new field "Email" on "Account" runs ALTER TABLE "SFAccount" ADD
					// COLUMN "Email" followed by the text of its column type.
					data.execSQL(String.format(
							"ALTER TABLE %s ADD COLUMN %s %s",
							quoteIdentifier("SF" + objectName),
							quoteIdentifier(fn), type.toString()));
				}
			} finally {
				c.close();
			}
		}

		/**
		 * Example: old fields Id, Name, Fax against new fields Id, Name, Email gives dropped {Fax}
		 * and the copy SQL create table "SFAccount__tmp" as select Id, "Name" from "SFAccount";
		 * Email is added afterwards by createNewFields.
		 */
		private void dropOldFields(Database data, Database schema,
				String objectName, int objectId) {

			/*
			 * SQLite can't drop columns, so the retained columns are copied
			 * into a temporary table, the original table is dropped and the
			 * temporary one renamed. The removed field names are collected
			 * first, and the schema cursors are closed before the table is
			 * rebuilt.
			 */

			String dropFieldsQuery = "select f.name from old.SCFields f "
					+ "inner join old.SCObjects o on f.object=o._id "
					+ "where o.name=? and f.name not in "
					+ "(select nf.name from SCFields nf where object=?)";

			Cursor c = schema.query(dropFieldsQuery, objectName,
					String.valueOf(objectId));
			// Removed names are gathered into a set before any change; when none are found the
			// table is left untouched.
			Set<String> dropped = Sets.newHashSet();
			try {
				while (c.moveToNext()) {
					dropped.add(c.getString(0));
				}
			} finally {
				c.close();
			}
			if (dropped.isEmpty()) {
				return;
			}
			// We have fields to remove, note in the log
			logger.info("Dropping removed fields from " + objectName);

			// Now get the list of fields from the old schema that we want to
			// retain.
			StringBuilder fields = new StringBuilder(256);
			c = schema.query(
					"select f.name from old.SCFields f "
							+ "inner join old.SCObjects o on f.object=o._id "
							+ "where o.name=?", objectName);
			try {
				while (c.moveToNext()) {
					String fn = c.getString(0);
					// Id is skipped because the select already names it first; each retained name
					// is prefixed with ", " so the list attaches directly after Id.
					if (!dropped.contains(fn) && !"Id".equals(fn)) {
						fields.append(", ");
						fields.append(quoteIdentifier(fn));
					}
				}
			} finally {
				c.close();
			}

			String table = quoteIdentifier("SF" + objectName);
			String tmpTable = quoteIdentifier("SF" + objectName + "__tmp");
			String sql = String.format("create table %s as select Id%s from %s", tmpTable, fields, table);
			// The copy, drop, rename and index steps share one data transaction, so a failure
			// leaves the original table in place.
			data.beginTransaction();
			try {
				data.execSQL(sql);
				data.execSQL("drop table " + table);
				data.execSQL(String.format("alter table %s rename to %s", tmpTable, table));
				// CREATE TABLE AS copies no constraints, so this unique index restores uniqueness
				// of Id. Dropping the table also dropped its other indexes, which createIndexes
				// recreates later.
				data.execSQL(String.format("create unique index %s on %s (Id)",
						quoteIdentifier("SF" + objectName + "_pk"), table));
				data.setTransactionSuccessful();
			} finally {
				data.endTransaction();
			}
		}

		/**
		 * Maps each object name present in both schemas to its _id in the new schema;
		 * dropOldFields and createNewFields use both the name and the id.
		 */
		private Map<String, Integer> objectsInBothSchema(Database schema) {
			String objectsInBothQuery = "select no._id, no.name from SCObjects no inner join old.SCObjects oo on no.name = oo.name";
			Cursor c = schema.query(objectsInBothQuery);
			try {
				Map<String, Integer> objects = Maps.newHashMap();
				while (c.moveToNext()) {
					objects.put(c.getString(1), c.getInt(0));
				}
				return objects;
			} finally {
				c.close();
			}
		}

		/**
		 * Returns true when at least one object has vanished from the schema, which the caller
		 * uses to decide whether to VACUUM.
		 */
		private boolean dropRemovedTables(Database data, Database schema) {
			// First, find all the tables to drop.
			String removedObjectsQuery = "select name,prefix from old.SCObjects "
					+ "where name not in (select name from SCObjects)";

			Cursor c = schema.query(removedObjectsQuery);
			boolean dropped = false;
			try {
				while (c.moveToNext()) {
					dropRemovedTable(data, "SF" + c.getString(0), c.getString(1));
					dropped = true;
				}
			} finally {
				c.close();
			}
			return dropped;
		}

		private void dropRemovedTable(Database db, String tableName,
				String objectPrefix) {
			// Drop the table
			db.execSQL("drop table if exists " + quoteIdentifier(tableName));
			// Rows in _Recent and _Name whose first three Id characters equal the removed object's
			// prefix are deleted along with the table.
			Object[] params = new Object[] { objectPrefix };
			db.execSQL("delete from _Recent where substr(Id,1,3) = ?", params);
			db.execSQL("delete from _Name where substr(Id,1,3) = ?", params);
			// signal to listeners that a table has been truncated
			Intent i = new Intent("crm.TABLE_TRUNCATED");
			i.putExtra("crm.TABLE_NAME", tableName);
			LocalBroadcastManager.getInstance(databases.getContext()).sendBroadcast(i);
		}
	}

	public class SCReports extends SchemaHandlerBase {
		SCReports(DatabaseManager mgr) {
			super(mgr, "SCReports", Lists.newArrayList(new Field[] {
					idField(), textField("name")
			}));
		}
	}

	public class SCRelated extends SchemaHandlerBase {
		SCRelated(DatabaseManager mgr) {
			super(mgr, "SCRelated", Lists.newArrayList(new Field[] {
					idField(), integerField("object"),
					integerField("form"), textField("label"),
					integerField("related"), integerField("field"),
					textField("c1"), textField("c2"),
					textField("l1"),
					textField("s1"), textField("s2"),
					textField("s3") }));
		}

	}

	/**
	 * Each record describes one layout. Each numeric key in it is a sort order whose CSV value
	 * becomes one SCLayouts row keyed "layoutId.sortOrder".
	 */
	public static class SCLayouts extends SchemaHandlerBase {
		static final String LAYOUT_TYPE_FIELD = "F";
		static final String LAYOUT_TYPE_COMPOUND = "C";
		static final String LAYOUT_TYPE_HEADING = "H";
		static final String LAYOUT_TYPE_TWISTIE = "S";
		static final String LAYOUT_TYPE_GRAPHIC = "G";

		SCLayouts(DatabaseManager mgr) {
			// The primary key is text because row ids are composite, such as "7.3".
			super(mgr, "SCLayouts", Lists.newArrayList(new Field[] {
					new PkField(ColumnType.TEXT), integerField("layout"),
					integerField("sortOrder"),
					textField("type"),
					integerField("field"),
					integerField("editable"),
					integerField("required"),
					textField("label"),
					textField("format"),
					integerField("twistieLayout") }));
		}

		@Override
		public void initializeIndexes(Database db) {
			super.initializeIndexes(db);
			db.execSQL("CREATE INDEX IF NOT EXISTS ix_sclayouts_layout ON SCLayouts(layout)");
		}

		@Override
		protected boolean insert(Database db, Table t, Record r) {
			String layout = r.getId();
			// Keys that aren't integers are ignored, and sort orders of 1 or less are skipped; the
			// base insert is never called, and the method always returns true.
			for (String key : r.keys()) {
				try {
					int i = Integer.parseInt(key);
					if (i <= 1) { // skip sortorder of 1
						continue;
					}
					upsertLayoutRow(db, layout, key, r.get(key));
				} catch (NumberFormatException ex) {
				}
			}
			return true;
		}

		private void upsertLayoutRow(Database db, String layoutId, String key,
				String layoutVal) {
			// Example: layout 7, key "3" and value "F,12,1,0" give row "7.3" of type F with field
			// 12, editable 1, required 0 and no label; an empty value deletes row "7.3" instead.
			String rowId = layoutId + "." + key;
			if (layoutVal.length() == 0) {
				DbHelpers.delete(db, getTableName(), "_id", rowId);
				return;
			}
			// The first CSV item sets the row type, and the type decides which further items are
			// read.
			CsvReader reader = new CsvReader(layoutVal);
			String type = reader.next();
			Record lr = new Record(rowId, Record.Operation.Add);
			lr.put("layout", layoutId);
			lr.put("sortOrder", key);
			lr.put("type", type);
			if (type.equals(LAYOUT_TYPE_FIELD)) {
				lr.put("field", reader.next());
				lr.put("editable", reader.next());
				lr.put("required", reader.next());
				if (reader.hasNext())
					lr.put("label", reader.next());
			} else if (type.equals(LAYOUT_TYPE_COMPOUND)) {
				lr.put("format", reader.next());
				lr.put("label", reader.next());
			} else if (type.equals(LAYOUT_TYPE_HEADING)) {
				// just use the label
				lr.put("label",reader.next());
			} else if (type.equals(LAYOUT_TYPE_TWISTIE)) {
				lr.put("twistieLayout",reader.next());	
			} else {
				// Other layout types (e.g. graphic) are not handled; log a
				// warning and skip the row.
				logger.warning("Layout type of '" + type + "' not handled");
				return;
			}
			DbHelpers.insert(db, getTableName(), fields, lr);
		}
		
		@Override
		protected boolean update(Database db, Table t, Record r) {
			// Rows are upserted, so an update is handled like an insert
			return insert(db, t, r);
		}

		@Override
		protected boolean delete(Database db, Table t, Record r) {
			String layoutId = r.getId();
			// Removes every row whose layout column equals the record id, which means all rows
			// written for that layout, and reports success even when none existed.
			DbHelpers.delete(db, t.getName(), "layout", layoutId);
			return true;
		}
	}

	/**
	 * Form picklists go to _formpicklist under keys prefixed "p/", and each row carries its form
	 * id so the rows can be removed per form.
	 */
	public static class SCForms extends PicklistBase {
		SCForms(DatabaseManager mgr) {
			super(mgr, "SCForms", Lists.newArrayList(new Field[] {
					idField(), integerField("object"),
					integerField("application"), textField("name"), textField("recordtype"),
					integerField("edit"), integerField("view"),
					integerField("available"), integerField("default", "_default"),
					integerField("person") }), "_formpicklist", "p/");
		}

		@Override
		protected List<Field> makePicklistFields() {
			// Adds the form column that upsertPicklistRow fills and that delete matches through
			// getPicklistDeleteByFieldName.
			List<Field> r = super.makePicklistFields();
			r.add(integerField("form"));
			return r;
		}

		@Override
		public void initializeIndexes(Database db) {
			super.initializeIndexes(db);
			db.execSQL(String.format(
					"CREATE INDEX IF NOT EXISTS ix%s_form ON %s(form)",
					picklistTableName, picklistTableName));
		}

		@Override
		protected String getPicklistDeleteByFieldName() {
			return "form";
		}

		@Override
		protected boolean hasValidFor() {
			// Form picklists get no validFor column, and a fourth CSV item is never read.
			return false;
		}

		@Override
		protected boolean upsertPicklistRow(Database db, String key, Record r) {
			// Example: key "p/33.12" on form 5 splits into "p", "33" and "12", giving row id
			// "5.33.12", field 33 and sort order 12.
			String[] keyParts = key.split("[/.]");
			if (keyParts.length != 3) {
				logger.warning("SCForms picklist key doesn't have correct format "
						+ key + " has "
						+ keyParts.length + " parts but should be 3 e.g. p/33.12");
				return false;
			}
			String plId = r.getId() + "." + keyParts[1] + "." + keyParts[2];
			String plVals = r.get(key);
			// An empty value deletes that row and still counts as success.
			if (plVals.length() == 0) {
				DbHelpers.delete(db, picklistTableName, "_id", plId);
				return true;
			}
			Record pr = new PicklistRecord(keyParts[1], plId, keyParts[2], plVals,
					hasValidFor());
			pr.put("form", r.getId());
			DbHelpers.insert(db, picklistTableName, picklistFields, pr);
			return true;
		}
	}

	/**
	 * Picklist entries for fields go to _picklist under keys prefixed "p.". A comma-separated
	 * "references" value is kept as rows of _fieldReferences.
	 */
	public static class SCFields extends PicklistBase {
		SCFields(DatabaseManager mgr) {
			super(mgr, "SCFields", Lists.newArrayList(new Field[] {
					idField(), integerField("object"),
					textField("name"),
					textField("label"), integerField("flags"),
					textField("type"), integerField("length"),
					integerField("maxlen"),
					integerField("digits"), integerField("precision"),
					integerField("scale"),
					integerField("controller"),
					integerField("picklist")
			}), "_picklist", "p.");
		}

		@Override
		public void initializeDatabase(Database db) {
			super.initializeDatabase(db);
			DbHelpers.createTable(db, "_fieldReferences", referenceFields);
		}

		@Override
		public void initializeIndexes(Database db) {
			super.initializeIndexes(db);
			db.execSQL("CREATE INDEX IF NOT EXISTS ix_scfields_object ON SCFields(object)");
			db.execSQL(String.format(
					"CREATE INDEX IF NOT EXISTS ix_reference_field ON %s(field)",
					"_fieldReferences"));
			db.execSQL(String.format(
					"CREATE INDEX IF NOT EXISTS ix_reference_object ON %s(object)",
					"_fieldReferences"));
		}
		
		@Override
		protected boolean hasValidFor() {
			return true;
		}

		@Override
		protected boolean postInsert(Database db, Record r) {
			return upsertFieldReferences(db, r);
		}

		@Override
		protected boolean postUpdate(Database db, Record r) {
			return upsertFieldReferences(db, r);
		}

		@Override
		protected boolean postDelete(Database db, Record r) {
			String fieldId = r.getId();
			DbHelpers.delete(db, "_fieldReferences",
					"field", fieldId);
			return true;
		}

		@Override
		protected boolean upsertPicklistRow(Database db, String key, Record r) {
			/*
			 * The key is 'p.' followed by the sort order; the value holds the
			 * picklist entry as CSV.
			 */
			if (key.indexOf('.', PICKLIST_INDEX_OFFSET) > -1) {
				logger.log(Level.WARNING,
						"picklistField key has unexpected format : " + key);
				return false;
			}
			String plIndex = key.substring(PICKLIST_INDEX_OFFSET);
			String plId = r.getId() + "." + plIndex;

			String picklistVals = r.get(key);
			if (picklistVals.length() == 0) {
				// The literal "_picklist" matches the picklistTableName passed to the constructor.
				DbHelpers.delete(db, "_picklist", "_id", plId);
				return true;
			}
			Record pr = new PicklistRecord(r.getId(), plId, plIndex, picklistVals,
					hasValidFor());
			DbHelpers.insert(db, "_picklist", picklistFields, pr);
			return true;
		}

		/**
		 * Replaces the object references of the field with those in its comma
		 * separated "references" value.
		 */
		private boolean upsertFieldReferences(Database db, Record r) {
			// A missing references value keeps the existing rows, while an empty one clears them
			// all because its only part is blank and skipped.
			String refs = r.get("references");
			if (null == refs) {
				return true; // nothing to do
			}
			// Example: "12, 15,,20" deletes the field's old rows and then inserts field/object
			// pairs for 12, 15 and 20, skipping the blank entry.
			String[] refParts = refs.split(",");
			// Remove the existing references first
			DbHelpers.delete(db, "_fieldReferences",
					"field", r.getId());
			for (String ref : refParts) {
				ref = ref.trim();
				if (ref.length() == 0) {
					continue;
				}
				String sql = String.format("insert into %s (field,object) values(?,?)",
						"_fieldReferences");
				db.execSQL(sql, r.getId(), ref);
			}
			return true;
		}

		/**
		 * Columns of _fieldReferences; field and object are the two columns indexed in
		 * initializeIndexes.
		 */
		private final List<Field> referenceFields = Lists.newArrayList(new Field[] {
				idField(), integerField("object"), integerField("field")
		});
	}

	/**
	 * Base for handlers whose records carry picklist entries under keys with a common prefix; each
	 * such key becomes a row in a separate picklist table, and subclasses supply the parsing in
	 * upsertPicklistRow.
	 */
	private static abstract class PicklistBase extends SchemaHandlerBase {

		protected final List<? extends Field> picklistFields;
		protected final String picklistTableName;
		protected final String picklistKeyPrefix;

		PicklistBase(DatabaseManager mgr, String tableName, List<? extends Field> fields,
				String picklistTableName, String picklistKeyPrefix) {
			super(mgr, tableName, fields);
			// makePicklistFields and hasValidFor run here, during construction, before
			// picklistTableName and picklistKeyPrefix are set and before subclass fields are
			// initialised, so their overrides may only rely on constants.
			picklistFields = makePicklistFields();
			this.picklistTableName =  picklistTableName;
			this.picklistKeyPrefix = picklistKeyPrefix;
		}

		/**
		 * Fields of the picklist table; subclasses may add more.
		 */
		protected List<Field> makePicklistFields() {
			// With validFor the list has six columns; without it, five.
			List<Field> fields = Lists.newArrayList(new Field[] { new PkField(ColumnType.TEXT),
					integerField("field"),
					integerField("sortOrder"),
					integerField("isDefault"), textField("value"),
					textField("label") });
			if (hasValidFor()) {
				fields.add(blobField("validFor"));
			}
			return fields;
		}
		
		@Override
		protected List<String> getSupportTables() {
			return Collections.singletonList(picklistTableName);
		}

		@Override
		public void initializeDatabase(Database db) {
			super.initializeDatabase(db);
			DbHelpers.createTable(db, picklistTableName, picklistFields);
		}

		@Override
		public void initializeIndexes(Database db) {
			super.initializeIndexes(db);
			db.execSQL(String.format(
					"CREATE INDEX IF NOT EXISTS ix%s_field ON %s(field)",
					"_picklist", "_picklist"));
		}

		@Override
		protected boolean insert(Database db, Table t, Record r) {
			// A record counts as inserted only if the base row, every picklist row and postInsert
			// all succeed; each later step runs only when the earlier ones did.
			boolean ok = super.insert(db, t, r);
			if ( ok && upsertPicklistItems(db, r) ) {
				ok = true;
			} else {
				ok = false;
			}
			if ( ok && postInsert(db,r) ) {
				ok = true;
			} else {
				ok = false;
			}
			
			return ok;
		}
		
		protected boolean upsertPicklistItems(Database db, Record r) {
			for (String key : r.keys()) {
				// Keys without the prefix are left to the base handler; the first failing picklist
				// key stops the loop, so later keys are not written.
				if (!key.startsWith(picklistKeyPrefix)) {
					continue;
				}
				if (!upsertPicklistRow(db, key, r)) {
					return false;
				}
			}
			return true;
		}

		/**
		 * Assumption is that key is valid (starts with prefix).
		 * Subclasses do the real work for this kind of table.
		 */
		protected boolean upsertPicklistRow(Database db, String key, Record r) {
			// The base version returns false, so a subclass that doesn't override it fails any
			// record that has a picklist key.
			return false;
		}

		protected boolean postInsert(Database db, Record r) {
			return true;
		}
		
		@Override
		protected boolean update(Database db, Table t, Record r) {
			// Same chaining as insert, ending in postUpdate instead of postInsert.
			boolean ok = super.update(db, t, r);
			if ( ok && upsertPicklistItems(db, r) ) {
				ok = true;
			} else {
				ok = false;
			}
			if ( ok && postUpdate(db,r) ) {
				ok = true;
			} else {
				ok = false;
			}
			return ok;
		}
		
		protected boolean postUpdate(Database db, Record r) {
			return true;
		}

		@Override
		protected boolean delete(Database db, Table t, Record r) {
			if (!super.delete(db, t, r)) {
				return false;
			}
			// Runs only after the base delete succeeded; picklist rows are matched on the column
			// from getPicklistDeleteByFieldName, "field" by default, against the deleted record's
			// id.
			DbHelpers.delete(db, picklistTableName, getPicklistDeleteByFieldName(), r.getId());
			return postDelete(db, r);
		}

		protected boolean postDelete(Database db, Record r) {
			return true;
		}
		
		protected String getPicklistDeleteByFieldName() {
			return "field";
		}
		
		protected abstract boolean hasValidFor();

	}

	public static class SCObjects extends SchemaHandlerBase {
		SCObjects(DatabaseManager mgr) {
			super(mgr, "SCObjects", Lists.newArrayList(new Field[] {
					idField(), textField("name"),
					textField("label"), textField("plural"), textField("prefix"),
					integerField("flags"),
					blobField("icon"),
					textField("iconname"), textField("searchlayout")
			}));
		}

		@Override
		public void initializeIndexes(Database db) {
			super.initializeIndexes(db);
			// Name lookups on SCObjects back the name-based joins SCVersion runs when comparing
			// schemas.
			db.execSQL("CREATE INDEX IF NOT EXISTS ix_scobjects_name ON SCObjects(name)");
		}
	}

	public static class SCTabs extends SchemaHandlerBase {
		SCTabs(DatabaseManager mgr) {
			super(mgr, "SCTabs", Lists.newArrayList(new Field[] {
					idField(), textField("name"),
					integerField("object"), integerField("application"),
					textField("label"), blobField("icon"),
					textField("iconname"), textField("shortcut"),
					textField("url"), integerField("order",
							"_order") }));
		}
	}

	public static class SCApplications extends SchemaHandlerBase {
		SCApplications(DatabaseManager dbm) {
			super(dbm, "SCApplications", Lists.newArrayList(new Field[] {
					idField(),
					textField("label"),
					blobField("logo") }));
		}
	}

	/**
	 * A picklist table row built from one CSV value, with the owning id and sort order supplied
	 * separately.
	 */
	private static class PicklistRecord extends Record {
		/**
		 * PicklistRecord maps csv to fields.
		 * 
		 * @param fieldId
		 *            The id the picklist entry belongs to.
		 * @param picklistId
		 *            The primary key to use for the row.
		 * @param sortOrder
		 *            The sort order.
		 * @param picklistVals
		 *            The comma separated database values.
		 * @param hasValidFor
		 *            Used to mark whether to include validFor field.
		 */
		PicklistRecord(String fieldId, String picklistId, String sortOrder,
				String picklistVals, boolean hasValidFor) {
			super(picklistId, Operation.Add);
			put("field", fieldId);
			put("sortOrder", sortOrder);

			putPicklistValues(picklistVals, hasValidFor);
		}

		private void putPicklistValues(String picklistVals, boolean hasValidFor) {
			// Example: "1,Hot,Hot Lead" gives isDefault 1, value "Hot" and label "Hot Lead"; a
			// fourth item becomes validFor only when hasValidFor is true.
			CsvReader r = new CsvReader(picklistVals);
			put("isDefault", r.next());
			put("value", r.next());
			/*
			 * The label and validFor values may be missing; they are only
			 * read when present.
			 */
			if (r.hasNext()) {
				put("label", r.next());
			}
			if (hasValidFor && r.hasNext()) {
				put("validFor", r.next());
			}
		}
		
	}
	
	/**
	 * Passed to every handler built in constructHandlers, and used by SCVersion to commit schema
	 * writes, reset the schema cache and reach the context for broadcasts.
	 */
	private final DatabaseManager manager;
	/**
	 * Null until first use and again after SCVersion has been handled; getHandlers rebuilds it
	 * when needed.
	 */
	private List<SchemaHandlerBase> handlers;

	/**
	 * Length of the "p." key prefix on SCFields picklist keys; the sort order starts at this
	 * index.
	 */
	private static final int PICKLIST_INDEX_OFFSET = 2;
}
