package com.salesforce.crm.activities.list;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.CursorAdapter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.zxing.integration.android.BarcodeScanner;
import com.google.zxing.integration.android.IntentResult;
import com.salesforce.crm.CrmMobileApp;
import com.salesforce.crm.LastSyncedView;
import com.salesforce.crm.R;
import com.salesforce.crm.SearchableFragment;
import com.salesforce.crm.TitleAndListViewFragment;
import com.salesforce.crm.TransportServiceConnector;
import com.salesforce.crm.activities.detail.DetailNewActivity;
import com.salesforce.crm.activities.detail.ReferencePickerActivity;
import com.salesforce.crm.activities.search.FooterRowAdapter;
import com.salesforce.crm.activities.search.LocalSearchSingleTypeLoader;
import com.salesforce.crm.activities.search.SearchFooter;
import com.salesforce.crm.activities.search.ServerSearchBuilder;
import com.salesforce.crm.datastore.DatabaseManager;
import com.salesforce.crm.datastore.FieldPaths;
import com.salesforce.crm.datastore.InvalidSchemaReferenceException;
import com.salesforce.crm.datastore.ListViewDefinition;
import com.salesforce.crm.datastore.ListViewLoaderInfo;
import com.salesforce.crm.datastore.ListViewPersistence;
import com.salesforce.crm.datastore.SCFactory;
import com.salesforce.crm.datastore.SCField;
import com.salesforce.crm.datastore.SCObject;
import com.salesforce.crm.db.CursorHelper;
import com.salesforce.crm.db.DataQueryLoader;
import com.salesforce.crm.db.EasyCursor;
import com.salesforce.crm.db.EasyMergeCursor;
import com.salesforce.crm.db.SerializedRecordCursorHelper;
import com.salesforce.crm.shared.util.ActivityEventsObservable;
import com.salesforce.crm.udas.ITransportService;
import com.salesforce.crm.util.AXMLog;
import com.salesforce.crm.util.Filters;
import com.salesforce.ui.UiIntent;

import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

