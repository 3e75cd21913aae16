/*
 * Shows the records of one object type in a single primary pane. makeUiIntent pairs an intent with
 * a separate argument bundle holding the object type and the list fragment class. Tapping a record
 * opens its detail view for a result. Search requests go to the primary fragment when it is
 * searchable, otherwise to the default handling.
 */
package com.salesforce.crm.activities.list;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.salesforce.crm.BaseActivity;
import com.salesforce.crm.R;
import com.salesforce.crm.SearchableFragment;
import com.salesforce.crm.TitleAndListViewFragment;
import com.salesforce.crm.activities.detail.DetailViewFragment;
import com.salesforce.ui.UiIntent;

public class SCObjectListActivity extends BaseActivity implements TitleAndListViewFragment.OnListItemClick {
    public static UiIntent makeUiIntent(Context ctx, String objectName) {
        Intent i = new Intent(ctx, SCObjectListActivity.class);
        Bundle args = new Bundle();
        args.putString("object_type", objectName);
        return new UiIntent(i, SCObjectListViewFragment.class, args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pane_container);

        // On recreation the fragment manager restores the existing fragment, so a new one is added
        // only on first creation.
        if (savedInstanceState == null) {
            loadContentView();
        }
    }

    protected void loadContentView() {
        setContentViewToFragment(R.id.primary_fragment, new SCObjectListViewFragment(), false);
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
