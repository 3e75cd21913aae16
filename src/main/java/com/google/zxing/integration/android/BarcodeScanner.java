/*
 * Helpers for starting the bundled capture activity and reading its reply: getIntent builds the
 * launch intent, and parseActivityResult turns a successful result's extras into an IntentResult.
 */
package com.google.zxing.integration.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.zxing.client.android.CaptureActivity;

/**
 * Builds scan intents for the embedded capture activity and parses their results.
 */
public class BarcodeScanner {
    
    private static final String BS_ACTION = "com.google.zxing.client.android.SCAN";
    
    static public Intent getIntent(Context ctx) {
        // The explicit component sends the scan to the embedded CaptureActivity rather than to any
        // other app that handles the same action.
        Intent zxingIntent = new Intent(ctx, CaptureActivity.class);
        zxingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        zxingIntent.setAction(BS_ACTION);
        return zxingIntent;
    }
    
    static public IntentResult parseActivityResult(int requestCode, int resultCode, Intent intent) {
        IntentResult result = null;
        // requestCode is not checked, so callers match it themselves; any result other than
        // RESULT_OK gives null, and on RESULT_OK the intent must be non-null.
        if (resultCode == Activity.RESULT_OK) {
            String contents = intent.getStringExtra("SCAN_RESULT");
            String formatName = intent.getStringExtra("SCAN_RESULT_FORMAT");
            byte[] rawBytes = intent.getByteArrayExtra("SCAN_RESULT_BYTES");
            int intentOrientation = intent.getIntExtra("SCAN_RESULT_ORIENTATION", Integer.MIN_VALUE);
            // Integer.MIN_VALUE is the default for a missing extra, so an absent orientation
            // becomes null rather than a number.
            Integer orientation = (intentOrientation == Integer.MIN_VALUE) ? null : intentOrientation;
            String errorCorrectionLevel = intent.getStringExtra("SCAN_RESULT_ERROR_CORRECTION_LEVEL");
            result = new IntentResult(contents, formatName, rawBytes, orientation, errorCorrectionLevel);
        }
        return result;
    }

}
