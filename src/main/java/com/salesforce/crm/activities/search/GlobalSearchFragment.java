/*
 * Runs a two-stage record search screen: a term typed into the search field, or read from a
 * barcode scan, first runs a local search through loader 0. Its results fill a list that has a
 * footer row, and a click delivered to this fragment then asks the server for up to 100 more
 * matches. Each new term gets a fresh searchId from the clock, and that id ties together the local
 * result rows, the server request and the completion broadcast. A completion broadcast restarts
 * loader 1 only when its id matches the current searchId, and that loader merges the server rows
 * after the local ones. The transport service is connected in onResume and disconnected in
 * onPause, and the loaders and adapters read their databases through it.
 */
package com.salesforce.crm.activities.search;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.zxing.integration.android.BarcodeScanner;
import com.google.zxing.integration.android.IntentResult;
import com.salesforce.crm.CrmMobileApp;
import com.salesforce.crm.LastSyncListFragment;
import com.salesforce.crm.LastSyncedView;
import com.salesforce.crm.MixedTypeCursorAdapter;
import com.salesforce.crm.R;
import com.salesforce.crm.TitleAndListViewFragment;
import com.salesforce.crm.TransportServiceConnector;
import com.salesforce.crm.datastore.SCField;
import com.salesforce.crm.db.CursorHelper;
import com.salesforce.crm.db.DataQueryLoader;
import com.salesforce.crm.db.MergeCursor;
import com.salesforce.crm.shared.util.ActivityEventsObservable;
import com.salesforce.crm.udas.ITransportService;
import com.salesforce.crm.udas.ITransportStatus;
import com.salesforce.crm.util.AXMLog;
import com.salesforce.crm.util.Filters;

import java.util.logging.Logger;

/**
 * Provides the text field used to enter search criteria and the ListView used to
 * display search result rows.
 */
