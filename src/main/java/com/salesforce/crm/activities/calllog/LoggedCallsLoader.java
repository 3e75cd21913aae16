/*
 * Loads the set of already-logged calls from the database on a background thread for
 * CallLogFragment, which uses it to tell logged calls from unlogged ones.
 */
package com.salesforce.crm.activities.calllog;

import com.salesforce.crm.datastore.DatabaseManager;
import com.salesforce.crm.datastore.LoggedCalls;
import com.salesforce.crm.util.AsyncLoader;

public class LoggedCallsLoader extends AsyncLoader<LoggedCalls> {
    private final DatabaseManager mgr;

    LoggedCallsLoader(DatabaseManager mgr) {
        super(mgr.getContext());
        this.mgr = mgr;
    }

    @Override
    public LoggedCalls loadInBackground() {
        return LoggedCalls.getLoggedCalls(mgr);
    }
}
