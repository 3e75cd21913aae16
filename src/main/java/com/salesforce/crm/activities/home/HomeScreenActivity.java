package com.salesforce.crm.activities.home;

import android.content.ActivityNotFoundException;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.salesforce.crm.BaseActivity;
import com.salesforce.crm.LastSyncedView;
import com.salesforce.crm.R;
import com.salesforce.crm.TitleAndListViewFragment;
import com.salesforce.crm.activation.ActivationStatus;
import com.salesforce.crm.activities.detail.DetailFragment;
import com.salesforce.crm.activities.detail.DetailViewFragment;
import com.salesforce.crm.activities.detail.UiServices;
import com.salesforce.crm.activities.home.HomeScreenTabs.TabItem;
import com.salesforce.crm.activities.search.GlobalSearchActivity;
import com.salesforce.crm.udas.TransportService;
import com.salesforce.ui.UiIntent;

/**
 * Activity that lays out the grid of buttons on the home screen.
 */
public class HomeScreenActivity extends BaseActivity implements DetailFragment.ActivityUiServices,
HomeScreenMenuFragment.OnTabSelectedListener, TitleAndListViewFragment.OnListItemClick {

    private LastSyncedView lastSynced;
    /**
     * True only when the inflated layout has a secondary_fragment container; decides between panes
     * and separate activities.
     */
    private boolean is3Pane;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.homescreen_grid);

        ActivationStatus.getInstance(this).registerSyncPollAlarm();

        lastSynced = (LastSyncedView) findViewById(R.id.last_synced);

        // Multi-pane layout
        is3Pane = (findViewById(R.id.secondary_fragment) != null);

        // Re-register with the transport service if needed
        TransportService.REREGISTER_IF_NEEDED.sendServiceRequest(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Null when the layout has no last_synced view.
        if (lastSynced != null) {
            lastSynced.updateSyncText();
        }
    }

    @Override
    protected boolean shouldHaveHomeMenu() {
        return false;
    }

    @Override
    public void onTabSelected(TabItem tab) {
        final UiIntent action = tab.getUiIntent();
        setPrimaryFragment(action);
    }

    protected void setPrimaryFragment(UiIntent intent) {
        // A fragment goes into a pane only when the layout has panes and the intent carries a
        // fragment. Otherwise the full activity starts with request code 1.
        if (is3Pane && intent.hasFragment()) {
            setPaneFragment(true, intent.getFragment());
        } else {
            startActivityForResult(intent.getIntent(), 1);
        }
    }

    /**
     * @see DetailFragment.ActivityUiServices#onDetailRecordSelected(Fragment, String, String)
     */
    @Override
    public void onDetailRecordSelected(Fragment src, String objectType, String rowId) {
        setPaneFragment(false, DetailViewFragment.makeIntent(this, rowId).getFragment());
    }

    @Override
    public void onNoRecordSelected(Fragment src) {
        if (is3Pane) {
            FragmentManager fm = getSupportFragmentManager();
            Fragment f = fm.findFragmentById(R.id.secondary_fragment);
            if (f != null) {
                FragmentTransaction ft = fm.beginTransaction();
                ft.remove(f);
                // This can run after the activity state was saved, where commit() would throw
                // IllegalStateException. The removal may then be lost on restore.
                ft.commitAllowingStateLoss();
            }
        }
    }

    /**
     * Trap to fire off global search for the home screen
     * @return false: we don't want to do the default behavior of firing up search box 
     *         (which we have no "context" to do anything with) and instead have fired
     *         a specific search within the appropriate pane.
     */
    @Override
    public boolean onSearchRequested() {
        final UiIntent search = GlobalSearchActivity.makeUiIntent(this);
        setPrimaryFragment(search);
        return false;
    }

    /**
     * A request by a Fragment beneath DetailFragment to start an Activity.
     * Shows a toast when no application can handle the intent.
     */
    @Override
    public void startActivityForResult(Fragment src, UiIntent activityIntent,
            UiServices.ActivityResult activityResult) {
        try {
            // Request code 2 keeps these launches apart from tab and search launches, which use 1.
            startActivityForResult(activityIntent.getIntent(), 2);
        } catch (ActivityNotFoundException ex) {
            // Thrown when no installed app handles the intent, such as a tel or sms intent on a
            // device without those apps.
            Toast.makeText(this, R.string.no_application, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void closeFragment(Fragment src) {
        if (is3Pane) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.remove(src);
            // Plain commit throws IllegalStateException if the activity state has already been
            // saved.
            ft.commit();
        } else {
            // Single pane: this pane was started as its own activity, so just finish it.
            finish();
        }
    }
}
