/*
 * Builds a blank record of the type named by the "def_object_type" argument once the transport
 * service arrives, then picks the form it will be edited with. A loader fetches the forms
 * available for that type. If there is exactly one, it is chosen at once; otherwise the forms are
 * shown in a pick list under a record-type header. Choosing a form stores it in selectedForm and
 * starts the form loader, which fills the row's defaults in the background before building the
 * detail adapter. onFormLoaded then removes the picker, binds the adapter, enables Save and
 * broadcasts a load-complete event.
 */
package com.salesforce.crm.activities.detail;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.salesforce.crm.R;
import com.salesforce.crm.datastore.DatabaseManager;
import com.salesforce.crm.datastore.InvalidSchemaReferenceException;
import com.salesforce.crm.datastore.SCFactory;
import com.salesforce.crm.datastore.SCForm;
import com.salesforce.crm.datastore.SCObject;
import com.salesforce.crm.datastore.SObject;
import com.salesforce.crm.shared.util.ActivityEventsObservable;
import com.salesforce.crm.udas.ITransportService;
import com.salesforce.crm.util.AsyncLoader;

import java.util.List;

/**
 * 
 * Fragment for creating and editing a new SObject.
 *
 */
public class DetailNewFragment extends DetailBaseNewFragment  {
    
    /**
     * ID of the form-list loader in this fragment's LoaderManager; initLoader reuses a live loader
     * with the same ID instead of creating a new one.
     */
    private static final int AVAILABLE_FORMS_LOADER = 11;
    /**
     * Stays null until a form is chosen; checkFormAndRebind uses null to decide whether the form
     * list must be loaded again.
     */
    protected SCForm selectedForm;
    /**
     * Non-null only while the picker header is attached, which stops setupFormPicker from adding a
     * second header.
     */
    private View recordTypeHeader;
    
    public DetailNewFragment() {}

    @Override
    public void onCreate(Bundle args) {
        super.onCreate(args);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new view means new list views, so the old header reference is dropped and
        // setupFormPicker will inflate and attach a fresh one.
        recordTypeHeader = null;
        return super.onCreateView(inflater, container, savedInstanceState);
    }
    
    @Override
    protected boolean shouldSaveBeInitiallyEnabled() {
        // Save stays off until a form is selected; checkFormAndRebind and onFormLoaded turn it on.
        return false;
    }
    
    @Override
    protected void rebindToUi() {
        setTitle(row.getSCObject());
    }
    
    /**
     * Runs when a row already exists: with no form chosen it goes back to the form list, otherwise
     * it re-enables Save and binds the list only if neither list view has an adapter yet.
     */
    private void checkFormAndRebind() {
        if (selectedForm == null)
            loadAvailableForms();
        else {
            enableSaveButton();
            if (twistieListView.getExpandableListAdapter() == null && plainListView.getAdapter() == null)
                bindAndShowListView();
        }
    }
    
    @Override
    public void onTransportServiceAvailable(ITransportService transportService) {
        logger.info("onTransportServiceAvailable");
        transport = transportService;
        if (row != null) {
            checkFormAndRebind();
        } else {
            // First arrival: the row is made from the type argument, and an unknown type goes to
            // handleInvalidSchemaReference.
            String type = getArguments().getString("def_object_type");
            try {
                SCObject scobject = transport.getDatabaseManager().getSchemaFactory().getSCObjectNamedOrThrow(type);
                row = SObject.makeNewSObject(transportService.getDatabaseManager(), scobject);
                setTitle(row.getSCObject());
                loadAvailableForms();
            } catch (InvalidSchemaReferenceException ex) {
                handleInvalidSchemaReference(ex);
            }
        }
        
    }
    
    protected void handleInvalidSchemaReference(InvalidSchemaReferenceException ex) {
        // Nothing can be created without a valid type, so the user is told and the hosting
        // activity is finished.
        Toast.makeText(getActivity(), R.string.object_type_no_valid, Toast.LENGTH_LONG).show();
        getActivity().finish();
    }
    
    private void onAvailableFormsLoaded(List<SCForm> forms) {
        // An empty list also reaches the picker, which then shows only its header.
        if (forms.size() == 1) {
            onFormSelected(forms.get(0));
        } else {
            setupFormPicker(forms);
        }
    }

