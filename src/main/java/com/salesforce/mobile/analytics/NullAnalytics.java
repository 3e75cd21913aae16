/*
 * Implements the analytics contract with no engine behind it: construction and each of the three
 * methods do nothing but write a warning to the Android log under the tag NullAnalytics, so calls
 * are visible in the log but no data is recorded.
 */
package com.salesforce.mobile.analytics;

import android.content.Context;
import android.util.Log;

public class NullAnalytics extends AbstractAnalytics {
    private static final String WARNING_TAG = "NullAnalytics";
    
    /**
     * The context and key are ignored; the constructor is package-private, so code outside this
     * package obtains one through AnalyticsFactory.
     */
    NullAnalytics(Context ctx, String analyticsEngineKey) {
        Log.w(WARNING_TAG, "A NullAnalytics object is created. This object does not use a real analytics engine and will not log any analytics data!");
    }
    
    @Override
    public void resume() {
        Log.w(WARNING_TAG, "resume() is called on NullAnalytics. This object does not use a real analytics engine and will not log any analytics data!");        
    }
    
    @Override
    public void end() {
        Log.w(WARNING_TAG, "pause() is called on NullAnalytics. This object does not use a real analytics engine and will not log any analytics data!");
    }
    
    @Override
    public void tagEvent(String eventLabel) {
        Log.w(WARNING_TAG, "tagEvent(event) is called on NullAnalytics. This object does not use a real analytics engine and will not log any analytics data!");
    }
}
