/*
 * Tracks whether the app is locked behind a passcode and how long the user has been idle. A
 * Handler-driven LockChecker runs every 20 seconds, locking once idle time reaches the timeout and
 * broadcasting the idle seconds. Activities report themselves through lockIfNeeded and
 * nolongerFrontActivity, and recordUserInteraction moves lastActivity forward. lock shows
 * PasscodeActivity on the current front activity, or requests a wipe when no account data exists,
 * and unlock stores a salted hash of the entered passcode and restarts the idle clock. onCreate
 * must be called for timeout changes from ActivationStatus to reach setTimeoutMs.
 */
package com.salesforce.crm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.salesforce.crm.activation.ActivationStatus;
import com.salesforce.crm.activation.IActivationStatus;
import com.salesforce.crm.activities.passcode.PasscodeActivity;
import com.salesforce.crm.udas.TransportService;
import com.salesforce.crm.util.AXMLog;
import com.salesforce.crm.util.Sha1Signer;
import com.salesforce.device.DeviceId;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Logger;

public class PasscodeManager implements ActivationStatus.TimeoutSettingListener {

    private static final Logger logger = AXMLog.getLogger(PasscodeManager.class);

    // Passcode attempts:
    // - Store passcode hash
    // - Count the number of failed attempts
    private static final String SALT1 = "PASSCODE_SALT_PLACEHOLDER";
    private static final String SALT2 = "DEVICE_SALT_PLACEHOLDER";
    private final Context context;
    private final String deviceId;
    private final ActivationStatus status;
    private String passcodeHash;
    private boolean locked;
    protected long lastActivity;
    private int failedPasscodeAttempts;
    private int timeoutMs;
    private Activity frontActivity;

    PasscodeManager(Context ctx) {
        this.context = ctx;
        this.deviceId = DeviceId.getDeviceId(ctx);
        status = ActivationStatus.getInstance(ctx);
        // Minutes to milliseconds: 5 minutes gives 300,000 ms.
        this.timeoutMs = status.getLockTimeoutMinutes() * 60 * 1000;
        lastActivity = now();
        // An activated install starts locked, so the first lockIfNeeded call locks and returns
        // true.
        locked = status.getStatus() == IActivationStatus.Status.Activated;
        // The Handler binds to the constructing thread's Looper, so LockChecker runs on that
        // thread; the field must be assigned before postDelayed schedules the first check.
        handler = new Handler();
        handler.postDelayed(new LockChecker(), 20000L);
    }

    void onCreate() {
        status.setTimeoutSettingListener(this);
    }

    /**
     * Periodic check; the finally block re-posts it every 20 seconds even if a check throws.
     */
    private class LockChecker implements Runnable {
        public void run() {
            try {
                // Whole seconds, truncated: 59,999 ms idle is logged and broadcast as 59.
                long elapsedSinceLastActivity = (now() - lastActivity) / 1000;
                logger.finer("LockChecker: isLocked:" + locked 
                            + " elapsedSinceLastActivity:" + elapsedSinceLastActivity 
                            + " timeout:" + (timeoutMs/1000));

                if (!locked && status.getStatus() == IActivationStatus.Status.Activated) {
                    // Null keeps the current frontActivity and false leaves lastActivity
                    // unchanged, so a timer tick never counts as user activity.
                    lockIfNeeded(null, false); 
                }

                broadcastIdle(elapsedSinceLastActivity);
            } finally {
                // re-register
                handler.postDelayed(this, 20000L);
            }
        }    
    } 
    final private Handler handler;
    