    private void setupFormPicker(final List<SCForm> forms) {
        // A second call while the picker is attached does nothing, so the adapter and listener are
        // not replaced.
        if (recordTypeHeader == null) {
            recordTypeHeader = LayoutInflater.from(getActivity()).inflate(R.layout.detail_new_record_type_header, null);
            plainListView.setHeaderDividersEnabled(true);
            plainListView.addHeaderView(recordTypeHeader, null, false);
            ArrayAdapter<SCForm> adapter = new ArrayAdapter<SCForm>(getActivity(), android.R.layout.simple_list_item_1, forms);
            plainListView.setVisibility(View.VISIBLE);
            plainListView.setAdapter(adapter);
            plainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Positions include header rows; with one header, a tap at position 1 maps to
                    // forms.get(0).
                    onFormSelected(forms.get(position - plainListView.getHeaderViewsCount()));
                }
            });
            setTitle(getString(R.string.new_select_record_type), row.getSCObject().getIcon());
        }
    }
    
    protected void onFormSelected(SCForm form) {
        selectedForm = form;
        initFormLoader(row);
    }
    
    @Override
    protected boolean isThisAlreadyLoadedRow(SObject anotherRow) {
        return false;
    }
    
    @Override
    protected DetailFragment.BaseFormLoader makeFormLoader(SObject row) {
        return new NewFormLoader(getActivity(), transport.getDatabaseManager(), row,
                selectedForm, getArguments());
    }

    @Override
    protected void onFormLoaded(final DetailAdapterFactory.AdapterResult adapter) {
        // The picker adapter is dropped before the header is removed and super binds the form
        // adapter.
        plainListView.setAdapter(null);
        setTitle(row.getSCObject());
        if (recordTypeHeader != null) {
            plainListView.removeHeaderView(recordTypeHeader);
            recordTypeHeader = null;
        }
        super.onFormLoaded(adapter);
        enableSaveButton();
        
        // Let anybody interested know that we just finished a "load"
        ActivityEventsObservable.get().notifyEvent(
            ActivityEventsObservable.EventType.LoadComplete, "DetailNewFragment.onFormLoaded()");
    }
    
    private void loadAvailableForms() {
        getLoaderManager().initLoader(AVAILABLE_FORMS_LOADER, null,
                new LoaderManager.LoaderCallbacks<List<SCForm>>() {
            @Override
            public Loader<List<SCForm>> onCreateLoader(int id, Bundle args) {
                // Captures the row's type when the loader is created; with a loader already
                // registered under this ID, this callback is not run again.
                return new AvailableFormsLoader(getActivity(), transport.getDatabaseManager()
                        .getSchemaFactory(), row.getSCObject());
            }

            @Override
            public void onLoadFinished(Loader<List<SCForm>> loader, List<SCForm> data) {
                logger.info("onLoadFinished for forms");
                onAvailableFormsLoaded(data);

                // Let anybody interested know that we just finished a "load"
                ActivityEventsObservable.get().notifyEvent(
                    ActivityEventsObservable.EventType.LoadComplete, "DetailNewFragment.loadAvailableForms.onLoadFinished()");
            }

            @Override
            public void onLoaderReset(Loader<List<SCForm>> loader) {
            }
        });
    }

    private static class AvailableFormsLoader extends AsyncLoader<List<SCForm>> {

        private final SCObject type;
        private final SCFactory factory;

        AvailableFormsLoader(Context ctx, SCFactory factory, SCObject type) {
            super(ctx);
            this.factory = factory;
            this.type = type;
        }

        @Override
        public List<SCForm> loadInBackground() {
            return factory.getAvailableForms(type);
        }
    }

    /**
     * Form loader for a new record: the row is given its defaults before the adapter is built, and
     * subclasses add more row setup through initializeRow.
     */
    protected static class NewFormLoader extends DetailEditFragment.EditFormLoader {
        protected final SCForm form;
        protected final Bundle args;

        NewFormLoader(Context ctx, DatabaseManager mgr, SObject row, SCForm form, Bundle args) {
            super(ctx, mgr, row);
            this.form = form;
            this.args = args;
        }

        @Override
        public DetailAdapterFactory.AdapterResult loadInBackground() {
            // Defaults go in first so the adapter built from the form shows them.
            initializeRow();
            return makeAdapter(LayoutInflater.from(getContext()), form);
        }
        
        protected void initializeRow() {
            row.initializeDefaults(form, args);
        }
    }
}
