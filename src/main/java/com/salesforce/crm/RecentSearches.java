/*
 * Records the ids of searches reported finished by SEARCH_COMPLETE broadcasts, so callers can ask
 * whether a given search is done. The receiver is registered in the constructor and must be
 * removed with onDestroy on the same context. Only the ten most recently used ids are kept, and an
 * evicted id reads as not completed.
 */
package com.salesforce.crm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.util.LruCache;

import com.salesforce.crm.util.Filters;

class RecentSearches {
    private final Context context;
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String searchId = intent.getStringExtra("com.salesforce.crom.SEARCH_ID");
            // Broadcasts without the extra are ignored; the id serves as both key and value
            // because only its presence matters.
            if (searchId != null) completedSearches.put(searchId, searchId);
        }
    };
    /**
     * Holds 10 entries, since the default sizeOf counts each entry as 1.
     */
    private final LruCache<String, String> completedSearches = new LruCache<String, String>(10);

    RecentSearches(Context ctx) {
        this.context = ctx;
        this.context.registerReceiver(receiver, Filters.filterWithActions("com.salesforce.crm.SEARCH_COMPLETE"));
    }

    void onDestroy() {
        this.context.unregisterReceiver(receiver);
    }

    /**
     * Checks whether a search request has completed.
     * @param searchId The search ID to check
     * @return true if searchId has completed.
     */
    boolean hasSearchCompleted(String searchId) {
        // get also marks the id as recently used, which delays its eviction.
        return this.completedSearches.get(searchId) != null;
    }
}
