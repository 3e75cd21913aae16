package com.salesforce.crm.activities.detail;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.collect.Lists;
import com.salesforce.crm.BaseTransportFragment;
import com.salesforce.crm.R;
import com.salesforce.crm.TitleAndListViewFragment;
import com.salesforce.crm.datastore.DatabaseManager;
import com.salesforce.crm.datastore.SCField;
import com.salesforce.crm.datastore.SCForm;
import com.salesforce.crm.datastore.SCLayout;
import com.salesforce.crm.datastore.SObject;
import com.salesforce.crm.udas.ITransportService;
import com.salesforce.crm.util.AXMLog;
import com.salesforce.crm.util.AsyncLoader;
import com.salesforce.ui.DialogFragmentWithEvents;
import com.salesforce.ui.UiIntent;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The guts of the detail view for a single record.
 */
public abstract class DetailFragment extends BaseTransportFragment
                                        implements UiServices, UiServicesProvider, DialogFragmentWithEvents.DialogOnDismissListener {

    /** Loader IDs used by this fragment */
    protected static final int SOBJECT_LOADER_ID = 0;
    /**
     * IDs 0 and 1 are taken here. Subclasses start at 10 so their loaders never collide with these
     * in the shared LoaderManager.
     */
    protected static final int FORM_LOADER_ID = 1;
    protected static final int FIRST_FREE_LOADER_ID = 10;  // first loader ID free for subclasses

    protected static final Logger logger = AXMLog.getLogger(DetailFragment.class);

    /* We reserve a chunk of the request code space to call back into ourselves for various purposes. */
    private static final int ROW_REQUEST_CODE_OFFSET = 0x100;

    /** Key, in our fragment arguments, of the Force.com ID of the row loaded by this fragment */
    protected static final String ARG_PK_ID = "df_pk_id";

    /** The current row that we have loaded */
    protected SObject row;

    /** The content of the detail view of the current form */
    protected DetailAdapterBase adapter;

    /**
     * A text view used to display "error" messages such as a row that could not be loaded.
     */
    private TextView emptyText;

    /**
     * A viewstub that when inflated gives us the emptyText above.
     */
    private ViewStub emptyStub;

    /**
     * Only one of the two list views is visible at a time. bindAndShowListView picks it by the
     * adapter's type.
     */
    protected ListView plainListView;
    protected ExpandableListView twistieListView;

    protected ITransportService transport;

    /**
     * Pending result callbacks. An entry's index plus ROW_REQUEST_CODE_OFFSET is its request code.
     * This class only appends, so indexes stay stable.
     */
    private List<ActivityResult> callbacks;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logger.fine(this + " onCreateView (savedInstanceState="+savedInstanceState+")");
        View view = inflater.inflate(R.layout.detail_view_f, container, false);
        emptyStub = (ViewStub) view.findViewById(R.id.empty_text_stub);
        twistieListView = (ExpandableListView)view.findViewById(R.id.twistie_listview);
        plainListView = (ListView)view.findViewById(R.id.plain_listview);
        return view;
    }

    /**
     * @return true if there is no "3_pane" in our arguments.
     */
    protected boolean shouldShowDetailTitleBar() {
        return !getArguments().getBoolean("3_pane", false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        logger.fine(this + " onCreate(State="+savedInstanceState+")");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        logger.fine(this + " onResume()");
        super.onResume();
    }

    @Override
    public void onPause() {
        logger.fine(this + " onPause()");
        super.onPause();
    }

    /**
     * Forces the view to reload data from the data store.
     */
    protected void reloadRow() {
        LoaderManager manager = getLoaderManager();
        // Both loaders must be destroyed and row cleared. onTransportServiceAvailable only starts
        // loading when row is null, and initLoader would otherwise hand back the existing loader.
        manager.destroyLoader(SOBJECT_LOADER_ID);
        manager.destroyLoader(FORM_LOADER_ID);
        row = null;
        if (transport != null) {
            // no point in restarting loaders if we don't have a reference to the database manager
            onTransportServiceAvailable(transport);
        }
    }

    /**
     * Passes the new title and icon to the activity, if it listens for title changes.
     */
    protected final void setTitle(CharSequence title, Bitmap iconBitmap) {
        if (getActivity() instanceof TitleAndListViewFragment.OnTitleChangeListener) {
            ((TitleAndListViewFragment.OnTitleChangeListener)getActivity()).onTitleChanged(this, title, iconBitmap, 0);
        }
    }

    /**
     * Shows the given text, inflating the empty text view on first use.
     */
    protected void setEmptyText(CharSequence text) {
        // A ViewStub inflates only once, so the inflated view is cached and reused on later calls.
        if (emptyText == null) {
            emptyText = (TextView) emptyStub.inflate();
        }
        emptyText.setText(text);
        emptyText.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the empty text that this fragment was displaying (if any)
     */
    protected String getEmptyText() {
        // Null when no empty text has been shown yet.
        return emptyText == null ? null : emptyText.getText().toString();
    }

    /**
     * Null items are ignored. A non-null item needs adapter set, so the form must have loaded.
     */
    protected void showLayoutItem(SCLayout.SCLayoutItem layoutItem) {
        if (layoutItem != null) {
            // Goes by visibility because bindAndShowListView shows exactly one of the two views.
            boolean onPlainView = plainListView.getVisibility() == View.VISIBLE;
            ListView listView = onPlainView ? plainListView : twistieListView;
            adapter.showLayoutItem(layoutItem, listView);
        }
    }

    /**
     * Returns the Record ID to be used to acquire the SObject to use in the detail view.
     *
     * Subclasses should override if rowId is described by an alternate argument.
     */
    protected String getRecordIdToLoad(Bundle arguments) {
        return arguments.getString(ARG_PK_ID);
    }

    @Override
    public void onTransportServiceAvailable(ITransportService transportService) {
        this.transport = transportService;
        // Once a row is loaded, a repeated transport callback does not reload it.
        if (row == null) {
            getLoaderManager().initLoader(SOBJECT_LOADER_ID, getArguments(), new LoaderManager.LoaderCallbacks<SObjectLoaderResult>() {
                @Override
                public Loader<SObjectLoaderResult> onCreateLoader(int id, Bundle args) {
                    // The ID is read through getRecordIdToLoad so subclasses can load a record
                    // named by another argument.
                    return new SObjectLoader(getActivity(), getRecordIdToLoad(args), transport, shouldReloadOnDataChange());
                }
                @Override
                public void onLoadFinished(Loader<SObjectLoaderResult> loader, SObjectLoaderResult data) {
                    // A null SObject means the load failed. The ID goes into the empty text and
                    // the exception into the log.
                    if (data.getSObject() != null) {
                        onRowLoaded(data.getSObject());
                    } else {
                        setEmptyText(getString(R.string.unable_to_load_row, getRecordIdToLoad(getArguments())));
                        logger.log(Level.WARNING, "unable to load row", data.getException());
                    }
                }
                @Override
                public void onLoaderReset(Loader<SObjectLoaderResult> loader) {
                }
            });
        }
    }

    @Override
    public void showDialog(DialogFragmentWithEvents df) {
        // Registers this fragment so the lists are refreshed when the dialog closes.
        df.setOnDismissListener(this);
        df.show(getFragmentManager(), "dialog");
    }

    @Override
    public void onDismiss(DialogFragmentWithEvents df) {
        // Since we might have added or deleted a related item, refresh the list of items.
        plainListView.invalidateViews();
        twistieListView.invalidateViews();
    }

    @Override
    public void startActivityForResult(UiIntent intent, ActivityResult activityResult) {
        // If the activity offers ActivityUiServices, it starts the activity and routes the result.
        // Otherwise this fragment keeps the callback itself.
        if (getActivity() instanceof ActivityUiServices) {
            ActivityUiServices activityUiServices = (ActivityUiServices) getActivity();
            activityUiServices.startActivityForResult(this, intent, activityResult);
        } else {
            // Keep a table of callbacks; the request code is the callback's index in that table
            // shifted into our reserved range, so onActivityResult can route the result back.
            int requestCode = registerActivityCallback(activityResult);
            try {
                // our identifying token is the requestCode index (not the value in the table)
                startActivityForResult(intent.getIntent(), requestCode + ROW_REQUEST_CODE_OFFSET);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getActivity(), R.string.no_application, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Returns the new entry's index. For example, the third registration returns 2, which becomes
     * request code 0x102.
     */
    private int registerActivityCallback(ActivityResult activityResult) {
        if (callbacks == null) {
            callbacks = Lists.newArrayList();
        }
        callbacks.add(activityResult);
        return callbacks.size() - 1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes below 0x100 do not belong to this table and go to super.
        if (requestCode >= ROW_REQUEST_CODE_OFFSET) {
            int index = requestCode - ROW_REQUEST_CODE_OFFSET; // get the callback index.
            // An index outside the table, or a table not yet created, yields null, and the result
            // falls through to super.
            ActivityResult activityResult = callbacks != null && callbacks.size() > index ? callbacks.get(index) : null;
            if (activityResult != null) {
                // The callback receives the table index, not the raw request code.
                activityResult.onActivityResult(index, resultCode, data);
                // Since we might have added or deleted a related item, refresh the list of items
                plainListView.invalidateViews();
                twistieListView.invalidateViews();
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Redraws the rows of whichever list view is visible, e.g. after a row has been marked as checked.
    @Override
    public void invalidateListViewRows() {
        // The expandable view is checked first. If neither view is visible, as before the form
        // loads, nothing is redrawn.
        if (twistieListView.getVisibility() == View.VISIBLE) {
            twistieListView.invalidateViews();
        } else if (plainListView.getVisibility() == View.VISIBLE) {
            plainListView.invalidateViews();
        }
    }

    /**
     * Sets the title from the row's name field and starts loading the form for the row.
     *
     * Subclasses are assumed to call {@link #initFormLoader(SObject)}.
     */
    protected void onRowLoaded(SObject row) {
        // A type with no name field, or a null name value, gets an empty title.
        SCField nameField = row.getSCObject().getNameField();
        Object nameValue = nameField == null ? null : row.valueForField(nameField);
        setTitle(nameValue==null?"":nameValue.toString(), row.getSCObject().getIcon());

        // The form is built for the loaded row, so it can only be requested after the row arrives.
        initFormLoader(row);
    }

    protected void initFormLoader(final SObject row) {
        // restartLoader, not initLoader, so each new row builds a fresh form instead of reusing
        // the previous result.
        getLoaderManager().restartLoader(FORM_LOADER_ID, null, new LoaderManager.LoaderCallbacks<DetailAdapterFactory.AdapterResult>() {
            @Override
            public Loader<DetailAdapterFactory.AdapterResult> onCreateLoader(int id, Bundle args) {
                return makeFormLoader(row);
            }
            @Override
            public void onLoadFinished(Loader<DetailAdapterFactory.AdapterResult> loader, DetailAdapterFactory.AdapterResult data) {
                onFormLoaded(data);
            }
            @Override
            public void onLoaderReset(Loader<DetailAdapterFactory.AdapterResult> loader) {
            }
        });
    }

    protected abstract BaseFormLoader makeFormLoader(final SObject row);
    protected abstract boolean shouldReloadOnDataChange();

    protected static abstract class BaseFormLoader extends AsyncLoader<DetailAdapterFactory.AdapterResult> {
        protected final DatabaseManager mgr;
        protected final SObject row;

        BaseFormLoader(Context context, DatabaseManager mgr, SObject row) {
            super(context);
            this.mgr = mgr;
            this.row = row;
        }

        @Override
        public DetailAdapterFactory.AdapterResult loadInBackground() {
            // Runs on the loader's background thread. The form is chosen for this row and its
            // type.
            SCForm form = mgr.getSchemaFactory().getFormForSObject(row, row.getSCObject());
            LayoutInflater inflater = LayoutInflater.from(getContext());

            return makeAdapter(inflater, form);
        }

        protected abstract DetailAdapterFactory.AdapterResult makeAdapter(LayoutInflater inflater, SCForm form);
    }

    protected void onFormLoaded(DetailAdapterFactory.AdapterResult data) {
        // The fragment may no longer be attached when the loader completes.
        if (getActivity() == null) return;

        // Set before the already-loaded check, so the result gets the provider even when the views
        // are not rebound.
        data.setUiServicesProvider(this);  // this is the UiServicesProvider that the adapter uses to invoke the UiServices

        // Don't rebind the views if this row is already shown.
        if (isThisAlreadyLoadedRow(data.getAdapterBase().getRow())) return;

        // Row and adapter are taken from the same result so they always match.
        this.row = data.getAdapterBase().getRow();
        this.adapter = data.getAdapterBase();
        bindAndShowListView();

        // The options menu is rebuilt for the newly loaded row.
        getSherlockActivity().invalidateOptionsMenu();
    }

    protected void bindAndShowListView() {
        // Bind and show
        if (adapter instanceof ExpandableListAdapter) {
            twistieListView.setAdapter((ExpandableListAdapter)adapter);
            // Expands the first group so its content shows without a tap.
            twistieListView.expandGroup(0);
            twistieListView.setVisibility(View.VISIBLE);
            // The adapter must also implement the matching click listener interface, or this cast
            // throws ClassCastException.
            twistieListView.setOnChildClickListener((android.widget.ExpandableListView.OnChildClickListener) adapter);
            plainListView.setVisibility(View.GONE);
        } else {
            plainListView.setAdapter((ListAdapter)adapter);
            plainListView.setVisibility(View.VISIBLE);
            plainListView.setOnItemClickListener((AdapterView.OnItemClickListener) adapter);
            twistieListView.setVisibility(View.GONE);
        }
    }

    protected boolean isThisAlreadyLoadedRow(SObject someRow) {
        // Compares with SObject.equals. Null row or null argument counts as not loaded.
        return row != null && row.equals(someRow);
    }

    /**
     * @return the activity this fragment is attached to, or null if it is not attached.
     */
    @Override
    public Context getContext() {
        return getActivity();
     }

    /**
     * Callable methods invoked by the DetailAdapter* classes.
     */
    public interface ActivityUiServices {
        /**
         * Starts an activity on behalf of the given fragment and routes its result to the callback.
         * @param fragment fragment of activity calling fragment.startActivityForResult
         * @param intent intent to provide
         * @param activityResult callback that receives the activity's result.
         */
        void startActivityForResult(Fragment fragment, UiIntent intent, ActivityResult activityResult);
        /**
         * Closes the fragment.
         *
         * @param fragmentToClose the fragment instance to close.
         */
        void closeFragment(Fragment fragmentToClose);
    }

}
