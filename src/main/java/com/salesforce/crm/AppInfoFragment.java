/*
 * Builds the application info list and its four action buttons: lock, sync, clear and send logs.
 * On resume it connects to the transport service and listens for sync start and completion
 * broadcasts; on pause it undoes both. When the service arrives, the buttons are enabled and a
 * loader gathers user, app, device, transport and database rows off the main thread, which the
 * callbacks wrap in an adapter of header and info rows. Sync status is redrawn when the service
 * connects or a sync broadcast arrives, and sync and clear requests are forwarded to the hosting
 * AppInfoActivity.
 */
package com.salesforce.crm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.collect.Lists;
import com.salesforce.crm.datastore.Database;
import com.salesforce.crm.datastore.SCVersion;
import com.salesforce.crm.db.CursorHelper;
import com.salesforce.crm.db.QueryHelper;
import com.salesforce.crm.udas.ITransportService;
import com.salesforce.crm.udas.ITransportStatus;
import com.salesforce.crm.udas.TransportService;
import com.salesforce.crm.util.AppVersion;
import com.salesforce.crm.util.AsyncLoader;
import com.salesforce.device.DeviceId;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

public class AppInfoFragment extends ListFragment implements TransportServiceConnector.Listener, OnClickListener {

    private Button lock;
    private Button sync;
    private Button clear;
    private Button sendLogs;
    /**
     * Holds the same four buttons as the named fields, so listener setup, enabling and disabling
     * cover them together.
     */
    private Button[] allButtons;
    private ProgressBar syncProgress;
    private TransportServiceConnector connector;
    private ITransportService transport;
    /**
     * Non-null only while registered: set in onResume, cleared in onPause.
     */
    private BroadcastReceiver syncReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.application_info_f, container, false);

        syncProgress = (ProgressBar) view.findViewById(R.id.last_synced_progress_bar);
        lock = (Button) view.findViewById(R.id.appinfo_lock_button);
        sync = (Button) view.findViewById(R.id.appinfo_sync_button);
        clear = (Button) view.findViewById(R.id.appinfo_clear_button);
        sendLogs = (Button) view.findViewById(R.id.appinfo_send_debug);

        // Order here does not matter to onClick, which dispatches by reference.
        allButtons = new Button[] { lock, sync, clear, sendLogs };

        for (Button b : allButtons) {
            b.setOnClickListener(this);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The connector is built once and reused, but connect runs on every resume to pair with
        // the disconnect in onPause.
        if (connector == null) {
            connector = new TransportServiceConnector(this);
        }
        connector.connect(getActivity());
        // Registered at most once per resume; SYNC_STARTED and SYNC_COMPLETED both reach the same
        // receiver, which only refreshes the sync controls.
        if (syncReceiver == null) {
            syncReceiver = new SyncBroadcastReceiver();
            IntentFilter filter = new IntentFilter("com.salesforce.crm.SYNC_COMPLETED");
            filter.addAction("com.salesforce.crm.SYNC_STARTED");
            getActivity().registerReceiver(syncReceiver, filter);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Relies on onResume having run, since the connector is created there.
        connector.disconnect(getActivity());
        if (syncReceiver != null) {
            // Nulling the field lets the next onResume register a fresh receiver.
            getActivity().unregisterReceiver(syncReceiver);
            syncReceiver = null;
        }
    }

    private void updateSyncStatus() {
        // Syncing counts only with a live transport. No transport: progress hidden, button
        // disabled and labelled sync. Transport with a pending sync: progress shown, button
        // disabled and labelled syncing. Transport idle: progress hidden, button enabled.
        boolean syncing = transport != null && transport.getSyncScheduler().isSyncPending();
        syncProgress.setVisibility(syncing ? View.VISIBLE : View.INVISIBLE);
        sync.setEnabled(transport != null && !syncing);
        sync.setText(syncing ? R.string.appinfo_syncing : R.string.appinfo_sync);
    }

    private class SyncBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateSyncStatus();
        }
    }

    @Override
    public void onTransportServiceAvailable(ITransportService transportService) {
        // The callback can arrive after the fragment is detached; with no activity nothing is
        // updated and the transport is not stored.
        if (getActivity() == null) {
            return;
        }
        transport = transportService;
        for (Button b : allButtons) {
            b.setEnabled(true);
        }
        // Loader id 0; if a loader with this id already exists, initLoader reuses it instead of
        // creating one, so the loader keeps the transport it was created with.
        getLoaderManager().initLoader(0, null, loaderCallbacks);
        updateSyncStatus();
    }

    @Override
    public void onTransportServiceDisconnected() {
        // Disables all four buttons and drops the transport so later onSync or updateSyncStatus
        // calls treat the service as absent.
        for (Button b : allButtons) {
            b.setEnabled(false);
        }
        transport = null;
    }

    @Override
    public void onClick(View v) {
        // Dispatch compares view references, so only the four bound buttons act; the clear button
        // opens the clear-data dialog through onLogout.
        if (v == lock) {
            onLockClick();
        } else if (v == sync) {
            onSync();
        } else if (v == clear) {
            onLogout();
        } else if (v == sendLogs) {
            onSendLogs();
        }
    }

    /**
     * Opens the host's clear-data dialog; the host must be an AppInfoActivity for the cast to
     * succeed.
     */
    public void onLogout() {
        ((AppInfoActivity)getActivity()).onClearData();
    }

    public void onSync() {
        // Without a transport the tap does nothing.
        if (transport != null) {
            ((AppInfoActivity)getActivity()).onSyncClick(transport);
        }
    }

    public void onSendLogs() {
        // The toast is shown as soon as the request is sent, without waiting for any result.
        TransportService.SEND_LOGS.sendServiceRequest(getActivity());
        Toast toast = Toast.makeText(getActivity(), R.string.appinfo_send_logs_done, Toast.LENGTH_SHORT);
        toast.show();
    }

    public void onLockClick() {
        // TODO: should we show a confirm dialog?
        CrmMobileApp app = (CrmMobileApp)getActivity().getApplication();
        // Locks through the application's passcode manager, with no confirmation step.
        PasscodeManager pm = app.getPasscodeManager();
        pm.lock(getActivity());
    }

    /** AppInfo main UI construction **/

    static abstract class Row {
        /**
         * Each row reports a view type of 0 or 1, matching the adapter's count of two, so a
         * recycled view is only handed to a row of the same kind.
         */
        protected abstract int getViewType();
        protected abstract View getView(LayoutInflater inf, View convertView);
    }

    static class HeaderRow extends Row {
        private final String text;
        public HeaderRow(String text) {
            this.text = text;
        }

        @Override
        protected int getViewType() {
            return 0;
        }

        @Override
        protected View getView(LayoutInflater inf, View convertView) {
            // Because recycling follows view type, a non-null view here already has the header
            // layout.
            if (convertView == null) {
                convertView = inf.inflate(R.layout.appinfo_section_header, null);
            }
            TextView labelView = (TextView) convertView.findViewById(android.R.id.text1);
            labelView.setText(text);
            return convertView;
        }
    }

    static class InfoRow extends Row {
        private final String label;
        private final String value;
        public InfoRow(String label, String value) {
            this.label = label;
            this.value = value;
        }

        @Override
        protected int getViewType() {
            // Type 1 keeps info rows from receiving recycled header views and the other way round.
            return 1;
        }

        @Override
        protected View getView(LayoutInflater inf, View convertView) {
            if (convertView == null) {
                convertView = inf.inflate(R.layout.appinfo_section_row, null);
            }
            // Label goes in text1 and value in text2.
            TextView labelView = (TextView) convertView.findViewById(android.R.id.text1);
            TextView valueView = (TextView) convertView.findViewById(android.R.id.text2);
            labelView.setText(label);
            valueView.setText(value);
            return convertView;
        }
    }

    static class AppInfoAdapter extends BaseAdapter {
        private final List<Row> rows;
        private final LayoutInflater inflater;

        AppInfoAdapter(LayoutInflater inf, List<Row> rows) {
            this.rows = rows;
            this.inflater = inf;
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids, so ids are stable only while the row list is unchanged.
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return rows.get(position).getViewType();
        }

        @Override
        public int getViewTypeCount() {
            // Must cover every value returned by Row.getViewType, here 0 and 1.
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return rows.get(position).getView(inflater, convertView);
        }
    }

    static class AppInfoLoader extends AsyncLoader<List<Row>> {
        /**
         * Fixed at creation; every section except app and device info calls into it.
         */
        private final ITransportService transport;
        private DateFormat dateFormatter;

        public AppInfoLoader(Context context, ITransportService transport) {
            super(context);
            this.transport = transport;
        }

        @Override
        public List<Row> loadInBackground() {
            // Created on each load, medium date with short time, and used only for the last-sync
            // row.
            dateFormatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
            // Capacity 32 only presizes the list; more rows simply grow it.
            List<Row> rows = Lists.newArrayListWithCapacity(32);
            // Sections appear in this order, each that is included starting with its own header
            // row.
            addUserInfo(rows);
            addAppInfo(rows);
            addDeviceInfo(rows);
            addTransportInfo(rows);
            addDataInfo(rows);
            addSchemaInfo(rows);
            return rows;
        }

        private HeaderRow header(int stringId) {
            return new HeaderRow(getContext().getString(stringId));
        }

        /**
         * Looks the label up as a string resource; the String overload below takes labels such as
         * table names unchanged.
         */
        private InfoRow info(int labelStringId, String value) {
            return new InfoRow(getContext().getString(labelStringId), value);
        }

        private InfoRow info(String label, String value) {
            return new InfoRow(label, value);
        }


        private void addUserInfo(List<Row> rows) {
            SCVersion version = transport.getDatabaseManager().getSchemaFactory().getVersion();
            // Without a schema version the whole user section, header included, is left out.
            if (version == null) {
                return;
            }
            rows.add(header(R.string.appinfo_user_info_header));
            rows.add(info(R.string.appinfo_username, version.getUsername()));
            rows.add(info(R.string.appinfo_user_id, version.getUserId()));
            Long lastSyncTime = transport.getSyncScheduler().getWhenLastSyncCompleted();
            // The last-sync row appears only when a completed sync time exists.
            if (lastSyncTime != null) {
                String lastSync = dateFormatter.format(new Date(lastSyncTime));
                rows.add(info(R.string.appinfo_last_sync, lastSync));
            }
        }

        private void addAppInfo(List<Row> rows) {
            rows.add(header(R.string.appinfo_app_info));
            rows.add(info(R.string.appinfo_version, AppVersion.getVersion(getContext()).getName()));
        }

        private void addDeviceInfo(List<Row> rows) {
            rows.add(header(R.string.appinfo_device_info));
            rows.add(info(R.string.appinfo_device_name, android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL));
            rows.add(info(R.string.appinfo_device_os, android.os.Build.VERSION.RELEASE));
            rows.add(info(R.string.appinfo_device_id, DeviceId.getDeviceId(getContext())));
        }

        private void addTransportInfo(List<Row> rows) {
            rows.add(header(R.string.appinfo_transport_status));
            ITransportStatus status = transport.getStatus();
            rows.add(info(R.string.appinfo_connected, getContext().getString(status.isConnected() ? R.string.yes : R.string.no)));
            rows.add(info(R.string.appinfo_server, status.getServerName()));
            rows.add(info(R.string.appinfo_session, status.getState().getLabel(getContext())));
            rows.add(info(R.string.appinfo_send_queue, String.valueOf(status.sendQueueSize())));

            // A last-activity time of 0 is shown as never. Otherwise elapsed milliseconds are
            // truncated to whole seconds: 12,700 ms ago gives 12, which both picks the plural form
            // and is inserted into the text.
            if (status.lastActivity() == 0) {
                rows.add(info(R.string.appinfo_last_activity, getContext().getString(R.string.never)));
            } else {
                int secondsAgo = (int) ((System.currentTimeMillis() - status.lastActivity()) / 1000);
                rows.add(info(R.string.appinfo_last_activity, getContext().getResources().getQuantityString(R.plurals.seconds_ago, secondsAgo, secondsAgo)));
            }
        }

        private void addDataInfo(List<Row> rows) {
            addDatabaseInfo(rows, transport.getDatabaseManager().getDataDb());
        }

        private void addSchemaInfo(List<Row> rows) {
            addDatabaseInfo(rows, transport.getDatabaseManager().getSchemaDb());
        }

        private void addDatabaseInfo(List<Row> rows, Database db) {
            // The section header is the database file's name, followed by its on-disk size and one
            // row per table.
            File file = new File(db.getPath());
            rows.add(new HeaderRow(file.getName()));
            rows.add(info(R.string.appinfo_file_size, Formatter.formatShortFileSize(getContext(), file.length())));
            // Tables come from sqlite_master in name order, each shown with the result of a count
            // query as its value.
            CursorHelper cursor = db.query("select name from sqlite_master where type='table' order by name");
            try {
                while (cursor.moveToNext()) {
                    String tableName = cursor.getString(0);
                    String count = QueryHelper.stringQuery(db, "0", "select count(*) from " + tableName);
                    rows.add(info(cursor.getString(0), count));
                }
            } finally {
                // Closed in finally so the cursor is released even if a count query throws.
                cursor.close();
            }
        }
    }

    /**
     * One instance per fragment; it reads the transport field when a loader is created.
     */
    private LoaderManager.LoaderCallbacks<List<Row>> loaderCallbacks = new LoaderManager.LoaderCallbacks<List<Row>>() {

        @Override
        public Loader<List<Row>> onCreateLoader(int id, Bundle args) {
            // The loader gets the transport as of this call; initLoader calls this only when no
            // loader with the id exists.
            return new AppInfoLoader(getActivity(), transport);
        }

        @Override
        public void onLoadFinished(Loader<List<Row>> loader, List<Row> data) {
            // Each finished load replaces the adapter with a new one over the fresh row list.
            AppInfoAdapter adapter = new AppInfoAdapter(getActivity().getLayoutInflater(), data);
            setListAdapter(adapter);
        }

        // The current adapter keeps its rows; nothing is cleared on reset.
        @Override
        public void onLoaderReset(Loader<List<Row>> loader) {
        }
    };
}
