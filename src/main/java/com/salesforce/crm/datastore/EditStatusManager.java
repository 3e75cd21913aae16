package com.salesforce.crm.datastore;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.salesforce.crm.db.CursorHelper;
import com.salesforce.crm.udas.Record;
import com.salesforce.crm.udas.StatusCode;
import com.salesforce.crm.util.AXMLog;
import com.salesforce.crm.util.Pair;

import java.io.IOException;
import java.io.OptionalDataException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EditStatusManager implements SchemaConstants {
    private static final Logger logger = AXMLog.getLogger(EditStatusManager.class);
    private final DatabaseManager databases;

    public EditStatusManager(DatabaseManager mgr) {
        databases = mgr;
    }
    
    /**
     * Read an EditStatus for the provided recordId.
     * Returns null if there is none.
     */
    public EditStatus loadEditStatus(String recordId) {
        // Returns null when no row exists. Deserialization failures are logged and rethrown
        // unchecked.
        CursorHelper c = databases.getDataDb().query("select * from _RecordCache where pkid=?", recordId);
        try {
            return c.moveToFirst() ? new EditStatus(c) : null;
        } catch (OptionalDataException e) {
            logger.log(Level.WARNING, "Unable to load row from _RecordCache for pkid="+recordId, e);
            throw new RuntimeException(e);
        } catch (ClassNotFoundException e) {
            logger.log(Level.WARNING, "Unable to load row from _RecordCache for pkid="+recordId, e);
            throw new RuntimeException(e);
        } catch (IOException e) {
            logger.log(Level.WARNING, "Unable to load row from _RecordCache for pkid="+recordId, e);
            throw new RuntimeException(e);
        }
        finally {
            // The cursor is closed on every path, including the rethrows.
            c.close();
        }
    }
    
    public boolean hasPendingEdits() {
        return getNumberOfPendingEdits().getTotal() > 0;
    }

    /**
     * Returns the number of edits still waiting for server processing and the
     * number of completed edits that need to be resolved.
     */
    public PendingEditSummary getNumberOfPendingEdits() {
        // NULL statusCode values form their own group.
        CursorHelper c = databases.getDataDb().query("select statusCode, count(*) num from _RecordCache group by statusCode");
        int toResolve = 0, 
            stillPending = 0;
        try {
            while (c.moveToNext()) {
                Integer num = c.intValue("num");
                Integer sc = c.intValue("statusCode");

                // A null status (never processed) and IN_PROGRESS count as pending, and COMPLETE
                // counts as to-resolve. Any other code counts toward neither.
                if (sc == null || sc == StatusCode.IN_PROGRESS.getUdasValue()) {
                    stillPending += num;
                } else if (sc == StatusCode.COMPLETE.getUdasValue()) {
                    toResolve += num;
                }
            }
            return new PendingEditSummary(stillPending, toResolve);
        }
        finally {
            c.close();
        }
        
    }
    
    /**
     * NOTE: Saving is done by the EditStatus to keep marshalling logic in one place.
     * This is simply a helper function to send out the broadcast notifiying there has
     * been a change to edit status.
     */
    public void save(EditStatus status) {
        // The broadcast is sent only after a successful save. An IOException becomes a
        // DatabaseException.
        try {
            status.saveTo(databases.getDataDb());
            sendEditStatusChangeBroadcast();
        } catch (IOException ex) {
            logger.log(Level.WARNING, "Unable to save row to _RecordCache", ex);
            throw new DatabaseException(ex);
        }
    }

    
    private void sendEditStatusChangeBroadcast() {
        Context context = databases.getContext();
        LocalBroadcastManager bcm = LocalBroadcastManager.getInstance(context);
        // Sent through LocalBroadcastManager, so only receivers in this app process see it.
        Intent pendingEditChanged = new Intent("crm.PENDING_EDIT_STATUS_CHANGE");
        bcm.sendBroadcast(pendingEditChanged);
    }

    /**
     * Create an EditStatus and save it.
     * 
     * NOTE: A EditStatus is a tempoarary holding place for the new full record until it is successfully saved to the server.
     */
    public EditStatus createEditStatus(Record record, EditFieldSet editFields, EditStatus.EditType editType) {
       // Saved before returning, so the _RecordCache row exists when the caller gets the status.
       EditStatus es = new EditStatus(record, editFields, editType);
       save(es);
       return es;
    }


    /**
     * Delete the edit status stored for the given record id.
     */
    public void deleteEditStatus(String recordId) {
        databases.getDataDb().execSQL("delete from _RecordCache where pkid=?", recordId);
        // Broadcast even when no row matched the id.
        sendEditStatusChangeBroadcast();
    }

    /**
     * Holds a summary of the Number of pending edits. 
     * - pending - number of edits in progress
     * - complete - number of edits that are complete and need to be resolved.
     */
    public static class PendingEditSummary extends Pair<Integer, Integer> {
        /**
         * first is the pending count and second is the to-resolve count. getTotal adds the two.
         */
        PendingEditSummary(int pending, int complete) { super(pending, complete); }
        public int getNumPending() { return super.first; }
        public int getNumToResolve() { return super.second; }
        public int getTotal() { return super.first+super.second; }
    }
}
