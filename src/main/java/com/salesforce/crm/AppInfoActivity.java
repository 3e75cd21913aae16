/*
 * Hosts the application info screen and two dialogs, one for sync and one for clearing data. Once
 * the transport service is available, the activity keeps the service and its database manager in
 * fields. The dialogs reach back into the hosting activity for those fields and for its private
 * helpers when a button is pressed. onSyncClick and onClearData only show the dialog fragments
 * under the tag "dialog". Clearing can forget search records, clear recent items, or request a
 * wipe and return to activation.
 */
package com.salesforce.crm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.salesforce.crm.activation.ActivationActivity;
import com.salesforce.crm.datastore.DatabaseManager;
import com.salesforce.crm.udas.ITransportService;
import com.salesforce.crm.udas.TransportService;
import com.salesforce.crm.util.AXMLog;

import java.util.logging.Logger;

public class AppInfoActivity extends BaseActivity implements TransportServiceConnector.Listener {

    private final static Logger logger = AXMLog.getLogger(AppInfoActivity.class);
    private ITransportService transport;
    private DatabaseManager databases;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.application_info);
    }

    @Override
    public void onTransportServiceAvailable(ITransportService transportService) {
        // Both fields stay null until this callback runs, and the clear helpers check for that.
        transport = transportService;
        databases = transportService.getDatabaseManager();
    }

    /**
     * Shared by both dialogs: binds one button of vertical_buttons_dialog, sets its label, forces
     * it VISIBLE whatever the layout's default is, and attaches the click handler.
     */
    private Button setupButton(View v, int buttonId, int labelId, OnClickListener clicker) {
        Button button = (Button) v.findViewById(buttonId);
        button.setText(labelId);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(clicker);
        return button;
    }

    /**
     * The dialog uses this activity's transport when a button is pressed, so it still works when
     * the fragment manager makes it anew, e.g. after a rotation.
     */
    void onSyncClick(final ITransportService transport) {
        DialogFragment f = new SyncDialogFragment();
        f.show(getSupportFragmentManager(), "dialog");
    }

    /** Public and static, so the fragment manager can make it anew after a rotation. */
    public static class SyncDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The activity is looked up on each creation rather than kept in a field, so a
            // recreated fragment binds to the current activity instance; the cast requires the
            // dialog to be shown from AppInfoActivity.
            final AppInfoActivity activity = (AppInfoActivity) getActivity();
            View v = LayoutInflater.from(activity).inflate(R.layout.vertical_buttons_dialog, null);
            activity.setupButton(v, R.id.dialog_button_1, R.string.appinfo_sync_records, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Records-only sync here versus fullSync below; each dismisses the dialog
                    // right after making the request.
                    activity.transport.getSyncScheduler().sync();
                    dismiss();
                }
            });
            activity.setupButton(v, R.id.dialog_button_2, R.string.appinfo_sync_all, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.transport.getSyncScheduler().fullSync();
                    dismiss();
                }
            });
            // Cancelable, so back closes the dialog without any sync request.
            Dialog d = new AlertDialog.Builder(getActivity())
                    .setCancelable(true)
                    .setTitle(R.string.appinfo_sync)
                    .setView(v)
                    .create();
            return d;
        }
    }

    void onClearData() {
        DialogFragment f = new ClearDialogFragment();
        f.show(getSupportFragmentManager(), "dialog");
    }

    public static class ClearDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Three buttons: forget marked search records, clear recent items, or wipe and go to
            // activation.
            final AppInfoActivity activity = (AppInfoActivity) getActivity();
            View v = LayoutInflater.from(activity).inflate(R.layout.vertical_buttons_dialog, null);
            activity.setupButton(v, R.id.dialog_button_1, R.string.appinfo_clear_search, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.clearSearchRecords();
                    dismiss();
                }
            });
            activity.setupButton(v, R.id.dialog_button_2, R.string.appinfo_clear_rcent, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.clearRecentItems();
                    dismiss();
                }
            });
            activity.setupButton(v, R.id.dialog_button_3, R.string.appinfo_clear_wipe, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.clearAndDeactivate();
                    dismiss();
                }
            });
            Dialog d = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.appinfo_clear_data)
                    .setCancelable(true)
                    .setView(v)
                    .create();
            return d;
        }
    }

    private void clearAndDeactivate() {
        // The wipe request is sent before ActivationActivity starts and this screen finishes, and
        // the result code is set before finish so the caller receives it.
        TransportService.WIPE_AND_RESET.sendServiceRequest(this);
        Intent intent = new Intent(this, ActivationActivity.class);
        startActivity(intent);
        setResult(42);
        finish();
    }

    private void clearRecentItems() {
        // Clearing recent items needs the database manager, which exists only after the transport
        // service has connected; otherwise the call just logs and returns.
        if (databases == null) {
            logger.info("Skipping clearRecentItems because we're not connected to the service");
            return;
        }
        databases.getRecentItems().clearRecentItems();
    }

    private void clearSearchRecords() {
        // Same guard as above but silent: with no transport nothing is forgotten.
        if (transport != null) {
            transport.forgetMarkedRecords();
        }
    }

}
