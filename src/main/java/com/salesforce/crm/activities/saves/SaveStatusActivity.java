/*
 * Opens the save status screen: makeIntent builds an intent aimed at this activity and wraps it in
 * a UiIntent together with SaveStatusListViewFragment, and onCreate only inflates the save_status
 * layout.
 */
package com.salesforce.crm.activities.saves;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.salesforce.crm.BaseActivity;
import com.salesforce.crm.R;
import com.salesforce.ui.UiIntent;

public class SaveStatusActivity extends BaseActivity {

    public static UiIntent makeIntent(Context ctx) {
        Intent i = new Intent(ctx, SaveStatusActivity.class);
        return new UiIntent(i, SaveStatusListViewFragment.class, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.save_status);
    }
}
