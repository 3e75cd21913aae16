/*
 * Hosts the recent-items screen from R.layout.recent. When the list reports a selected row, it
 * opens the detail view for that row id; a report that nothing is selected does nothing.
 */
package com.salesforce.crm.activities.recent;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.salesforce.crm.BaseActivity;
import com.salesforce.crm.R;
import com.salesforce.crm.TitleAndListViewFragment;
import com.salesforce.crm.activities.detail.DetailViewFragment;
import com.salesforce.ui.UiIntent;

public class RecentActivity extends BaseActivity implements TitleAndListViewFragment.OnListItemClick {

    public static UiIntent makeUiIntent(Context ctx) {
        // The intent names RecentFragment as the fragment to show; the last argument is null.
        return new UiIntent(ctx, RecentActivity.class, RecentFragment.class, null);
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        this.setContentView(R.layout.recent);
    }

    @Override
    public void onDetailRecordSelected(Fragment src, String recordType, String rowId) {
        final UiIntent i = DetailViewFragment.makeIntent(this, rowId);
        // Only the row id is passed on; the record type given by the fragment is not used.
        startActivityForResult(i.getIntent(), 1);
    }

    @Override
    public void onNoRecordSelected(Fragment src) {
    }
}
