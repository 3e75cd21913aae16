/*
 * Common surface of the detail adapters, so callers reach sections, the record and item display
 * without knowing the concrete adapter.
 */
package com.salesforce.crm.activities.detail;

import android.widget.ListView;

import com.salesforce.crm.datastore.SCLayout;
import com.salesforce.crm.datastore.SObject;

public interface DetailAdapterBase {
    DetailSections getLayoutSections();
    void notifyDataSetChanged();
    SObject getRow();
    /**
     * Explicitly show the requested layout item.
     */
    void showLayoutItem(SCLayout.SCLayoutItem item, ListView listView);
}
