/*
 * Application object that sets up process-wide services at start: file logging (verbose when the
 * package is debuggable), the passcode manager, recent searches and one analytics engine, which
 * activities reach through the getters.
 */
package com.salesforce.crm;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.util.Log;

import com.salesforce.crm.activities.search.RecentSearches;
import com.salesforce.crm.util.AXMLog;
import com.salesforce.mobile.analytics.AbstractAnalytics;
import com.salesforce.mobile.analytics.AnalyticsFactory;

import java.io.IOException;

public class CrmMobileApp extends Application {

    private static final String ANALYTICS_ENGINE = "Localytics";
    
    private static final String LOCALYTICS_APP_KEY = "YOUR_LOCALYTICS_APP_KEY";


    private PasscodeManager passcodeMgr;
    /**
     * Static, so it outlives this instance; created only on the first onCreate and null before
     * that.
     */
    private static AbstractAnalytics analytics;
    private RecentSearches recentSearches;
    private boolean isDebugBuild;

    @Override
    public void onCreate() {
        super.onCreate();

        isDebugBuild = isDebugBuild(getApplicationInfo());
        // A logging setup failure is only logged as a warning and startup continues.
        try {
        	// enable logging with debug= true or false.
            AXMLog.initialize(isDebugBuild, this);
        } catch (IOException e1) {
            Log.w("CRM", "Unable to setup file logging", e1);
        }

        // Renames the main thread so its name carries the OS release string.
        Thread.currentThread().setName("main-" + Build.VERSION.RELEASE);

        passcodeMgr = new PasscodeManager(this);
        passcodeMgr.onCreate();

        recentSearches = new RecentSearches(this);

        synchronized (this) {
            if (analytics == null) {

                Log.d("CRM", "Initializing analytics: " + ANALYTICS_ENGINE);
                analytics = AnalyticsFactory.createAnalytics(this,
                                                             ANALYTICS_ENGINE,
                                                             LOCALYTICS_APP_KEY);
            }
        }
    }
    
    @Override
    public void onTerminate() {
        recentSearches.onDestroy();
    }

    public static AbstractAnalytics getAnalytics() {
        return analytics;
    }

    public boolean isDebugBuild() {
        return isDebugBuild;
    }

    public PasscodeManager getPasscodeManager() {
        return passcodeMgr;
    }

    public RecentSearches getRecentSearches() {
        return recentSearches;
    }

    /**
     * Reads the debuggable flag of the installed package, so the result follows how the package
     * was built rather than BuildConfig.DEBUG.
     */
    public static boolean isDebugBuild(ApplicationInfo ai) {
        return ai != null && (ai.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
