/*
 * Builds the system information list and wires up four action buttons. Once the transport service
 * connects, a loader gathers user, app, device, transport and per-database rows in the background,
 * and an adapter renders them as header rows and label-value rows. Sync and connection broadcasts
 * refresh the sync indicator and restart that loader. The connection and the broadcast receiver
 * are opened in onResume and released in onPause. Lock and send-logs act directly, while sync and
 * clear are passed to the hosting AppInfoActivity, which therefore must be the host.
 */
package com.salesforce.crm.activities.appinfo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.google.common.collect.Lists;
import com.salesforce.crm.CrmMobileApp;
import com.salesforce.crm.PasscodeManager;
import com.salesforce.crm.R;
import com.salesforce.crm.TransportServiceConnector;
import com.salesforce.crm.datastore.Database;
import com.salesforce.crm.datastore.SCVersion;
import com.salesforce.crm.db.CursorHelper;
import com.salesforce.crm.db.QueryHelper;
import com.salesforce.crm.shared.util.ActivityEventsObservable;
import com.salesforce.crm.udas.ITransportService;
import com.salesforce.crm.udas.ITransportStatus;
import com.salesforce.crm.udas.TransportService;
import com.salesforce.crm.util.AppVersion;
import com.salesforce.crm.util.AsyncLoader;
import com.salesforce.crm.util.Filters;
import com.salesforce.device.DeviceId;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

public class AppInfoFragment extends SherlockListFragment implements TransportServiceConnector.Listener, View.OnClickListener {
    /**
     * A list entry that knows its own view type and how to build or refill its view, which lets
     * one adapter mix headers and info rows.
     */
    abstract static class Row {
        protected abstract int getViewType();

        protected abstract View getView(LayoutInflater inf, View convertView);
    }

    // Two different kinds of Rows: HeaderRow and InfoRow
    // Each requires different behaviors for determining the view type and acquiring the view,
    // but otherwise their implementations are identical so we can
    // use a single AppInfoAdapter
    static class HeaderRow extends Row {
        private final String text;

        HeaderRow(String text) {
            this.text = text;
        }

        @Override
        protected int getViewType() {
            // The ordinal doubles as the adapter's view type, so it must stay below
            // ViewType.values().length, the count getViewTypeCount reports.
            return ViewType.HEADER.ordinal();
        }

        @Override
        protected View getView(LayoutInflater inf, View convertView) {
            // Inflates only when the list offers no recycled view. Because view types separate the
            // two row kinds, a recycled view is always of this row's layout and has the text1
            // field.
            if (convertView == null) {
                convertView = inf.inflate(R.layout.appinfo_section_header, null);
            }
            ((TextView) convertView.findViewById(android.R.id.text1)).setText(text);
            return convertView;
        }
    }

    static class InfoRow extends Row {
        private final String label;
        private final String value;

        InfoRow(String label, String value) {
            this.label = label;
            this.value = value;
        }

        @Override
        protected int getViewType() {
            return ViewType.INFO.ordinal();
        }

        @Override
        protected View getView(LayoutInflater inf, View convertView) {
            if (convertView == null) {
                convertView = inf.inflate(R.layout.appinfo_section_row, null);
            }
            ((TextView) convertView.findViewById(android.R.id.text1)).setText(label);
            ((TextView) convertView.findViewById(android.R.id.text2)).setText(value);
            return convertView;
        }
    }

    enum ViewType {
        HEADER, INFO
    }

