package com.salesforce.device;

import android.content.Context;
import android.content.SharedPreferences;

import com.salesforce.crm.transport.Encryption;
import com.salesforce.crm.util.Base64;

import java.util.UUID;

/**
 * Generates and persists device ids. Once the device id is generated, its value is stored
 * encrypted in the private preferences storage of this application.
 */
public class DeviceId {

    /**
     * Keys for the preferences file and for the encrypted id entry in it. The older plain id entry
     * also uses the key "DeviceId".
     */
    private static final String PREF_NAME = "DeviceId";
    private static final String PREF_NAME_ENC = "devId";
    private static String id;

    /**
     * Returns the device id. If the device id was not generated so far this method also
     * generates it.
     */
    public synchronized static String getDeviceId(Context ctx) {
        // Cached for the life of the process. The method is synchronized, so a second caller waits
        // and then gets the stored id instead of generating another.
        if (id != null) {
            return id;
        }

        SharedPreferences prefs = ctx.getSharedPreferences(PREF_NAME, 0);
        // Runs once per install. An existing plain id is carried over, or else a new random UUID
        // is used, and the plain entry is removed in the same commit.
        if (!prefs.contains(PREF_NAME_ENC)) {
            // Migrate the Id from the plain entry to the encrypted one
            String deviceId = prefs.getString(PREF_NAME, UUID.randomUUID().toString());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(PREF_NAME_ENC, Encryption.encryptPassword(deviceId, getKey(), true));
            editor.remove(PREF_NAME);
            editor.commit();
        }

        // Even right after migration the id is read back from preferences, so the cached value
        // matches what was stored.
        id = Encryption.decryptPassword(prefs.getString(PREF_NAME_ENC, null), getKey(), true);
        return id;
    }

    private static byte[] getKey() {
        return Base64.decode("REPLACE_WITH_BASE64_KEY".toCharArray());
    }
}
