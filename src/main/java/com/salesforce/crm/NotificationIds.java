package com.salesforce.crm;

/**
 * Holds the canonical location for all Notification ID constants.
 */
public interface NotificationIds {
    static final int SYS_EVENT_ALERT_ID = 42; 
    static final int SAVE_FAILED_ID = 43;
}
