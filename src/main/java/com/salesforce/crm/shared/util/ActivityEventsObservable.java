package com.salesforce.crm.shared.util;

import com.salesforce.crm.util.AXMLog;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Process-wide point where screens and the sync machinery report milestones. Events are sent from
 * the UI thread and from service threads; each is logged.
 */
public class ActivityEventsObservable {
    private static final Logger logger = AXMLog.getLogger(ActivityEventsObservable.class);
    private static final ActivityEventsObservable INSTANCE = new ActivityEventsObservable();

    public enum EventType {
        LoadComplete,
        UpdateComplete,
        PauseComplete,
        SyncInitiated,
        FullSyncInitiated,
        SyncIgnored
    }

    public static ActivityEventsObservable get() {
        return INSTANCE;
    }

    public void notifyEvent(EventType type, String source) {
        logger.log(Level.FINE, "{0} from {1}", new Object[] { type, source });
    }
}
