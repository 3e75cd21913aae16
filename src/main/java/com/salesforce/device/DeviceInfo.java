package com.salesforce.device;

import android.os.Build;

import java.util.HashMap;
import java.util.Map;

/**
 * Gathers basic information about the device.
 */
public class DeviceInfo {

    /**
     * Returns information about the hardware and the operating system.
     */
    public static Map<String,String> getDeviceInfo() {
        Map<String,String> info = new HashMap<String, String>();
        info.put("MANUFACTURER", Build.MANUFACTURER);
        info.put("MODEL", Build.MODEL);
        // Emulator detection rests only on the product name being "sdk" or "google_sdk". All
        // values are strings, so this flag is "1" or "0".
        info.put("IS_SIMULATOR", Build.PRODUCT.equals("sdk") || Build.PRODUCT.equals("google_sdk") ? "1" : "0");
        info.put("OS_NAME", "Android");
        info.put("OS_VERSION", Build.VERSION.RELEASE);
        return info;
    }
}
