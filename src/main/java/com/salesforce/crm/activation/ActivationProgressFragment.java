/*
 * Shows four activation steps (connecting, registering, activating, downloading) as a progress
 * bar, a check mark or nothing, with each label's color matched to its step and the downloaded
 * amount shown only during download. The host activity pushes state through setActivationStatus
 * and updateDownloadCount. startRegistrationTimer arms a single delayed check that, after the
 * timeout, toasts either a connection hint or a stall warning. The pending check is removed on
 * pause and whenever the timer is armed again.
 */
package com.salesforce.crm.activation;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.salesforce.crm.R;
import com.salesforce.crm.activation.IActivationStatus.Status;
import com.salesforce.crm.activation.ProgressBarAndCheckmarkView.Mode;

public class ActivationProgressFragment extends SherlockFragment {
    /**
     * 70000 ms is 70 seconds from the credential submit to the stall check.
     */
    private static final int REGISTRATION_STALLED_TIMEOUT_MS = 70000;

    private ProgressBarAndCheckmarkView connecting;
    private ProgressBarAndCheckmarkView registering;
    private ProgressBarAndCheckmarkView activating;
    private ProgressBarAndCheckmarkView downloading;

    private TextView tConnecting;
    private TextView tRegistering;
    private TextView tActivating;
    private TextView tDownloading;
    private TextView tDownloadAmount;

    // long running timer to detect stalled registration
    private Handler registrationHandler;
    private Runnable lastRegistrationRunnable;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activation_progress_f, container, false);
        connecting = (ProgressBarAndCheckmarkView) v.findViewById(R.id.progress_connecting);
        registering = (ProgressBarAndCheckmarkView) v.findViewById(R.id.progress_registering);
        activating = (ProgressBarAndCheckmarkView) v.findViewById(R.id.progress_activating);
        downloading = (ProgressBarAndCheckmarkView) v.findViewById(R.id.progress_downloading);

        tConnecting = (TextView) v.findViewById(R.id.text_connecting);
        tRegistering = (TextView) v.findViewById(R.id.text_registering);
        tActivating = (TextView) v.findViewById(R.id.text_activating);
        tDownloading = (TextView) v.findViewById(R.id.text_downloading);
        tDownloadAmount = (TextView) v.findViewById(R.id.text_downloading_progress);

        // Registering shows a progress bar until the first setActivationStatus call replaces it.
        registering.setMode(ProgressBarAndCheckmarkView.Mode.ProgressBar);
        // Fills the amount text with 0 KB before any download broadcast arrives.
        updateDownloadCount(0);
        return v;
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // The fragment instance, with its Handler and pending-callback field, is kept across
        // activity recreation.
        setRetainInstance(true);
        registrationHandler = new Handler();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Any pending stall check is dropped here, so no stall toast appears after a resume unless
        // startRegistrationTimer runs again.
        unregisterStallCheckCallback();
    }

    private void unregisterStallCheckCallback() {
        if (registrationHandler != null && lastRegistrationRunnable != null) {
            registrationHandler.removeCallbacks(lastRegistrationRunnable);
            lastRegistrationRunnable = null;
        }
    }


    /**
     * When disconnected, only the connecting step shows progress and the other three are blank
     * whatever the status. Example: when connected with DataDownloadInProgress, the downloading
     * step shows a progress bar with a black label and the KB amount is visible; with Activated,
     * the downloading step shows a check mark and a gray label.
     */
    void setActivationStatus(Status status, boolean connected) {
        // set the progress indicator for connection, registration, activation, and then download
        // mode depending on the activation status
        connecting.setMode(connected ? Mode.CheckMark : Mode.ProgressBar);

        if (connected) {
            registering.setMode(status.hasRegistered() ? Mode.CheckMark : Mode.ProgressBar);

            Mode activatingMode = status.hasActivated() ? Mode.CheckMark
                    : status == Status.ActivationInProgress ? Mode.ProgressBar : Mode.Nothing;
            activating.setMode(activatingMode);

            Mode downloadMode = status == Status.DataDownloadInProgress ? Mode.ProgressBar
                    : status == Status.Activated ? Mode.CheckMark : Mode.Nothing;
            downloading.setMode(downloadMode);
        } else {
            setMode(Mode.Nothing, registering, activating, downloading);
        }

        // match the text color to the indicator
        setTextColor(connecting, tConnecting);
        setTextColor(registering, tRegistering);
        setTextColor(activating, tActivating);
        setTextColor(downloading, tDownloading, tDownloadAmount);

        // only show the download count if downloading
        tDownloadAmount.setVisibility(status == Status.DataDownloadInProgress ? View.VISIBLE : View.INVISIBLE);
    }

    /*
     * Indicate download progress in KB that we're downloading from the server
     */
    void updateDownloadCount(long newTotalBytes) {
        // Integer division truncates toward zero: 1536 bytes shows as 1 KB and anything under 1024
        // bytes shows as 0.
        String progress = getString(R.string.activation_download_progress, newTotalBytes / 1024L);
        tDownloadAmount.setText(progress);
    }

    void startRegistrationTimer() {
        // Cancels any earlier check so only one is pending; each new submit restarts the 70-second
        // window.
        unregisterStallCheckCallback();
        lastRegistrationRunnable = new Runnable() {
            @Override
            public void run() {
                checkIfStalled();
            }
        };
        registrationHandler.postDelayed(lastRegistrationRunnable, REGISTRATION_STALLED_TIMEOUT_MS);
    }

    private void checkIfStalled() {
        Activity activity = getActivity();
        // getActivity is null once the fragment is detached, and then nothing is shown.
        if (activity != null) {
            // If the connecting step still shows a progress bar, the device has no connection, so
            // a connection hint is shown. Otherwise a stall warning appears only while the status
            // is still RegistrationInProgress, and any other status shows nothing.
            if (connecting.getMode() == ProgressBarAndCheckmarkView.Mode.ProgressBar) {
                Toast.makeText(activity, R.string.check_connection, Toast.LENGTH_LONG).show();
            } else {
                Status status = ActivationStatus.getInstance(activity).getStatus();
                if (status == Status.RegistrationInProgress) {
                    Toast.makeText(activity, R.string.activation_stalled, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /*
     * Utility functions
     */
    private void setMode(Mode newMode, ProgressBarAndCheckmarkView... views) {
        for (ProgressBarAndCheckmarkView v : views) {
            v.setMode(newMode);
        }
    }

    private void setTextColor(ProgressBarAndCheckmarkView basedOn, TextView... views) {
        // The step in progress gets a black label; check-marked and blank steps get gray labels.
        int color = basedOn.getMode() == Mode.ProgressBar ? Color.BLACK : Color.GRAY;
        for (TextView v : views) {
            v.setTextColor(color);
        }
    }
}
