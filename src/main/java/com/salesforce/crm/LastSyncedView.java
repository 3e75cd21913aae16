/*
 * Shows a one-line sync status label with a progress spinner, refreshed whenever sync, connection
 * or pending-edit broadcasts arrive. Attaching to a window binds a TransportServiceConnector and
 * registers a local broadcast receiver, and detaching or calling disconnect releases both. Until
 * onTransportServiceAvailable supplies the sync scheduler, edit status manager and transport,
 * updateSyncText changes nothing unless text is disabled. Each refresh picks one message in
 * priority order: edits needing resolution, then offline with a sync pending, then the last-sync
 * time.
 */
package com.salesforce.crm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.salesforce.crm.datastore.EditStatusManager;
import com.salesforce.crm.datastore.EditStatusManager.PendingEditSummary;
import com.salesforce.crm.udas.ITransportService;
import com.salesforce.crm.udas.SyncScheduler;
import com.salesforce.crm.util.Filters;

import java.text.DateFormat;

public class LastSyncedView extends RelativeLayout implements TransportServiceConnector.Listener {
    private SyncScheduler sync;
    private EditStatusManager editStatusMgr;
    private TextView statusText;
    private ITransportService transport;
    private ProgressBar progress;
    private BroadcastReceiver listener;
    private TransportServiceConnector connector;
    /**
     * When false, updateSyncText blanks the label and hides the spinner whatever the sync state
     * is; init starts it as true.
     */
    private boolean enabled;
    
    public LastSyncedView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    
    public LastSyncedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LastSyncedView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Shared by all three constructors; the layout is inflated into this view itself (attachToRoot
     * true), so the progress bar and label can be looked up by id right after.
     */
    private void init(Context ctx) {
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.last_synced_v, this, true);
        progress = (ProgressBar) findViewById(R.id.last_synced_progress_bar);
        statusText = (TextView) findViewById(R.id.last_synced_label);
        enabled = true;
    }
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The null checks keep repeated attaches from binding or registering twice; disconnect
        // nulls these fields so the next attach binds and registers again.
        if (connector == null) {
            connector = new TransportServiceConnector(this);
            connector.connect(getContext());
        }
        
        IntentFilter filter = Filters.filterWithActions("crm.CONNECTION_STATUS_CHANGE", 
                                                        "crm.SYNC_COMPLETED", "crm.SYNC_STARTED", 
                                                        "crm.PENDING_EDIT_STATUS_CHANGE"); 
        
        if (listener == null) {
            listener = new SyncReceiver();
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(listener, filter);
        }
        // Refreshes at once so the label is current on attach; before the transport service binds,
        // sync is still null and only the disabled case changes anything.
        updateSyncText();
    }
    
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        disconnect();
    }
    
    /**
     * Also reached from onDetachedFromWindow; a second call does nothing because each release is
     * guarded by a null check and the field is nulled afterwards.
     */
    public void disconnect() {
        if (connector != null) {
            connector.disconnect(getContext());
            connector = null;
        }

        if (listener != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(listener);
            listener = null;
        }
    }
    
    /**
     * Ignores which of the four filtered actions arrived; any of them triggers a full recompute of
     * the label.
     */
    private class SyncReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            updateSyncText();
        }
    }

    @Override
    public void onTransportServiceAvailable(ITransportService transportService) {
        // Caches the scheduler, edit status manager and transport before refreshing;
        // updateSyncText uses editStatusMgr and transport only on paths reached after sync is
        // non-null.
        sync = transportService.getSyncScheduler();
        editStatusMgr = transportService.getDatabaseManager().getEditStatusManager();
        transport = transportService;
        updateSyncText();
    }

    @Override
    public void onTransportServiceDisconnected() {
        
    }

    /**
     * Refreshes only when the value actually changes.
     */
    public void setTextEnabled(boolean e) {
        if (enabled != e) {
            enabled = e;
            updateSyncText();
        }
    }

    public boolean isTextEnabled() {
        return enabled;
    }

    public void updateSyncText() {
        if (!enabled) {
            progress.setVisibility(View.INVISIBLE);
            statusText.setText(" ");
        } else if (sync != null) {
            final Long lastSync = sync.getWhenLastSyncCompleted();
            // No completed sync yet: clear the label and hide the spinner without consulting
            // pending edits or connectivity.
            if(lastSync == null) {
                statusText.setText("");
                progress.setVisibility(View.INVISIBLE);
            } else {
                boolean syncPending = sync.isSyncPending();
                
                String result;

                PendingEditSummary pendingEdits = editStatusMgr.getNumberOfPendingEdits();
                // Unresolved edits take priority even when offline, and in that branch the spinner
                // still follows syncPending.
                if (pendingEdits.getNumToResolve() > 0) {
                    // edits need the user's attention before they can be synced
                    result = getContext().getResources().getQuantityString(R.plurals.last_sync_resolve_edit, pendingEdits.getNumToResolve());
                } else if (syncPending && !transport.getStatus().isPhysicallyConnected()) {
                        result = getContext().getString(R.string.last_sync_not_connected);
                        // Clearing syncPending hides the spinner while the not-connected message
                        // is shown.
                        syncPending = false;
                } else {
                    result = getFormattedLastSync(lastSync);
                }
                statusText.setText(result);

                // The spinner is visible only while syncPending is still true; only the
                // not-connected branch clears it.
                progress.setVisibility(syncPending ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    /**
     * Wraps either the just_now text or a formatted time in last_synced_header. Example: a
     * lastSync 90 s ago gives 90,000 < 120,000 ms, so just_now is used; at 3 minutes ago
     * DateUtils.formatSameDayTime shows a short time if lastSync is on today's date, otherwise a
     * medium-style date.
     */
    private String getFormattedLastSync(long lastSync) {
        long now = System.currentTimeMillis();
        CharSequence txt;
        if (now - lastSync < 2 * DateUtils.MINUTE_IN_MILLIS) {
            txt = getContext().getString(R.string.just_now);
        } else {
            txt = DateUtils.formatSameDayTime(lastSync, now, DateFormat.MEDIUM, DateFormat.SHORT);
        }
        return getContext().getString(R.string.last_synced_header, txt);
    }
}