    /**
     * Any connection or sync broadcast refreshes the progress bar and sync button, and reloads the
     * rows when a service is connected.
     */
    private class SyncBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateSyncStatus();
            // Already connected to transport service
            if (transport != null) {
                // Uses restartLoader rather than initLoader, so the list is rebuilt from fresh
                // data instead of reusing the last result.
                getLoaderManager().restartLoader(0, null, loaderCallbacks);
            }
            ActivityEventsObservable.get().notifyEvent(ActivityEventsObservable.EventType.UpdateComplete,
                    "AppInfoFragment.SyncBroadcastReceiver.onReceive()");
        }
    }

    /**
     * Builds every row off the main thread from the transport service captured at creation. The
     * order of calls in loadInBackground fixes the order of the sections on screen.
     */
    static class AppInfoLoader extends AsyncLoader<List<Row>> {
        private final ITransportService transport;
        private DateFormat dateFormatter;

        public AppInfoLoader(Context context, ITransportService t) {
            super(context);
            transport = t;
        }

        @Override
        public List<Row> loadInBackground() {
            // The formatter is created here, on the loader's thread, before the section that
            // formats the last sync time runs.
            dateFormatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
            // Only a starting capacity; the list grows if the databases hold more tables.
            List<Row> rows = Lists.newArrayListWithCapacity(32);
            addUserInfo(rows);
            addAppInfo(rows);
            addDeviceInfo(rows);
            addTransportInfo(rows);
            addDataInfo(rows);
            addSchemaInfo(rows);
            return rows;
        }

        private void addUserInfo(List<Row> rows) {
            SCVersion v = transport.getDatabaseManager().getSchemaFactory().getVersion();
            // The whole user section is skipped when the schema has no version.
            if (v != null) {
                rows.add(header(R.string.appinfo_user_info_header));
                rows.add(info(R.string.appinfo_username, v.getUsername()));
                rows.add(info(R.string.appinfo_user_id, v.getUserId()));
                Long ls = transport.getSyncScheduler().getWhenLastSyncCompleted();
                // The last-sync row appears only when a completion time is known; that value is
                // epoch milliseconds turned into a Date.
                if (ls != null) {
                    String lastSync = dateFormatter.format(new Date(ls));
                    rows.add(info(R.string.appinfo_last_sync, lastSync));
                }
            }
        }

        private void addAppInfo(List<Row> rows) {
            rows.add(header(R.string.appinfo_app_info));
            AppVersion v = AppVersion.getVersion(getContext());
            rows.add(info(R.string.appinfo_version, v.getName()));
            rows.add(info(R.string.appinfo_version_code, String.valueOf(v.getCode())));
        }

        private void addDeviceInfo(List<Row> rows) {
            rows.add(header(R.string.appinfo_device_info));
            rows.add(info(R.string.appinfo_device_name, Build.MANUFACTURER + " " + Build.MODEL));
            rows.add(info(R.string.appinfo_device_os, Build.VERSION.RELEASE));
            rows.add(info(R.string.appinfo_device_id, DeviceId.getDeviceId(getContext())));
        }

        private void addTransportInfo(List<Row> rows) {
            rows.add(header(R.string.appinfo_transport_status));
            ITransportStatus s = transport.getStatus();
            rows.add(info(R.string.appinfo_connected, getContext().getString(
                    s.isLogicallyConnected() && s.isPhysicallyConnected() ? R.string.yes : R.string.no)));
            rows.add(info(R.string.appinfo_server, s.getServerName()));
            rows.add(info(R.string.appinfo_session, s.getState().getLabel(getContext())));
            rows.add(info(R.string.appinfo_send_queue, String.valueOf(s.sendQueueSize())));
            // A value of zero means no activity was recorded, and it shows as never.
            if (s.lastActivity() == 0) {
                rows.add(info(R.string.appinfo_last_activity, getContext().getString(R.string.never)));
            } else {
                // Elapsed whole seconds. For example, activity 125500 ms ago gives 125, which is
                // passed to the seconds_ago plural as both quantity and argument.
                int ago = (int) ((System.currentTimeMillis() - s.lastActivity()) / 1000);
                rows.add(info(R.string.appinfo_last_activity, getContext().getResources().getQuantityString(
                        R.plurals.seconds_ago, ago, ago)));
            }
        }

        private void addDataInfo(List<Row> rows) {
            addDatabaseInfo(rows, transport.getDatabaseManager().getDataDb());
        }

        private void addSchemaInfo(List<Row> rows) {
            addDatabaseInfo(rows, transport.getDatabaseManager().getSchemaDb());
        }

        /**
         * Adds one section per database file: the file name as the header, its size on disk, then
         * one row per table with its row count.
         */
        private void addDatabaseInfo(List<Row> rows, Database db) {
            File fn = new File(db.getPath());
            rows.add(new HeaderRow(fn.getName()));
            rows.add(info(R.string.appinfo_file_size, Formatter.formatShortFileSize(getContext(), fn.length())));
            // Lists every table recorded in sqlite_master, sorted by name.
            final String tables = "select name from sqlite_master where type='table' order by name";
            CursorHelper c = db.query(tables);
            try {
                while (c.moveToNext()) {
                    String t = c.getString(0);
                    // Each table name becomes the label and its count(*) the value, with the
                    // string 0 passed to stringQuery alongside the query.
                    rows.add(info(c.getString(0), QueryHelper.stringQuery(db, "0", "select count(*) from " + t)));
                }
            } finally {
                // Closed in finally, so the cursor is released even if a count query throws.
                c.close();
            }
        }

        private HeaderRow header(int stringId) {
            return new HeaderRow(getContext().getString(stringId));
        }

        private InfoRow info(int labelStringId, String value) {
            return new InfoRow(getContext().getString(labelStringId), value);
        }

        /**
         * For labels that are already text, such as table names that have no string resource.
         */
        private InfoRow info(String label, String value) {
            return new InfoRow(label, value);
        }
    }

    /**
     * Adapts the loaded rows to the list. Each row supplies its own view type and view, so the
     * adapter only indexes into the list.
     */
    static class AppInfoAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        private List<Row> rows;

        AppInfoAdapter(LayoutInflater inf, List<Row> rows) {
            this.rows = rows;
            this.inflater = inf;
        }

        /**
         * Swaps in a fresh result and asks the list to redraw.
         */
        void setRows(List<Row> rows) {
            this.rows = rows;
            notifyDataSetChanged();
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
            // The position serves as the id, since rows carry no stable identity across reloads.
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return rows.get(position).getViewType();
        }

        @Override
        public int getViewTypeCount() {
            return ViewType.values().length;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return rows.get(position).getView(inflater, convertView);
        }
    }

    // Connection management
    private TransportServiceConnector connector;
    private ITransportService transport;
    private BroadcastReceiver syncReceiver;

    // Sync status UI
    private ProgressBar syncProgress;

    // Buttons
    private Button lock;
    private Button sync;
    private Button clear;
    private Button sendLogs;

    private Button[] allButtons;

    private AppInfoAdapter adapter;

    /**
     * onCreateLoader reads the transport field when the loader is created, so the loader must be
     * started only after a service is connected.
     */
    private LoaderManager.LoaderCallbacks<List<Row>> loaderCallbacks = new LoaderManager.LoaderCallbacks<List<Row>>() {

        @Override
        public Loader<List<Row>> onCreateLoader(int id, Bundle args) {
            return new AppInfoLoader(getActivity(), transport);
        }

        @Override
        public void onLoadFinished(Loader<List<Row>> listLoader, List<Row> rows) {
            // The first result creates and attaches the adapter; later results replace its rows,
            // so the list keeps the same adapter.
            if (adapter == null) {
                adapter = new AppInfoAdapter(getActivity().getLayoutInflater(), rows);
                setListAdapter(adapter);
            }
            else {
                adapter.setRows(rows);
            }
            ActivityEventsObservable.get().notifyEvent(ActivityEventsObservable.EventType.LoadComplete,
                    "AppInfoFragment.loaderCallbacks.onLoaderFinished()");
        }

        @Override
        public void onLoaderReset(Loader<List<Row>> listLoader) {
            // Do nothing
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.application_info_f, container);

        syncProgress = (ProgressBar) v.findViewById(R.id.last_synced_progress_bar);

        lock = (Button) v.findViewById(R.id.appinfo_lock_button);
        sync = (Button) v.findViewById(R.id.appinfo_sync_button);
        clear = (Button) v.findViewById(R.id.appinfo_clear_button);
        sendLogs = (Button) v.findViewById(R.id.appinfo_send_debug);

        // Grouped so that connecting and disconnecting can enable or disable all four buttons
        // together.
        allButtons = new Button[] { lock, sync, clear, sendLogs };

        for (Button b : allButtons) {
            b.setOnClickListener(this);
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The connector is created once and reused across resumes; connect runs on every resume to
        // match the disconnect in onPause.
        if (connector == null) {
            // First time binding to the transport service manager
            connector = new TransportServiceConnector(this);
        }
        connector.connect(getActivity());

        // A receiver left over from an earlier resume is still registered, so registration is
        // skipped. Because onPause clears it, this branch runs only when onResume repeats without
        // an onPause in between.
        if (syncReceiver == null) {
            syncReceiver = new SyncBroadcastReceiver();
        } else {
            return;
        }

        // Connection changes, sync start and sync completion all lead to the same refresh.
        final IntentFilter f = Filters.filterWithActions("crm.CONNECTION_STATUS_CHANGE",
                "crm.SYNC_COMPLETED", "crm.SYNC_STARTED");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(syncReceiver, f);
    }

    @Override
    public void onPause() {
        super.onPause();
        connector.disconnect(getActivity());

        if (syncReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(syncReceiver);
            // Cleared so the next onResume creates and registers a new receiver.
            syncReceiver = null;
        }
    }

    private void updateSyncStatus() {
        // A sync counts as in progress only when a service is connected and its scheduler reports
        // a pending sync.
        final boolean syncing = transport != null && transport.getSyncScheduler().isSyncPending();
        syncProgress.setVisibility(syncing ? View.VISIBLE : View.INVISIBLE);

        // The sync button stays disabled while disconnected or syncing, and its label switches to
        // the syncing text during a sync.
        sync.setEnabled(transport != null && !syncing);
        sync.setText(syncing ? R.string.appinfo_syncing : R.string.appinfo_sync);
    }

    @Override
    public void onTransportServiceAvailable(ITransportService t) {
        // Ignores a connection that arrives after the fragment has left its activity, because the
        // loader and the views need it.
        if (getActivity() == null) {
            return;
        }
        transport = t;

        for (Button b : allButtons) {
            b.setEnabled(true);
        }

        // initLoader reuses an existing loader with id 0, so a reconnect does not force a reload;
        // broadcasts do that instead.
        getLoaderManager().initLoader(0, null, loaderCallbacks);

        updateSyncStatus();
    }

    @Override
    public void onTransportServiceDisconnected() {
        // Disables every button and drops the service, so later sync and status checks treat it as
        // gone.
        for (Button b : allButtons) {
            b.setEnabled(false);
        }
        transport = null;
    }

    /**
     * Dispatches by comparing the clicked view with each stored button.
     */
    @Override
    public void onClick(View v) {
        if (v == lock) {
            onLockClick();
        } else if (v == sync) {
            onSync();
        } else if (v == clear) {
            // The clear button opens the clear-data dialog through the host activity.
            onLogout();
        } else if (v == sendLogs) {
            onSendLogs();
        }
    }

    public void onLogout() {
        ((AppInfoActivity) getActivity()).onClearData();
    }

    public void onSync() {
        // Does nothing until a service is connected.
        if (transport != null) {
            ((AppInfoActivity) getActivity()).onSyncClick(transport);
        }
    }

    public void onSendLogs() {
        // Sends the send-logs request and shows a short confirming toast at once, without waiting
        // for the service.
        TransportService.SEND_LOGS.sendServiceRequest(getActivity());
        Toast t = Toast.makeText(getActivity(), R.string.appinfo_send_logs_done, Toast.LENGTH_SHORT);
        t.show();
    }

    public void onLockClick() {
        // Locking goes through the application-wide passcode manager.
        PasscodeManager pm = ((CrmMobileApp) getActivity().getApplication()).getPasscodeManager();
        pm.lock(getActivity());
    }
}
