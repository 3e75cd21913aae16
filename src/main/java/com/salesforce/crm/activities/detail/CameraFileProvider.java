package com.salesforce.crm.activities.detail;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;

/**
 * Lets the camera app write a photo into the app's private files. The capture intent carries a
 * URI of this provider with a write grant; the provider is not exported, so no other app can open
 * it without that grant.
 */
public class CameraFileProvider extends ContentProvider {
    static final String AUTHORITY = "com.salesforce.crm.camerafile";

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Opens the private file named by the URI's last segment for writing only. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(getContext().getFileStreamPath(uri.getLastPathSegment()),
                ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
