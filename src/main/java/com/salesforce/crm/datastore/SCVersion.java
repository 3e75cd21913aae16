/*
 * Read-only record of one stored version row, holding its local id, version string, user id, user
 * name and default marker.
 */
package com.salesforce.crm.datastore;

import com.salesforce.crm.db.CursorHelper;

public class SCVersion {
    final private int id;
    final private String version;
    final private String userId;
    final private String name;
    final private boolean isDefault;

    public SCVersion(CursorHelper c) {
        id = c.getInt("_id");
        version = c.getString("version");
        // The local key comes from _id, while the user id comes from the separate id column.
        userId = c.getString("id");
        name = c.getString("name");
        // Any positive _default value counts as default.
        isDefault = c.getInt("_default") > 0;
    }

    public int getId() {
        return id;
    }

    public String getVersion() {
        return version;
    }

    public String getUserId() {
        return userId;
    }

    public String getUsername() {
        return name;
    }

    public boolean isDefault() {
        return isDefault;
    }
}
