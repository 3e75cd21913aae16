package com.salesforce.crm.udas;

import com.salesforce.crm.SSConfig;
import com.salesforce.crm.datastore.AttachmentSObject;
import com.salesforce.crm.datastore.DataEditingFacade;
import com.salesforce.crm.datastore.DatabaseManager;
import com.salesforce.crm.db.CursorHelper;

import java.io.IOException;

/**
 * Interface of the transport service.
 */
public interface ITransportService {

	/** Starts the transport if necessary. Returns true if a new transport was started. */
	boolean startTransportIfNeeded();
	/** returns the status of the transport */
	ITransportStatus getStatus();
	/** Sends a db update */
	void sendRecord(String dbName, Record rec, String tableName, String resultDb,
			String resultRecId);
	/** Sends a report usage */
	void sendReportUsage(CursorHelper crsr, String command, String soupName);
	/** Returns the database */
	DatabaseManager getDatabaseManager();
	/** Returns the object that controls the syncing */
	SyncScheduler getSyncScheduler();
	/** Returns the editing facade */
	DataEditingFacade getEditFacade();
	/** Signal that the given record has been deleted */
	void markRecord(String recordId, String dbName);
	/** Signal that the table should cleanup marked records */
	void forgetMarkedRecords();
	/** Send a create attachment command */
	void sendCreateAttachment(AttachmentSObject a, String atId, String atName) throws IOException;
	/** Returns the config data */
	SSConfig getSSConfig();

}
