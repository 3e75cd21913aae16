/*
 * Drives device activation by showing one of three fragments (credential entry, progress or
 * passcode creation) according to the stored activation status. A local broadcast receiver is
 * registered only between onPostResume and onPause and reacts to status changes, downloaded byte
 * counts and connection changes. Because broadcasts are missed while paused, the current status is
 * read again on every resume. Submitting credentials sends a register request to the transport
 * service and starts a stall timer on the progress fragment. Once the status reaches Activated, or
 * an older user migrates to an account, the home screen starts and this activity finishes.
 */
package com.salesforce.crm.activation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.salesforce.crm.R;
import com.salesforce.crm.activities.home.HomeScreenActivity;
import com.salesforce.crm.activities.passcode.CreatePasscodeFragment;
import com.salesforce.crm.activities.prefs.PrefsActivity;
import com.salesforce.crm.datastore.SysEventsHandler;
import com.salesforce.crm.shared.util.ActivityEventsObservable;
import com.salesforce.crm.shared.util.TestAccessible;
import com.salesforce.crm.udas.TransportService;
import com.salesforce.crm.util.Filters;

public class ActivationActivity extends SherlockFragmentActivity
        implements CredentialsFragment.CredentialsSubmitListener {
    private CredentialsFragment credentials;
    private ActivationProgressFragment progress;
    private CreatePasscodeFragment passcode;

    // connection state, set from the crm.CONNECTION_STATUS_CHANGE broadcast
    private boolean connected;

    private LocalBroadcastManager bcastManager;
    private ActivationStatusReciever statusListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activation);

        FragmentManager fm = getSupportFragmentManager();
        // The three fragments are looked up by id in the inflated layout; every flip method hides
        // and shows these same references.
        credentials = (CredentialsFragment) fm.findFragmentById(R.id.credentials_fragment);
        progress = (ActivationProgressFragment) fm.findFragmentById(R.id.credentials_progress_fragment);
        passcode = (CreatePasscodeFragment) fm.findFragmentById(R.id.passcode_fragment);

        bcastManager = LocalBroadcastManager.getInstance(this);
        statusListener = new ActivationStatusReciever();

        // Starts disconnected, so until a crm.CONNECTION_STATUS_CHANGE broadcast arrives the
        // progress fragment shows the connecting step as a progress bar and leaves the later steps
        // blank.
        connected = false;

        // Credential entry is the first screen; onPostResume then switches to whatever the stored
        // status calls for.
        showCredentialsEntry();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Passing null applies the stored status with no intent, so error text is left as it is
        // and the passcode field is not cleared, since both need a broadcast intent.
        onActivationStatusChange(null);
        bcastManager.registerReceiver(statusListener,
                Filters.filterWithActions("crm.ACTIVATION_STATUS_CHANGE", "crm.ACTIVATION_DATA_DOWNLOAD",
                "crm.CONNECTION_STATUS_CHANGE"));
        // Sent after the receiver is registered, so any crm.CONNECTION_STATUS_CHANGE reply it
        // causes is not missed.
        TransportService.BROADCAST_CONNECTED_STATUS.sendServiceRequest(this);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onPostResume; status changes during the pause are picked
        // up again by the null-intent call there.
        bcastManager.unregisterReceiver(statusListener);
        ActivityEventsObservable.get()
                .notifyEvent(ActivityEventsObservable.EventType.PauseComplete, "ActivationActivity.onPause()");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getSupportMenuInflater().inflate(R.menu.activation, menu);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Only the preferences item is handled here; any other item's result comes from the
        // superclass.
        boolean handled = true;
        switch (item.getItemId()) {
        case R.id.menu_show_prefs:
            startActivity(new Intent(this, PrefsActivity.class));
            break;
        default:
            handled = super.onMenuItemSelected(featureId, item);
        }
        return handled;
    }

    @TestAccessible
    private void flipFragments(Fragment toShow, Fragment... toHide) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        for (Fragment frag : toHide) {
            transaction.hide(frag);
        }
        transaction.show(toShow).commitAllowingStateLoss();
    }

    private void showCredentialsEntry() {
        flipFragments(credentials, progress, passcode);
    }

    private void showActivationProgress() {
        flipFragments(progress, credentials, passcode);
    }

    /**
     * clearText is true only when a status broadcast causes the switch; a resume-driven call keeps
     * what the user already typed. Focus is requested either way.
     */
    private void showPasscodeEntry(boolean clearText) {
        flipFragments(passcode, progress, credentials);
        if (clearText) {
            passcode.clearEntryText();
        }
        passcode.requestFocus();
    }

    @Override
    public void onCredentialsSubmit() {
        // The progress screen is shown before the request goes out, so the user sees the steps
        // while the register reply is pending.
        showActivationProgress();
        // Username and password are read from the fragment at submit time; the outcome comes back
        // later as a change to ActivationStatus.
        TransportService.REGISTER_USER.sendServiceRequest(this, credentials.getUsername(), credentials.getPassword());
        SysEventsHandler.cancelSysEventAlertNotification(this);
        // Start timer to detect a stalled registration
        progress.startRegistrationTimer();
    }

    /**
     * Reads the shared ActivationStatus and passes it, with the latest connection flag, to the
     * progress fragment; it runs on every status and connection broadcast so the indicators stay
     * current.
     */
    private IActivationStatus.Status updateProgress() {
        IActivationStatus.Status status = ActivationStatus.getInstance(this).getStatus();
        progress.setActivationStatus(status, connected);
        return status;
    }

    /**
     * intent is null when called from onPostResume and is the crm.ACTIVATION_STATUS_CHANGE
     * broadcast otherwise; error extras are read and the passcode field cleared only in the
     * broadcast case.
     */
    private void onActivationStatusChange(Intent intent) {
        IActivationStatus.Status status = updateProgress();
        ActivationStatus as = ActivationStatus.getInstance(ActivationActivity.this);

        // migrate an existing user to an account if possible
        if (as.hasOldUser() && as.migrateToAccount()) {
            Intent ownerIntent = new Intent(this, HomeScreenActivity.class);
            startActivity(ownerIntent);
            finish();
        }

        // On Unauthenticated the password is reset and the credential screen comes back, with the
        // error or the instructions taken from the intent.
        if (status == IActivationStatus.Status.Unauthenticated) {
            credentials.resetPassword();
            showCredentialsEntry();
            updateErrorText(intent);
        } else if (status == IActivationStatus.Status.CreatingPasscode) {
            showPasscodeEntry(intent != null);
        } else if (status == IActivationStatus.Status.Activated) {
            Intent ownerIntent = new Intent(this, HomeScreenActivity.class);
            startActivity(ownerIntent);
            finish();
        } else {
            showActivationProgress();
        }
    }

    /**
     * Acts only on a broadcast intent. With a "3" extra, PREFIXACTIVATION_ERROR picks the code
     * table: the activation table when true, the registration table otherwise. Without that extra
     * the instructions are shown. Example: ActivationRecordHandler sets the flag for an
     * ActivateUser failure, so code 4 reads as invalid credentials, while code 4 from RegisterUser
     * maps to the mobile-not-set message.
     */
    void updateErrorText(Intent intent) {
        if (intent != null) {
            boolean isActivation = intent.getBooleanExtra("PREFIXACTIVATION_ERROR", false);
            if (intent.hasExtra("3")) {  // show an error
                credentials.setErrorText(isActivation ? getActivationError(intent) : getRegistrationError(intent));
            } else {
                credentials.showInstructions();
            }
        }
    }

    private CharSequence getRegistrationError(Intent intent) {
        int resultCode = intent.getIntExtra("3", 1);
        String errorText;
        // Codes 4, 6 and 7 share one message. Any code not listed, such as 8, 9 or 14, falls to
        // the generic registration message built with the server text from the "4" extra.
        switch (resultCode) {
            case 1:
                errorText = getString(R.string.ERROR_MSG_INVALID_CREDENTIALS);
                break;
            case 2:
                errorText = getString(R.string.ERROR_LOGIN_MSG_DEVICE_IN_USE);
                break;
            case 3:
                errorText = getString(R.string.ERROR_LOGIN_MSG_DEVICE_IN_USE_SIM);
                break;
            case 4:
            case 6:
            case 7:
                errorText = getString(R.string.ERROR_MSG_MOBILE_NOT_SET);
                break;
            case 5:
                errorText = getString(R.string.ERROR_LOGIN_MSG_NO_DEVICE_CREATION);
                break;
            case 10:
                errorText = getString(R.string.ERROR_LOGIN_MSG_PASSWORD_EXPIRED);
                break;
            case 11:
                errorText = getString(R.string.ERROR_LOGIN_MSG_USERNAME_CONFLICT);
                break;
            case 12:
                errorText = getString(R.string.ERROR_MSG_SIGN_UP_TRIAL);
                break;
            case 13:
                errorText = getString(R.string.ERROR_LOGIN_MSG_ACCOUNT_BLOCKED);
                break;
            case 15:
                errorText = getString(R.string.ERROR_LOGIN_MSG_ACCOUNT_LOCKED);
                break;
            default:
                // use a generic registration message
                String originalMsg = intent.getStringExtra("4");
                errorText = getString(R.string.registration_error_generic, originalMsg);
                break;
        }
        return errorText;
    }

    private CharSequence getActivationError(Intent intent) {
        int resultCode = intent.getIntExtra("3", 1);
        String errorText;
        // The numbers here do not match the registration table: 10 means password expired for
        // registration but data too complex for activation. Unlisted codes use the default login
        // message with the "4" extra text.
        switch (resultCode) {
            case 4:
                errorText = getString(R.string.ERROR_MSG_INVALID_CREDENTIALS);
                break;
            case 7:
                errorText = getString(R.string.ERROR_MSG_DATASET_LIMIT);
                break;
            case 9:
                errorText = getString(R.string.ERROR_MSG_TRIAL_ENDED);
                break;
            case 10:
                errorText = getString(R.string.ERROR_MSG_DATA_TOO_COMPLEX);
                break;
            case 14:
                errorText = getString(R.string.ERROR_LOGIN_MSG_PASSWORD_EXPIRED);
                break;
            default:
                String originalMsg = intent.getStringExtra("4");
                errorText = getString(R.string.ERROR_LOGIN_MSG_DEFAULT, originalMsg);
                break;
        }
        return errorText;
    }


    /**
     * All activation status changes are communicated through the crm.ACTIVATION_STATUS_CHANGE local broadcast
     */
    private class ActivationStatusReciever extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("crm.ACTIVATION_STATUS_CHANGE")) {
                onActivationStatusChange(intent);
            } else if (action.equals("crm.ACTIVATION_DATA_DOWNLOAD")) {
                // A missing byte count reads as 0; the fragment shows the total in whole KB.
                long downloadedBytes = intent.getLongExtra("crm.BYTES", 0);
                progress.updateDownloadCount(downloadedBytes);
            } else if (action.equals("crm.CONNECTION_STATUS_CHANGE")) {
                // A missing extra counts as disconnected, and updateProgress then blanks the
                // registering, activating and downloading steps.
                connected = intent.getBooleanExtra("crm.IS_CONNECTED", false);
                updateProgress();
            }
        }
    }

}
