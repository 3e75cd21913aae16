package com.salesforce.crm.datastore;

import android.net.Uri;

import com.salesforce.crm.Actions;
import com.salesforce.crm.udas.ITransportService;
import com.salesforce.crm.udas.MessageDispatcher;
import com.salesforce.crm.udas.Record;
import com.salesforce.crm.util.AXMLog;
import com.salesforce.crm.util.DateUtil;

import java.util.Calendar;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Coordinates each edit in a fixed order: record an edit status (the undo data), write the local
 * table, re-denormalize the row, send to the server, then notify content observers.
 */
public class DataEditingFacade implements SchemaConstants {
	private static final Logger logger = AXMLog.getLogger(DataEditingFacade.class);

	private final ITransportService transport;
	private final MessageDispatcher msgDispatcher;
	private final DatabaseManager databases;

	public DataEditingFacade(ITransportService transport, MessageDispatcher msgDispatcher, DatabaseManager databases) {
		this.transport = transport;
		this.msgDispatcher = msgDispatcher;
		this.databases = databases;

		// Registers with the manager so getDataEditingFacade returns this instance; a later facade
		// replaces it.
		this.databases.registerDataEditingFacade(this);
	}

	/**
	 * Converts the incrementally updated fields in EditFieldSet into an equivalent Record that
	 * can be sync'd locally and to SFDC.
	 *
	 * Each field value is converted to its String representation via
	 * <code>UdasTypeMapper.toString</code> using the field type from the SObject.
	 *
	 * @param sobject    the original SObject instance
	 * @param changedSet the list of changes.
	 */
	public Record makeRecordToChangeFields(SObject sobject, EditFieldSet changedSet) {
		// Only keys present in changedSet become fields of the update record, keyed by the
		// SObject's primary id.
		Record r = new Record(sobject.getPrimaryId(), Record.Operation.Update);
		Map<String, SCField> fields = sobject.getSCObject().getFields();
		boolean allDay = sobject.isAllDayEvent();
		for (Map.Entry<String, Object> c : changedSet.entrySet()) {
			String fn = c.getKey();
			Object value = c.getValue();
			if(allDay && (fn.equals("StartDateTime") || fn.equals("EndDateTime")))
			{
				// for all day events, store the local date at midnight GMT.
				value = DateUtil.localDateAtMidnightGMT((Calendar) value);
			}
			// Every key in changedSet must name a field of the SObject's schema object; otherwise
			// fields.get returns null and this throws.
			r.put(fn, UdasTypeMapper.toString(fields.get(fn).getType(), value));
		}
		return r;
	}

	public void revertEdit(String id) throws Exception {

		// see if there's an edit...
		EditStatusManager esm = databases.getEditStatusManager();
		// With no stored edit status there is nothing to revert and the call does nothing.
		EditStatus es = esm.loadEditStatus(id);
		if (es != null) {
			// revert the local dbs ...
			Record rr = es.getRestoreRecord();

			// find the tablename...
			SCObject o = databases.getSchemaFactory().getSCObjectWithPrefixOrThrow(id);
			// The restore record goes to the table found from the id's prefix; an unknown prefix
			// throws before any local change.
			msgDispatcher.processStandAloneRecord(o.getTableName(), rr);

			// delete the edit status...
			esm.deleteEditStatus(id);

			// notify...
			try {
				// Reloads the row to broadcast it; if the revert removed the row, no notification
				// is sent.
				SObject row = SObject.makeSObject(databases, id);
				row.denormLocalRow(true);

				notifyChange(row);
			} catch (NoSuchRowException ex) {
				// the row may no longer exist after the revert
			}
		}

	}

