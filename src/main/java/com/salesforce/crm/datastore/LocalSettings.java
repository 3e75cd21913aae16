package com.salesforce.crm.datastore;

import com.google.common.collect.Maps;
import com.salesforce.crm.db.CursorHelper;
import com.salesforce.crm.util.AXMLog;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Just a little wrapper around reading/writing to the _LocalSettings table.
 */
public class LocalSettings implements ReadOAuthInfo {
    private static final Logger logger = AXMLog.getLogger(LocalSettings.class);

    public enum SettingName {
        OAuthToken, OAuthSecret, OAuthLogin, OAuthPage, SyncInterval
    };

    private final DatabaseManager databases;
    /**
     * Null until the first read and again after flushCache. Access is guarded by this object's
     * lock.
     */
    private Map<SettingName, String> cached;

    LocalSettings(DatabaseManager mgr) {
        this.databases = mgr;
    }

    /**
     * Replaces the whole cache. Rows whose _id is not a SettingName are logged and skipped, so
     * unknown keys never stop loading.
     */
    private void load() {
        // read all settings at once into an in-memory cache
        CursorHelper cursor = databases.getDataDb().query("select _id, val from _LocalSettings");
        Map<SettingName, String> values = Maps.newHashMap();
        try {
            while (cursor.moveToNext()) {
                try {
                    values.put(SettingName.valueOf(cursor.getString(0)), cursor.getString(1));
                } catch (IllegalArgumentException e) {
                    logger.log(Level.WARNING, "Local setting with key '" + cursor.getString(0) + "' doesn't have entry in SettingName", e);
                }
            }
        } finally {
            cursor.close();
        }

        // Assigned only after the cursor is fully read, so a failure while reading leaves the
        // previous cache in place.
        this.cached = values;
    }

    /**
     * Flush the cache on local settings, so the next read goes to the db.
     */
    public synchronized void flushCache() {
        cached = null;
    }

    /**
     * Reads a locally cached setting
     *
     * @return the value or null if it doesn't exist in the db.
     */
    public synchronized String getValue(SettingName settingName) {
        if (cached == null) {
            load();
        }
        return cached.get(settingName);
    }

    /**
     * Stores the value in the local db
     *
     * @param settingName the name of the setting
     * @param val the value to store INSERT OR REPLACE.
     */
    public synchronized void setValue(SettingName settingName, String val) {
        // The name is stored as its enum constant name, matching the SettingName.valueOf lookup in
        // load.
        databases.getDataDb().execSQL("INSERT OR REPLACE INTO _LocalSettings (_id, val) values(?,?)", settingName.toString(), val);

        // keep the cache in step instead of flushing it
        if (cached != null) {
            cached.put(settingName, val);
        }
    }

    /**
     * Copy the OAuth info in bulk.
     */
    public synchronized void copyOAuthSettings(ReadOAuthInfo src) {
        Database dbInstance = databases.getDataDb();
        // All four writes share one transaction so the OAuth settings are stored together. Each
        // write also updates the cache.
        dbInstance.beginTransaction();
        setValue(SettingName.OAuthToken, src.getOAuthToken());
        setValue(SettingName.OAuthSecret, src.getOAuthSecret());
        setValue(SettingName.OAuthLogin, src.getOAuthLogin(false));
        setValue(SettingName.OAuthPage, src.getOAuthPage());
        dbInstance.setTransactionSuccessful();
        dbInstance.endTransaction();
    }

    @Override
    public String getOAuthToken() {
        return getValue(SettingName.OAuthToken);
    }

    @Override
    public String getOAuthSecret() {
        return getValue(SettingName.OAuthSecret);
    }

    @Override
    public String getOAuthLogin(boolean barfIfNull) {
        String v = getValue(SettingName.OAuthLogin);
        // A null may come from a stale cache, so the table is reloaded once before throwing.
        if (v == null && barfIfNull) {
            logger.log(Level.WARNING, "OAuthLogin is null in LocalSettings, but shouldn't be, flushing cache and re-trying");
            flushCache();
            v = getValue(SettingName.OAuthLogin);
        }

        if (v == null && barfIfNull) {
            throw new RuntimeException("OAuthLogin is unexpectedly null in LocalSettings");
        }
        return v;
    }

    @Override
    public String getOAuthPage() {
        return getValue(SettingName.OAuthPage);
    }

    /**
     * Returns the sync interval to use or defInterval if there is not one
     * currently configured
     *
     * @param defInterval the default sync interval
     * @return returns the value stored in the db or defInterval, if it was never
     *         initialized.
     */
    public int getSyncInterval(int defInterval) {
        String interval = getValue(SettingName.SyncInterval);
        // Stored as a decimal string by setSyncInterval. A non-numeric value makes Integer.valueOf
        // throw NumberFormatException.
        return interval != null ? Integer.valueOf(interval) : defInterval;
    }

    public void setSyncInterval(int interval) {
        setValue(SettingName.SyncInterval, String.valueOf(interval));
    }
}
