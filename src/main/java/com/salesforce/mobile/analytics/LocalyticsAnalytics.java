/*
 * Forwards analytics calls to a LocalyticsSession built with the given key. The session is opened
 * and uploaded at construction, reopened by resume, and closed then uploaded by end.
 */
package com.salesforce.mobile.analytics;

import android.content.Context;

import com.localytics.android.LocalyticsSession;

class LocalyticsAnalytics extends AbstractAnalytics {
    private LocalyticsSession localyticsSession;
    
    LocalyticsAnalytics(Context ctx, String analyticsEngineKey) {
        localyticsSession = new LocalyticsSession(ctx, analyticsEngineKey);
        // Opened right away, so events can be tagged as soon as the object exists.
        localyticsSession.open();
        localyticsSession.upload();
    }
    
    @Override
    public void resume() {
        localyticsSession.open();
    }
    
    @Override
    public void end() {
        localyticsSession.close();
        localyticsSession.upload();
    }
    
    @Override
    public void tagEvent(String eventLabel) {
        localyticsSession.tagEvent(eventLabel);
    }
}
