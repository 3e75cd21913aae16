/*
 * Hosts the fragment from the webview layout and offers it the back key first, falling back to
 * normal back handling only when the fragment reports it did not handle it.
 */
package com.salesforce.crm;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * An activity for displaying web content in a WebViewFragment.
 */
public class WebViewActivity extends BaseActivity {
    private WebViewFragment wv;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);
        FragmentManager fm = getSupportFragmentManager();
        Fragment f = fm.findFragmentById(R.id.webview_fragment);
        // The cast requires the layout's webview_fragment to be a WebViewFragment.
        this.wv = (WebViewFragment)f;
    }

    @Override
    public void onBackPressed() {
        if (!wv.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
