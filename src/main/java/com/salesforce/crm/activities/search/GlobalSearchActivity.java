/*
 * Hosts the global search screen: makeUiIntent pairs this activity with GlobalSearchFragment,
 * onCreate inflates the global_search layout, and choosing a result opens that record's detail
 * view.
 */
package com.salesforce.crm.activities.search;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.salesforce.crm.BaseActivity;
import com.salesforce.crm.R;
import com.salesforce.crm.TitleAndListViewFragment;
import com.salesforce.crm.activities.detail.DetailViewFragment;
import com.salesforce.ui.UiIntent;

public class GlobalSearchActivity extends BaseActivity
        implements TitleAndListViewFragment.OnListItemClick {

    public static UiIntent makeUiIntent(Context ctx) {
        return new UiIntent(ctx, GlobalSearchActivity.class, GlobalSearchFragment.class, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.global_search);
    }

    @Override
    public void onDetailRecordSelected(Fragment src, String type, String rowId) {
        // The detail intent is built from the row id alone and started with request code 1.
        UiIntent i = DetailViewFragment.makeIntent(this, rowId);
        startActivityForResult(i.getIntent(), 1);
    }

    @Override
    public void onNoRecordSelected(Fragment src) {
    }
}