public class GlobalSearchFragment extends LastSyncListFragment
implements TextView.OnEditorActionListener, TransportServiceConnector.Listener, View.OnClickListener {
    private static final Logger logger = AXMLog.getLogger(GlobalSearchFragment.class);

    /**
     * Reads the server result rows stored for one search id; the aliases give the columns the
     * names DetailId and _id, the latter taken from rowid, the row key that Android cursor
     * adapters expect.
     */
    private static final String SERVER_RESULTS_QUERY = "SELECT Id Id, Name name, PkId DetailId, rowid as _id " +
            "from _SearchResults where searchId=?";

    /**
     * Upper bound on records requested from the server, passed to ServerSearchBuilder in onClick.
     */
    private static final int MAX_REMOTE_RECORDS = 100;

    private EditText searchText;
    /**
     * Trimmed term of the current search; startLocalSearch compares against it so resubmitting the
     * same text does not rerun the search, and a loader reset sets it back to null.
     */
    private String searchTerm;
    private FooterRowAdapter<MixedTypeCursorAdapter> adapter;
    private ITransportService transport;
    private TransportServiceConnector connector;
    /**
     * Cursor from the latest local search, kept so that server results can be appended after it in
     * a MergeCursor.
     */
    private CursorHelper localResultsCursor;
    private SearchFooter footer;
    private View localSearchProgress;
    /**
     * Id of the current search, set from System.currentTimeMillis() for each new term; 0 means no
     * search has started yet, which onResume uses to skip the completed-search check.
     */
    private long searchId;
    
    /**
     * Registered only between onResume and onPause, so completions that arrive while paused are
     * not seen here and are picked up through RecentSearches in onResume instead.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String searchId = intent.getStringExtra("crm.SEARCH_ID");
            onServerSearchComplete(searchId);
        }
    };

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        setHasOptionsMenu(true);

        // retain our instance unless we are part of the 3-pane layout
        Bundle args = getArguments();
        // Retaining the instance keeps searchTerm, searchId and the cursors across configuration
        // changes; missing arguments count as not 3-pane.
        if (args == null || !args.getBoolean("3_pane", false)) {
            setRetainInstance(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.global_search_f, container, false);
        localSearchProgress = v.findViewById(R.id.search_progress);
        setupHeader(inflater, v);
        setTitle(getString(R.string.tab_label_search), null, R.drawable.search_tab_icon);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The connector is created once and reused; each resume reconnects, and
        // onTransportServiceAvailable later stores the service.
        if (connector == null) {
            connector = new TransportServiceConnector(this);
        }
        connector.connect(getActivity());

        searchText.requestFocus();

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver,
                Filters.filterWithActions("crm.SEARCH_COMPLETE"));

        // Now that we're hooked up to the broadcast events, check to see whether
        // any search results became available while we were not in full resumed state
        if (searchId != 0 && getActivity() != null) {
            CrmMobileApp app = (CrmMobileApp) getActivity().getApplication();
            String sid = String.valueOf(searchId);
            // Example: search 12345 finishes while the fragment is paused; RecentSearches recorded
            // "12345" from the same broadcast, so this lookup succeeds and results load as if the
            // broadcast had just arrived.
            if (app.getRecentSearches().hasSearchCompleted(sid)) {
                onServerSearchComplete(sid);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        connector.disconnect(getActivity());
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }

    private void setupHeader(LayoutInflater inflater, View contentView) {
        // lastSync is a field inherited from LastSyncListFragment.
        lastSync = (LastSyncedView) contentView.findViewById(R.id.last_synced);

        // for 3-pane hide the last sync time
        if (getArguments() != null && getArguments().getBoolean("3_pane")) {
            lastSync.setVisibility(View.GONE);
        }

        searchText = (EditText) contentView.findViewById(R.id.search_text);

        // Editor actions on the field go to onEditorAction, which starts the search.
        searchText.setOnEditorActionListener(this);

    }

    /**
     * Package-private accessors expose the current search state to other classes in this package.
     */
    FooterRowAdapter<MixedTypeCursorAdapter> getResultsAdapter() {
        return adapter;
    }

    String getSearchTerm() {
        return searchTerm;
    }

    CursorHelper getLocalResultsCursor() {
        return localResultsCursor;
    }

    long getSearchId() {
        return searchId;
    }

    /**
     * Handler for keyboard input to the search text field.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean rval=true;
        String txt = v.getText().toString().trim();
        // A term shorter than two characters after trimming only shows the toast and returns
        // false, leaving the action unconsumed; for example " a " trims to "a".
        if (txt.length() < 2) {
            Toast.makeText(getActivity(), R.string.not_enough_search_chars, Toast.LENGTH_LONG).show();
            rval = false;
        } else {
            startLocalSearch(txt);
            hideSoftKeyboard(v);
        }
        return rval;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The row's ViewHolder tag carries the object type and row id, and rows whose tag is
        // missing or has no type are ignored; the hosting activity must implement OnListItemClick,
        // or the cast throws ClassCastException.
        MixedTypeCursorAdapter.ViewHolder vh = (MixedTypeCursorAdapter.ViewHolder) v.getTag();
        if (vh != null && vh.getObjectType() != null) {
            ((TitleAndListViewFragment.OnListItemClick)getActivity()).onDetailRecordSelected(this, vh.getObjectType(), vh.getRowId());
        }
    }

    @Override
    public void onClick(View v) {
        // A server search starts only while physically connected, and it is tagged with the
        // current searchId so that its completion broadcast can be matched back to this search.
        ITransportStatus s = transport.getStatus();
        logger.info("current status: " + s);
        if (s.isPhysicallyConnected()) {
            ServerSearchBuilder sb = new ServerSearchBuilder(transport.getDatabaseManager().getSchemaFactory(),
                    searchTerm, MAX_REMOTE_RECORDS);
            sb.startSearch(getActivity(), searchId);
        } else {
            footer.setSearchError(getString(R.string.no_search_not_connected));
        }
    }

    /**
     * Handles the finish of the loader when performing new search
     */
    private void onLocalSearchResults(CursorHelper data) {
        // Each finished local search replaces the adapter, footer and list contents wholesale; the
        // footer is built from the local row count, and the list is shown again after
        // startLocalSearch hid it.
        localResultsCursor = data;

        MixedTypeCursorAdapter cursorAdapter =
                new MixedTypeCursorAdapter(getActivity(), data, 0, transport.getDatabaseManager().getSchemaFactory());
        adapter = new FooterRowAdapter<MixedTypeCursorAdapter>(getActivity(), cursorAdapter, R.layout.global_search_footer, true);
        View footerView = adapter.getFooterView();
        footer = new SearchFooter(footerView, data.getCount(), this);
        setListAdapter(adapter);

        localSearchProgress.setVisibility(View.GONE);
        getListView().setVisibility(View.VISIBLE);

        ActivityEventsObservable.get().notifyEvent(
                ActivityEventsObservable.EventType.LoadComplete, "GlobalSearchFragment.onLocalSearchResults()");
    }

    private void onServerSearchResults(CursorHelper data) {
        // Ignored until local results have been shown; otherwise the server cursor is appended
        // after the local one so local rows stay first, e.g. 3 local and 5 server rows give a
        // count of 8 for the footer.
        if (adapter != null) {
            MergeCursor mc = new MergeCursor(new Cursor[]{localResultsCursor, data});
            adapter.getDelegate().swapCursor(mc);
            footer.setServerResults(mc.getCount());
        }

        ActivityEventsObservable.get().notifyEvent(
                ActivityEventsObservable.EventType.LoadComplete, "GlobalSearchFragment.onServerSearchResults()");
    }

    /**
     * Loads the server search results once the current server search has completed.
     */
    private void onServerSearchComplete(String completedSearchId) {
        // Completions for older searches are dropped by comparing ids as text, e.g. a broadcast
        // for "100" is ignored once a new term has set searchId to 200.
        if (completedSearchId.equals(String.valueOf(searchId))) {
            // kick off job to load results
            getLoaderManager().restartLoader(1, null, new LoaderManager.LoaderCallbacks<CursorHelper>() {

                /* (non-Javadoc)
                 * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onCreateLoader(int, android.os.Bundle)
                 */
                @Override
                public Loader<CursorHelper> onCreateLoader(int i, Bundle bundle) {
                    // Restarting loader id 1 replaces any earlier server load; the query binds
                    // searchId as it is when the loader is created.
                    return new DataQueryLoader(getActivity(), transport.getDatabaseManager().getDataDb(),
                            SERVER_RESULTS_QUERY, String.valueOf(searchId));
                }

                /* (non-Javadoc)
                 * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoadFinished(android.support.v4.content.Loader, java.lang.Object)
                 */
                @Override
                public void onLoadFinished(Loader<CursorHelper> loader,
                        CursorHelper data) {
                    onServerSearchResults(data);
                }

                /* (non-Javadoc)
                 * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoaderReset(android.support.v4.content.Loader)
                 */
                @Override
                public void onLoaderReset(Loader<CursorHelper> loader) {
                }});
        }
    }

    /**
     * Starts the loader to perform a local search.
     * @param searchText the new search term
     */
    private void startLocalSearch(String searchText) {
        // A new term gets a new clock-based id, so rows, broadcasts and loads keyed by the old id
        // no longer match the current search.
        if (!searchText.equals(searchTerm)) {
            searchTerm = searchText;
            searchId = System.currentTimeMillis();

            // The progress view replaces the list until onLocalSearchResults swaps them back.
            localSearchProgress.setVisibility(View.VISIBLE);
            getListView().setVisibility(View.GONE);

            // Loader id 0 is used for local search and id 1 for server results, so restarting one
            // does not replace the other.
            getLoaderManager().restartLoader(0, null, new LoaderManager.LoaderCallbacks<CursorHelper>(){

                @Override
                public Loader<CursorHelper> onCreateLoader(int i, Bundle bundle) {
                    // The term comes from the method argument, while searchId is read from the
                    // field when the loader is created.
                    return new LocalSearchLoader(getActivity(), transport.getDatabaseManager(),
                            searchText, searchId);
                }

                @Override
                public void onLoadFinished(Loader<CursorHelper> loader,
                        CursorHelper data) {
                    onLocalSearchResults(data);
                }

                @Override
                public void onLoaderReset(Loader<CursorHelper> loader) {
                    // On reset all search state is cleared, including searchTerm, so submitting
                    // the same text afterwards runs the search again.
                    setListAdapter(null);
                    adapter = null;
                    localResultsCursor = null;
                    searchTerm = null;
                    ActivityEventsObservable.get().notifyEvent(
                            ActivityEventsObservable.EventType.UpdateComplete, "GlobalSearchFragment.onLoaderReset()");
                }});
        }
    }

    @Override
    public void onTransportServiceAvailable(ITransportService ts) {
        // Invalidating the menu makes onPrepareOptionsMenu check the barcode item again, since
        // that item stays hidden until a transport exists.
        this.transport = ts;
        getSherlockActivity().invalidateOptionsMenu();
    }

    @Override
    public void onTransportServiceDisconnected() {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.global_search, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem bc = menu.findItem(R.id.menu_barcode_search);
        if (bc != null) {
            bc.setVisible(shouldShowBarcodeSearchMenuItem());
        }
    }

    private boolean shouldShowBarcodeSearchMenuItem() {
        // Shown only when the service is available and at least one object in the schema has a
        // field carrying the barcode scanner flag.
        return transport != null && transport.getDatabaseManager().getSchemaFactory().hasAnySCObjectWithFlag(SCField.Flag.BarcodeSanner);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        if (item.getItemId()==R.id.menu_barcode_search) {
            startBarcodeCapture();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //handle result of barcode search.
        if (requestCode==BARCODE_SCANNER_REQUEST_CODE) {
            // A scan with contents both fills the search field and starts the search directly,
            // without going through onEditorAction.
            IntentResult ir = BarcodeScanner.parseActivityResult(requestCode, resultCode, data);
            if (ir!=null && ir.getContents()!=null) {
                searchText.setText(ir.getContents());
                startLocalSearch(ir.getContents());
            }
        }
    }
}
