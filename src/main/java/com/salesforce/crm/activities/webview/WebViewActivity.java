/*
 * Hosts a WebViewFragment as a full-screen activity. makeUiIntent packs the page URI, the title
 * and an optional tab icon into an intent, and passes its extras along as the fragment's
 * arguments. onCreate hides the action bar and installs the fragment. A back press goes to the
 * fragment first.
 */
package com.salesforce.crm.activities.webview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.salesforce.crm.BaseActivity;
import com.salesforce.crm.R;
import com.salesforce.crm.datastore.SCTab;
import com.salesforce.ui.UiIntent;

public class WebViewActivity extends BaseActivity {

	private WebViewFragment wv;

	/**
	 * The page URI is stored both as the intent data and as the "uri" extra. The tab icon is added
	 * only when a tab is given.
	 */
	public static UiIntent makeUiIntent(Context ctx, Uri page, String title, SCTab tab) {
		Intent action = new Intent(ctx, WebViewActivity.class);
		action.setData(page);
		action.putExtra("title", title);
		action.putExtra("uri", page.toString());
		if (tab != null) {
			action.putExtra("tab_icon", tab.getIcon());
		}
		return new UiIntent(action, WebViewFragment.class, action.getExtras());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// We don't want anything other than the web view. No title here.
		getSupportActionBar().hide();

		// wv must be assigned here, because onBackPressed calls into it.
		wv = new WebViewFragment();
		setContentViewToFragment(wv);
	}

	@Override
	public void onBackPressed() {
		// The activity's default back handling runs only when the fragment reports that it did not
		// handle the press.
		if (!wv.onBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.webview, menu);
		// Returning true lets the inflated menu be displayed.
		return true;
	}
}
