/*
 * Activity for the call log: makeUiIntent pairs it with CallLogFragment, and onCreate sets the
 * calllog layout as its content on every creation, recreation included.
 */
package com.salesforce.crm.activities.calllog;

import android.content.Context;
import android.os.Bundle;

import com.salesforce.crm.BaseActivity;
import com.salesforce.crm.R;
import com.salesforce.ui.UiIntent;

public class CallLogActivity extends BaseActivity {
	public static UiIntent makeUiIntent(Context ctx) {
	    return new UiIntent(ctx, CallLogActivity.class, CallLogFragment.class, null);
	}
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calllog);
	}
}
