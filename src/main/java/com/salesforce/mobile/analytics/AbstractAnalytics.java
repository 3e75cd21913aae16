/*
 * Contract for an analytics session: resume, end, and tagging named events.
 */
package com.salesforce.mobile.analytics;

public abstract class AbstractAnalytics {
    public abstract void resume();
    public abstract void end();
    public abstract void tagEvent(String eventLabel);
}
