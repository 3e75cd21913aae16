/*
 * Base activity that ties each screen to app-wide state: on every resume it checks the account is
 * still activated, registers a receiver for data erasure and connects to the transport service
 * unless the passcode lock engages, and on pause it undoes those steps. It records its lifecycle
 * state for ActivityLifecycleProvider callers, sets the action bar title and icon from the primary
 * fragment, and places fragments in primary and secondary panes. A dedicated result code lets a
 * finish request pass back through a chain of activities started for a result.
 */
package com.salesforce.crm;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.salesforce.crm.activation.ActivationStatus;
import com.salesforce.crm.activation.IActivationStatus;
import com.salesforce.crm.activities.home.HomeScreenActivity;
import com.salesforce.crm.shared.util.ActivityEventsObservable;
import com.salesforce.crm.udas.ITransportService;

public class BaseActivity extends SherlockFragmentActivity
    implements TransportServiceConnector.Listener, ActivityLifecycleProvider, TitleAndListViewFragment.OnTitleChangeListener {

    /**
     * Result code telling the caller to finish as well; checkStillActivated sets it and
     * onActivityResult passes it on, so every activity in a for-result chain closes.
     */
    public static final int ACTIVITY_RESULT_FINISH_TASK = 42;
    public static final String ARG_IS_3PANE = "3_pane"; // tells a fragment it is shown as one pane of a multi-pane layout

    protected PasscodeManager passcodeManager;
    protected ErasedDataBroadcastReceiver listener;
    /**
     * Null until onCreate runs, not NEWOBJECT; read and written only under this object's monitor
     * through setLifecycle and getCurrentLifecycleState.
     */
    private Lifecycle lifecycle;
    
    /**
     * Created fresh on each resume of an activated activity and nulled on pause, so it is null
     * while paused or when the activation check failed.
     */
    protected TransportServiceConnector connector;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the Application object to be a CrmMobileApp, otherwise the cast fails.
        passcodeManager = ((CrmMobileApp) getApplication()).getPasscodeManager();
        // When a subclass returns false from shouldHaveHomeMenu the home icon is not tappable, and
        // onOptionsItemSelected also ignores the home item.
        getSupportActionBar().setHomeButtonEnabled(shouldHaveHomeMenu());
        setLifecycle(Lifecycle.CREATED);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Android calls onRestart before onStart, so the state is already STARTED when onStart
        // sets it again.
        setLifecycle(Lifecycle.STARTED);
    }
    
    @Override
    public void onStart() {
    	super.onStart();
        setLifecycle(Lifecycle.STARTED);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Paired with end() in onPause, bracketing each stretch in the foreground.
        CrmMobileApp.getAnalytics().resume();
        // When not activated the activity has already finished itself, so no receiver or connector
        // is created and onPause finds both null.
        if (checkStillActivated()) {
            listener = new ErasedDataBroadcastReceiver(this);
            listener.register();
            connector = new TransportServiceConnector(this);

            // The service is connected only when lockIfNeeded returns false; a true result leaves
            // the connector created but unconnected until the next resume.
            if (shouldCheckPasscodeLock() && !passcodeManager.lockIfNeeded(this, true)) {
                connector.connect(this);
            }
        }
        // Set even when checkStillActivated has just finished the activity.
        setLifecycle(Lifecycle.RESUMED);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        passcodeManager.recordUserInteraction();
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
        setLifecycle(Lifecycle.DESTROYED);
    }    

    // Whether to check the passcode lock on resume. The transport service is only
    // connected when this returns true and the app did not get locked.
    protected boolean shouldCheckPasscodeLock() {
        return true;
    }

    protected boolean checkStillActivated() {
        // if no longer activated, start adding the account again and finish this activity
        ActivationStatus activationStatus = ActivationStatus.getInstance(this);
        // Any status other than Activated sends the user to add the account again.
        if (activationStatus.getStatus() != IActivationStatus.Status.Activated) {
            activationStatus.addAccount(this);
            // Set before finish so the caller's onActivityResult sees this code and finishes too.
            setResult(ACTIVITY_RESULT_FINISH_TASK);
            finish();
            return false;
        }
        return true;
    }

    @Override
    public void onTitleChanged(Fragment source, CharSequence newTitle, Bitmap newIcon, int newIconResourceId) {
        // Only the primary fragment (left pane) can affect the footer/header of the screen
        if(source.getId() != R.id.secondary_fragment) {
            setHeaderTitle(newTitle, newIcon, newIconResourceId);
        }
    }

    protected void setHeaderTitle(CharSequence title, Bitmap newIcon, int newIconResourceId) {
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(title);

        // Icon priority is the bitmap, then a nonzero resource id, then the default app icon; for
        // example a null bitmap with id 0 shows R.drawable.icon.
        if(newIcon == null) {
            if (newIconResourceId == 0) {
                newIconResourceId = R.drawable.icon;
            }
            actionBar.setIcon(newIconResourceId);
        }
        else {
            actionBar.setIcon(new BitmapDrawable(newIcon));
        }

        // Notify our listeners that the update is complete.
        ActivityEventsObservable.get().notifyEvent(ActivityEventsObservable.EventType.UpdateComplete, "BaseActivity.setHeaderTitle()");
    }

    @Override
    public void onPause() {
        super.onPause();
        CrmMobileApp.getAnalytics().end();
        // Nested finally blocks make each teardown step run even if an earlier one throws, so the
        // passcode manager is always told about this activity leaving.
        try {
            if (listener != null) {
                listener.unregister();
                // Cleared so that a later resume which skips creation, when not activated, leaves
                // nothing stale to unregister.
                listener = null;
            }
        } finally {
            try {
                if (connector != null) {
                    connector.disconnect(this);
                    connector = null;
                }
            } finally {
                passcodeManager.nolongerFrontActivity(this);
            }
        }
        setLifecycle(Lifecycle.PAUSED);
    }

    /**
     * Reuses the fragment's existing arguments so other keys survive, and marks it as one pane of
     * a multi-pane layout.
     */
    protected void add3PaneArg(Fragment fragment) {

        Bundle args = fragment.getArguments();
        if(args == null) {
            args = new Bundle();
        }

        args.putBoolean(ARG_IS_3PANE, true);
        fragment.setArguments(args);
    }

    protected void setPaneFragment(boolean isPrimary, Fragment fragment) {
        add3PaneArg(fragment);

        FragmentManager fManager = getSupportFragmentManager();
        FragmentTransaction trans = fManager.beginTransaction();

        final int fragLayoutId = isPrimary ? R.id.primary_fragment : R.id.secondary_fragment;
        trans.replace(fragLayoutId, fragment);

        // When swapping out the primary fragment, also remove the secondary, we dont want
        // a degenerate state (old activity closed, showing old splitscreen detail fragment)
        if(isPrimary) {
            final int other = R.id.secondary_fragment;
            final Fragment otherfrag = fManager.findFragmentById(other);
            if(otherfrag != null && otherfrag.isAdded()) {
                trans.remove(otherfrag);
            }
        }

        trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        trans.commit();

        View secondaryContainer = findViewById(R.id.secondary_fragment);
        secondaryContainer.setVisibility(fragment instanceof NoSecondaryFragment ? View.GONE : View.VISIBLE);
    }

    protected void setContentViewToFragment(Fragment dashboardFrag) {
        // Fills the whole content area without the multi-pane flag.
        setContentViewToFragment(android.R.id.content, dashboardFrag, false);
    }

    protected void setContentViewToFragment(int layout, Fragment fragment, boolean add3PaneArg) {
        // A null fragment is ignored and nothing is committed.
        if (fragment != null) {

            Bundle args;
            if (fragment.getArguments() == null) {
                args = new Bundle();
            } else {
                args = fragment.getArguments();
            }

            Bundle intentArgs = getIntent().getExtras();
            if (intentArgs != null) {
                // Intent extras are copied over the fragment's own arguments, so an extra with the
                // same key replaces the existing value.
                args.putAll(intentArgs);
            }

            fragment.setArguments(args);

            if (add3PaneArg) {
                // Applied after the merge so the pane flag wins over any intent extra with the
                // same key.
                add3PaneArg(fragment);
            }

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction trans = fm.beginTransaction();
            // Uses add rather than replace, so calling this twice for one container leaves both
            // fragments in it.
            trans.add(layout, fragment);
            trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            trans.commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes the finish request one level further up the chain; any other result goes to the
        // default handling.
        if (resultCode == ACTIVITY_RESULT_FINISH_TASK) {
            setResult(resultCode);
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Empty hooks for subclasses that need the transport service.
     */
    @Override
    public void onTransportServiceAvailable(ITransportService transportService) {
    }

    @Override
    public void onTransportServiceDisconnected() {
    }

    protected boolean shouldHaveHomeMenu() {
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // The home item is handled only while shouldHaveHomeMenu is true; otherwise it falls
        // through to the superclass.
        if (shouldHaveHomeMenu() && id == android.R.id.home) {
            startHomeActivity();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void startHomeActivity() {
        startActivity(getHomeActivityIntent());
        finish();
    }

    protected Intent getHomeActivityIntent() {
        Intent intent = new Intent(this, HomeScreenActivity.class);
        // CLEAR_TOP closes the activities stacked above an existing home screen in the task
        // instead of adding another copy on top; startHomeActivity then finishes this activity
        // too.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Synchronized together with getCurrentLifecycleState so callers on other threads see the
     * latest state.
     */
    synchronized protected void setLifecycle(Lifecycle lifecycle) {
        this.lifecycle = lifecycle;
    }
    
    @Override
    synchronized public Lifecycle getCurrentLifecycleState() {
        return lifecycle;
    }    
}
