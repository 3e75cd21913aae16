/*
 * Runs a two-stage search. An editor action with at least two characters starts a local loader,
 * whose cursor is shown through a mixed-type adapter wrapped with a footer holding a count and a
 * server-search button. The button sends a remote query tagged with searchId. A broadcast, or the
 * check on resume, then calls onServerSearchComplete, which loads the rows stored under that id
 * and merges them after the local rows. The loaders and the object list read transport, which is
 * set when the connector reports the service available.
 */
package com.salesforce.crm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.salesforce.crm.datastore.SCObject;
import com.salesforce.crm.db.CursorHelper;
import com.salesforce.crm.udas.ITransportService;
import com.salesforce.crm.udas.TransportService;
import com.salesforce.crm.util.Filters;
import com.salesforce.crm.util.TextUtil;

import java.util.Collection;
import java.util.List;

/**
 * Fragment that provides the UI functions for performing a global search.
 * 
 * After retrieving the local results and initiating a remote search in
 * response to the user pressing the search-on-server button, search-complete
 * broadcasts are received and checked against the current search id. The
 * server results are stored in the `_SearchResults` table, with a searchId of
 * the search time in millis, and are queried using that searchId.
 * 
 */
public class GlobalSearchFragment extends LastSyncListFragment
		implements TextView.OnEditorActionListener, TransportServiceConnector.Listener,
		View.OnClickListener {
	/**
	 * Appended to the remote query as its LIMIT.
	 */
	private static final int MAX_REMOTE_RECORDS = 100;

	/**
	 * rowid is aliased to _id because cursor adapters need an _id column.
	 */
	private static final String SERVER_RESULTS_QUERY = "SELECT Id Id, Name name, "
			+ "PkId DetailId, rowid as _id from _SearchResults where searchId=?";

	private EditText searchText;
	private CursorHelper localResultsCursor;
	private Button searchOnServer;
	private TextView footerText;
	private ProgressBar serverSearchProgress;
	private View localSearchProgress;
	/**
	 * Start time in milliseconds of the latest new search; 0 means none has started. It is
	 * compared as a string with completed-search ids.
	 */
	private long searchId;
	private String searchTerm;
	private TransportServiceConnector connector;
	private ITransportService transport;
	private FooterRowAdapter<MixedTypeCursorAdapter> adapter;
	/**
	 * Passes each completion's id on; onServerSearchComplete ignores ids of other searches.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String searchId = intent.getStringExtra("com.salesforce.crom.SEARCH_ID");
			onServerSearchComplete(searchId);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.global_search_f, container);
		localSearchProgress = v.findViewById(R.id.search_progress);
		setupHeader(inflater, v);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		// The connector is created once and reused; it connects on every resume and disconnects in
		// onPause.
		if (connector == null) {
			connector = new TransportServiceConnector(this);
		}

		connector.connect(getActivity());
		searchText.requestFocus();
		// The receiver is registered only while resumed and unregistered in onPause.
		getActivity().registerReceiver(receiver,
				Filters.filterWithActions("com.salesforce.crm.SEARCH_COMPLETE"));
		// a server search may have finished while we were paused
		if (searchId != 0 && getActivity() != null) {
			// The app's recent-search record lets a completion that arrived while paused still
			// load its results.
			CrmMobileApp app = (CrmMobileApp) getActivity().getApplication();
			String sid = String.valueOf(searchId);
			if (app.getRecentSearches()
					.hasSearchCompleted(sid)) {
				onServerSearchComplete(sid);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		connector.disconnect(getActivity());
		getActivity().unregisterReceiver(receiver);

	}

	private void setupHeader(LayoutInflater inflater, View contentView) {
		lastSync = (LastSyncedView) contentView.findViewById(R.id.last_synced);
		searchText = (EditText) contentView.findViewById(R.id.search_text);
		searchText.setOnEditorActionListener(this);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		String txt = v.getText().toString().trim();
		// Trimmed input shorter than two characters, such as " a ", returns false so the editor
		// handles the action itself.
		if (txt.length() < 2) {
			return false;
		}
		startLocalSearch(txt);
		InputMethodManager imm =
				(InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		return true;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Rows whose tag holds an Intent open it; other rows do nothing on click.
		Intent intent = (Intent) v.getTag();
		if (intent != null) {
			getActivity().startActivityForResult(intent, 1);
		}
	}

	@Override
	public void onClick(View v) {
		// The button stays disabled and the progress shown until onServerSearchResults hides both.
		searchOnServer.setEnabled(false);
		serverSearchProgress.setVisibility(View.VISIBLE);

		// The escaped term gets a trailing * for prefix matching, so the term ab yields "Find
		// {ab*} IN ALL FIELDS RETURNING <objects> LIMIT 100".
		String sosl = "Find {" + TextUtil.escapeSOSLReservedChars(searchTerm)
				+ "*} IN ALL FIELDS RETURNING " + buildObjectList()
				+ " LIMIT " + MAX_REMOTE_RECORDS;
		// searchId goes both into the tag string and as the id that completion is later matched
		// against.
		TransportService.SEARCH.startSoslQuery(getActivity(), sosl,
				"SDSearch-" + searchId, String.valueOf(searchId));
	}

	/**
	 * Joins the search expressions of objects flagged Searchable, in the schema map's order, with
	 * commas; this is empty when no object is flagged.
	 */
	private String buildObjectList() {
		Collection<SCObject> objects =
				transport.getDatabaseManager().getSchemaFactory().getAllObjects().values();
		List<String> names = Lists.newArrayListWithCapacity(objects.size());
		for (SCObject o : objects) {
			if (o.hasFlag(SCObject.Flag.Searchable)) {
				names.add(o.getSOSLSearchObjectExpr());
			}
		}
		return Joiner.on(",").join(names);
	}

	/**
	 * The local cursor is kept for the later merge. A new adapter and footer are built for each
	 * local search, which resets the count, the button and the progress.
	 */
	private void onLocalSearchResults(CursorHelper data) {
		localResultsCursor = data;

		MixedTypeCursorAdapter mixedAdapter = new MixedTypeCursorAdapter(getActivity(), data, 0,
				transport.getDatabaseManager().getSchemaFactory());
		adapter = new FooterRowAdapter<MixedTypeCursorAdapter>(getActivity(), mixedAdapter,
				R.layout.global_search_footer, true);
		View footer = adapter.getFooterView();
		footerText = (TextView) footer.findViewById(R.id.search_local_count);
		footerText.setText(getString(R.string.search_local_results, data.getCount()));
		searchOnServer = (Button) footer.findViewById(R.id.search_on_server);
		searchOnServer.setOnClickListener(this);
		serverSearchProgress = (ProgressBar) footer.findViewById(R.id.search_progress_bar);
		setListAdapter(adapter);

		localSearchProgress.setVisibility(View.GONE);
		getListView().setVisibility(View.VISIBLE);
	}

	private void onServerSearchResults(CursorHelper data) {
		// Local rows come first, then server rows; 3 local plus 5 server rows shows a count of 8.
		MergeCursor mc = new MergeCursor(new Cursor[] { localResultsCursor, data });
		adapter.getDelegate().swapCursor(mc);
		footerText.setText(getString(R.string.search_results, mc.getCount()));
		searchOnServer.setVisibility(View.GONE);
		serverSearchProgress.setVisibility(View.GONE);
	}

	private void onServerSearchComplete(String completedSearchId) {
		// Loader 1 is separate from the local loader 0, so restarting it leaves the local results
		// untouched.
		if (completedSearchId.equals(String.valueOf(searchId))) {
			getLoaderManager().restartLoader(1, null, new LoaderManager.LoaderCallbacks<CursorHelper>() {
				@Override
				public Loader<CursorHelper> onCreateLoader(int id, Bundle args) {
					return new DataQueryLoader(getActivity(),
							transport.getDatabaseManager().getDataDb(),
							SERVER_RESULTS_QUERY, String.valueOf(searchId));
				}

				@Override
				public void onLoadFinished(Loader<CursorHelper> loader, CursorHelper data) {
					onServerSearchResults(data);
				}

				@Override
				public void onLoaderReset(Loader<CursorHelper> loader) {
				}
			});
		}
	}

	private void startLocalSearch(final String searchText) {
		// Repeating the current term does nothing. A new term gets a new searchId, so completions
		// of earlier searches no longer match.
		if (!searchText.equals(searchTerm)) {
			searchTerm = searchText;
			searchId = System.currentTimeMillis();
			localSearchProgress.setVisibility(View.VISIBLE);
			getListView().setVisibility(View.GONE);
			getLoaderManager().restartLoader(0, null, new LoaderManager.LoaderCallbacks<CursorHelper>() {
				@Override
				public Loader<CursorHelper> onCreateLoader(int id, Bundle args) {
					// searchId is read when the loader is created, just after it was set above.
					return new LocalSearchLoader(getActivity(), transport.getDatabaseManager(),
							searchText, searchId);
				}

				@Override
				public void onLoadFinished(Loader<CursorHelper> loader, CursorHelper data) {
					onLocalSearchResults(data);
				}

				@Override
				public void onLoaderReset(Loader<CursorHelper> loader) {
				}
			});
		}
	}

	@Override
	public void onTransportServiceAvailable(ITransportService ts) {
		// Stored for the loaders and buildObjectList; nothing clears it on disconnect.
		this.transport = ts;
	}

	@Override
	public void onTransportServiceDisconnected() {
	}

}
