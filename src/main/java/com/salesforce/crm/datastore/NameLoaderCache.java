package com.salesforce.crm.datastore;

import com.google.common.collect.Maps;
import com.salesforce.crm.db.EasyCursor;
import com.salesforce.crm.db.QueryHelper;

import java.util.Map;

/**
 * Resolves ids to names by going to the _Name table, caching the results.
 * If there isn't a name, returns null.
 */
public class NameLoaderCache {
    /**
     * Only non-null names are cached, so ids without a name reach the db on every lookup.
     */
    private final Map<String, String> names;
    private final DatabaseManager mgr;

    /**
     * Counts loadName calls, that is, cache misses.
     */
    private int countDbRequests;

    public NameLoaderCache(DatabaseManager mgr) {
        this.mgr = mgr;
        names = Maps.newHashMap();
    }

    public String getFkName(EasyCursor cursor, String fieldName, String defaultValue) {
        // If the query already followed the foreign key, the column holds the name; otherwise it
        // holds an id to resolve.
        boolean alreadyResolved = cursor.getBoolean("ListColumn__FksFollowed");

        String val = cursor.getString(fieldName, defaultValue);

        // if it was already resolved, don't sweat the details
        if (alreadyResolved) {
            return val;
        } else { // otherwise treat the value as an id and look up its name
            return getName(val);
        }
    }

    private String getName(String id) {
        // Null or empty ids resolve to null without touching the db.
        if (id == null || id.length() == 0) {
            return null;
        }

        return lookup(id);
    }

    public String lookup(String id) {
        String name = names.get(id);
        if (name == null) {
            // try to load
            name = loadName(id);
            if (name != null) {
                names.put(id, name);
            }
        }
        return name;
    }

    public int getCountOfDbHits() {
        return countDbRequests;
    }

    private String loadName(String id) {
        this.countDbRequests++;

        return QueryHelper.stringQuery(mgr.getDataDb(), null, "select name from _Name where Id=?", id);
    }
}
