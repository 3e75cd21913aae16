/*
 * Remembers which server searches have finished by listening for the same completion broadcast the
 * search screen uses, so a screen that was paused when a completion arrived can still detect it.
 * The receiver is registered in the constructor and stays registered until onDestroy is called.
 */
package com.salesforce.crm.activities.search;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.LruCache;

import com.salesforce.crm.util.Filters;

/**
 * Maintains a small set of recent search id's for which search results are present.
 */
public class RecentSearches {

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String searchId = intent.getStringExtra("crm.SEARCH_ID");
            if (searchId != null) {
                // Null ids are ignored; the id serves as both key and value, since only its
                // presence is checked.
                completedSearches.put(searchId, searchId);
            }
        }
    };
    /**
     * Holds at most 10 ids and evicts the least recently used beyond that, so an older search can
     * report as not completed.
     */
    private final LruCache<String, String> completedSearches = new LruCache<String, String>(10);
    private final Context context;

    public RecentSearches(Context ctx) {
        this.context = ctx;
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver,
                Filters.filterWithActions("crm.SEARCH_COMPLETE"));
    }

    public void onDestroy() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    public boolean hasSearchCompleted(String searchId) {
        // LruCache.get also marks the id as recently used.
        return completedSearches.get(searchId) != null;
    }
}
