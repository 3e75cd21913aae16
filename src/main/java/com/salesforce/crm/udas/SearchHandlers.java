/*
 * Groups table handlers that the message dispatcher tries on search-related tables.
 * SDSearchHandler stores each record of an "SDSearch-<id>" table as a serialized row in
 * _SearchResults, skipping records already among the local results. SDIgnoreHandler adds no record
 * processing of its own. SSSearchResultHandler sends a local broadcast when a search record
 * reports completion. Both overridden processRecord methods always return true, so one record
 * never marks the whole table as failed in BaseTableHandler.
 */
package com.salesforce.crm.udas;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.salesforce.crm.activities.detail.SerializerUtil;
import com.salesforce.crm.datastore.DatabaseManager;
import com.salesforce.crm.datastore.InvalidSchemaReferenceException;
import com.salesforce.crm.datastore.SCObject;
import com.salesforce.crm.db.QueryHelper;

public class SearchHandlers {
	
    public static class SDSearchHandler extends TableNamePrefixHandler  {

        private static final String QUERY_SQL =
        		"SELECT count(*) from _localSearchResults where PkId=?";
        
        private static final String INSERT_SQL =
        		"INSERT OR REPLACE INTO _SearchResults (pkId, Id, searchId, name, dbrecord) " +
        		"values (?,?,?,?,?)";

        private final DatabaseManager databases;

        public SDSearchHandler(DatabaseManager mgr) {
        	super("SDSearch");
        	this.databases = mgr;
        }

        private String getSearchId(String tableName) {
        	// tableName will be of the form SDSearch-id so extract the id
        	int dash = tableName.indexOf('-');
        	// With no dash, indexOf gives -1, so the whole table name becomes the search id.
        	return tableName.substring(dash + 1);
        }
        
        @Override
        protected boolean processRecord(MessageDispatcher md, Table t, Record r) throws Exception {
        	String id = r.getId();
        	
        	// check if the record is already in the local search results, if so, ignore it
        	String searchId = getSearchId(t.getName());
        	
        	// Id 001A in table SDSearch-7 gives the key 001A-7, so the same record can be stored
        	// once for each search.
        	String pkId = id + "-" + searchId;
        	long count = QueryHelper.countQuery(databases.getDataDb(), 0L, QUERY_SQL, pkId);
        	if (count > 0) {
        		return true;
        	}
        	
        	try {
        		// Ids whose prefix maps to no known object throw here. Those records are not
        		// stored, but they still count as handled.
        		SCObject o = databases.getSchemaFactory().getSCObjectWithPrefixOrThrow(id);
        		String name = o.getNameForDbRecord(r);
        		byte[] blob = SerializerUtil.serialize(r);
        		databases.getDataDb().execSQL(INSERT_SQL, pkId, id, searchId, name, blob);
        	} catch (InvalidSchemaReferenceException ex) {
        		// Swallow it; records of unknown objects are not stored.
        	}

        	return true;
        }
    }
	
    public static class SDIgnoreHandler extends TableNameHandler {
        public SDIgnoreHandler() {
            super(MessageToken.IGNORE);
        }
    }
    
    public static class SSSearchResultHandler extends TableNameHandler {
    	
    	private final Context context;
    	
    	public SSSearchResultHandler(Context ctx) {
    		super("SSSearchResult");
    		context = ctx;
    	}

        @Override
        protected boolean processRecord(MessageDispatcher md, Table t, Record r) throws Exception {
        	// check for completed and kick off appropriate notifications
        	if (r.getStatusCode() == StatusCode.COMPLETE) {
        		// The broadcast is sent only for COMPLETE. A missing status or an unknown number
        		// makes getStatusCode return null, so nothing is sent.
        		Intent i = new Intent("crm.SEARCH_COMPLETE");
        		i.putExtra("crm.SEARCH_ID", r.getId());
        		LocalBroadcastManager.getInstance(context).sendBroadcast(i);
        	}
        	// all other status' are no-ops
            return true;
        }
    }
}
