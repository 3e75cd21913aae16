package com.salesforce.crm;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.salesforce.crm.datastore.SCObject;

public class SCObjectListActivity extends BaseActivity implements SCObjectListViewFragment.OnListItemClick {

    protected static final Uri BASE_URI = Uri.parse("com.salesforce.crm:///list");

    public static Uri uriForSCObject(String objectName) {
        return Uri.withAppendedPath(BASE_URI, objectName);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(getLayoutId());
    }

    protected int getLayoutId() {
        return R.layout.scobject_listview;
    }

    /**
     * Handles item selection in an SCObjectListActivity.
     * @param type The SCObject that should be fetched
     * @param rowId the object ID (not the PK ID) that should be loaded from the database
     */
    @Override
    public void listItemSelected(SCObject type, String rowId) {
        Uri detailUri = DetailViewActivity.uriForItem(type, rowId);
        Intent i = new Intent(this, DetailViewActivity.class);
        i.setData(detailUri);
        startActivityForResult(i, 1);
    }
}
