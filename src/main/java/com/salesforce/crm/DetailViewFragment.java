/*
 * Fragment showing one record's detail view. Each onResume connects to the transport service, and
 * when that service is available, loader 0 resolves the record from the hosting activity's data
 * URI. On success, onRowLoaded fills the title and icon and starts loader 1, which builds the form
 * adapter in the background. onFormLoaded then installs it in either the expandable or the plain
 * list and hides the other list. The loaded row also drives the options menu and its actions, and
 * row taps come back through onRowClicked.
 */
package com.salesforce.crm;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.salesforce.crm.DetailViewAdapterFactory.AdapterResult;
import com.salesforce.crm.DetailViewAdapterFactory.RowClickedListener;
import com.salesforce.crm.datastore.DatabaseManager;
import com.salesforce.crm.datastore.NoSuchRowException;
import com.salesforce.crm.datastore.SCField;
import com.salesforce.crm.datastore.SCForm;
import com.salesforce.crm.datastore.SCObject;
import com.salesforce.crm.datastore.SObject;
import com.salesforce.crm.datastore.StandardObject;
import com.salesforce.crm.db.CursorHelper;
import com.salesforce.crm.shared.util.ActivityEventsObservable;
import com.salesforce.crm.shared.util.ActivityEventsObservable.EventType;
import com.salesforce.crm.udas.ITransportService;
import com.salesforce.crm.udas.Record;
import com.salesforce.crm.util.AXMLog;
import com.salesforce.crm.util.AsyncLoader;
import com.salesforce.crm.util.Pair;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Displays an SObject detail view.
 */
