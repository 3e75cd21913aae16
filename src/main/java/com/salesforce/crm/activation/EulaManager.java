/*
 * Records, in its own private preferences, the app version code at which the user last accepted
 * the licence. Acceptance counts only while the running version code is not above that stored
 * value, so an upgrade to a higher version code asks again.
 */
package com.salesforce.crm.activation;

import android.content.Context;
import android.content.SharedPreferences;

import com.salesforce.crm.util.AXMLog;
import com.salesforce.crm.util.AppVersion;

import java.util.logging.Logger;

/**
 * Tracks the app version for which the End User License Agreement was accepted.
 */
class EulaManager {

    private final Logger logger = AXMLog.getLogger(getClass());
    private static final String PREF_NAME = "EulaManager";
    private static final String ACCEPT_PREF_NAME = "accepted";
    private final SharedPreferences prefs;
    private final int runningVersion;

    EulaManager(Context ctx) {
        prefs = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        this.runningVersion = getAppVersion(ctx);
    }

    private int getAppVersion(Context ctx) {
        return AppVersion.getVersion(ctx).getCode();
    }

    boolean hasAccepted() {
        // Defaults to 0 when nothing was accepted yet. For example, stored 12 with running 13
        // gives false, while stored 13 with running 13 gives true.
        final int latestAcceptedVersion = prefs.getInt(ACCEPT_PREF_NAME, 0);
        return latestAcceptedVersion >= runningVersion;
    }

    void userAccepted() {
        logger.info("User accepted Eula for app version " + runningVersion);
        final SharedPreferences.Editor editor = prefs.edit();
        // Overwrites the stored value, so only the most recent accepted version is kept.
        editor.putInt(ACCEPT_PREF_NAME, runningVersion);
        editor.commit();
    }

}
