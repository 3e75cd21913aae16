/*
 * Holds map and help URLs, the lite flag and the content viewer and delivery settings, read from
 * row 1 of the SSConfig table in the data database. The constructor sets URL defaults, loads once,
 * and registers for the crm.SSCONFIG_UPDATED local broadcast, which reloads the row. onDestroy
 * must be called with a context to unregister that receiver.
 */
package com.salesforce.crm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.salesforce.crm.datastore.DatabaseException;
import com.salesforce.crm.datastore.DatabaseManager;
import com.salesforce.crm.db.CursorHelper;
import com.salesforce.crm.util.AXMLog;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The SSConfig class reads configuration information from the Data database in order to determine
 * the URL endpoints for each of the web views.
 */
public class SSConfig {
    private static final Logger logger = AXMLog.getLogger(SSConfig.class);
    /**
     * No built-in map URL, so getMapUrl returns null until the table supplies one.
     */
    private static final Uri DEFAULT_MAP_URL = null;
    public static final Uri DEFAULT_HELP_URL = Uri.parse("http://www.salesforce.com/docs/en/mobile/crm/android/3_0/index.html");
    private Uri map;
    private Uri help;
    private final DatabaseManager databases;
    private BroadcastReceiver configListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadFromDb();
        }
    };
    private boolean lite;
    private String contentViewer;
    private String contentDelivery;

    public SSConfig(Context ctx, DatabaseManager mgr) {
        databases = mgr;

        // readUrl with null just returns the default, so these set the values that are kept if
        // loadFromDb finds no row.
        map = readUrl(null, DEFAULT_MAP_URL);
        help = readUrl(null, DEFAULT_HELP_URL);
        loadFromDb();

        LocalBroadcastManager.getInstance(ctx).registerReceiver(configListener,
                new IntentFilter("crm.SSCONFIG_UPDATED"));
    }

    public void onDestroy(Context ctx) {
        LocalBroadcastManager.getInstance(ctx).unregisterReceiver(configListener);
    }

    private void loadFromDb() {
        try {
            // A missing table shows up as a DatabaseException, caught below, which leaves the
            // current values in place.
            CursorHelper cursor = databases.getDataDb().query("select * from SSConfig where _id=1");
            try {
                if (cursor.moveToFirst()) {
                    // If cursor is empty, then the current values remain.
                    map = readUrl(cursor.getString("mapurl"), DEFAULT_MAP_URL);
                    help = readUrl(cursor.getString("help"), DEFAULT_HELP_URL);
                    // True only for the value 1; any other integer means false.
                    lite = cursor.getInt("mobileLite") == 1;
                    contentViewer = cursor.getString("contentViewer");
                    contentDelivery = cursor.getString("contentDelivery");
                }
            } finally {
                cursor.close();
            }
        } catch (DatabaseException ex) {
            // The config table may not exist yet.
            logger.log(Level.INFO, "couldn't load config, might not exist yet", ex);
        }
    }

    private Uri readUrl(String newUrl, Uri defaultUrl) {
        String url = newUrl == null ? null : newUrl.trim();
        if (url == null || url.length() == 0) {
            url = null;
        } else if (url.length() > 4 && !url.substring(0, 4).equalsIgnoreCase("http")) {
            url = "http://" + url;
        }
        return url != null ? Uri.parse(url) : defaultUrl;
    }

    public Uri getMapUrl() {
        return map;
    }

    public Uri getHelpUrl() {
        return help;
    }

    public boolean isMobileLite() {
        return lite;
    }

    public String getContentViewer() {
        return contentViewer;
    }

    public String getContentDelivery() {
		 return contentDelivery;
    }

}
