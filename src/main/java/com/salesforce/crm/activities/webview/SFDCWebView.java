package com.salesforce.crm.activities.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The web view of the webview_f layout, in which WebViewFragment shows server and web pages.
 */
public class SFDCWebView extends WebView {

    public SFDCWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
