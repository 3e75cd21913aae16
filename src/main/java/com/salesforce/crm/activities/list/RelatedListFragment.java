/*
 * Lists the child records of one parent row through one related list, reusing the general object
 * list fragment. The parent id and related list id are read from the arguments when the object
 * name is resolved. They then drive the query provider, the local search loader, the server search
 * and the new-record intent. The adapter gets a footer whose tap copies the ids of the rows shown
 * into the local search results table under a new search id, then queries the server for all
 * records linked to the parent.
 */
package com.salesforce.crm.activities.list;

import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.widget.ListAdapter;

import com.actionbarsherlock.view.MenuItem;
import com.salesforce.crm.R;
import com.salesforce.crm.activities.detail.DetailNewActivity;
import com.salesforce.crm.activities.search.FooterRowAdapter;
import com.salesforce.crm.activities.search.RelatedListSearchLoader;
import com.salesforce.crm.activities.search.SearchFooter;
import com.salesforce.crm.datastore.Database;
import com.salesforce.crm.datastore.FieldPaths;
import com.salesforce.crm.datastore.InvalidSchemaReferenceException;
import com.salesforce.crm.datastore.ListViewDefinition;
import com.salesforce.crm.datastore.SCFactory;
import com.salesforce.crm.datastore.SObject;
import com.salesforce.crm.db.CursorHelper;
import com.salesforce.ui.UiIntent;

public class RelatedListFragment extends SCObjectListViewFragment {
    final static String ARG_PARENT_TYPE = "rlf_parent_type";  // PARENT TYPE
    final static String ARG_PARENT_NAME = "rlf_parent_name";  // PARENT NAME
    final static String ARG_PARENT_ID = "rlf_pk_id";    // only for children rows
    final static String ARG_RELATED_LIST_ID = "rlf_rel_id"; // only for children rows

    private String pkId; 		// used to filter the list of child objects
    private int relatedListId;
    private RelatedListViewQueryProvider relQueryProvider;

    @Override
    protected String getSCObjectName(Bundle intent, SCFactory schema) throws InvalidSchemaReferenceException {
        // Sets pkId and relatedListId, which the other overrides here read; until this runs they
        // are null and 0.
        pkId = intent.getString(ARG_PARENT_ID);
        relatedListId = intent.getInt(ARG_RELATED_LIST_ID);

        return super.getSCObjectName(intent, schema);
    }

    @Override
    protected boolean isNewAllowed() {
        // New records are offered only when a parent id is present and SObject.isLocalNewId is
        // false for it.
        return super.isNewAllowed() && pkId != null && !SObject.isLocalNewId(pkId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        if (menuItem.getItemId() == R.id.menu_new) {
            UiIntent newIntent = DetailNewActivity.makeIntent(getActivity(), scobject, pkId, Integer.valueOf(relatedListId));
            startActivityForResult(newIntent.getIntent(), 1);
        }
        else {
            handled = super.onOptionsItemSelected(menuItem);
        }
        return handled;
    }

    @Override
    protected String getPersistentListViewNameSuffix() {
        return " Rel";
    }

    @Override
    protected CharSequence getTitleText() {
        String pn = getArguments().getString(ARG_PARENT_NAME);
        String type = scobject.getPlural();
        return getString(R.string.related_listview_title, pn, type);
    }

    @Override
    protected boolean shouldAllowIndexedAdapter() {
        return false;
    }

    @Override
    protected boolean shouldUseExplicitListViewDefinitionSpinner() {
        return true;
    }

    @Override
    protected ListViewQueryProvider makeListQueryProvider(ListViewDefinition lv) {
        // Kept in a field because the server search and the search display columns read the
        // related list and list view from it, so they need this method to have run first.
        relQueryProvider = new RelatedListViewQueryProvider(databases, scobject, lv, pkId, relatedListId);
        return relQueryProvider;
    }

    @Override
    protected ListAdapter wrapListViewAdapter(CursorAdapter srcAdapter) {
        FooterRowAdapter<CursorAdapter> footerAdapter = new FooterRowAdapter<CursorAdapter>(getActivity(), srcAdapter, R.layout.global_search_footer, true);
        View footerView = footerAdapter.getFooterView();
        // The click reads the cursor from srcAdapter at tap time, so it copies whatever rows the
        // adapter holds then.
        SearchFooter footer = new SearchFooter(footerView, 0, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startServerSearchForAllRelatedRecords((CursorHelper) srcAdapter.getCursor());
            }
        });
        footer.hideFooterText();
        setLocalSearchInfo((CursorHelper) srcAdapter.getCursor(), footer);  // see if we can find the total count for past local searches
        return footerAdapter;
    }

    private void startServerSearchForAllRelatedRecords(CursorHelper currentRows) {
        long searchId = createNewSearchId();
        Database db = databases.getDataDb();
        // On an empty cursor nothing is inserted and no transaction is opened, but the server
        // search still starts.
        if (currentRows.moveToFirst()) {
            db.beginTransaction();
            do {
                String id = currentRows.getString("Id");
                // Each row key joins the record id and the search id; for example, Id a0X1 with
                // search 42 gives a0X1-42, so one record can appear under several searches.
                db.execSQL("INSERT INTO _LocalSearchResults(pkId, Id, searchId) values (?,?,?)", id + "-" + searchId, id, searchId);
                logger.info("inserted " + id + "-" + searchId + " into _LSR");
            } while (currentRows.moveToNext());
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        startSearchOnServer(searchId, null);
    }

    @Override
    protected FieldPaths getDisplayColumnsForSearchResults() {
        return relQueryProvider.getListViewDefinition().getDisplayColumns();
    }

    @Override
    protected Loader<CursorHelper> createSearchLoader(Bundle args, long searchId) {
        return new RelatedListSearchLoader(getActivity(), databases, args.getString("term"), searchId, scobject, pkId, relatedListId);
    }

    @Override
    protected void startSearchOnServer(long searchId, String searchTerm) {
        // Passes MAX_SEARCH_RESULTS as the record cap and the related list's reference field as
        // the column that must equal pkId. searchTerm is null for the footer-started search, so
        // every related record matches.
        RelatedServerSearchBuilder searchBuilder = new RelatedServerSearchBuilder(searchTerm, scobject, MAX_SEARCH_RESULTS, pkId, relQueryProvider.getRelated().getReferenceField());
        searchBuilder.startSearch(getActivity(), searchId);
    }

}
