/*
 * Hosts the alert layout and does nothing beyond setting it as the content view.
 */
package com.salesforce.crm;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class AlertActivity extends FragmentActivity {

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alert);
	}
}
