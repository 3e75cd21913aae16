/*
 * Background loader for the recent items list. loadInBackground runs a query joining recent
 * entries to their names, newest first and capped by a bound limit. It wraps the resulting cursor
 * in a MixedTypeCursorAdapter built with the schema factory. close releases the cursor of an
 * adapter the loader no longer needs.
 */
package com.salesforce.crm.activities.recent;

import android.content.Context;

import com.salesforce.crm.MixedTypeCursorAdapter;
import com.salesforce.crm.datastore.DatabaseManager;
import com.salesforce.crm.datastore.RecentItems;
import com.salesforce.crm.datastore.SCFactory;
import com.salesforce.crm.db.CursorHelper;
import com.salesforce.crm.util.AsyncLoader;

import java.util.Collections;
import java.util.List;

public class RecentLoader extends AsyncLoader<MixedTypeCursorAdapter> {
    /**
     * The record id is selected twice, as Id and DetailId, and ROWID is aliased to _id because
     * Android cursor adapters need a column with that name.
     */
    private static final String RECENTS_QUERY = "select r.Id Id, r.Id DetailId, n.Name name, r.ROWID AS _id from _Recent r inner join _Name n on r.Id = n.Id order by r.Timestamp desc LIMIT ?";
    private final DatabaseManager mgr;

    public RecentLoader(Context context, DatabaseManager mgr) {
        super(context);
        this.mgr = mgr;
    }

    /**
     * Subclasses can override this together with getBinds to change what is listed.
     */
    protected String getQuery() {
        return RECENTS_QUERY;
    }

    protected List<String> getBinds() {
        // This binds the LIMIT, so at most MAX_RECENT_ITEMS recent items are listed.
        return Collections.singletonList(String.valueOf(RecentItems.MAX_RECENT_ITEMS));
    }

    @Override
    public MixedTypeCursorAdapter loadInBackground() {
        // The query and its binds come from the overridable methods, so the bind list must match
        // the query's placeholders.
        final CursorHelper c = mgr.getDataDb().query(getQuery(), getBinds());
        final SCFactory sf = mgr.getSchemaFactory();
        sf.getAllObjects();
        return new MixedTypeCursorAdapter(getContext(), c, 0, sf);
    }

    @Override
    protected void close(MixedTypeCursorAdapter item) {
        // An adapter may be null, so it is checked before its cursor is released.
        if (null != item) {
            item.changeCursor(null); // close the underlying cursor
        }
    }
}
