/*
 * Hosts the system information screen and carries out the actions its buttons lead to. The sync
 * and clear-data choices are offered through two small button dialogs whose handlers cast their
 * host back to this activity and call its private methods. The transport service handed in through
 * onTransportServiceAvailable supplies the sync scheduler and database manager those methods use,
 * and both fields stay null until it arrives. Search requests are rerouted to global search.
 */
package com.salesforce.crm.activities.appinfo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;

import com.salesforce.crm.BaseActivity;
import com.salesforce.crm.R;
import com.salesforce.crm.TransportServiceConnector;
import com.salesforce.crm.activation.ActivationStatus;
import com.salesforce.crm.activities.search.GlobalSearchActivity;
import com.salesforce.crm.datastore.DatabaseManager;
import com.salesforce.crm.shared.util.ActivityEventsObservable;
import com.salesforce.crm.udas.ITransportService;
import com.salesforce.crm.udas.TransportService;
import com.salesforce.crm.util.AXMLog;
import com.salesforce.ui.ButtonsDialogFragment;
import com.salesforce.ui.UiIntent;

import java.util.logging.Logger;

public class AppInfoActivity extends BaseActivity implements TransportServiceConnector.Listener {
    private static final Logger logger = AXMLog.getLogger(AppInfoActivity.class);

    private ITransportService transport;
    private DatabaseManager databases;

    /**
     * Wraps an explicit intent for this activity, so callers can start it without naming the
     * class.
     */
    public static UiIntent makeUiIntent(Context context) {
        return new UiIntent(new Intent(context, AppInfoActivity.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.tab_label_system);
        setContentView(R.layout.application_info);
    }

    // TransportServiceConnector.Listener
    @Override
    public void onTransportServiceAvailable(ITransportService t) {
        // Both fields are set only here, and databases comes from the same service, so the two
        // always belong to one connection.
        transport = t;
        databases = t.getDatabaseManager();
    }

    // Search
    @Override
    public boolean onSearchRequested() {
        // Opens global search instead of the platform search UI and finishes this screen;
        // returning false reports that no framework search was started.
        final UiIntent search = GlobalSearchActivity.makeUiIntent(this);
        startActivityForResult(search.getIntent(), 1);
        finish();
        return false;
    }

    /**
     * Shows the sync choice dialog under the tag dialog; the choice made there ends in
     * incrementalSync or fullSync.
     */
    void onSyncClick(ITransportService transport) {
        DialogFragment f = new SyncDialogFragment();
        f.show(getSupportFragmentManager(), "dialog");
    }

    /**
     * Offers a records-only sync or a full sync. Each button calls back into the host activity and
     * then dismisses, so this dialog must be shown from an AppInfoActivity or the cast fails.
     */
    public static class SyncDialogFragment extends ButtonsDialogFragment {
        @Override
        protected void configureView(View buttonsView) {
            setupButton(buttonsView, R.id.dialog_button_1, R.string.appinfo_sync_records, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((AppInfoActivity) getActivity()).incrementalSync();
                    dismiss();
                }
            });
            setupButton(buttonsView, R.id.dialog_button_2, R.string.appinfo_sync_all, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((AppInfoActivity) getActivity()).fullSync();
                    dismiss();
                }
            });
        }

        @Override
        protected CharSequence getTitleString() {
            return getString(R.string.appinfo_sync);
        }

        @Override
        public void onStart() {
            super.onStart();
            // Reports LoadComplete once the dialog starts, so observers of activity events learn
            // it is on screen.
            ActivityEventsObservable.get().notifyEvent(ActivityEventsObservable.EventType.LoadComplete,
                    "SyncDialogFragment.onStart()");
        }
    }

    private void incrementalSync() {
        transport.getSyncScheduler().sync();
    }

    private void fullSync() {
        transport.getSyncScheduler().fullSync();
    }

    /**
     * Shows the clear-data dialog, whose three buttons lead to clearSearchRecords,
     * clearRecentItems and clearAndDeactivate.
     */
    void onClearData() {
        DialogFragment f = new ClearDialogFragment();
        f.show(getSupportFragmentManager(), "dialog");
    }

    /**
     * Follows the same pattern as the sync dialog, adding a third button for the full wipe that
     * setButtonRed draws red to set it apart.
     */
    public static class ClearDialogFragment extends ButtonsDialogFragment {
        @Override
        protected void configureView(View buttonsView) {
            setupButton(buttonsView, R.id.dialog_button_1, R.string.appinfo_clear_search, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((AppInfoActivity) getActivity()).clearSearchRecords();
                    dismiss();
                }
            });
            setupButton(buttonsView, R.id.dialog_button_2, R.string.appinfo_clear_rcent, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((AppInfoActivity) getActivity()).clearRecentItems();
                    dismiss();
                }
            });
            Button btn = setupButton(buttonsView, R.id.dialog_button_3, R.string.appinfo_clear_wipe, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((AppInfoActivity) getActivity()).clearAndDeactivate();
                    dismiss();
                }
            });
            setButtonRed(btn);
        }

        @Override
        protected CharSequence getTitleString() {
            return getString(R.string.appinfo_clear_data);
        }

        @Override
        public void onStart() {
            super.onStart();
            ActivityEventsObservable.get().notifyEvent(ActivityEventsObservable.EventType.LoadComplete,
                    "ClearDialogFragment.onStart()");
        }
    }

    private void clearAndDeactivate() {
        // Asks the transport service to wipe and reset, then calls addAccount on the activation
        // status. It hands ACTIVITY_RESULT_FINISH_TASK back to whichever activity started this one
        // before finishing.
        TransportService.WIPE_AND_RESET.sendServiceRequest(this);
        ActivationStatus as = ActivationStatus.getInstance(this);
        as.addAccount(this);
        setResult(ACTIVITY_RESULT_FINISH_TASK);
        finish();
    }

    private void clearRecentItems() {
        // Without a connected service there is no database manager, so the request is logged and
        // dropped.
        if (databases == null) {
            logger.info("Skipping clearRecentItems because we're not connected to the service");
            return;
        }
        databases.getRecentItems().clearRecentItems();
    }

    private void clearSearchRecords() {
        // Ignored without a log entry when no service is connected yet.
        if (transport != null) {
            transport.forgetMarkedRecords();
        }
    }
}
