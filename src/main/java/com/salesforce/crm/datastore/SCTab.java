/*
 * Read-only view of one tab row: the constructor copies the row's id, owning application, object
 * id and name, label, shortcut, position, URL and icon, and the getters return them unchanged. The
 * icon is loaded through SCIconBase.loadIcon from the row's iconname and icon columns, in the same
 * way as SCObject.
 */
package com.salesforce.crm.datastore;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

import com.salesforce.crm.db.CursorHelper;

public class SCTab extends SCIconBase {
    final private int tabId;
    final private int applicationId;
    final private String name;
    final private int objectId;
    final private String objectName;
    final private String label;
    final private String shortcut;
    final private int order;
    final private String url;
    final private Bitmap icon;

    SCTab(AssetManager assetMgr, CursorHelper row) {
        tabId = row.getInt("_id");
        name = row.getString("name");
        // The object is kept as a raw id and name rather than resolved to an SCObject, so a tab is
        // built from the row alone, without a schema factory.
        objectId = row.getInt("object");
        objectName = row.getString("objectName");
        applicationId = row.getInt("application");
        label = row.getString("label");
        shortcut = row.getString("shortcut");
        // The tab's position comes from the _order column.
        order = row.getInt("_order");
        url = row.getString("url");
        icon = loadIcon(assetMgr, row, "iconname", "icon");
    }

    public int getOrder() {
        return order;
    }

    public int getObjectId() {
        return objectId;
    }

    public String getObjectName() {
        return objectName;
    }

    public int getTabId() {
        return tabId;
    }

    public int getApplicationId() {
        return applicationId;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public String getShortcut() {
        return shortcut;
    }

    public String getUrl() {
        return url;
    }

    public Bitmap getIcon() {
        return icon;
    }
}
