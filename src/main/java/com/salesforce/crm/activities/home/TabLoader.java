/*
 * Builds the ordered list of home screen tabs from the pending-edit count, the schema's tab list
 * and device features, as the background work of a loader. The order is a pending-edit tab when
 * edits are waiting, then bookmarks, recent and search, the schema tabs in the order returned, a
 * call log tab when allowed, help, and system information last. Each item carries the UiIntent
 * that the grid hands to the host activity when the tab is tapped.
 */
package com.salesforce.crm.activities.home;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.google.common.collect.Lists;
import com.salesforce.crm.R;
import com.salesforce.crm.activities.appinfo.AppInfoActivity;
import com.salesforce.crm.activities.bookmarks.BookmarksActivity;
import com.salesforce.crm.activities.calllog.CallLogActivity;
import com.salesforce.crm.activities.home.HomeScreenTabs.FixedTabItem;
import com.salesforce.crm.activities.home.HomeScreenTabs.PendingEditStatusTabItem;
import com.salesforce.crm.activities.home.HomeScreenTabs.SCTabItem;
import com.salesforce.crm.activities.home.HomeScreenTabs.TabItem;
import com.salesforce.crm.activities.list.SCObjectListActivity;
import com.salesforce.crm.activities.recent.RecentActivity;
import com.salesforce.crm.activities.saves.SaveStatusActivity;
import com.salesforce.crm.activities.search.GlobalSearchActivity;
import com.salesforce.crm.activities.webview.WebViewActivity;
import com.salesforce.crm.datastore.SCTab;
import com.salesforce.crm.udas.ITransportService;
import com.salesforce.crm.util.AsyncLoader;
import com.salesforce.ui.UiIntent;

import java.util.List;

/**
 * Loader of TabItems from the DB and other storage
 */
class TabLoader extends AsyncLoader<List<TabItem>> {

    private final ITransportService transport;

    public TabLoader(Context context, ITransportService aTransport) {
        super(context);
        // The assertion runs only when Java assertions are enabled; loadInBackground dereferences
        // transport without a further check.
        assert (aTransport != null) : "transport must not be null";
        transport = aTransport;
    }

    @Override
    public List<TabItem> loadInBackground() {
        final Context ctx = getContext();
        final List<TabItem> items = Lists.newArrayList();

        // Deal with synchronization status
        final int pendingCount = transport.getDatabaseManager().getEditStatusManager().getNumberOfPendingEdits().getTotal();
        // A count of zero or less adds no pending-edit tab, so bookmarks is then first.
        if (pendingCount > 0) {
            items.add(new PendingEditStatusTabItem(pendingCount, SaveStatusActivity.makeIntent(ctx)));
        }

        // Fixed tabs
        items.add(new FixedTabItem(R.string.tab_label_bookmarks, R.drawable.favorites, BookmarksActivity.makeUiIntent(ctx)));
        items.add(new FixedTabItem(R.string.tab_label_recent, R.drawable.recent, RecentActivity.makeUiIntent(ctx)));
        items.add(new FixedTabItem(R.string.tab_label_search, R.drawable.search_tab_icon, GlobalSearchActivity.makeUiIntent(ctx)));

        // From DB
        final List<SCTab> tabs = transport.getDatabaseManager().getSchemaFactory().getAllTabs();

        for (SCTab t : tabs) {
            // A positive object id wins over a URL; a tab with neither a positive id nor a
            // non-empty URL is left out of the grid.
            if (t.getObjectId() > 0) {
                // Then this is a Tab that points to an Object
                items.add(new SCTabItem(t, SCObjectListActivity.makeUiIntent(ctx, t.getObjectName())));
            } else if (t.getUrl() != null && t.getUrl().length() > 0) {
                // Otherwise, we have a tab that points to a URL
                if (t.getUrl().startsWith("http://downloads.example/downloads/mobile/Training/")
                    && t.getUrl().endsWith("/mobile.html")) {
                    // Skip the mobile training pages.
                } else {
                    // URL tabs open in the in-app web view with their label and the tab itself;
                    // URLs matching the training prefix and suffix checked above are left out.
                    items.add(new SCTabItem(t, WebViewActivity.makeUiIntent(ctx, Uri.parse(t.getUrl()), t.getLabel(), t)));
                }
            }
        }

        // Call log
        if (ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
                && transport.getDatabaseManager().getSchemaFactory().canLogACall()) {
            // Added only when the device has telephony and the schema allows logging a call.
            items.add(new FixedTabItem(R.string.tab_call_log, R.drawable.tab_phone, CallLogActivity.makeUiIntent(ctx)));
        }

        // Help opens the configured help URL in a browser.
        final UiIntent helpIntent = new UiIntent(new Intent(Intent.ACTION_VIEW, transport.getSSConfig().getHelpUrl()));
        // Help uses ACTION_VIEW, so it launches whatever app handles the configured help URL
        // rather than an in-app screen.
        items.add(new FixedTabItem(R.string.tab_label_help, R.drawable.ic_menu_help, helpIntent));

        // Last, app and system information.
        items.add(new FixedTabItem(R.string.tab_label_system, R.drawable.wrench24, AppInfoActivity.makeUiIntent(ctx)));


        return items;
    }
}
