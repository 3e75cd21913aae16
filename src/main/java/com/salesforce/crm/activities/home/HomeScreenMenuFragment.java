/*
 * Shows the home screen grid of tabs and reports each tap to the host activity. The tab list is
 * built by a TabLoader once the transport service is available, and rebuilt when a schema-update
 * or pending-edit broadcast arrives while the fragment is resumed. Each load result either creates
 * the grid's TabItemAdapter or replaces its tabs so the highlighted tab survives. When the
 * transport arrives the fragment also starts a background cleanup of old search results, and its
 * options menu opens the preferences screen.
 */
package com.salesforce.crm.activities.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.salesforce.crm.BaseTransportFragment;
import com.salesforce.crm.R;
import com.salesforce.crm.activities.home.HomeScreenTabs.TabItem;
import com.salesforce.crm.activities.prefs.PrefsActivity;
import com.salesforce.crm.activities.search.SearchCleanupTask;
import com.salesforce.crm.udas.ITransportService;
import com.salesforce.crm.util.Filters;
import com.salesforce.ui.UiIntent;

import java.util.List;

/**
 * Fragment showing the home screen grid of tabs.
 */
public class HomeScreenMenuFragment extends BaseTransportFragment implements LoaderManager.LoaderCallbacks<List<TabItem>> {

    private GridView gridview;

    private static final int TAB_LOADER_ID = 0;

    /**
     * Stays null until onTransportServiceAvailable; populateGridView and onCreateLoader both
     * depend on it.
     */
    private ITransportService transport;

    // Reloads the tabs when the schema or the pending edits change.
    private BroadcastReceiver schemaUpdateListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            populateGridView();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.homescreen_grid_f, container);

        gridview = (GridView) v.findViewById(R.id.gridview);
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The adapter is read from the grid rather than kept in a field, because
                // onLoadFinished sets it only on the first load.
                final TabItemAdapter adapter = (TabItemAdapter) parent.getAdapter();
                final TabItem tab = adapter.getItem(position);
                // The tapped cell is highlighted here; the host activity must implement
                // OnTabSelectedListener, or the cast on the next line throws ClassCastException.
                adapter.setSelectedPosition(position);
                ((OnTabSelectedListener) getActivity()).onTabSelected(tab);
            }
        });
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered only while resumed and removed in onPause, so broadcasts sent
        // during a pause do not reload the grid; a reload then waits for the next broadcast or
        // transport callback.
        final IntentFilter filter = Filters.filterWithActions("crm.SCHEMA_UPDATED", "crm.PENDING_EDIT_STATUS_CHANGE");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(schemaUpdateListener, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(schemaUpdateListener);
    }

    //----------------------------------------------------------------------
    // Menu handling
    //----------------------------------------------------------------------

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        if (item.getItemId() == R.id.menu_show_prefs) {
            final UiIntent prefsIntent = PrefsActivity.makeIntent(getActivity());
            startActivityForResult(prefsIntent.getIntent(), 1);
        } else {
            // Let super handle the other items.
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    //----------------------------------------------------------------------
    // Background data loading for drawing the screen.
    //----------------------------------------------------------------------

    @Override
    public void onTransportServiceAvailable(ITransportService transport) {
        this.transport = transport;
        populateGridView();

        cleanupOldSearchResults();
    }

    /**
     * Kick off the SearchCleanupTask to remove old search results
     */
    private void cleanupOldSearchResults() {
        final SearchCleanupTask t = new SearchCleanupTask(transport.getDatabaseManager());
        t.execute();
    }

    /**
     * Set up GridView
     */
    private void populateGridView() {
        // All three checks must hold: the loader is built from transport, the loader needs an
        // attached activity, and the load reads the database. restartLoader drops any load in
        // progress and starts a new one, so each broadcast yields a fresh tab list.
        if (transport != null && getActivity() != null && transport.getDatabaseManager().canOpenDatabase()) {
            getLoaderManager().restartLoader(TAB_LOADER_ID, null, this);
        }
    }

    @Override
    public Loader<List<TabItem>> onCreateLoader(int id, Bundle args) {
        return new TabLoader(getActivity(), transport);
    }

    @Override
    public void onLoadFinished(Loader<List<TabItem>> loader, List<TabItem> data) {
        // On the first result the grid has no adapter yet, so one is created around the data list;
        // later results go through setTabs, which keeps the highlighted tab by its identifier.
        final TabItemAdapter adapter = (TabItemAdapter) gridview.getAdapter();
        if (adapter == null) {
            gridview.setAdapter(new TabItemAdapter(getActivity(), data));
        } else {
            adapter.setTabs(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<TabItem>> loader) {
        // Nothing to release.
    }

    /**
     * Implemented by the activity hosting this fragment; receives each tapped tab.
     */
    public interface OnTabSelectedListener {
        void onTabSelected(TabItem tabItem);
    }
}