public class DetailViewFragment extends Fragment implements
        TransportServiceConnector.Listener,
        RowClickedListener {
    
    private static final Logger logger;
    
    static {
        logger = AXMLog.getLogger(DetailViewFragment.class);
    }
    
    private ListView plainListView;
    private ExpandableListView twistieListView;
    private TextView title;
    private ImageView icon;
    private TransportServiceConnector connector;
    private ITransportService transport;
    /**
     * Set only in onFormLoaded, so it stays null until an adapter is installed, and the menu
     * methods return early until then.
     */
    private SObject row;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.detail_view_f, container, false);
        title = (TextView) v.findViewById(R.id.detail_title);
        icon = (ImageView) v.findViewById(R.id.detail_icon);
        twistieListView = (ExpandableListView) v.findViewById(R.id.twistie_listview);
        plainListView = (ListView) v.findViewById(R.id.plain_listview);
        return v;
    }

    @Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		setHasOptionsMenu(true);
	}
    
    @Override
    public void onResume() {
        super.onResume();
        // The connector is created once and reused; each onResume connect pairs with the onPause
        // disconnect.
        if (connector == null) {
            connector = new TransportServiceConnector(this);
        }
        connector.connect(getActivity());
    }
    
    @Override
    public void onPause() {
        super.onPause();
        connector.disconnect(getActivity());
    }

    @Override
    public void onTransportServiceAvailable(final ITransportService service) {
        transport = service;
        
        // initLoader reuses an existing loader with id 0 instead of creating another, so
        // reconnecting after a resume does not start a second lookup.
        getLoaderManager().initLoader(0, null, new LoaderCallbacks<SObjectLoaderResult>() {
            @Override
            public Loader<SObjectLoaderResult> onCreateLoader(int id, Bundle arg1) {
                return new SObjectLoader(getActivity(), getActivity().getIntent().getData(), transport);
            }
            @Override
            public void onLoadFinished(Loader<SObjectLoaderResult> arg0, SObjectLoaderResult result) {
                // A null SObject means the loader caught an exception; it is logged and the views
                // stay empty.
                if (result.getSObject() != null) {
                    DetailViewFragment.this.onRowLoaded(result.getSObject());
                } else {
                    logger.log(Level.WARNING, "unable to load row", result.getException());
                }
            }
            @Override
            public void onLoaderReset(Loader<SObjectLoaderResult> arg0) {}});
    }

    @Override
    public void onTransportServiceDisconnected() {}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inf) {
        if (row != null) {
            row.onCreateDetailsMenu(menu, inf);
        }
    }
    
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (row != null) {
            row.onPrepareDetailsMenu(menu);
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (row == null) {
            return false;
        }
        
        // Menu actions start with request code 0 from the fragment; the row decides the intent and
        // returns null for items it does not handle.
        Intent i = row.getIntentForSelectedMenuItem(getActivity(), transport, item);
        if (i != null) {
            startActivityForResult(i, 0);
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * The parameter hides the field of the same name; the field is not set until the form loads.
     * The title falls back to an empty string when the object has no name field or the value is
     * null.
     */
    private void onRowLoaded(final SObject row) {
        icon.setImageBitmap(row.getSCObject().getIcon());
        SCField nameField = row.getSCObject().getNameField();
        Object nameValue = nameField == null ? null : row.valueForField(nameField);
        title.setText(nameValue == null ? "" : nameValue.toString());
        // Loader id 1 captures this row, and the form lookup and adapter building run off the main
        // thread.
        getLoaderManager().initLoader(1, null, new LoaderCallbacks<AdapterResult>() {
            @Override
            public Loader<AdapterResult> onCreateLoader(int id, Bundle arg1) {
                return new FormLoader(getActivity(), DetailViewFragment.this.transport.getDatabaseManager(), row);
            }
            @Override
            public void onLoadFinished(Loader<AdapterResult> arg0, AdapterResult result) {
                DetailViewFragment.this.onFormLoaded(result);
            }
            @Override
            public void onLoaderReset(Loader<AdapterResult> arg0) {}});
    }

    private void onFormLoaded(AdapterResult ar) {
        // The fragment may already be detached when the result arrives; then nothing is touched.
        if (getActivity() == null) {
            return;
        }

        // If the adapter's row equals the row already shown, nothing is redone, so a repeated
        // delivery leaves the current list, listener and event as they are.
        boolean sameRow = row != null &&
        		row.equals(ar.getAdapterBase().getRow());
        
        if (!sameRow) {
            row = ar.getAdapterBase().getRow();
            ar.getAdapterBase().setRowClickedListener(this);
            
            if (ar.isExapndableListAdapter()) {
                DetailViewExpandableAdapter la = ar.getExpandableListAdapter();
                twistieListView.setAdapter(la);
                // Opens the first group so some content is visible at once.
                twistieListView.expandGroup(0);
                twistieListView.setVisibility(View.VISIBLE);
                twistieListView.setOnChildClickListener(la);
                plainListView.setVisibility(View.GONE);
            } else {
                DetailViewListAdapter la = ar.getListAdapter();
                plainListView.setAdapter(la);
                plainListView.setVisibility(View.VISIBLE);
                plainListView.setOnItemClickListener(la);
                twistieListView.setVisibility(View.GONE);
            }
            
            // Fired only when a new adapter was installed.
            ActivityEventsObservable.get().notifyEvent(EventType.LoadComplete);
        }
    }

    @Override
    public void onRowClicked(Intent rowAction) {
    	// Started through the activity with request code 1, so the result goes to the activity's
    	// onActivityResult rather than the fragment's.
    	getActivity().startActivityForResult(rowAction, 1);
    }
    
    /**
     * Resolves the record named by a detail URI, trying the local table first and then the saved
     * search results. Every failure is caught and carried in the result.
     */
    private static class SObjectLoader extends AsyncLoader<SObjectLoaderResult> {
        private final Uri detailUri;
        private final ITransportService transport;
        private final DatabaseManager databases;
        SObjectLoader(Context ctx, Uri detailUri, ITransportService transport) {
            super(ctx);
            this.detailUri = detailUri;
            this.transport = transport;
            this.databases = transport.getDatabaseManager();
        }
        
        @Override
        public SObjectLoaderResult loadInBackground() {
            // The last path segment is the record id and the one before it the object type name,
            // e.g. ".../Account/<id>" gives type "Account".
            List<String> parts = detailUri.getPathSegments();
            String pkId = parts.get(parts.size()-1); 
            String type = parts.get(parts.size()-2);
            SObjectLoaderResult result;
            try {
                SCObject scobject = databases.getSchemaFactory().getSCObjectNamed(type);
                SObject row;
                try {
                    // Only the first 18 characters are used for the direct lookup. An id shorter
                    // than that throws, and the outer catch turns it into an error result. The
                    // full id is used for the fallback.
                    row = SObject.makeSObject(databases, pkId.substring(0, 18), scobject);
                } catch (NoSuchRowException ex) {
                    //try checking in the _SearchResults table, in case we can find it there
                    row = tryLoadSearchResult(pkId, scobject);
                    if (row == null) {
                        // When the fallback also finds nothing, the original NoSuchRowException is
                        // what reaches the result.
                        throw ex;
                    }
                }
                
                // Recorded before any person-account swap, so the recent entry is the row as
                // found.
                databases.getRecentItems().addRecentItem(row.getPrimaryId());

                //special case here, if the row is a contact we swizzle it to the corresponding person-account
                if (scobject.isObject(StandardObject.Contact) && row.isPersonContact()) {
                    try {
                        SCObject acc = databases.getSchemaFactory().getSCObjectNamed("Account");
                        row = SObject.makeSObject(databases, row.getComplimentPersonRecordId(), acc);
                    } catch (Exception ex) {
                        logger.log(Level.INFO, "Unable to swizzle to person-account from person-contact " + pkId, ex);
                    }
                }
                result = new SObjectLoaderResult(row);
            } catch (Exception ex) {
                result = new SObjectLoaderResult(ex);
            }
            return result;
        }
        
        /**
         * Reads only the first _SearchResults match for the full id, deserializes its dbrecord
         * blob into a Record, builds the SObject from it, and marks the record through the
         * transport. It returns null when nothing matches or on deserialization and construction
         * failures. The finally block closes the cursor on every path, including the early return.
         */
        private SObject tryLoadSearchResult(String searchPkId, SCObject type) {
            CursorHelper c = databases.getDataDb().query("select id,dbrecord from _SearchResults where pkId=?", searchPkId);
            SObject row = null;
            try {
                if (c.moveToFirst()) {
                    byte[] blob = c.getBlob("dbrecord");
                    ByteArrayInputStream bais = new ByteArrayInputStream(blob);
                    ObjectInputStream ois = new ObjectInputStream(bais);
                    Record r = (Record) ois.readObject();
                    ois.close();
                    
                    row = SObject.makeSObject(databases, r.getId(), type, null, r, false);
                    transport.markRecord(row.getPrimaryId(), null);
                } else {
                    return null;
                }
            } catch (IOException ex) {
                logger.log(Level.WARNING, "Unable to de-serialize Record from _SearchResults for pkId:" + searchPkId, ex);
                return null;
            } catch (ClassNotFoundException ex) {
                logger.log(Level.WARNING, "Unable to de-serialize Record from _SearchResults for pkId:" + searchPkId, ex);
                return null;
            } catch (NoSuchRowException e) {
                logger.log(Level.WARNING, "Unable to construct SObject from Record", e);
                return null;
            } finally {
                c.close();
            }
            return row;
        }
    }
    
    /**
     * Holds either the loaded SObject or the exception, with the other null.
     */
    private static class SObjectLoaderResult extends Pair<SObject, Exception> {
        SObjectLoaderResult(SObject sObject) { super(sObject, null); }
        SObjectLoaderResult(Exception ex) { super(null,ex); }
        SObject getSObject() { return first; }
        Exception getException() { return second; }
    }
    
    /**
     * Looks up the row's form and builds the adapter in the background, using an inflater obtained
     * from the loader's context.
     */
    private static class FormLoader extends AsyncLoader<AdapterResult> {
        private final DatabaseManager mgr;
        private final SObject row;
        
        FormLoader(Context ctx, DatabaseManager mgr, SObject row) {
            super(ctx);
            this.mgr = mgr;
            this.row = row;
        }

        @Override
        public AdapterResult loadInBackground() {
            SCForm form = mgr.getSchemaFactory().getFormForSObject(row, row.getSCObject());
            LayoutInflater inf = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            AdapterResult ar = DetailViewAdapterFactory.getDetailAdapter(inf, getContext(), mgr.getSchemaFactory(), form, row);
            return ar;
        }
    }
}
