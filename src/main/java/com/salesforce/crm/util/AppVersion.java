/*
 * Reads the installed app's version name and version code from PackageManager and holds them as an
 * immutable pair.
 */
package com.salesforce.crm.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppVersion {
    private final String name;
    private final int code;

    private AppVersion(String versionName, int versionCode) {
        this.name = versionName;
        this.code = versionCode;
    }

    public String getName() {
        return name;
    }

    public int getCode() {
        return code;
    }

    public static AppVersion getVersion(Context ctx) {
        // Defaults returned when the app's own package can't be looked up: name "Unknown" and
        // build 1.
        String clientVersion = "Unknown";
        int clientBuild = 1;

        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // PackageInfo.versionName is null when the manifest sets no version name.
            clientVersion = pi.versionName;
            clientBuild = pi.versionCode;
        } catch (PackageManager.NameNotFoundException unusedException) {
            // fall back to the default values above
        }

        return new AppVersion(clientVersion, clientBuild);
    }
}