	/**
	 * On a failed send the local row and its edit status are removed and the exception is
	 * rethrown, so no broadcast happens.
	 */
	public void createSObject(SObject row, EditFieldSet fields, String assignmentRuleId) throws Exception {
		logger.log(Level.INFO, "creating sobject (" + row.getSCObject().getName() + ") tempId=" + row.getPrimaryId() + " with assignmentRule:" + assignmentRuleId);

		// generate the record...
		Record localRecord = row.toRecord(Record.Operation.Add, false);
		// record to send to the server...
		Record serverRecord = row.toRecord(Record.Operation.Add, true);

		// create the edit status so the creation can be rolled back if necessary...
		databases.getEditStatusManager()
		         .createEditStatus(localRecord, fields, EditStatus.EditType.Create);

		String tableName = row.getSCObject().getTableName();

		// ok now we need to populate the database
		msgDispatcher.processStandAloneRecord(tableName, localRecord);

		row.denormLocalRow(false);

		try {
			// send the new record to the server to sync....
			if(row.getSCObject().isObject(StandardObject.Attachment)) {
				// Attachments use their own transport call, and the assignment rule is not passed
				// for them.
				transport.sendCreateAttachment((AttachmentSObject)row, "SDDbFacade", row.getPrimaryId());
			} else {
				transport.sendRecord(tableName, serverRecord, assignmentRuleId, "SDDbFacade", row.getPrimaryId());
			}
		} catch (Exception ex) {
			// rollback the creation...
			Record del = new Record(localRecord.getId(), Record.Operation.Delete);
			msgDispatcher.processStandAloneRecord(tableName, del);

			databases.getEditStatusManager()
			         .deleteEditStatus(localRecord.getId());

			// Rethrows the send failure to the caller after the local rollback.
			throw ex;
		}

		// broadcast the change...
		notifyChange(row);
	}

	public void insertLocalRecord(String tableName, Record record) throws Exception {
		msgDispatcher.processStandAloneRecord(tableName, record);
	}

	public void updateSObject(SObject row, EditFieldSet fields, EditStatus.EditType editType, String assignmentRuleId) throws Exception {
		if (row == null) {
			throw new NullPointerException("row can not be null");
		}

		logger.log(Level.INFO, "updating sobject (" + row.getSCObject().getName() + ") " + row.getPrimaryId() + " with assignmentRule:" + assignmentRuleId);

		// find the original record...
		SObject oldSObject = SObject.makeSObject(databases, row.getPrimaryId());
		// The current row is read before the local write so the edit status keeps the pre-edit
		// values for revertEdit.
		Record oldRecord = oldSObject.toRecord();

		// generate the change records...
		Record record = makeRecordToChangeFields(row, fields);

		// store the undo record...
		databases.getEditStatusManager()
		         .createEditStatus(oldRecord, fields, editType);

		String tableName = row.getSCObject().getTableName();

		logger.log(Level.FINE, "sending changes\n" + record.toString());

		// ok now we need to update the local database
		msgDispatcher.processStandAloneRecord(tableName, record);

		// re-denormalize the local row before sending the record.
		row.denormLocalRow(true);

		// send the record to the server...
		transport.sendRecord(tableName, record, assignmentRuleId, "SDDbFacade", row.getPrimaryId());

		notifyChange(row);
	}

	public void deleteSObject(SObject row) throws Exception {
		Record record = row.toRecord(Record.Operation.Delete, false);

		// A delete's edit status carries an empty change set.
		EditFieldSet fields = new EditFieldSet();

		// create the edit status with the delete record...
		databases.getEditStatusManager()
		         .createEditStatus(record, fields, EditStatus.EditType.Delete);

		// send the delete record to the server to sync....
		transport.sendRecord(row.getSCObject().getTableName(), record, null, "SDDbFacade", row.getPrimaryId());

		// ok now we need to delete the record from the local database
		msgDispatcher.processStandAloneRecord(row.getSCObject().getTableName(), record);

		notifyChange(row);
	}

	private void notifyChange(SObject row) {

		// Observers are notified on BASE_SFDC_URI/<prefix>/<id>, so listeners on the base URI with
		// descendants also see it.
		Uri u = Uri.withAppendedPath(Actions.BASE_SFDC_URI, row.getSCObject().getPrefix() + "/" + row.getPrimaryId());
		databases.getContext().getContentResolver().notifyChange(u, null);

	}
}
