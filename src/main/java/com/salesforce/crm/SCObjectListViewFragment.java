package com.salesforce.crm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.salesforce.crm.datastore.DatabaseManager;
import com.salesforce.crm.datastore.FieldPath;
import com.salesforce.crm.datastore.InvalidSchemaReferenceException;
import com.salesforce.crm.datastore.ListViewDefinition;
import com.salesforce.crm.datastore.ListViewPersistence;
import com.salesforce.crm.datastore.SCObject;
import com.salesforce.crm.db.CursorHelper;
import com.salesforce.crm.shared.util.ActivityEventsObservable;
import com.salesforce.crm.udas.ITransportService;
import com.salesforce.crm.util.AXMLog;
import com.salesforce.crm.util.Filters;

import java.util.List;
import java.util.logging.Logger;

/**
 * Displays the list view associated with an SObject. Can be parameterized with SObject type
 */
public class SCObjectListViewFragment extends LastSyncListFragment
    implements LoaderManager.LoaderCallbacks<CursorHelper>,
               AdapterView.OnItemSelectedListener,
               TransportServiceConnector.Listener {

    private static final Logger logger = AXMLog.getLogger(SCObjectListViewFragment.class);
    private static final String SAVED_FILTER_INDEX = "filter_index";

    protected DatabaseManager databases;
    protected ArrayAdapter<ListViewDefinition> filterAdapter;
    protected SCObject scobject;
    private ListViewDefinition selectedListView;

    private TransportServiceConnector connector;
    private CursorAdapter listAdapter;
    private TextView title;
    private ImageView icon;
    private Spinner filter;
    private ListViewPersistence listviewSelectionSaver;
    private int savedFilterIndex;
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // What's in the database may have changed
            if (initializeListView() && filterAdapter != null) {
                currentResultsInvalid();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.scobject_list_f, container, false);
        title = (TextView) v.findViewById(R.id.list_title);
        icon = (ImageView) v.findViewById(R.id.list_icon);
        setupListViewHeader(inflater, v);
        this.savedFilterIndex = (savedInstanceState == null)? 0 : savedInstanceState.getInt(SAVED_FILTER_INDEX, 0);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (connector == null) {
            connector = new TransportServiceConnector(this);
        }
        connector.connect(getActivity());

        getActivity().registerReceiver(receiver, Filters.filterWithActions("com.salesforce.crm.SYNC_COMPLETED"));
    }

    @Override
    public void onPause() {
        super.onPause();
        logger.info(this + " onPause");
        connector.disconnect(getActivity());
        getActivity().unregisterReceiver(receiver);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        Activity activity = getActivity();
        if (activity instanceof OnListItemClick) {
            OnListItemClick listener = (OnListItemClick) activity;
            Object item = getListView().getItemAtPosition(position);
            if (item == null) {
                return;
            }
            String rowId = ((CursorHelper)item).getString("Id");
            listener.listItemSelected(scobject, rowId);
        }
    }

    /**
     * The list view header is a place holder for putting the two list views over the scrolling
     * list view. These two things don't have to be overlapping but they make a nice effect.
     */
    private void setupListViewHeader(LayoutInflater inflater, View contentView) {
        // Inflate an empty view to use as a place holder for the ListView header and add it to
        // the ListView
        View header = inflater.inflate(R.layout.scobject_list_header, null);

        // Cache view lookups that we'll need in the future
        filter = (Spinner) header.findViewById(R.id.list_view_filter);
        lastSync = (LastSyncedView) header.findViewById(R.id.last_synced);

        // Add the header place holder to the list view
        ListView lv = (ListView) contentView.findViewById(android.R.id.list);
        lv.addHeaderView(header);
    }

    /**
     * Our current results are invalid, for some reason. Force a reload.
     */
    private void currentResultsInvalid() {
        // Only reinitiate the loader for the current closure(or filter, or whatever), destroy the others
        int currentFilterPos = filter.getSelectedItemPosition();
        LoaderManager mgr = getLoaderManager();
        for (int i = 0; i < filterAdapter.getCount(); i++) {
            if (i == currentFilterPos) {
                // TODO: Remove strong coupling between Fragment and Loader
                mgr.restartLoader(i, null, this);
            } else {
                mgr.destroyLoader(i);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        initializeListView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        int idx = filter.getSelectedItemPosition();
        logger.fine(this + " onSaveInstanceState filter_idx=" + idx);
        outState.putInt(SAVED_FILTER_INDEX, (idx == -1)? savedFilterIndex : idx);
    }

    @Override
    public void onTransportServiceAvailable(ITransportService transportService) {
        this.databases = transportService.getDatabaseManager();
        this.listviewSelectionSaver = new ListViewPersistence(databases);
        initializeListView();
    }

    /**
     * TODO: Move this logic into another class
     */
    protected String getSCObjectName(Intent i) {
        return i.getData().getLastPathSegment();
    }

    protected CharSequence getTitleText() {
        return scobject.getPlural();
    }

    /**
     * Returns true if initialized, or false if caller should return
     */
    private boolean initializeListView() {
        // If we aren't attached or have no databases yet, defer populating until then
        if (databases == null || getActivity() == null) {
            return true;
        }

        try {
            // TODO: Remove look up of scobject from the onfragmentactivated()
            scobject = databases.getSchemaFactory().getSCObjectNamed(getSCObjectName(getActivity().getIntent()));

            title.setText(getTitleText());
            icon.setImageBitmap(scobject.getIcon());
            if (listAdapter == null) {
                listAdapter = makeCursorAdapter(getActivity(), null, null);
                setListAdapter(listAdapter);

                this.filterAdapter = new ArrayAdapter<ListViewDefinition>(getActivity(),
                                                                          android.R.layout.simple_spinner_item,
                                                                          getListViewDefinitions(databases));
                filterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                filter.setOnItemSelectedListener(this);
                filter.setAdapter(filterAdapter);
                if (savedFilterIndex == 0) {
                    //Get the default list saved to the database
                    this.savedFilterIndex = findPersistedListViewSelection();
                }
                filter.setSelection(savedFilterIndex);
           }
        } catch (InvalidSchemaReferenceException e) {
            Toast.makeText(getActivity(), R.string.object_type_no_valid, Toast.LENGTH_LONG).show();
            getActivity().finish();
            return false;
        }
        return true;
    }

    /**
     * Creates a cursor adapter for the list view. Normally, this method is
     * called twice, once when the view is first set up, and again when the
     * cursor changes.
     */
    protected CursorAdapter makeCursorAdapter(Activity context, Cursor cursor, ListViewLoader loader) {
        SimpleCursorAdapter adapter = null;
        if (cursor != null && loader != null) {
            CursorAdapter customAdapter = loader.getListView().makeAdapter(getActivity(), cursor);
            if (customAdapter != null) {
                return customAdapter;
            } else if (loader.queryProvider.isAlphaIndexed()) {
                adapter = new IndexedSimpleCursorAdapter(context, R.layout.scobject_list_item, cursor,
                                                         new String[] { "ListColumn__1", "ListColumn__2" },
                                                         new int[] { android.R.id.text1, android.R.id.text2 },
                                                         0, "ListColumn__Sort");
            }
        }
        if (adapter == null) {
            adapter = new SimpleCursorAdapter(context, R.layout.scobject_list_item, cursor,
                                              new String[] { "ListColumn__1", "ListColumn__2" },
                                              new int[] { android.R.id.text1, android.R.id.text2 },
                                              0);
        }

        // Add a view binder if we have field defs
        if (loader != null) {
            adapter.setViewBinder(makeListViewBinder(loader));
        }
        return adapter;
    }

    protected SimpleCursorAdapter.ViewBinder makeListViewBinder(ListViewLoader loader) {
        // TODO: Allow for different canonical records (like history list)
        List<FieldPath> cols = loader.getListView().getDisplayColumns(null);
        return new SCObjectListDefaultViewBinder(cols);
    }

    @Override
    public void onTransportServiceDisconnected() {
    }

    private String getPersistentListViewName() {
        return scobject.getPrefix() + getPersistentListViewNameSuffix();
    }

    protected String getPersistentListViewNameSuffix() {
        return " Main";
    }

    private int findPersistedListViewSelection() {
        String savedListSelectionId = listviewSelectionSaver
                    .getPersistentListNameIdentifier(getPersistentListViewName());
        for (int i=0; i<filterAdapter.getCount(); i++) {
            String identifier = filterAdapter.getItem(i).getIdentifier();
            if (identifier.equals(savedListSelectionId)) {
                return i;
            }
        }
        return 0;
    }

    // Callback from list selection spinner
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // Selected a different list view, so save it
        selectedListView = filterAdapter.getItem(pos);
        getLoaderManager().initLoader(pos, null, this);

        //Save this listview, to be loaded the next time we enter the fragment
        listviewSelectionSaver.setPersistentListViewIdentifier(
                getPersistentListViewName(), selectedListView.getIdentifier());
    }

    // Callback for the loader
    @Override
    public Loader<CursorHelper> onCreateLoader(int id, Bundle args) {
        // We have the same number of list views as filters, so id is the idx to a query
        ListViewDefinition lv = filterAdapter.getItem(id);
        ListViewQueryProvider lq = makeListQueryProvider(lv, null);
        return new ListViewLoader(getActivity(), lq);
    }

    protected ListViewQueryProvider makeListQueryProvider(ListViewDefinition lv, String filterConstraint) {
        return new ListViewQueryProvider(this.databases.getDataDb(), scobject, lv, filterConstraint);
    }

    // Callback for the loader (SCObjectType loader impl coupled to SCObjectListView layout)
    @Override
    public void onLoadFinished(Loader<CursorHelper> loader, CursorHelper data) {
        ListViewLoader lvLoader = (ListViewLoader)loader;

        // Create new CursorAdapter for the ListView with the Cursor containing the Results
        listAdapter = makeCursorAdapter(getActivity(), data, lvLoader);
        setListAdapter(listAdapter);
        ActivityEventsObservable.get().notifyEvent(ActivityEventsObservable.EventType.LoadComplete);
    }

    /**
     * Clear the result Cursor
     */
    @Override
    public void onLoaderReset(Loader<CursorHelper> loader) {
        // no longer using this cursor
        listAdapter.swapCursor(null);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    public interface OnListItemClick {
        /**
         * Indicates that the object within the list with the specified ID was selected.
         *
         * @param obj The object that contains the value indicated by the specified Id
         * @param id The ID of the clicked item
         */
        public void listItemSelected(SCObject obj, String id);
    }

    private List<ListViewDefinition> getListViewDefinitions(DatabaseManager databases) {
        return ListViewFactory.getListViews(getActivity(), databases, scobject);
    }

    protected static class ListViewLoader extends DataQueryLoader {
        final ListViewQueryProvider queryProvider;

        public ListViewLoader(Context context, ListViewQueryProvider provider) {
            super(context, provider);
            this.queryProvider = provider;
        }

        ListViewDefinition getListView() {
            return queryProvider.getListViewDefinition();
        }
    }
}
