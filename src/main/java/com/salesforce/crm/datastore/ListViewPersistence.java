package com.salesforce.crm.datastore;

import com.salesforce.crm.db.QueryHelper;

/**
 * Manages remembered selections for User Filters in List Views.
 */
public class ListViewPersistence {
    private final DatabaseManager databases;

    public ListViewPersistence(DatabaseManager mgr) {
        databases = mgr;
    }

    /**
     * Returns the identifier of the view previously selected for a list.
     *
     * @param listName the name of the list showing this view
     * @return the stored identifier, or "_ALL" if none was stored.
     */
    public String getPersistentListNameIdentifier(String listName) {
        // "_ALL" is passed as the default when no row is stored for this list.
        return QueryHelper.stringQuery(databases.getDataDb(), "_ALL", "select identifier from _SelectedListViews where listView=?", listName);
    }

    /**
     * Remembers the view selected for a list.
     *
     * @param listName The Name of the list in the app
     * @param listViewIdentifier The unique or reference id for the listview
     */
    public void setPersistentListViewIdentifier(String listName, String listViewIdentifier) {
        // A second save for the same list replaces the stored identifier instead of adding a row,
        // provided listView is unique in the table.
        databases.getDataDb().execSQL("INSERT OR REPLACE INTO _SelectedListViews (listView, Identifier) values (?,?)", listName, listViewIdentifier);
    }
}
