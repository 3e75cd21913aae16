package com.salesforce.crm.datastore;

import com.google.common.collect.Maps;
import com.salesforce.crm.db.CursorHelper;

import java.util.Calendar;
import java.util.Map;

/**
 * Utility for keeping track of the calls we have logged. This is a local
 * cache mapping call ids to the records they were logged against; entries
 * older than NUM_MONTHS_CALLS_TO_MANAGE months are cleared.
 */
public class LoggedCalls {
    /** number of months to remember that calls were logged */
    public static final int NUM_MONTHS_CALLS_TO_MANAGE = 1;

    /**
     * Snapshot of call id to record id. Calls logged later are not seen until refresh.
     */
    private Map<Integer, String> calls;
    private DatabaseManager mgr;

    /**
     * Note that the call was logged now.
     */
    public static void loggedCall(DatabaseManager mgr, int callId, String recordId) {
        long now = System.currentTimeMillis();
        // Logging the same id again replaces its row if id is unique, so the latest record and
        // time win.
        mgr.getDataDb().execSQL("INSERT OR REPLACE INTO _LoggedCalls (id, recordId, timestamp) values (?,?,?)", callId, recordId, now);
    }

    /**
     * Removes entries that we don't need any more.
     */
    static void clearOldEntries(DatabaseManager mgr) {
        Calendar cuttoff = Calendar.getInstance();
        // With NUM_MONTHS_CALLS_TO_MANAGE at 1, rows stamped more than one month before now are
        // deleted.
        cuttoff.add(Calendar.MONTH, -NUM_MONTHS_CALLS_TO_MANAGE);

        mgr.getDataDb().execSQL("DELETE FROM _LoggedCalls where timestamp < ?", String.valueOf(cuttoff.getTimeInMillis()));
    }

    /**
     * Replaces a record id in the table with a new one.
     */
    static void updateId(DatabaseManager mgr, String oldId, String newId) {
        // Moves every logged call from oldId to newId.
        mgr.getDataDb().execSQL("Update _LoggedCalls set recordId=? where recordId=?", newId, oldId);
    }
    
    public static LoggedCalls getLoggedCalls(DatabaseManager mgr) {
        return new LoggedCalls(mgr);
    }

    private LoggedCalls(DatabaseManager mgr) {
        this.mgr = mgr;
        // Loaded in the constructor so the lookups always have a map.
        load();
    }

    public void refresh() {
        load();
    }

    private void load() {
        Map<Integer, String> res = Maps.newHashMap();
        CursorHelper cursor = mgr.getDataDb().query("select id,recordId from _LoggedCalls");
        try {
            while (cursor.moveToNext()) {
                res.put(cursor.getInt(0), cursor.getString(1));
            }
        } finally {
            cursor.close();
        }

        this.calls = res;
    }

    public boolean isCallLogged(int callId) {
        return calls.containsKey(callId);
    }

    public String recordForCall(int callId) {
        return calls.get(callId);
    }
}
