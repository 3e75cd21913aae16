package com.salesforce.crm.datastore;

public interface DbNames {

    /** Do not change these values, or upgrade scripts will fail */
    String ID_COLUMN_NAME = "_id";
    String RECORD_PK = "1";

    /**
     * Various pseudo-table names that back a few special queries
     */
    String RECENT_TABLE_NAME             = "_Recent";
    /**
     * Several of these names also appear in the CREATE and upgrade statements of
     * DatabaseManagerHelperPlain.
     */
    String NAME_DENORM_TABLE_NAME        = "_Name";
    String CUSTOMVIEW_FILTER_TABLE_NAME  = "_customviewFilters";
    String PICKLIST_TABLE_NAME           = "_picklist";
    String FORM_PICKLIST_TABLE_NAME      = "_formpicklist";
    String SELECTED_LISTVIEWS_TABLE_NAME = "_SelectedListViews";
    /**
     * "_RecordCache" also appears as a literal in the V5 DROP; change both together.
     */
    String SAVE_STATUS_TABLE_NAME        = "_RecordCache";
    String FIELD_REFERENCES_TABLE_NAME   = "_fieldReferences";
    String USAGE_TRACKER_TABLE_NAME      = "_usageTracker";
    /**
     * "_Bookmarks" is also hard-coded in DATA_TABLES_V6.
     */
    String BOOKMARKS_TABLE_NAME          = "_Bookmarks";
}