public class SCObjectListViewFragment extends TitleAndListViewFragment
implements SearchableFragment, LoaderManager.LoaderCallbacks<CursorHelper>, AdapterView.OnItemSelectedListener,
        TransportServiceConnector.Listener {
    protected static final Logger logger = AXMLog.getLogger(SCObjectListViewFragment.class);
    protected static final int LOCAL_SEARCH_LOADER_ID = -1;
    /**
     * Upper bound on rows requested from the server search.
     */
    protected static final int MAX_SEARCH_RESULTS = 100;
    protected static final int SERVER_SEARCH_LAODER_ID = -2;
    /**
     * _id is the column name CursorAdapter requires. The constant 0 fills the followed column so
     * the rows line up with list rows, and dbrecord holds the serialized record that
     * SerializedRecordCursorHelper unpacks.
     */
    private static final String SERVER_RESULTS_QUERY =
            "select ROWID as _id, PkId as Id, 0 as ListColumn__FksFollowed, dbrecord "
                    + "from _SearchResults where searchId=?";

    private static final String SAVED_FILTER_INDEX = "filter_index";
    private static final String SAVED_IS_SEARCHING = "is_searching";
    private static final String SAVED_SEARCH_TERM = "search_term";
    private static final String SAVED_LAST_LOCAL_SEARCH = "last_search";
    private static final String SAVED_LAST_SEARCH_ID = "search_id";

    protected static final String ARG_OBJECT_TYPE = "object_type";

    private LinkedList<Runnable> resumeQueue;

    protected SCObject scobject;

    protected DatabaseManager databases;
    CursorAdapter listAdapter;

    private ListViewPersistence listviewSelectionSaver;

    private ImageView searchIcon;
    private Spinner listViewDefinitionFilter;

    /*
     * In the 3-pane layout we prefer the searchIcon to be a widget that we expand to a text input
     * box The ViewStub holds this for us.
     */
    private ViewStub searchViewStub;

    // use subclasses of this class depending on what version we are showing
    private UiHeader uiHeader; // lazy initialize
    /**
     * Null until the header receives the definitions in initializeListView.
     */
    private List<ListViewDefinition> listViewDefinitions;

    // Saved state
    private String lastLocalSearch;
    /**
     * Holds 0 until the first local search.
     */
    private long searchId;
    /**
     * 0 also means "not set"; see createListViewDefinitionAdapter.
     */
    private int savedFilterIndex;

    /**
     * Null while search results are shown or before the first list load.
     */
    private ListViewDefinition shownListViewDefinition;
    private CursorHelper localSearchCursor; // results of the local search
    private SearchFooter searchFooter;


    /*
     * (non-Javadoc)
     * 
     * @see com.salesforce.crm.TitleAndListViewFragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Created before super.onCreate so the queue exists before any callback that adds to it or
        // drains it.
        resumeQueue = new LinkedList<Runnable>();
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(shouldHaveMenu());
        logger.fine(this + " onCreate(" + savedInstanceState + ")");
    }

    protected boolean shouldHaveMenu() {
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.salesforce.crm.TitleAndListViewFragment#onCreateView(android.view.LayoutInflater,
     * android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        setupListViewHeader(inflater, v);
        // 0 is the default when nothing was saved and is treated as "not set" when the header
        // adapter is created.
        savedFilterIndex = (savedInstanceState != null) ? savedInstanceState.getInt(SAVED_FILTER_INDEX, 0) : 0;
        if (savedInstanceState != null) {
            getUiHeader().restoreInstanceState(savedInstanceState);
        }
        return v;
    }

    
    private BroadcastReceiver requeryListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The loader is only restarted when initialization succeeded and the list views,
            // which come with the transport service, are there. On a bad object type the
            // activity is already finishing.
            boolean listInitialized = initializeListView();
            if (listInitialized && listViewDefinitions != null) {
                currentResultsInvalid();
            }
        }
    };
    
    private BroadcastReceiver searchListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String searchId = intent.getStringExtra("crm.SEARCH_ID");
            onServerSearchComplete(searchId);
        }
    };

    /*
     * (non-Javadoc)
     * 
     * @see com.salesforce.crm.TitleAndListViewFragment#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
        // Receivers are live only between onResume and onPause; broadcasts sent while paused are
        // not delivered here.
        lbm.registerReceiver(requeryListener, Filters.filterWithActions("crm.SYNC_COMPLETED"));
        lbm.registerReceiver(searchListener, Filters.filterWithActions("crm.SEARCH_COMPLETE"));
        
        // A searchId of 0 means no search has been started. A server search that finished while
        // paused was missed by the unregistered receiver, so the app's record of completed
        // searches is checked instead.
        if (searchId != 0L && getActivity() != null) {
            // Can we see if there are cached search results?
            CrmMobileApp app = (CrmMobileApp) getActivity().getApplication();
	        String sid = String.valueOf(searchId);
	        if (app.getRecentSearches().hasSearchCompleted(sid)) {
	            onServerSearchComplete(sid);
	        }
        }
        
        // The list view is live again, so nothing needs detaching yet.
        pausedListView = null;
        logger.fine(this + " onResume()");
    }

    private ListView pausedListView;

    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
        lbm.unregisterReceiver(requeryListener);
        lbm.unregisterReceiver(searchListener);

        // Keep the list view so that its adapter can be disconnected in onDestroy.
        pausedListView = this.getListView();
        logger.fine(this + " onPause()");
    }

    @Override
    public void onDestroy() {
        // Disconnects the adapter from the list view saved in onPause, so the view no longer
        // refers to it.
        if (pausedListView != null) {
            pausedListView.setAdapter(null);
            pausedListView = null;
        }
        setListAdapter(null);
        super.onDestroy();
        logger.fine(this + " onDestroy");
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.salesforce.crm.TitleAndListViewFragment#onCreateOptionsMenu(com.actionbarsherlock.view.Menu,
     * com.actionbarsherlock.view.MenuInflater)
     */

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.detail_list, menu);
        getUiHeader().initializeMenu(menu);
    }

    /**
     * Determines whether we should display the "New X" menu item
     *
     * @return whether the current SFDC object is creatable
     */
    protected boolean isNewAllowed() {
        // False until scobject has been loaded.
        return scobject != null && scobject.hasFlag(SCObject.Flag.Creatable);
    }

    /**
     * Obtains the header object responsible for managing our interactions with the UI header.
     *
     * @return the header object that is either tracking the header or the action bar
     */
    protected UiHeader getUiHeader() {
        // The header type is chosen once, from the 3_pane argument, on first use and kept for the
        // fragment's lifetime.
        if (uiHeader == null) {
            uiHeader = shouldUseExplicitListViewDefinitionSpinner() ? new ListViewUiHeader()
                    : new ActionBarUiHeader();
        }
        return uiHeader;
    }
    /**
     * Determines which items should be displayed in the options menu
     *
     * @param menu the current menu
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem add = menu.findItem(R.id.menu_new);
        MenuItem bc = menu.findItem(R.id.menu_barcode_search);

        if (add != null) {
            add.setVisible(isNewAllowed());
        }
        if (bc != null) {
            bc.setVisible(scobject != null && scobject.hasFieldsWithFlag(SCField.Flag.BarcodeSanner));
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case R.id.menu_new:
                result = startCreateNew();
                break;
            case R.id.menu_barcode_search:
                startBarcodeCapture();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private boolean startCreateNew() {

        UiIntent i = DetailNewActivity.makeIntent(getActivity(),scobject);
        // Only the barcode request code is acted on in onActivityResult.
        startActivityForResult(i.getIntent(), 1);
        return true;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        logger.fine(this + " onActivityResult req=" + requestCode + " res=" + resultCode + " data=" + data);
        // request code of the barcode scanner result
        if (requestCode == BARCODE_SCANNER_REQUEST_CODE) {
            IntentResult ir = BarcodeScanner.parseActivityResult(requestCode, resultCode, data);
            if (ir != null && ir.getContents()!=null) {
                // Queued rather than run now because the search needs the database connection,
                // which may not be available yet.
                resumeQueue.add(new BarcodeSearch(ir.getContents()));
            }
        }
    }

    protected boolean shouldShowLastSyncHeader() {
        // Sub classes should override this and return false
        // if they take care of it themselves.
        return !getArguments().getBoolean("3_pane", false);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.salesforce.crm.TitleAndListViewFragment#onListItemClick(android.widget.ListView,
     * android.view.View, int, long)
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Activity a = getActivity();
        l.setItemChecked(position, true);

        if(a instanceof OnListItemClick) {
            OnListItemClick listener = (OnListItemClick) a;
            String rowId = null;
            // Positions count header rows too. A header has no cursor row, so it reports empty
            // type and id; a cursor row without an Id reports nothing.
            Object obj = getListView().getItemAtPosition(position);

            if(obj instanceof EasyCursor){
                rowId = ((EasyCursor)obj).getString("Id");
            }

            if(rowId != null){
                listener.onDetailRecordSelected(this, scobject.getName(), rowId);
            } else if(rowId == null && ! (obj instanceof EasyCursor)){
                // id is null and the clicked item is not a cursor row
                listener.onDetailRecordSelected(this, "", "");
            }
        }
    }

    private void setupListViewHeader(LayoutInflater inflater, View contentView) {
        ListView lv = (ListView) contentView.findViewById(android.R.id.list);
        setupListViewHeader(inflater, lv);       
    }

    /**
     * Sets up the list view header so that it can be used to switch the ListView definitions between
     * showing items or to switch to the search box
     * @param inflater the layout inflater
     * @param theListView the ListView itself
     */
    protected void setupListViewHeader(LayoutInflater inflater, ListView theListView) {
        // Inflated without a parent because the list view, not a layout, becomes its container.
        View h = inflater.inflate(getListViewHeaderLayoutId(), null);
        searchIcon = (ImageView) h.findViewById(R.id.search_icon);

        if(searchIcon != null) {
            searchIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                   onSearchRequested();
                }
            });
        }

        listViewDefinitionFilter = (Spinner) h.findViewById(R.id.list_view_filter);
        listViewDefinitionFilter.setOnItemSelectedListener(this);
        lastSync = (LastSyncedView) h.findViewById(R.id.last_synced);
        if (lastSync != null) {
            lastSync.setVisibility(shouldShowLastSyncHeader() ? View.VISIBLE : View.GONE);
        }
        searchViewStub = (ViewStub) h.findViewById(R.id.search_stub);

        setupListViewHeader(h, listViewDefinitionFilter, lastSync);

        // On older platform versions a header must be added before any adapter is set on the list.
        theListView.addHeaderView(h);
    }

    // whether the header has a search icon
    protected boolean hasSearchIcon() {
        return searchIcon!=null;
    }
    /**
     * The layout used by this list view header is set in here.
     * @return The id of the layout that this fragment should use. 
     */
    protected int getListViewHeaderLayoutId() {
        return R.layout.scobject_list_header;
    }

    /**
     * Opportunity for subclasses to finish up set up of the 
     * view now that the standard view items have been initialized. 
     */
    protected void setupListViewHeader(View header, Spinner filter, LastSyncedView lastSync) {
        // do nothing
    }
    
    /**
     * Runs a search for a scanned value once the database connection is available.
     */
    private class BarcodeSearch implements Runnable {
        private final String term;
        BarcodeSearch(String searchTerm) {
            this.term = searchTerm;
        }
        
        @Override
        public void run() {
            // The search bar is shown first because the lazily inflated search box must exist
            // before its text can be set.
            SCObjectListViewFragment.this.onSearchRequested();
            SCObjectListViewFragment.this.getUiHeader().setSearchTerm(term);
            startLocalSearch(term);
        }
    }
    private void currentResultsInvalid() {
        int selectedListView = getIndexOfSelectedListView();
        resartListLoader(selectedListView);
    }
    /*
     * (non-Javadoc)
     * 
     * @see com.salesforce.crm.TitleAndListViewFragment#onAttach(android.app.Activity)
     */
    @Override
    public void onAttach(Activity a) {
        super.onAttach(a);
        initializeListView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (listViewDefinitionFilter != null) {
            int idx = getIndexOfSelectedListView();
            if (idx == -1) { //We haven't set up the list view header.
                idx = savedFilterIndex;
            }
            outState.putInt(SAVED_FILTER_INDEX, idx);
        }
        if (uiHeader != null) {
            outState.putBoolean(SAVED_IS_SEARCHING, uiHeader.isInSearchMode());
            outState.putString(SAVED_SEARCH_TERM, uiHeader.getSearchTerm());
        }
        outState.putString(SAVED_LAST_LOCAL_SEARCH, lastLocalSearch);
        outState.putLong(SAVED_LAST_SEARCH_ID, searchId);
        logger.fine(this + " onSaveInstanceState outState=" + outState);
    }

    @Override
    public void onTransportServiceAvailable(ITransportService ts) {
        super.onTransportServiceAvailable(ts);
        databases = ts.getDatabaseManager();
        listviewSelectionSaver = new ListViewPersistence(databases);

        initializeListView();
        // Runs after initializeListView so queued work sees databases and scobject already set.
        // Entries run once, in the order they were queued.
        while (!resumeQueue.isEmpty()) {
            resumeQueue.removeFirst().run();
        }
    }

    protected String getSCObjectName(Bundle args, SCFactory schema) throws InvalidSchemaReferenceException {
        return args.getString(ARG_OBJECT_TYPE);
    }

    protected CharSequence getTitleText() {
        return scobject.getPlural();
    }

    protected Bitmap getTitleIcon() {
        return scobject.getIcon();
    }


    /**
     * Initialize the list view
     *
     * @return true if we could complete the initialization, false otherwise
     */
    protected boolean initializeListView() {
        boolean success = true;
        // Returns true without doing anything when the database manager or activity is not
        // available yet.
        if (databases != null && getActivity()!=null) { // databases are ready, ready to render
            try {
                SCFactory sf = databases.getSchemaFactory();
                scobject = sf.getSCObjectNamedOrThrow(getSCObjectName(getArguments(), sf));
                setTitle(getTitleText(), getTitleIcon(), 0);
                getSherlockActivity().invalidateOptionsMenu();

                // The adapter and definitions are set up only once; later calls only refresh
                // scobject, the title and the menu.
                if (listAdapter == null) {
                    listAdapter = makeCursorAdapter(getActivity(), null, null);
                    setListAdapter(listAdapter);
                    // Setting the definitions selects the saved or persisted entry, and the
                    // selection callback is what starts the list loader.
                    setListViewDefinitions(getListViewDefinitions(databases));
                }
            } catch (InvalidSchemaReferenceException e) {
                Toast.makeText(getActivity(), R.string.object_type_no_valid, Toast.LENGTH_LONG).show();
                // An unknown object type closes the whole hosting activity, not just this
                // fragment.
                getActivity().finish();
                success = false;
            }
        }
        return success;
    }

    /**
     * Subclasses may override this if the exact behavior of the spinner should be different.
     * @return true if the list view spinner should be displayed, false otherwise.
     */
    protected boolean shouldUseExplicitListViewDefinitionSpinner() {
        return getArguments().getBoolean("3_pane", false);
    }

    /**
     * How many list views have been registered for this list
     * @return the number of list view definitions
     */
    protected int getCountOfListViewDefinitions() {
        return listViewDefinitions.size();
    }

    /**
     * The index of the list being shown.
     * @return -1 if nothing is selected yet
     */
    protected int getIndexOfSelectedListView() {
        return getUiHeader().getSelectedItemPosition();
    }

    /**
     * Pick a specific list view from those defined for the list.
     * @param selectedIndex
     */
    protected void setIndexOfSelectedListView(int selectedIndex) {
        int current = getIndexOfSelectedListView();
        listViewDefinitionFilter.setSelection(selectedIndex);
        // AdapterView reports no selection event when the position does not change, so the
        // callback is invoked directly to still reload the list.
        if (selectedIndex == current) { //Hack, notify that the selected item has changed
            onListViewDefinitionSelected(selectedIndex);
        }
    }

    protected void hideExplictListViewSpinner() {
        listViewDefinitionFilter.setVisibility(View.GONE);
        // With the spinner hidden, the first definition is shown.
        onListViewDefinitionSelected(0);
    }

    protected void postListViewDefinitionSetup() {
        // do nothing
    }

    /**
     * override to return a more refined adapter so that we don't
     * have to futz around with CursorAdapter in the normal case
     */
    protected CursorAdapter makeCursorAdapter(Activity a, Cursor cursor, ListViewLoaderInfo loader) {
        // Without a loader there are no display columns and the generic adapter is built with null
        // columns.
        FieldPaths cols = loader == null ? null : loader.getListViewDefintion().getDisplayColumns();
        CursorAdapter res = null;
        if (cursor != null && loader != null) {
            // A definition may supply its own adapter; when it returns null the generic adapter is
            // used.
            res = loader.getListViewDefintion().makeAdapter(getActivity(), cursor);
        }
        if (res == null) {
            res = new SCObjectListCursorAdapter(a, databases, cols, cursor);
        }
        return res;
    }

    /**
     * Override to disallow the loading of indexed lists
     */
    protected boolean shouldAllowIndexedAdapter() {
        return true;
    }

    private String getPersistentListViewName() {
        // The key is the object prefix followed by the suffix, so prefix P gives "P Main".
        return scobject.getPrefix() + getPersistentListViewNameSuffix();
    }

    /**
     * Override this to make sure your list view stores its persistent information 
     * differently from other list views of the same record type. 
     * @return the string to append to the object prefix to identify this list view
     */
    protected String getPersistentListViewNameSuffix() {
        return " Main";
    }
    
    /**
     * @return the index of the persisted list view item or 0 if none is set
     */
    protected int findPersistedListViewSelection() {
        // Falls back to index 0 when no identifier is stored or none of the definitions matches
        // it.
        String id = listviewSelectionSaver.getPersistentListNameIdentifier(getPersistentListViewName());
        int idx = 0;
        for (ListViewDefinition lvd : listViewDefinitions ) {
            if (lvd.getIdentifier().equals(id)) {
                return idx;
            }
            idx++;
        }
        return 0;
    }

    /**
     * Called when the selected item of the list view spinner changes.
     * @see android.widget.AdapterView$OnItemSelectedListener#onItemSelected(android.widget.AdapterView,
     *      android.view.View, int, long)
     */
    @Override
    public void onItemSelected(final AdapterView<?> parent, View view, int pos, long id) {
        onListViewDefinitionSelected(pos);
    }

    /**
     * pos must be a valid index into listViewDefinitions. The choice is persisted so the same list
     * view is picked the next time.
     */
    private void onListViewDefinitionSelected(int pos) {
        ListViewDefinition sel = listViewDefinitions.get(pos);
        resartListLoader(pos);
        listviewSelectionSaver.setPersistentListViewIdentifier(getPersistentListViewName(), sel.getIdentifier());
    }

    private void resartListLoader(int selectedListViewIndex) {
        Bundle args = new Bundle();
        args.putInt("pos", selectedListViewIndex);
        // The list always uses loader id 0, so restarting replaces whatever list query was
        // running. "pos" is read back in onCreateLoader as an index into listViewDefinitions.
        getLoaderManager().restartLoader(0, args, this);
    }
    @Override
    public Loader<CursorHelper> onCreateLoader(int id, Bundle args) {
        Loader<CursorHelper> loader;
        // Loader ids: 0 is the list, LOCAL_SEARCH_LOADER_ID is the local search, and
        // SERVER_SEARCH_LAODER_ID is served by separate callbacks.
        if (id == LOCAL_SEARCH_LOADER_ID) {
            // Uses the searchId current when the loader is created.
            loader = createSearchLoader(args, searchId);
        } else {
            ListViewDefinition lv = listViewDefinitions.get(args.getInt("pos"));
            loader = new ListViewLoader(getActivity(), makeListQueryProvider(lv));
        }
        return loader;
    }

    protected Loader<CursorHelper> createSearchLoader(Bundle args, long searchId) {
        return new LocalSearchSingleTypeLoader(getActivity(), databases, args.getString("term"), searchId, scobject);
    }

    protected ListViewQueryProvider makeListQueryProvider(ListViewDefinition lv) {
        return new ListViewQueryProvider(databases.getDataDb(), scobject, lv);
    }

    /**
     * Called when the local search results have been loaded.
     * @param lvLoader
     * @param data
     */
    private void onLocalSearchLoadFinished(ListViewLoaderInfo lvLoader, CursorHelper data) {
        listAdapter = makeCursorAdapter(getActivity(), data, lvLoader);

        // In the reference picker the results get no footer, so no server search can be started
        // and the stored local cursor and footer are left unchanged.
        if (getActivity() instanceof ReferencePickerActivity) {
            setListAdapter(listAdapter);
        } else {
            FooterRowAdapter<CursorAdapter> fa;
            fa = new FooterRowAdapter<CursorAdapter>(getActivity(), listAdapter, R.layout.global_search_footer, true);
            View f = fa.getFooterView();
            SearchFooter footer = new SearchFooter(f, data.getCount(), new View.OnClickListener(){
                public void onClick(View v) {
                    startSearchOnServer();
                }
            });
            setLocalSearchInfo(data, footer);
            setListAdapter(fa);
        }
    }

    /**
     * Called when the local search completes so that we can
     * track the data for later use (joining the server results back with these results).
     * @param c
     * @param f
     */
    protected void setLocalSearchInfo(CursorHelper c, SearchFooter f) {
        this.localSearchCursor = c;
        this.searchFooter = f;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.support.v4.app.LoaderManager.LoaderCallbacks#onLoadFinished(android.support.v4.content
     * .Loader, java.lang.Object)
     */
    //FIXME duplication between the two if branches
    @Override
    public void onLoadFinished(Loader<CursorHelper> loader, CursorHelper data) {
        // Every loader routed through these callbacks must implement ListViewLoaderInfo. The
        // server search loader has its own callbacks for that reason.
        ListViewLoaderInfo lvLoader = (ListViewLoaderInfo) loader;
        if (lvLoader.isSearchResult()) {
            onLocalSearchLoadFinished(lvLoader, data);
            // Clearing this makes the next list load build a fresh adapter instead of swapping its
            // cursor into the search adapter.
            shownListViewDefinition = null; //ListViewLoader never creates a SearchResult item.
        } else {
            // List results that arrive while the search box is open are dropped, so a sync or
            // requery cannot overwrite the search results on screen.
            if (!getUiHeader().isInSearchMode()) {
                // Check if the adapter has an underlying cursor, which is a good indicator of if the results are from a new
                // type of search, or just an update to the current search.
                if(listAdapter != null && listAdapter.getCursor() != null && shownListViewDefinition != null &&
                    shownListViewDefinition.equals(lvLoader.getListViewDefintion())) { //same search results
                    listAdapter.swapCursor(data);
                }
                else {
                    listAdapter = makeCursorAdapter(getActivity(), data, lvLoader);
                    setListAdapter(wrapListViewAdapter(listAdapter));
                    shownListViewDefinition = lvLoader.getListViewDefintion();
                    // tell the parent activity that no record is selected
                    notifyNoItemSelected();
                }
            }
        }
        // Sent for list and local search loads alike, whether or not the results were displayed.
        ActivityEventsObservable.get().notifyEvent(ActivityEventsObservable.EventType.LoadComplete,
                "SCObjectListViewFragment.onLoadFinished()");
    }


    protected void notifyNoItemSelected() {
        Activity a = getActivity();

        if (a instanceof OnListItemClick) {
            ((OnListItemClick)a).onNoRecordSelected(this);
        }
    }

    @Override
    public void onLoaderReset(Loader<CursorHelper> loader) {
        listAdapter.swapCursor(null);
    }

    protected ListAdapter wrapListViewAdapter(CursorAdapter a) {
        return a;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // nothing to do
    }

    /**
     * Obtains the list of list views that can be displayed for this list.
     * <p>
     * Subclasses may override this so that only the list views they are interested in are shown.
     * @param databases our database manager
     * @return the list of list views for this list
     */
    protected List<ListViewDefinition> getListViewDefinitions(DatabaseManager databases) {
        return ListViewFactory.getListViews(getActivity(), databases, scobject);
    }

    private void startSearchOnServer() {
        startSearchOnServer(searchId, getUiHeader().getSearchTerm());
    }

    /**
     * Starts a server search to complement the local search that has already been completed
     */
    protected void startSearchOnServer(long searchId, String searchTerm) {
        ServerSearchBuilder b = new ServerSearchBuilder(searchTerm, scobject, MAX_SEARCH_RESULTS);
        b.startSearch(getActivity(), searchId);
    }

    private void onServerSearchComplete(String completedSearchId) {
        // Ignores completions for any search except the current one, so results from an older
        // search never replace newer ones. The extra arrives as a string, so the long id is
        // compared in string form.
        if (completedSearchId.equals(String.valueOf(searchId))) {
            // The server results use their own loader id and callbacks so they bypass this
            // fragment's onCreateLoader and onLoadFinished, which only handle list and
            // local-search loaders.
            getLoaderManager().restartLoader(SERVER_SEARCH_LAODER_ID, null, new LoaderManager.LoaderCallbacks<CursorHelper>(){
                public Loader<CursorHelper> onCreateLoader(
                    int id, Bundle args) {
                    return new DataQueryLoader(getActivity(),
                               transport.getDatabaseManager().getDataDb(),
                               SERVER_RESULTS_QUERY,
                               String.valueOf(searchId)
                    );
                }

                public void onLoadFinished(
                    Loader<CursorHelper> loader, CursorHelper data) {
                    onServerSearchResults(data);
                }

                public void onLoaderReset(Loader<CursorHelper> loader) {
                    // no action
                }
            });
        }

    }

    /**
     * Needs a prior local search outside the reference picker, since localSearchCursor and
     * searchFooter are only set there. Local rows come first, then server rows.
     */
    private void onServerSearchResults(CursorHelper data) {
        // first wrap in an easy cursor to handle the joined parts
        SerializedRecordCursorHelper ch = new SerializedRecordCursorHelper(
        		data, "dbrecord", scobject, getDisplayColumnsForSearchResults());

        // todo make EasyMergeCursor extend CursorHelper
        EasyMergeCursor mc = new EasyMergeCursor(new EasyCursor[] { 
                // todo conform the 2 cursors to have the same column names, the merge cursor requires it
                localSearchCursor, ch
        });

        listAdapter.swapCursor(mc);

        // The merged count includes both parts, e.g. 12 local rows plus 30 server rows gives 42.
        searchFooter.setServerResults(mc.getCount());
    }

    // return null if we can figure out the columns from the data
    protected FieldPaths getDisplayColumnsForSearchResults() {
        return null;
    }

    protected void setListViewDefinitions(List<ListViewDefinition> listviews) {
        getUiHeader().setListViewDefinitions(listviews);        
    }

    protected boolean isInSearchMode() {
        return getUiHeader().isInSearchMode();
    }

    protected void startLocalSearch() {
        startLocalSearch(getUiHeader().getSearchTerm());
    }

    void startLocalSearch(String searchText) {
        // every local search gets a new search id
        createNewSearchId();

        this.lastLocalSearch = searchText;
        // Restarting drops any earlier local search loader and its results.
        getLoaderManager().restartLoader(LOCAL_SEARCH_LOADER_ID, getLocalSearchArgs(searchText), this);
    }
    private Bundle getLocalSearchArgs(String term) {
        Bundle args = new Bundle();
        args.putString("term", term);
        return args;
    }

    /**
     * initLoader keeps an existing loader's results rather than rerunning the query, and keeps the
     * current searchId.
     */
    private void initLocalSearchLoader(String lastLocalSearch) {
        if (getActivity()!=null) {
            getLoaderManager().initLoader(LOCAL_SEARCH_LOADER_ID, getLocalSearchArgs(lastLocalSearch), this);
        }
    }

    protected long createNewSearchId() {
        // Milliseconds since the epoch are never 0, so 0 keeps meaning "no search". Two searches
        // started in the same millisecond would share an id.
        searchId =  System.currentTimeMillis();
        return searchId;
    }

    /**
     * Provides a consolidated place for manipulating different types of ui headers (show search
     * bar, hide, initialize menu, etc).
     *
     */
    private abstract class UiHeader implements TextView.OnEditorActionListener{
        protected ArrayAdapter<ListViewDefinition> listViewDefinitionAdapter;

        /**
         * Give the UiHeader a chance to initialize the menu, e.g. to add search functionality only to an ActionBar
         * @param menu the menu that will be given a chance to modify itself
         */
        abstract void initializeMenu(Menu menu);

        /**
         * @return true if the search box should be considered to be visible
         */
        abstract boolean isInSearchMode();

        /**
         * Makes the search box visible
         */
        abstract void showSearchBar();

        /**
         * Retrieves the search term.
         * @return the text in the search term data area
         */
        abstract String getSearchTerm();

        /**
         * Sets the text of the search term location
         * @param term the new value of the search term
         */
        abstract void setSearchTerm(String term);

        /**
         * @return the index of the selected list view or -1 if none has been selected
         */
        abstract int getSelectedItemPosition();

        /**
         * Creates an adapter for the list view definitions
         */
        protected abstract void createListViewDefinitionAdapter();

        /**
         * Sets up the data set for the list view definitions, creating the adapter the first time
         * and updating it afterwards.
         * @param listviews
         */
        final void setListViewDefinitions(List<ListViewDefinition> listviews) {
            // Assigned before the adapter is created or refilled, because both read this field.
            // ArrayAdapter keeps the list it was built with, so clear() empties that list; a new
            // list must be a different object than the one the adapter was built on.
            listViewDefinitions = listviews;
            if (listViewDefinitionAdapter == null) {
                createListViewDefinitionAdapter();
                // Runs only the first time definitions are set, not on later refreshes.
                postListViewDefinitionSetup();
            } else {
                updateExistingAdapter();
            }
        }

        /**
         * Replaces the items of the existing adapter with the current list view definitions.
         */
        protected void updateExistingAdapter(){
            listViewDefinitionAdapter.clear();
            for(ListViewDefinition lvd : listViewDefinitions){
                listViewDefinitionAdapter.add(lvd);
            }
        }

        /**
         * Process the search value posted by the user.
         */
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean result;
            String txt = v.getText().toString();
            // Terms shorter than two characters are refused, e.g. "a" is refused and "ab"
            // searches. Returning false leaves the key event to the editor's default handling.
            if (txt.length()<2) {
                Toast.makeText(getActivity(),R.string.not_enough_search_chars, Toast.LENGTH_LONG).show();
                result = false;
            } else {
                startLocalSearch(v.getText().toString());
                hideSoftKeyboard(v);
                result = true;
            }
            return result;
        }

        /**
         * Reconstitutes the UI based upon an outState bundle from Android
         * @param savedInstanceState
         */
        void restoreInstanceState(Bundle savedInstanceState) {
            boolean isSearching = savedInstanceState.getBoolean(SAVED_IS_SEARCHING, false);
            if (isSearching) {
                String term = savedInstanceState.getString(SAVED_SEARCH_TERM);
                // A missing term is shown as an empty search box.
                if (term == null) {
                    term = "";
                }
                showSearchBar();
                setSearchTerm(term);
                lastLocalSearch = savedInstanceState.getString(SAVED_LAST_LOCAL_SEARCH);
                searchId = savedInstanceState.getLong(SAVED_LAST_SEARCH_ID);
                // re-issue the search once the transport service is available
                if (lastLocalSearch != null) {
                    // Deferred until the database connection is available, because the search
                    // loader needs the database manager and scobject.
                    resumeQueue.add(new Runnable() {
                        public void run() {
                            initLocalSearchLoader(lastLocalSearch);
                        }
                    });
                }
            }
        }
    }

    /**
     * Ui Header implementation that keeps the list view definition spinner in the list header.
     * When the magnifying glass is tapped, the spinner and the magnifying glass are replaced with a search box.
     */
    private class ListViewUiHeader extends UiHeader {
        private EditText searchText;
        private View searchContainer;

        @Override
        void initializeMenu(Menu menu) {
            menu.findItem(R.id.menu_search).setVisible(false);
        }

        @Override
        boolean isInSearchMode() {
            // Search mode is read from the icon being hidden; without a search icon this header is
            // never in search mode.
            return searchIcon!=null && searchIcon.getVisibility() != View.VISIBLE;
        }

        @Override
        void showSearchBar() {
            // A ViewStub can only be inflated once, so later calls just show the inflated
            // container again.
            if (searchText == null) {
                searchContainer = searchViewStub.inflate();
                ImageView listViewIcon = (ImageView) searchContainer.findViewById(R.id.listview_icon);
                listViewIcon.setVisibility(View.VISIBLE);
                listViewIcon.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        hideSearch();
                    }
                });

                searchText = (EditText) searchContainer.findViewById(R.id.search_text);
                searchText.setOnEditorActionListener(this);
            } else {
                searchContainer.setVisibility(View.VISIBLE);
            }
            searchIcon.setVisibility(View.GONE);
            listViewDefinitionFilter.setVisibility(View.GONE);
            if (listAdapter != null){
                //This being called with null mean that we are about to start a new search.
                listAdapter.swapCursor(null);
            }
            searchText.requestFocus();

            showSoftKeyboard(searchText);
        }

        @Override
        String getSearchTerm() {
            return (searchText == null) ? null : searchText.getText().toString();
        }

        @Override
        void setSearchTerm(String term) {
            searchText.setText(term);
        }

        @Override
        int getSelectedItemPosition() {
            return listViewDefinitionFilter.getSelectedItemPosition();
        }

        /**
         * @see com.salesforce.crm.activities.list.SCObjectListViewFragment.UiHeader#createListViewDefinitionAdapter()
         */
        @Override
        protected void createListViewDefinitionAdapter() {
            listViewDefinitionAdapter = new ArrayAdapter<ListViewDefinition>(getActivity(),
                    android.R.layout.simple_spinner_item, listViewDefinitions);
            listViewDefinitionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            listViewDefinitionFilter.setAdapter(listViewDefinitionAdapter);
            // 0 doubles as "not set", so a saved index of 0 still yields to the persisted
            // selection. For example, saved 0 with persisted index 2 shows entry 2.
            if (savedFilterIndex == 0) {
                savedFilterIndex = findPersistedListViewSelection(); //If saved value was 0, then that hasn't been set.
            }
            listViewDefinitionFilter.setSelection(savedFilterIndex);
        }

        private void hideSearch() {
            searchContainer.setVisibility(View.GONE);
            searchIcon.setVisibility(View.VISIBLE);
            listViewDefinitionFilter.setVisibility(View.VISIBLE);

            // force everything to reload
            onListViewDefinitionSelected(listViewDefinitionFilter.getSelectedItemPosition());

            hideSoftKeyboard(searchIcon);

            hideSearchFooter();
        }
    }

    /**
     * Ui header implementation that uses the action bar for list navigation and search.
     *
     */
    private class ActionBarUiHeader extends UiHeader implements ActionBar.OnNavigationListener,
            MenuItem.OnActionExpandListener {
        private MenuItem searchMenuItem;
        private EditText searchText;
        private boolean expandWhenMenuReady;
        private String pendingSearchTerm;

        /**
         * Fixes up the actionBar Menu so that we have a custom collapsible edit text instead of the magnifying glass/call box of search
         */
        @Override
        void initializeMenu(Menu menu) {
            searchMenuItem = menu.findItem(R.id.menu_search);
            searchMenuItem.setActionView(R.layout.collapsible_edittext);
            searchMenuItem.setOnActionExpandListener(this);
            searchText = (EditText) searchMenuItem.getActionView().findViewById(android.R.id.text1);
            searchText.setOnEditorActionListener(this);
            if (expandWhenMenuReady) {
                expandWhenMenuReady = false;
                showSearchBar();
                if (pendingSearchTerm != null) {
                    searchText.setText(pendingSearchTerm);
                    pendingSearchTerm = null;
                }
            }
        }

        @Override
        boolean isInSearchMode() {
            return (searchMenuItem != null && searchMenuItem.isActionViewExpanded());
        }

        /**
         * Expands the search action view in the action bar.
         */
        @Override
        public void showSearchBar() {
            if (searchMenuItem == null) {
                // the menu has not been created yet
                expandWhenMenuReady = true;
                getSherlockActivity().invalidateOptionsMenu();
                return;
            }
            searchMenuItem.expandActionView();
            searchText.setFocusableInTouchMode(true);
            searchText.requestFocusFromTouch();
            showSoftKeyboard(searchText);
        }

        @Override
        String getSearchTerm() {
            return searchText.getText().toString();
        }

        @Override
        void setSearchTerm(String term) {
            if (searchText == null) {
                pendingSearchTerm = term;
                return;
            }
            searchText.setText(term);
        }

        @Override
        int getSelectedItemPosition() {
            return getActionBar().getSelectedNavigationIndex();
        }

        /**
         * @see com.salesforce.crm.activities.list.SCObjectListViewFragment.UiHeader#createListViewDefinitionAdapter()
         */
        @Override
        protected void createListViewDefinitionAdapter() {
            listViewDefinitionAdapter = new ArrayAdapter<ListViewDefinition>(getActivity(), R.layout.ab_spinner_item,
                    listViewDefinitions);
            listViewDefinitionAdapter.setDropDownViewResource(R.layout.ab_spinner_dropdown_item);
            ActionBar ab = getActionBar();
            // Clears only the title flag and leaves the other display options as they are.
            ab.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE); // turn off title for nav mode list
            ab.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            ab.setListNavigationCallbacks(listViewDefinitionAdapter, this);

            listViewDefinitionFilter.setVisibility(View.GONE); // get rid of old selector, redundant
            if (searchIcon != null) {
                searchIcon.setVisibility(View.GONE);
            }
            // Same rule as the spinner header: a saved 0 is replaced by the persisted selection.
            if (savedFilterIndex == 0) {
                savedFilterIndex = findPersistedListViewSelection(); //If saved value was 0, then that hasn't been set.
            }
            ab.setSelectedNavigationItem(savedFilterIndex);
        }

        @Override
        public boolean onNavigationItemSelected(int itemPosition, long itemId) {
            SCObjectListViewFragment.this.onListViewDefinitionSelected(itemPosition);
            return true;
        }

        protected ActionBar getActionBar() {
            return getSherlockActivity().getSupportActionBar();
        }

        @Override
        public boolean onMenuItemActionExpand(MenuItem item) {
            // Posted so focus and the keyboard are requested after the action view has expanded.
            searchText.post(new Runnable() {
                public void run() {
                    searchText.setFocusableInTouchMode(true);
                    searchText.requestFocusFromTouch();
                    showSoftKeyboard(searchText);
                }
            });
            return true;
        }

        @Override
        public boolean onMenuItemActionCollapse(MenuItem item) {
            hideSearch();
            // Clearing the text and focus on collapse makes the next expansion start empty.
            searchText.setText("");
            searchText.setFocusable(false);
            return true;
        }

        private void hideSearch() {
            // Reselecting the current navigation entry reloads the list that the search replaced.
            SCObjectListViewFragment.this.onListViewDefinitionSelected(getActionBar().getSelectedNavigationIndex());
            hideSearchFooter();
        }
    }

    /**
     * Hides the search footer row if the list is showing one.
     */
    private void hideSearchFooter() {
        if (searchFooter != null && listAdapter != null) {
            // Only a FooterRowAdapter has a footer to hide; a plain adapter is left alone.
            if (getListAdapter() instanceof FooterRowAdapter) {
                ((FooterRowAdapter<?>) getListAdapter()).setShowFooter(false);
            }
        }
    }

    @Override
    public boolean onSearchRequested() {
        // Scrolls to the top so the header holding the search box is visible.
        getListView().smoothScrollToPosition(0); 
        getUiHeader().showSearchBar();
        hideSearchFooter();
        return false;
    }

}
