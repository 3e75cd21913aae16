/*
 * Hosts the reference picker. It shows the pricebook-entry variant when the launching extras carry
 * a pricebook id and the general picker otherwise, then returns the chosen record id to the
 * caller.
 */
package com.salesforce.crm.activities.detail;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.salesforce.crm.R;
import com.salesforce.crm.activities.list.SCObjectListActivity;

public class ReferencePickerActivity extends SCObjectListActivity {

    @Override
    protected void loadContentView() {
        ReferencePickerFragment f;
        if (PricebookEntryPickerFragment.shouldUsePricebookEntryPicker(getIntent().getExtras())) {
            f = new PricebookEntryPickerFragment();
        } else {
            f = new ReferencePickerFragment();
        }
        setContentViewToFragment(R.id.primary_fragment, f, false);
    }

    /**
     * Any selection ends the picker, and the caller reads the row id from the result extra
     * "selected_value".
     */
    @Override
    public void onDetailRecordSelected(Fragment src, String type, String rowId) {
        Intent r = new Intent();
        r.putExtra("selected_value", rowId);
        setResult(Activity.RESULT_OK, r);
        finish();
    }

}
