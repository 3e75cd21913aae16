/*
 * Picks an analytics implementation by engine name: exactly "Localytics" yields a Localytics
 * session, and any other name, including null, yields the logging no-op.
 */
package com.salesforce.mobile.analytics;

import android.content.Context;

public class AnalyticsFactory {
    private AnalyticsFactory() {
    }
    
    public static AbstractAnalytics createAnalytics(Context context, String analyticsEngine, String engineKey) {
        if ("Localytics".equals(analyticsEngine)) {
            return new LocalyticsAnalytics(context, engineKey);
        } else {
            return new NullAnalytics(context, engineKey);
        }
    }
    
    /**
     * This overload returns null rather than an analytics object.
     */
    public static AbstractAnalytics createAnalytics(Context context) {
        return null;
    }
}
