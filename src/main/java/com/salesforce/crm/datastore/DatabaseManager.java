/*
 * Owns the handles to the data database and the schema database, opening them lazily through a
 * DatabaseManagerHelper. It also hands out per-manager services: schema factory, local settings,
 * recent items, edit status manager and the registered editing facade. The _Schema table in the
 * data db records the active schema file (isActive=1) and a pending shadow copy (isActive=0).
 * Schema changes go to that copy: getWritableSchemaDb creates it, then commitSchemaWrites promotes
 * it or rollbackSchemaWrites discards it. close and wipe drop all handles, and wipe also deletes
 * the files.
 */
package com.salesforce.crm.datastore;

import android.content.Context;

import com.salesforce.crm.PasscodeManager;
import com.salesforce.crm.db.QueryHelper;
import com.salesforce.crm.util.AXMLog;
import com.salesforce.io.Copier;

import java.io.File;
import java.io.IOException;
import java.util.Random;
import java.util.logging.Logger;

public class DatabaseManager {

	/**
	 * Opens the actual Database handles; the manager caches what it returns.
	 */
	abstract static class DatabaseManagerHelper {

		protected static final String DATA_DB_NAME = "data.db";
		protected static final String SCHEMA_DB_NAME = "schema.db";

		abstract Database getDataDb();

		abstract Database getSchemaDb(DatabaseManager mgr, String name);

		abstract Database getWritableSchemaDb(DatabaseManager mgr, String name);

		abstract boolean canOpenDatabase();
	}

	private final Context context;
	private final SCFactory factory;
	private LocalSettings settings;

	private Database schema, writableSchema, data;
	private RecentItems recents;
	private EditStatusManager editManager;
	private final PasscodeManager passcode;
	private final DatabaseManagerHelper helper;
	
	private final Random random;

	private static final Logger logger = AXMLog.getLogger(DatabaseManager.class);

	private DataEditingFacade dataEditingFacade;

	public DatabaseManager(PasscodeManager passcode, Context ctx) {
		context = ctx.getApplicationContext();
		random = new Random();
		factory = new SCFactory(this);

		helper = new DatabaseManagerHelperEncrypted(passcode, ctx);
		settings = new LocalSettings(this);
		this.passcode = passcode;
	}

	/**
	 * Called from the DataEditingFacade constructor; getDataEditingFacade returns null until then.
	 */
	void registerDataEditingFacade(DataEditingFacade facade) {
		dataEditingFacade = facade;
	}

	public DataEditingFacade getDataEditingFacade() {
		return dataEditingFacade;
	}

	public LocalSettings getLocalSettings() {
		return settings;
	}

	public PasscodeManager getPasscodeManager() {
		return passcode;
	}

	public RecentItems getRecentItems() {
		if (recents == null) recents = new RecentItems(this);
		return recents;
	}

	public EditStatusManager getEditStatusManager() {
		if (editManager == null) editManager = new EditStatusManager(this);
		return editManager;
	}

	public SCFactory getSchemaFactory() {
		return factory;
	}

	public Context getContext() {
		return context;
	}

	public boolean canOpenDatabase() {
		return helper.canOpenDatabase();
	}

	/**
	 * Opens the data db once and caches it. commitSchemaWrites and close set the handle to null,
	 * so the next call reopens it.
	 */
	public synchronized Database getDataDb() {
		if (data == null) {
			data = helper.getDataDb();
		}

		return data;
	}

	public synchronized Database getSchemaDb() {
		if (schema == null) {
			String name = getNameOfSchemaDb(true);
			schema = helper.getSchemaDb(this, name);

			// A null name means _Schema has no active row yet, so the default file "schema.db" is
			// recorded as active.
			if (name == null) {

				// record the default schema db as the active one...
				getDataDb().execSQL("insert into _Schema (name,isActive) values(?,1)", "schema.db");
			}
		}

		return schema;
	}

	synchronized Database getWritableSchemaDb() throws IOException {
		if (writableSchema == null) {
			String name = getNameOfSchemaDb(false);
			// No inactive entry yet, so the active schema file is copied to a new name and
			// recorded as inactive. An existing inactive entry is reopened as it is.
			if (name == null) {

				getSchemaDb(); // get the main schema to ensure it exists.
				String srcName = getNameOfSchemaDb(true);
				assert srcName != null;

				// find an unused schema.db shadow name....
				File newDbFile;
				// Tries schema.db.N with N in 0 to 999, e.g. schema.db.417, until no file of that
				// name exists.
				do {
					int n = random.nextInt(1000);
					String newDbName = "schema.db." + n;
					newDbFile = context.getDatabasePath(newDbName);
				}
				while (newDbFile.exists());

				// ok we have a name now, time to shadow it...
				Copier.copyFile(context.getDatabasePath(srcName), newDbFile);

				// and update the table for future writes...
				getDataDb().execSQL("insert into _Schema (Name,isActive) values(?,0)", newDbFile.getName());

				name = newDbFile.getName();
			}

			writableSchema = helper.getWritableSchemaDb(this, name);
		}

		return writableSchema;
	}

	synchronized void rollbackSchemaWrites() {
		if (writableSchema != null) {
			// The path is read before close. Inactive _Schema rows are removed below even when no
			// shadow handle is open.
			String n = writableSchema.getPath();
			writableSchema.close();

			new File(n).delete();

			writableSchema = null;
		}

		getDataDb().execSQL("delete from _Schema where isActive=0");
	}

	synchronized void commitSchemaWrites() {

		if (writableSchema != null) {
			// The old active file is closed and deleted before the shadow takes its place.
			if (schema != null) {
				String fn = schema.getPath();
				schema.close();
				new File(fn).delete();
			}

			// the writable shadow becomes the active schema
			schema = writableSchema;
			writableSchema = null;

			Database db = getDataDb();

			db.beginTransaction();

			// The old active row is removed and the shadow row is marked active within one
			// transaction, so both changes commit together.
			db.execSQL("delete from _Schema where isActive=1");
			db.execSQL("update _Schema set isActive=1 where isActive=0");

			db.setTransactionSuccessful();
			db.endTransaction();

			// The data db handle is cleared and closed, so the next getDataDb call opens a fresh
			// one.
			data = null;
			db.close();
		}
	}

	public synchronized void close() {
		if (writableSchema != null) writableSchema.close();
		if (schema != null) schema.close();
		if (data != null) data.close();

		// The schema factory's cache is reset along with the handles.
		writableSchema = schema = data = null;
		factory.resetCache();
	}

	/**
	 * wipes all data and schema databases. this instance is closed first.
	 */
	public synchronized void wipe() {
		logger.info("DatabaseManager.wipe()");

		close();

		// The directory is found from data.db's path. Every file whose name starts with data.db or
		// schema.db is deleted, including schema.db.N shadows.
		File dbDir = context.getDatabasePath("data.db").getParentFile();
		logger.info("dbDir to wipe is " + dbDir.getAbsolutePath());

		File[] files = dbDir.listFiles();
		if (files != null) {
			for (File f : dbDir.listFiles()) {
				if (f.getName()
				     .startsWith("data.db") || f.getName()
				                                .startsWith("schema.db")) {

					logger.info("deleting db file " + f.getAbsolutePath());
					// A failed delete is logged and the loop moves on to the next file.
					if (!f.delete()) logger.warning("uable to delete db file " + f.getAbsolutePath());
				}
			}
		}
	}

	private String getNameOfSchemaDb(boolean active) {
		// Callers treat a null result as no row with that isActive flag.
		return QueryHelper.stringQuery(getDataDb(), null, "select name from _Schema where isActive=?", active ? "1" : "0");
	}
}
