/*
 * Pane container whose first primary pane is a DetailViewFragment. Choosing a detail record from a
 * list opens another detail view for that row ID, started for a result.
 */
package com.salesforce.crm.activities.detail;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.salesforce.crm.PaneContainerActivity;
import com.salesforce.crm.TitleAndListViewFragment;
import com.salesforce.ui.UiIntent;

/**
 * 
 * Host for the DetailViewFragment.
 */
public class DetailViewActivity extends PaneContainerActivity implements TitleAndListViewFragment.OnListItemClick {

    @Override
    protected Fragment makeInitialPrimaryFragment() {
        return new DetailViewFragment();
    }

    @Override
    public void onDetailRecordSelected(Fragment src, String type, String rowId) {
        UiIntent i = DetailViewFragment.makeIntent(this, rowId);
        startActivityForResult(i.getIntent(), Activity.RESULT_FIRST_USER);
    }

    @Override
    public void onNoRecordSelected(Fragment src) {
    }

}
