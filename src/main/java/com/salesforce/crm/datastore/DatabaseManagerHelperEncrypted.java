/*
 * Opens the data and schema databases through SQLCipher instead of plain SQLite, reusing the plain
 * helper's create and upgrade hooks through inner open helpers that wrap each SQLCipher handle in
 * EncryptedDatabaseImpl. The key is a string built from the user passcode and the device id. Each
 * getter tries to open its file. If SQLCipher reports that the file is encrypted or not a
 * database, the getter runs the version 1-to-2 format upgrade on the file and retries once, and
 * any other failure is wrapped in DatabaseException.
 */
package com.salesforce.crm.datastore;

import android.content.Context;

import com.salesforce.crm.PasscodeManager;
import com.salesforce.crm.activation.ActivationStatus;
import com.salesforce.device.DeviceId;

import java.util.concurrent.atomic.AtomicBoolean;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;

public class DatabaseManagerHelperEncrypted extends DatabaseManagerHelperPlain {

	/**
	 * Text searched for in the SQLiteException message to tell a file in the older SQLCipher
	 * format from other open failures, and so trigger the format-upgrade retry.
	 */
	private static final String FILE_IS_ENCRYPTED_ERROR = "file is encrypted or is not a database";
	/**
	 * Process-wide flag, so only the first constructed helper calls SQLiteDatabase.loadLibs.
	 */
	private static final AtomicBoolean hasLoadedLibs = new AtomicBoolean(false);
	
	private final PasscodeManager passcode;

	DatabaseManagerHelperEncrypted(PasscodeManager passcode, Context ctx) {
		super(ctx);
		// compareAndSet lets exactly one caller switch the flag from false to true, so later
		// constructions skip loading.
		if (hasLoadedLibs.compareAndSet(false, true)) {
			SQLiteDatabase.loadLibs(ctx);
		}
		this.passcode = passcode;
	}

	Database getDataDb() {
		EncryptedDatabaseImpl rv;
		try {
			// getKey returns null for an old user who has no passcode, after re-adding the
			// account; no database is opened then, and callers receive null.
			rv = getKey() == null ? null :
				new EncryptedDatabaseImpl(new DataDbOpenHelper(context).getWritableDatabase(getKey()));
		} catch (SQLiteException ex) {
			if (ex.getMessage().contains(FILE_IS_ENCRYPTED_ERROR)) {
				try {
					// Both data.db and the default schema file are upgraded, because they are
					// opened with the same key; then the data database is reopened. A failure
					// anywhere in this retry, including the second open, becomes a
					// DatabaseException.
					SQLiteDatabase.upgradeDatabaseFormatFromVersion1To2(context.getDatabasePath(DataDbOpenHelper.DB_NAME), getKey());
					SQLiteDatabase.upgradeDatabaseFormatFromVersion1To2(context.getDatabasePath(SchemaDbOpenHelper.DEFAULT_SCHEMA_NAME), getKey());
					rv = new EncryptedDatabaseImpl(new DataDbOpenHelper(context).getWritableDatabase(getKey()));
				} catch (Exception x) {
					throw new DatabaseException(x);
				}
			} else {
				throw new DatabaseException(ex);
			}
		}
		return rv;
	}

	Database getSchemaDb(DatabaseManager mgr, String defaultSchemaFileName) {
		EncryptedDatabaseImpl rv;
		try {
			// Unlike getDataDb, this method has no null-key check before opening. On retry, only
			// the named schema file is upgraded.
			rv = new EncryptedDatabaseImpl(new SchemaDbOpenHelper(context, mgr, defaultSchemaFileName).getReadableDatabase(getKey()));
		} catch (SQLiteException ex) {
			if (ex.getMessage().contains(FILE_IS_ENCRYPTED_ERROR)) {
				try {
					SQLiteDatabase.upgradeDatabaseFormatFromVersion1To2(context.getDatabasePath(defaultSchemaFileName), getKey());
					rv = new EncryptedDatabaseImpl(new SchemaDbOpenHelper(context, mgr, defaultSchemaFileName).getReadableDatabase(getKey()));
				} catch (Exception x) {
					throw new DatabaseException(x);
				}
			} else {
				throw new DatabaseException(ex);
			}
		}
		return rv;
	}