    /* Broadcast the current elapsed idle time
     * 
     */
    private void broadcastIdle(long secondsIdle) {
        Intent intent = new Intent("crm.IDLE");
        
        intent.putExtra("crm.SECONDS_IDLE", secondsIdle);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
    
    /**
     * True only after unlock has run on this instance, since passcodeHash is assigned nowhere
     * else.
     */
    public boolean hasUserPasscode() {
        return passcodeHash != null;
    }

    /**
     * Returns the stored hash, not the plain passcode.
     */
    public String getUserPasscode() {
        return this.passcodeHash;
    }

    public int getFailedPasscodeAttempts() {
        return this.failedPasscodeAttempts;
    }
    
    /**
     * Returns the incremented count; only unlock resets it to zero.
     */
    public int addFailedPasscodeAttempt() {
        return ++this.failedPasscodeAttempts;
    }

    public boolean isLocked() {
        return this.locked;
    }
    
    /**
     * Example: lastActivity 1,000,000 and timeoutMs 300,000 mean locking from now 1,300,000 on; a
     * timeout of 0 makes this true at any time.
     */
    public boolean shouldLock() {
        return (now() >= (lastActivity + timeoutMs));
    }

    public void setTimeoutMs(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    /**
     * Overridable clock read by shouldLock, LockChecker and updateLast.
     */
    protected long now() {
        return System.currentTimeMillis();
    }
    
    /**
     * This method calls startActivity on the given context, so ensure that the context is sufficient.
     * For example, calling this method with an Activity context would lead to the Activity calling
     * onPause().
     */
    public void showLockActivity(Context ctx) {
        // A null context does nothing; lock passes frontActivity here, which may be null.
        if(ctx != null) {
            if (status != null && status.getAccount() == null && !status.hasOldUser()) {
                // There is no account or old user information stored, so we can't migrate the user on
                // next launch.
                logger.info("Wiping account, no user information to migrate");
                // Sent with the manager's own context rather than ctx, and no passcode screen is
                // started on this path.
                TransportService.WIPE_AND_RESET.sendServiceRequest(context);
            } else {
                Intent i = new Intent(ctx, PasscodeActivity.class);
                // SINGLE_TOP reuses a PasscodeActivity already at the top of the task instead of
                // stacking another.
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                ctx.startActivity(i);
            }
        }
    }

    public void lock(Context ctx) {
        // locked stays true until unlock runs; the APP_LOCKED broadcast is sent even when ctx is
        // null and no screen opens.
        locked = true;
        showLockActivity(ctx);
        Intent intent = new Intent("crm.APP_LOCKED");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void nolongerFrontActivity(Activity activity) {
        // Compares identity, so a late call from an activity that has been replaced does not clear
        // its successor.
        if (frontActivity == activity) {
            frontActivity = null;
        }
    }

    /**
     * Returns true when it locks. A non-null activity first becomes the front activity; once
     * locked, every call locks again until unlock runs; registerActivity true counts the call as
     * user activity only when no lock happens.
     */
    public boolean lockIfNeeded(Activity newFrontActivity, boolean registerActivity) {
        if (newFrontActivity != null) {
            frontActivity = newFrontActivity;
        }
        if (isLocked() || shouldLock()) {
            lock(frontActivity);
            return true;
        } else {
            if(registerActivity){
                updateLast();
            }
            return false;
        }
    }

    public void unlock(String thePasscode) {
        locked = false;
        failedPasscodeAttempts = 0;
        // Pass it through a one-way door before remembering it
        try {
            // The salted passcode is signed with the salted device id; the two checked crypto
            // exceptions are rethrown unchecked.
            passcodeHash = Sha1Signer.sign(SALT1 + thePasscode, SALT2 + deviceId);
        } catch (InvalidKeyException e) {
            throw new RuntimeException(e);
        } catch (NoSuchAlgorithmException e) {
             throw new RuntimeException(e);
        }                
                
        // Broadcasts, then resets the idle clock so the next LockChecker tick measures from the
        // unlock.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("crm.APP_UNLOCKED"));
        updateLast();
    }

    public void recordUserInteraction() {
        updateLast();
    }

    private void updateLast() {
        lastActivity = now();
    }

    /**
     * Returns the time of last user activity in ms.
     */
    public long getLastUserActivity() {
        return lastActivity;
    }

    //implementation of TimeoutSettingListener
    @Override
    public void onTimeoutSettingChange(int newTimeoutInMinutes) {
        // Example: 10 minutes gives 600,000 ms; the int product is exact up to 35,791 minutes.
        this.setTimeoutMs(newTimeoutInMinutes * 60  * 1000);
    }
}
