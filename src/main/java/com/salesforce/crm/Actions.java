/*
 * Action names and extra keys for intents exchanged inside the app, each formed by joining a
 * common prefix and a short name, plus one base URI.
 */
package com.salesforce.crm;

import android.net.Uri;

public class Actions {
    /**
     * Changing the prefix renames every prefixed action and extra at once, so senders and
     * receivers must change together.
     */
    private static final String PREFIX = "crm.";

    /**
     * Each action value is the prefix plus a short name, for example crm.SYNC_STARTED; receivers
     * must match these exact strings.
     */
    public static final String ACTION_SYNC_STARTED = PREFIX + "SYNC_STARTED";
    public static final String ACTION_SYNC_COMPLETED = PREFIX + "SYNC_COMPLETED";
    public static final String ACTION_ACTIVATION_STATUS_CHANGE = PREFIX + "ACTIVATION_STATUS_CHANGE";
    public static final String ACTION_ACTIVATION_DATA_DOWNLOAD = PREFIX + "ACTIVATION_DATA_DOWNLOAD";
    public static final String ACTION_SSCONFIG_UPDATED = PREFIX + "SSCONFIG_UPDATED";
    public static final String ACTION_SCHEMA_UPDATED = PREFIX + "SCHEMA_UPDATED";
    public static final String ACTION_BOOKMARKS_UPDATED = PREFIX + "BOOKMARKS_UPDATED";
    public static final String ACTION_TABLE_TRUNCATED = PREFIX + "TABLE_TRUNCATED";
    public static final String ACTION_RECORD_UPDATED = PREFIX + "RECORD_UPDATED";
    public static final String ACTION_CONNECTION_STATUS_CHANGE = PREFIX + "CONNECTION_STATUS_CHANGE";
    public static final String ACTION_IDLE_AMOUNT_UPDATE = PREFIX + "IDLE";
    public static final String ACTION_REQUEST_SEND_USAGE = PREFIX + "SEND_USAGE_REPORT";
    public static final String ACTION_DISABLE_USAGE_TRACKER = PREFIX + "DISABLE_USAGE_TRACKER";
    public static final String ACTION_DATA_ERASED = PREFIX + "DATA_ERASED";
    public static final String ACTION_APP_LOCKED = PREFIX + "APP_LOCKED";
    public static final String ACTION_APP_UNLOCKED = PREFIX + "APP_UNLOCKED";
    public static final String ACTION_SEARCH_COMPLETE = PREFIX + "SEARCH_COMPLETE";
    public static final String ACTION_SAVE_COMPLETE = PREFIX + "SAVE_COMPLETE";
    public static final String ACTION_PENDING_EDIT_STATUS_CHANGE = PREFIX + "PENDING_EDIT_STATUS_CHANGE";

    public static final String EXTRA_BOOKMARK_ADDED = PREFIX + "ADDED";
    /**
     * This key, EXTRA_UPDATED_RECORD_ID and EXTRA_SAVE_RECORD_ID all equal crm.RECORD_ID, so one
     * intent can carry only one value under them.
     */
    public static final String EXTRA_BOOKMARK_RECORD_ID = PREFIX + "RECORD_ID";
    public static final String EXTRA_TABLE_NAME = PREFIX + "TABLE_NAME";
    public static final String EXTRA_UPDATED_RECORD_ID = PREFIX + "RECORD_ID";
    public static final String EXTRA_IS_CONNECTED = PREFIX + "IS_CONNECTED";
    public static final String EXTRA_SECONDS_IDLE = PREFIX + "SECONDS_IDLE";
    public static final String EXTRA_IS_ACTIVATION_ERROR = "PREFIXACTIVATION_ERROR";
    public static final String EXTRA_DATA_DOWNLOAD_SIZE = PREFIX + "BYTES";
    public static final String EXTRA_SEARCH_ID = PREFIX + "SEARCH_ID";
    public static final String EXTRA_SAVE_RECORD_ID = PREFIX + "RECORD_ID";
    public static final String EXTRA_SAVE_PERMANENT_RECORD_ID = PREFIX + "PERM_RECORD_ID";
    public static final String EXTRA_SAVE_SUCCESS = PREFIX + "SAVE_SUCCESS";

    /**
     * Parsed once when the class loads; the result has a scheme, an empty authority and the root
     * path.
     */
    public static final Uri BASE_SFDC_URI = Uri.parse("salesforce.com:///");
}
