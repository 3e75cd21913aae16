/*
 * Activity that hosts the recent-items fragment and offers a menu item to clear recents. The
 * DatabaseManager arrives later through onTransportServiceAvailable. Until then mgr is null and
 * the clear item is disabled. After a clear, the fragment reloads so the list shows the emptied
 * table.
 */
package com.salesforce.crm;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.salesforce.crm.datastore.DatabaseManager;
import com.salesforce.crm.udas.ITransportService;

public class RecentActivity extends BaseActivity {

    private DatabaseManager mgr;
    private RecentFragment recent;

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        setContentView(R.layout.recent);
        // The fragment is declared in the layout, so it can be found right after setContentView.
        recent = (RecentFragment) getSupportFragmentManager().findFragmentById(R.id.recent_fragment);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.recents, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean resp;
        if (item.getItemId() == R.id.menu_clear_recents) {
            if (mgr != null) {
                mgr.getRecentItems().clearRecentItems();
                recent.loadRecents();
            }
            // Reported as handled even when mgr is still null and nothing was cleared.
            resp = true;
        } else resp = super.onMenuItemSelected(featureId, item);
        return resp;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before the menu is shown, so the clear item is enabled only once the transport
        // service has supplied a DatabaseManager.
        menu.findItem(R.id.menu_clear_recents).setEnabled(mgr != null);
        return true;
    }

    @Override
    public void onTransportServiceAvailable(ITransportService ts) {
        mgr = ts.getDatabaseManager();
    }
}
