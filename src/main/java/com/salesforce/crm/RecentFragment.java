/*
 * Shows the most recently viewed records, newest first, loaded off the UI thread. On resume it
 * connects to the transport service and listens for table-truncated and sync-completed broadcasts.
 * Once the service delivers a DatabaseManager, loadRecents restarts loader 0. That RecentLoader
 * runs the recents query and wraps the cursor in a MixedTypeCursorAdapter, which becomes the list
 * adapter. Each broadcast triggers the same reload, and onPause disconnects and unregisters the
 * receiver.
 */
package com.salesforce.crm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.salesforce.crm.datastore.DatabaseManager;
import com.salesforce.crm.datastore.SCFactory;
import com.salesforce.crm.db.CursorHelper;
import com.salesforce.crm.udas.ITransportService;
import com.salesforce.crm.util.AsyncLoader;
import com.salesforce.crm.util.Filters;

public class RecentFragment extends ListFragment implements TransportServiceConnector.Listener {

    private static class RecentLoader extends AsyncLoader<MixedTypeCursorAdapter> {
        /**
         * The number of items that we would like to show.
         */
        private static final int NUM_ITEMS = 25;

        /**
         * The inner join keeps only recent ids that have a _Name row; Id is selected twice, as Id
         * and DetailId, and ROWID is aliased _id because CursorAdapter needs an _id column.
         */
        private static final String RECENTS_QUERY = "select r.Id Id, r.Id DetailId, n.Name name, r.ROWID AS _id " +
                "from _Recent r " +
                "inner join _Name n on r.Id = n.Id " +
                "order by r.Timestamp desc LIMIT ?";

        private final DatabaseManager mgr;

        RecentLoader(Context context, DatabaseManager mgr) {
            super(context);
            this.mgr = mgr;
        }

        @Override
        public MixedTypeCursorAdapter loadInBackground() {
            // The limit goes in as the bind argument "25", as a string.
            CursorHelper c = mgr.getDataDb().query(RECENTS_QUERY, String.valueOf(NUM_ITEMS));
            SCFactory sf = mgr.getSchemaFactory();
            sf.getAllObjects();
            return new MixedTypeCursorAdapter(getContext(), c, 0, sf);
        }

        @Override
        protected void close(MixedTypeCursorAdapter item) {
            // changeCursor(null) closes the adapter's current cursor when the loader discards a
            // result.
            if (item != null) item.changeCursor(null);
        }
    }

    private DatabaseManager databases;
    private TransportServiceConnector connector;
    private TextView empty;
    /**
     * Kept in one field so the same instance is registered in onResume and unregistered in
     * onPause.
     */
    private BroadcastReceiver dataUpdateListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadRecents();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.recent_f, container);
        empty = (TextView) v.findViewById(android.R.id.empty);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The loading text stays in the empty view until onLoadFinished swaps in the instructions.
        empty.setText(R.string.loading);
        // Created once and reused across resume cycles.
        if (connector == null) connector = new TransportServiceConnector(this);
        connector.connect(getActivity());
        getActivity().registerReceiver(dataUpdateListener,
                Filters.filterWithActions("com.salesforce.crm.TABLE_TRUNCATED",
                        "com.salesforce.crm.SYNC_COMPLETED"));
    }

    @Override
    public void onPause() {
        super.onPause();
        connector.disconnect(getActivity());
        getActivity().unregisterReceiver(dataUpdateListener);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Rows carry their Intent as the view tag; a row without one ignores the click. The result
        // is requested through the activity with request code 1.
        final Intent i = (Intent) v.getTag();
        if (i != null) getActivity().startActivityForResult(i, 1);
    }

    @Override
    public void onTransportServiceAvailable(ITransportService ts) {
        databases = ts.getDatabaseManager();
        loadRecents();
    }

    @Override
    public void onTransportServiceDisconnected() {
        //nothing
    }

    void loadRecents() {
        // Before the service connects this does nothing; the call from onTransportServiceAvailable
        // performs the first load.
        if (databases != null) {
            // restartLoader drops any running or finished load with id 0 and starts a fresh one,
            // so repeated broadcasts always end with the latest data.
            getLoaderManager().restartLoader(0, null,
                    new LoaderManager.LoaderCallbacks<MixedTypeCursorAdapter>() {

                        @Override
                        public Loader<MixedTypeCursorAdapter> onCreateLoader(int id, Bundle args) {
                            return new RecentLoader(getActivity(), databases);
                        }

                        @Override
                        public void onLoadFinished(Loader<MixedTypeCursorAdapter> loader, MixedTypeCursorAdapter data) {
                            setListAdapter(data);
                            // The empty view shows these instructions only when the loaded list
                            // has no rows.
                            empty.setText(R.string.recent_instructions);
                        }

                        @Override
                        public void onLoaderReset(Loader<MixedTypeCursorAdapter> loader) {
                        }
                    });
        }
    }

}
