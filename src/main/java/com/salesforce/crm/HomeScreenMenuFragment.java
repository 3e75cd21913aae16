/*
 * Shows a grid of home-screen tabs that is built in the background once the transport service
 * connects, and rebuilt whenever a schema-updated broadcast arrives. onResume connects the
 * TransportServiceConnector and registers the receiver, and onPause undoes both, so updates only
 * arrive while the fragment is on screen. onTransportServiceAvailable stores the service and calls
 * populateGridView, which restarts loader 0 only if the service is set, the fragment is attached
 * and the database can be opened. TabLoader puts fixed entries around the schema's tabs,
 * onLoadFinished installs them in a fresh adapter, and tapping a cell starts that tab's intent.
 */
package com.salesforce.crm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.google.common.collect.Lists;
import com.salesforce.crm.HomeScreenTabs.FixedTabItem;
import com.salesforce.crm.HomeScreenTabs.SCTabItem;
import com.salesforce.crm.HomeScreenTabs.TabItem;
import com.salesforce.crm.datastore.SCTab;
import com.salesforce.crm.udas.ITransportService;
import com.salesforce.crm.util.AsyncLoader;

import java.util.List;

public class HomeScreenMenuFragment extends Fragment implements TransportServiceConnector.Listener, LoaderManager.LoaderCallbacks<List<TabItem>> {
	private GridView gridview; // TODO Does there need to be a reference to this for state maintenance?
	private ITransportService transport;
	private TransportServiceConnector connector;

	/**
	 * Runs populateGridView, so the grid is reloaded only when the same guards that apply at
	 * connect time still pass.
	 */
	private BroadcastReceiver schemaUpdateListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent i) {
			// The schema has changed behind our back; repopulate the view to reflect the latest information.
			populateGridView();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.homescreen_grid_f, container, false);

		// Create an action list based on the database and build the view in onTransportServiceAvailable
		gridview = (GridView)v.findViewById(R.id.gridview);
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The adapter holds TabItem objects, so the cast is safe. Items with a null intent
                // do nothing when tapped.
                TabItem tab = (TabItem)parent.getAdapter().getItem(position);
                Intent action = tab.getIntent();
                if (action != null) {
	                getActivity().startActivityForResult(action, 1);
                }
            }
        });

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The connector is created once and kept, so each resume reconnects the same instance.
		if (connector == null) {
			connector = new TransportServiceConnector(this);
		}
		connector.connect(getActivity());
		getActivity().registerReceiver(schemaUpdateListener, new IntentFilter("com.salesforce.crm.SCHEMA_UPDATED"));
	}

	@Override
	public void onPause() {
		super.onPause();
		// Don't need to be notified about changed tables while we're not on screen
		connector.disconnect(getActivity());
		getActivity().unregisterReceiver(schemaUpdateListener);
	}

	@Override
	public void onTransportServiceAvailable(ITransportService ts) {
		transport = ts;
		populateGridView();
	}

	@Override
	public void onTransportServiceDisconnected() { /* Do nothing */}

	private void populateGridView() {
		// Returning here leaves the current grid as it is. A later service connection or schema
		// broadcast tries again.
		if (transport == null || getActivity() == null || !transport.getDatabaseManager().canOpenDatabase()) {
			return;
		}
		// restartLoader throws away any earlier loader 0, so each call reads the schema again
		// instead of reusing old results.
		getLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public Loader<List<TabItem>> onCreateLoader(int id, Bundle args) {
		// When reached through populateGridView, transport has already been checked for null,
		// which TabLoader's assertion relies on.
		return new TabLoader(getActivity(), transport);
	}

	@Override
	public void onLoadFinished(Loader<List<TabItem>> loader, List<TabItem> data) {
		// Each load replaces the adapter outright, so the grid shows exactly the newest list.
		gridview.setAdapter(new TabItemAdapter(getActivity(), data));
	}

	@Override
	public void onLoaderReset(Loader<List<TabItem>> loader) { /* TODO What to do on reset? */ }

	private static class TabItemAdapter extends BaseAdapter {
		private final LayoutInflater inf;
		private final List<TabItem> tabs;

		TabItemAdapter(Context ctx, List<TabItem> items) {
			inf = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			tabs = items;
		}

		@Override
		public int getCount() {
			return tabs.size();
		}

		@Override
		public Object getItem(int position) {
			return tabs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TabItem tab = tabs.get(position);
			// View creation and recycling are left to the item, which inflates a layout only when
			// convertView is null.
			return tab.getView(inf, convertView, parent);
		}

	}

	private static class TabLoader extends AsyncLoader<List<TabItem>> {
		private final ITransportService transport;

		public TabLoader(Context context, ITransportService transport) {
			super(context);
			assert transport != null : "transport must not be null";
			this.transport = transport;
		}

		@Override
		public List<TabItem> loadInBackground() {
			List<TabItem> items = Lists.newArrayList();

			// The grid order is fixed: Recent and Search, then the schema tabs in the order
			// getAllTabs returns them, then Help and System.
			items.add(new FixedTabItem(R.string.tab_label_recent, R.drawable.recent, new Intent(getContext(), RecentActivity.class)));
			items.add(new FixedTabItem(R.string.tab_label_search, R.drawable.ic_btn_search, new Intent(getContext(), GlobalSearchActivity.class)));

			for (SCTab t : transport.getDatabaseManager().getSchemaFactory().getAllTabs()) {
				// A tab with a positive object id opens that object's list. Otherwise a non-empty
				// URL opens a web view. A tab with neither is skipped, for example object id 0
				// with a null or empty URL.
				if (t.getObjectId() > 0) {
					Intent action = new Intent(getContext(), SCObjectListActivity.class);
					action.setData(SCObjectListActivity.uriForSCObject(t.getObjectName()));
					items.add(new SCTabItem(t, action));

				} else if (t.getUrl() != null && t.getUrl().length() > 0) {
					Intent action = new Intent(getContext(), WebViewActivity.class);
					action.setData(Uri.parse(t.getUrl()));
					// The tab's label is passed under the "title" extra for the web view.
					action.putExtra("title", t.getLabel());
					items.add(new SCTabItem(t, action));
				}
			}

			items.add(new FixedTabItem(R.string.tab_label_help , R.drawable.ic_menu_help, new Intent(Intent.ACTION_VIEW, transport.getSSConfig().getHelpUrl())));
			items.add(new FixedTabItem(R.string.tab_label_system, R.drawable.wrench24, new Intent(getContext(), AppInfoActivity.class)));

			return items;
		}
	}
}
