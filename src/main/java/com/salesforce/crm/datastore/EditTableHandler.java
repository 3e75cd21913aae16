package com.salesforce.crm.datastore;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.salesforce.crm.NotificationIds;
import com.salesforce.crm.R;
import com.salesforce.crm.activities.saves.SaveStatusActivity;
import com.salesforce.crm.shared.util.TestAccessible;
import com.salesforce.crm.udas.MessageDispatcher;
import com.salesforce.crm.udas.Record;
import com.salesforce.crm.udas.Table;
import com.salesforce.crm.udas.TableNameHandler;
import com.salesforce.crm.util.AXMLog;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handles edit responses from the server
 */
public class EditTableHandler extends TableNameHandler {
    private static final Logger logger = AXMLog.getLogger(EditTableHandler.class);
    private final DatabaseManager databases;

    public EditTableHandler(DatabaseManager mgr) {
        super("SDDbFacade");
        this.databases = mgr;
    }

    /**
     * Util function to get the context for databases
     */
    private Context getContext() { return databases.getContext(); }

    /* (non-Javadoc)
     * @see com.salesforce.crm.udas.TableNameHandler#processRecord(com.salesforce.crm.udas.MessageDispatcher, com.salesforce.crm.udas.Table, com.salesforce.crm.udas.Record)
     * This function is called once for each updated record received from the server.  It should handle updating the backend state.
     */
    @Override 
    protected boolean processRecord(MessageDispatcher md, Table t, Record r) throws Exception {
        // Success deletes the edit status, remaps a new server id, and broadcasts. Failure copies
        // the server result into the stored edit status, saves it, broadcasts and notifies. Always
        // returns true.
        logger.log(Level.INFO, "server response to write recordId:" + r.getId() + " result=" + r.getResultCode());
        logger.log(Level.FINE, r.toString());

        EditStatusManager esm = databases.getEditStatusManager();
        // Loaded before branching but used only on the failure path.
        EditStatus es = esm.loadEditStatus(r.getId());
        if (r.isResultCodeSuccess()) {
            // success - just delete the original item from table
            esm.deleteEditStatus(r.getId());

            // if we get a new record id for this record, we need to update every reference to the old id
            if (r.getPermanentRecordId() != null) {
                // Every reference to the local id is rewritten: record data, logged calls,
                // bookmarks, then the _IdMap entry.
                DataRecordHandler.updateId(databases, r.getId(), r.getPermanentRecordId());
                LoggedCalls.updateId(databases, r.getId(), r.getPermanentRecordId());
                Bookmarks.updateId(databases, r.getId(), r.getPermanentRecordId());
                recordIdUpdate(r.getId(), r.getPermanentRecordId());
            }

            // The permanent id is null when the server assigned no new id.
            broadcast(true, r.getId(), r.getPermanentRecordId(), null);
        }
        else {
            // failed.
            if (es != null) {
                es.setStatusCode(r.getStatusCode());
                es.setResultCode(r.getResultCode());
                es.setLocalizedError(r.getErrorMessage());
                es.setSoapFault(r.getSoapFault());
                es.setProcessingTimestamp(r.getProcessingTimestamp());
                esm.save(es);
            }
            broadcast(false /*failed */,r.getId(), null, r.getErrorMessage());
        }
        return true;
    }

    private void recordIdUpdate(String oldRecordId, String newRecordId) {
        // Timestamps are in milliseconds. Entries older than 24*60*60*1000*7 = 604,800,000 ms
        // (seven days) are then deleted; that value fits in an int.
        databases.getDataDb().execSQL("INSERT OR REPLACE INTO _IdMap (localId, serverId, timestamp) values (?,?,?)", 
                                      oldRecordId, newRecordId, System.currentTimeMillis());
        // clean up entries older than 7 days
        databases.getDataDb().execSQL("DELETE FROM _IdMap where timestamp < ?", System.currentTimeMillis() - (24*60*60*1000*7));
    }

    /**
     * Broadcast results of a save to indicate that a save has completed.
     */
    @TestAccessible
    private void broadcast(boolean success, String recordId, String permanentRecordId, String errMsg) {
        // Receivers read the crm.SAVE_SUCCESS, crm.RECORD_ID and crm.PERM_RECORD_ID extras. The
        // error message reaches only the notification.
        Intent bc = new Intent("crm.SAVE_COMPLETE");
        bc.putExtra("crm.SAVE_SUCCESS", success);
        bc.putExtra("crm.RECORD_ID", recordId);
        bc.putExtra("crm.PERM_RECORD_ID", permanentRecordId);


        LocalBroadcastManager lbc = LocalBroadcastManager.getInstance(getContext());
        lbc.sendBroadcast(bc);

        // also send status bar notification on failure
        if (!success) triggerNotification(errMsg);
    }

    /**
     * This is the status bar notification for a failed save
     */
    private void triggerNotification(String err) {
        String tickerText = getContext().getString(R.string.save_failed_ticker, err);
        Notification note=new Notification(R.drawable.icon, tickerText, System.currentTimeMillis());

        // Tapping the notification dismisses it.
        note.flags|=Notification.FLAG_AUTO_CANCEL;

        //Define the notification's message and PendingIntent:
        Intent i=new Intent(getContext(), SaveStatusActivity.class);
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 1.
        PendingIntent pi=PendingIntent.getActivity(getContext(), 1, i, PendingIntent.FLAG_CANCEL_CURRENT);

        String title = getContext().getString(R.string.save_failed_title);
        note.setLatestEventInfo(getContext(), title, err, pi);

        //Pass the Notification to the NotificationManager:
        NotificationManager mgr = (NotificationManager)getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id makes each new failure replace the previous notification instead of
        // stacking.
        mgr.notify(NotificationIds.SAVE_FAILED_ID, note);
    }

}
