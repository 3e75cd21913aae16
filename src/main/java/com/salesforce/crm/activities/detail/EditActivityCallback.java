package com.salesforce.crm.activities.detail;

import android.app.Activity;
import android.content.Intent;

import com.salesforce.crm.datastore.SCField;
import com.salesforce.crm.datastore.SObject;

/* Passes a picker's selected value back to the field of the row and refreshes the list rows of the current UI. */
public class EditActivityCallback implements UiServices.ActivityResult {
    final public static String EXTRA_SELECTED_VALUE = "selected_value";
    private final SObject row;
    private final SCField field;
    private final UiServicesProvider uiServicesProvider;

    EditActivityCallback(SObject row, SCField field, UiServicesProvider uiServicesProvider) {
        this.row = row;
        this.field = field;
        this.uiServicesProvider = uiServicesProvider;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK leaves the row unchanged.
        if (resultCode == Activity.RESULT_OK) {
            setValue(data.getStringExtra(EXTRA_SELECTED_VALUE));
        }
    }
    protected void setValue(String newVal) {
        row.setValue(field, newVal);
        // The UiServices is fetched at call time, not stored, so whichever UI is current when the
        // result arrives gets refreshed.
        uiServicesProvider.getUiServices().invalidateListViewRows();
    }
}
