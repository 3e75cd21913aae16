package com.salesforce.crm.activities.detail;

import android.content.Context;
import android.content.Intent;

import com.salesforce.ui.DialogFragmentWithEvents;
import com.salesforce.ui.UiIntent;

/**
 * Interface allowing a Fragment to communicate with the Activity that hosts it.
 */
public interface UiServices {
    Context getContext();
    /**
     * activityResult may be null when the caller does not need the result;
     * TextDialChooseDialogFragment always passes null.
     */
    void startActivityForResult(UiIntent activityIntent, ActivityResult activityResult);
    void showDialog(DialogFragmentWithEvents dialog);

    /**
     * A request by a child Fragment to make sure that the ListView cell data
     * for that child (or any other ListViews) is refreshed for the next display.
     * Views in the ListView will need to re-query the database to get fresh values.
     */
    void invalidateListViewRows();

    /**
     * Receives the same three values as Activity.onActivityResult.
     */
    public static interface ActivityResult {
        public void onActivityResult(int reqCode, int resultCode, Intent data);
    }
}
