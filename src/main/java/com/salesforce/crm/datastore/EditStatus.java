/*
 * Tracks one local record change until the server resolves it: a backup of the record, the changed
 * field values, the edit type and the server's outcome fields. An instance is either created new
 * or read from a _RecordCache row. saveTo writes it back to that table keyed by the record id,
 * inserting the first time and updating afterwards. getRestoreRecord turns the backup into a
 * record that undoes the change.
 */
package com.salesforce.crm.datastore;

import com.salesforce.crm.activities.detail.SerializerUtil;
import com.salesforce.crm.db.CursorHelper;
import com.salesforce.crm.db.QueryHelper;
import com.salesforce.crm.udas.Record;
import com.salesforce.crm.udas.StatusCode;

import java.io.IOException;
import java.io.OptionalDataException;

/**
 * An EditStatus is a record created when the application modifies a record.
 * A record is in the cache as long as the edit is unresolved - i.e. staying in
 * the app's cache to prevent the data from being lost.
 */
public class EditStatus {
    /**
     * Supplies the id used as the _RecordCache key and the operation returned by getOperation.
     */
    private Record backupRecord;
    /**
     * Null until the server reports a status, and stored as a null column in that case.
     */
    private StatusCode statusCode;
    private int resultCode;
    private String localizedError;
    private String soapFault;
    private long processingTimestamp;
    private EditFieldSet changedFields;
    /**
     * Stored by name and parsed back with valueOf, so renaming a constant makes older rows fail to
     * load with IllegalArgumentException.
     */
    private final EditType editType;

    /**
     * New EditStatus
     */
    EditStatus(Record backupRecord, EditFieldSet changedFields, EditType editType) {
        this.backupRecord = backupRecord;
        this.changedFields = changedFields;
        this.editType = editType;
    }

    /**
     * Read EditStatus from _RecordCache
     */
    EditStatus(CursorHelper c) throws OptionalDataException, ClassNotFoundException, IOException {
        backupRecord = SerializerUtil.deserializeRecord(c, "backupRecord");
        // A null column leaves statusCode null; otherwise the stored number is mapped back with
        // fromUdasValue, the reverse of getUdasValue in saveTo.
        if (!c.isNull("statusCode")) statusCode = StatusCode.fromUdasValue(c.getInt("statusCode"));
        resultCode = c.getInt("resultCode");
        localizedError = c.getString("localizedError");
        soapFault = c.getString("soapFault");
        processingTimestamp = c.getLong("processingTimestamp");
        // The cast requires the stored bytes to hold an EditFieldSet.
        changedFields = (EditFieldSet) SerializerUtil.deserialize(c, "changedFields");
        editType = EditType.valueOf(c.getString("editType"));
    }
    

    /**
     * Save EditStatus to _RecordCache
     */
    void saveTo(Database db) throws IOException {
        // Serialization happens before the transaction opens, so a serialization error throws
        // without touching the table.
        byte [] serializedChangedFields = SerializerUtil.serialize(changedFields);
        String strOperation = getOperation() == null ? null : getOperation().toString();
        Integer iStatusCode = statusCode == null ? null : statusCode.getUdasValue();
        db.beginTransaction();
        try {
            // check to see whether this is an update or insert to _RecordCache
            boolean hasRecord = (QueryHelper.countQuery(db, 0L, "select count(*) from _RecordCache where pkid=?", backupRecord.getId()) > 0);
            // Only the insert path writes the backupRecord column; an update keeps the backup
            // stored on the first save.
            if (hasRecord) {
                // Update
                db.execSQL("UPDATE _RecordCache set op=?, statusCode=?, resultCode=?, localizedError=?, soapFault=?, processingTimestamp=?, changedFields=?, editType=? where pkid=?", 
                        strOperation, iStatusCode, resultCode, localizedError, soapFault, processingTimestamp, serializedChangedFields, editType.toString(), backupRecord.getId());
            }
            else {
                // Insert
                db.execSQL("INSERT into _RecordCache (pkid, backupRecord, op, statusCode, resultCode, localizedError, soapFault, processingTimestamp, changedFields, editType) " +
                        "values (?,?,?,?,?,?,?,?,?,?)", 
                        backupRecord.getId(), SerializerUtil.serialize(backupRecord),
                        strOperation, iStatusCode, resultCode, localizedError, soapFault, processingTimestamp, serializedChangedFields, editType.toString()); 
            }
            // Reached only if neither statement threw; otherwise endTransaction runs without the
            // success mark.
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Returns a Record that can be used to restore the original values of fields that we modified.
     */
    Record getRestoreRecord() {
        Record r;
        Record.Operation op = backupRecord.getOperation();
        // A null operation throws NullPointerException from the switch, and any unlisted operation
        // reaches default.
        switch (op) {
        case Add: 
            // An added record is undone by deleting it, and a deleted record by adding it back,
            // each with a copy of the backed-up fields.
            r = new Record(backupRecord.getId(), Record.Operation.Delete, backupRecord.cloneFields());
            break;
        case Delete:
            r = new Record(backupRecord.getId(), Record.Operation.Add, backupRecord.cloneFields());
            break;
        case Update: {
            r = new Record(backupRecord.getId(), Record.Operation.Update);
        
            // For each field modified, put the old value back in to the record.
            for(String k : changedFields.keySet()) {
                // A changed key equal to "1" is not restored.
                if (k.equals("1")) continue;
                String origValue = backupRecord.get(k);
                // Example: changedFields {Name, Phone} with backup Name="Acme" and no Phone gives
                // an Update that sets Name to "Acme" and Phone to the empty string.
                if (origValue == null) origValue = "";
                r.put(k, origValue);
            }
            break;
        }
        default:
            throw new RuntimeException("Unexpected value of "+op+" for Record.getOperation()");
        }
        
        return r;
    }



    Record getBackupRecord() { 
        return this.backupRecord; 
    }

    void setBackupRecord(Record backupRecord) { 
        this.backupRecord = backupRecord;
    }


    /**
     * Derived from the backup record; saveTo stores its name in the op column.
     */
    public Record.Operation getOperation() {
        return backupRecord.getOperation();
    }


    public StatusCode getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(StatusCode statusCode) {
        this.statusCode = statusCode;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public String getLocalizedError() {
        return localizedError;
    }


    public void setLocalizedError(String localizedError) {
        this.localizedError = localizedError;
    }


    public String getSoapFault() {
        return soapFault;
    }


    public void setSoapFault(String soapFault) {
        this.soapFault = soapFault;
    }


    public long getProcessingTimestamp() {
        return processingTimestamp;
    }


    public void setProcessingTimestamp(long processingTimestamp) {
        this.processingTimestamp = processingTimestamp;
    }


    EditFieldSet getChangedFields() {
        return changedFields;
    }

    void setChangedFields(EditFieldSet changedFields) {
        this.changedFields = changedFields;
    }


    public EditType getEditType() { return editType; }

    public enum EditType {
        Create,
        Delete,
        Edit,
        ChangeOwner;
        /**
         * True only for Create and Edit.
         */
        public boolean hasEditButton() {
            return this == Edit || this == Create;
        }
    }
    
  }