	Database getWritableSchemaDb(DatabaseManager mgr, String defaultSchemaFileName) {
		EncryptedDatabaseImpl rv;
		try {
			// Same open-and-retry sequence as getSchemaDb, but with a writable handle.
			rv = new EncryptedDatabaseImpl(new SchemaDbOpenHelper(context, mgr, defaultSchemaFileName).getWritableDatabase(getKey()));
		} catch (SQLiteException ex) {
			if (ex.getMessage().contains(FILE_IS_ENCRYPTED_ERROR)) {
				try {
					SQLiteDatabase.upgradeDatabaseFormatFromVersion1To2(context.getDatabasePath(defaultSchemaFileName), getKey());
					rv = new EncryptedDatabaseImpl(new SchemaDbOpenHelper(context, mgr, defaultSchemaFileName).getWritableDatabase(getKey()));
				} catch (Exception x) {
					throw new DatabaseException(x);
				}
			} else {
				throw new DatabaseException(ex);
			}
		}
		return rv;
	}

	/**
	 * Overrides the plain helper, which always returns true; here the answer depends on whether a
	 * passcode is set.
	 */
	boolean canOpenDatabase() {
		return passcode.hasUserPasscode();	// The OldUser case is special and handled by getKey() below
	}

	/*
	 * Builds the database key from the user passcode and the device id.
	 * Without a passcode, an old user gets the account re-added and null is returned.
	 */
	private final String getKey() {
		String rv = null;
		if (!canOpenDatabase()) {
			ActivationStatus as = ActivationStatus.getInstance(context);
			if (as.hasOldUser()) {
				as.addAccount(context);
			} else {
				// Reached when there is neither a passcode nor an old user, so callers must check
				// canOpenDatabase first.
				throw new IllegalStateException("You cannot call getKey() when canOpenDatabase is false!");
			}
		} else {
			// Because the passcode and device id are part of the key, a file created under one
			// passcode or device id will not open with a key built from different values.
			final String s = "j1o2n3" + passcode.getUserPasscode() + "FXqDac" + DeviceId.getDeviceId(context);
			rv = s;
		}
		return rv;
	}
	
	/**
	 * Mirrors the plain helper's data open helper, so the shared onCreateDataDb and
	 * onUpgradeDataDb run on encrypted handles.
	 */
	private class DataDbOpenHelper extends SQLiteOpenHelper {
	    /**
	     * getDataDb also uses this name to locate the file for the format upgrade, so it must
	     * match the file the open helper opens.
	     */
	    private static final String DB_NAME = "data.db";
	    
	    DataDbOpenHelper(Context ctx) {
	        super(ctx, DB_NAME, null, CURRENT_DATA_DB_VERSION);
	    }

	    @Override
	    public void onCreate(SQLiteDatabase db) {
	        onCreateDataDb(new EncryptedDatabaseImpl(db));
	    }

	    @Override
	    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	        onUpgradeDataDb(new EncryptedDatabaseImpl(db), oldVersion, newVersion);
	    }
	}

	private class SchemaDbOpenHelper extends SQLiteOpenHelper {
	    private static final String DEFAULT_SCHEMA_NAME = "schema.db";
	    
	    private final DatabaseManager mgr;

	    SchemaDbOpenHelper(Context ctx, DatabaseManager mgr, String schemaDbName) {
	        // A null name falls back to schema.db, the same file that getDataDb upgrades alongside
	        // data.db.
	        super(ctx, schemaDbName == null ? DEFAULT_SCHEMA_NAME : schemaDbName, null, CURRENT_SCHEMA_DB_VERSION);
	        this.mgr = mgr;
	    }

	    @Override
	    public void onCreate(SQLiteDatabase db) {
	        onCreateSchemaDb(new EncryptedDatabaseImpl(db), mgr);
	    }

	    @Override
	    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	        onUpgradeSchemaDb(new EncryptedDatabaseImpl(db), mgr, oldVersion, newVersion);
	    }
	}

}
