/*
 * Hosts the list of related records for one parent row and related list. intentForParent packs the
 * object type, parent name, parent id and related list id into the intent extras and picks the
 * fragment class from them. In dual pane, the parent's detail view fills the primary pane with
 * that related list preselected, and the list fills the secondary pane. In single pane, the list
 * is the primary fragment. Record taps open the record's detail intent for a result, and search
 * requests go to the primary fragment when it is searchable.
 */
package com.salesforce.crm.activities.list;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.salesforce.crm.PaneContainerActivity;
import com.salesforce.crm.R;
import com.salesforce.crm.SearchableFragment;
import com.salesforce.crm.TitleAndListViewFragment;
import com.salesforce.crm.activities.detail.DetailViewFragment;
import com.salesforce.crm.datastore.SCRelated;
import com.salesforce.crm.datastore.SObject;
import com.salesforce.ui.UiIntent;

/**
 * This activity shows a list of all related objects for a given parent row/related list pair.
 */
public class RelatedListActivity extends PaneContainerActivity implements TitleAndListViewFragment.OnListItemClick {
    public static UiIntent intentForParent(Context ctx, SObject row, SCRelated relatedList) {
        Intent i = new Intent(ctx, RelatedListActivity.class);
        i.putExtra("object_type", relatedList.getRelatedObject().getName());
        i.putExtra(RelatedListFragment.ARG_PARENT_NAME, row.getDescription());
        i.putExtra(RelatedListFragment.ARG_RELATED_LIST_ID, relatedList.getRelatedListId());
        i.putExtra(RelatedListFragment.ARG_PARENT_ID, row.getPrimaryId());

        // Both this choice and makeRelatedListFragment use isOpptyLineItemList, so the same extras
        // always produce the same fragment class.
        Class c = isOpptyLineItemList(i.getExtras()) ? OpptyLineItemsListFragment.class : RelatedListFragment.class;

        return new UiIntent(i, c, i.getExtras());
    }

    private static boolean isOpptyLineItemList(Bundle args) {
        // A list counts as line items only when both checks pass, including a parent id starting
        // with "006". Both extras must be present, since a missing one makes getString return
        // null.
        boolean isParentOpty = args.getString(RelatedListFragment.ARG_PARENT_ID).startsWith("006");
        boolean isLineItems = args.getString("object_type").equals("OpportunityLineItem");

        return isLineItems && isParentOpty;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list is placed separately only in dual pane; in single pane
        // makeInitialPrimaryFragment already returns it.
        if (isDualPane()) {
            setContentViewToFragment(R.id.secondary_fragment, makeRelatedListFragment(), true);
        }
    }

    private RelatedListFragment makeRelatedListFragment() {
        boolean useCustomFragment = isOpptyLineItemList(getIntent().getExtras());
        return useCustomFragment ? new OpptyLineItemsListFragment() : new RelatedListFragment();
    }

    @Override
    protected Fragment makeInitialPrimaryFragment() {
        Fragment fragment;
        if (isDualPane()) {
            Bundle extras = getIntent().getExtras();
            UiIntent forDetail = DetailViewFragment.makeIntent(this, extras.getString(RelatedListFragment.ARG_PARENT_ID));
            DetailViewFragment detailFragment = (DetailViewFragment) forDetail.getFragment();
            fragment = detailFragment;

            // Tells the detail fragment which related list to show as selected, using the same id
            // the list fragment filters on.
            detailFragment.setArgumentsToSelectedRelatedList(extras.getInt(RelatedListFragment.ARG_RELATED_LIST_ID));
        }
        else {
            fragment = makeRelatedListFragment();
        }
        return fragment;
    }

    @Override
    public void onDetailRecordSelected(Fragment src, String type, String rowId) {
        UiIntent i = DetailViewFragment.makeIntent(this, rowId);
        startActivityForResult(i.getIntent(), 1);
    }

    @Override
    public void onNoRecordSelected(Fragment src) {
    }

    @Override
    public boolean onSearchRequested() {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.primary_fragment);
        return (f != null && f instanceof SearchableFragment) ? ((SearchableFragment) f).onSearchRequested() : super.onSearchRequested();
    }
}
