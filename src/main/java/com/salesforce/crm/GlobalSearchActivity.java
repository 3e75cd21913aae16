package com.salesforce.crm;

import android.os.Bundle;

/**
 * Activity that provides the global SOSL search.
 * 
 * The search itself is performed by {@link GlobalSearchFragment}, hence the
 * activity is simple
 */
public class GlobalSearchActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.global_search);
		// The search fragment is kept across configuration changes, so its search id, term and
		// cursors survive them.
		getSupportFragmentManager().findFragmentById(R.id.global_search_fragment)
				.setRetainInstance(true);
	}
}
