/*
 * Home screen activity. It shows the grid layout, registers the sync poll alarm on each create,
 * refreshes the last-synced text on each resume, and offers an options menu whose prefs item opens
 * PrefsActivity.
 */
package com.salesforce.crm;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.salesforce.crm.activation.ActivationStatus;

/**
 * The Home Screen
 */
public class HomeScreenActivity extends BaseActivity {
	private LastSyncedView lastSynced;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.homescreen_grid);

		// Runs on every onCreate, including when the activity is recreated.
		ActivationStatus.getInstance(this).registerSyncPollAlarm();

		lastSynced = (LastSyncedView) findViewById(R.id.last_synced);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshing on resume keeps the text current after syncs that ran while away.
		lastSynced.updateSyncText();
	}

	@Override
	protected boolean shouldHaveHomeMenu() {
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Items other than prefs go to the base activity.
		if (item.getItemId() == R.id.menu_show_prefs) {
			startActivity(new Intent(this, PrefsActivity.class));
			return true;
		} else {
			return super.onMenuItemSelected(featureId, item);
		}
	}
}
