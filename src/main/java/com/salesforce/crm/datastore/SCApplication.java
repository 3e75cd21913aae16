/*
 * Holds one application row read from a cursor: its label, integer _id, and a logo bitmap loaded
 * once at construction through the base class.
 */
package com.salesforce.crm.datastore;

import android.graphics.Bitmap;

import com.salesforce.crm.db.CursorHelper;

public class SCApplication extends SCIconBase {

    private final String label;
    private final int appId;
    private final Bitmap icon;

    SCApplication(CursorHelper c) {
        label = c.getString("label");
        appId = c.getInt("_id");
        icon = super.loadIconFromCursor(c, "logo");
    }

    public String getLabel() {
        return label;
    }

    public int getApplicationId() {
        return appId;
    }

    public Bitmap getIcon() {
        return icon;
    }
}
