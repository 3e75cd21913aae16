package com.localytics.android;

import android.content.Context;

/**
 * Stand-in for the Localytics analytics session. The analytics service is not rebuilt: every call
 * does nothing and nothing is recorded or sent.
 */
public class LocalyticsSession {

    public LocalyticsSession(Context context, String applicationKey) {
    }

    public void open() {
    }

    public void close() {
    }

    public void upload() {
    }

    public void tagEvent(String event) {
    }
}
