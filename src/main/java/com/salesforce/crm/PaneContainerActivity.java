package com.salesforce.crm;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.salesforce.crm.activities.detail.DetailFragment;
import com.salesforce.crm.activities.detail.UiServices;
import com.salesforce.crm.util.AXMLog;
import com.salesforce.ui.UiIntent;

import java.util.logging.Logger;

/**
 * This class represents an Activity housing one or two Fragments depending on screen resolution.
 */
public abstract class PaneContainerActivity extends BaseActivity implements DetailFragment.ActivityUiServices, TitleAndListViewFragment.OnTitleChangeListener {
    protected static final Logger logger = AXMLog.getLogger(PaneContainerActivity.class);
    private boolean dualPane;
    private UiServices.ActivityResult currentCallback;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	    setContentView(R.layout.pane_container);
		dualPane = (findViewById(R.id.secondary_fragment) != null);

        if (savedInstanceState == null) {
            setContentViewToFragment(R.id.primary_fragment, makeInitialPrimaryFragment(), dualPane);
        }
	}

    /**
     * @return true if this screen is wide enough to show two panels of information
     */
    public boolean isDualPane() {
        return dualPane;
    }

    /**
     * Close the calling Fragment.  In dual pane mode the secondary fragment is removed; otherwise
     * the Activity is finished.
	 *
     * @param src is a Fragment currently backing this Activity.
     */
    public void closeFragment(Fragment src) {
        if (dualPane && src.getId() == R.id.secondary_fragment) {
            removeFragment(src);
        } else {
            finish();
        }
    }

    /**
     * Finish and return from a fragment embedded in this Activity.  Subclasses should override
     * this method in order to handle managing fragments appropriately.  For instance, perhaps
     * an additional fragment was stacked on the backstack of the hosting Activity, in which case
     * this method could remove that fragment instead of completely destroying this Activity.
     *
     * @param f is the Fragment that is finishing.
     * @param result is the resulting Intent (could be null)
     */
    protected void onFragmentResult(Fragment f, Intent result) {
        if(currentCallback!=null){
            currentCallback.onActivityResult(1, Activity.RESULT_OK,
                    result);
        }

        removeFragment(f);
    }

    protected void removeFragment(Fragment f) {
		 FragmentManager fm = getSupportFragmentManager();
		 FragmentTransaction ft = fm.beginTransaction();
		 ft.remove(f);
		 ft.commit();
   }


    /**
     * Creates and returns the first primary Fragment to show in this Activity.
     */
    protected abstract Fragment makeInitialPrimaryFragment();


    /**
     * Shows the intent's fragment in the secondary pane when requested from the primary pane in
     * dual pane mode; otherwise starts the intent's Activity.
     */
    @Override
    public void startActivityForResult(Fragment src, UiIntent intent, UiServices.ActivityResult callback) {
        currentCallback = callback;
        if (isDualPane()  &&  src.getId() == R.id.primary_fragment && intent.hasFragment()) {
            setPaneFragment(false, intent.getFragment());
        } else {
            // the target app may not be installed
            try {
                startActivityForResult(intent.getIntent(), 1);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, R.string.no_application, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // be sure not to call the callback on the wrong request code but still call super...
        if (requestCode == 1 && currentCallback != null) {
            currentCallback.onActivityResult(requestCode, resultCode, data);
            currentCallback = null;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
