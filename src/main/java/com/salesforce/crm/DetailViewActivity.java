/*
 * Builds intents that open the detail screen for one record and shows the detail layout. The
 * record's type name and id travel in the intent's data URI, not in extras.
 */
package com.salesforce.crm;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.salesforce.crm.datastore.SCObject;
import com.salesforce.crm.datastore.SObject;

/**
 * Detail viewer for a "type" of object.
 */
public class DetailViewActivity extends BaseActivity {

    private static final Uri BASE = Uri.parse("com.salesforce.crm:///detail");

    public static Uri uriForItem(SCObject sobjectType, String recordId) {
        return Uri.withAppendedPath(BASE, sobjectType.getName() + "/" + recordId);
    }

    public static Intent intentForItem(Context ctx, SCObject sobjectType, String recordId) {
        Uri uri = uriForItem(sobjectType, recordId);
        Intent intent = new Intent(ctx, DetailViewActivity.class);
        intent.setData(uri);
        return intent;
    }

    public static Intent intentForItem(Context ctx, SObject value) {
        return intentForItem(ctx, value.getSCObject(), value.getPrimaryId());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail_view);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
