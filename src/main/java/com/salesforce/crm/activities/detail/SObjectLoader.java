/*
 * Loads one record by id in the background and wraps either the record or the exception that
 * stopped it in an SObjectLoaderResult, instead of throwing. When the id is not in the local data
 * table, it falls back to a cached search result and copies that into local storage. Person
 * contacts are replaced by their person account. When built with reloadOnChange, it watches the
 * loaded record's content URI so that a change forces a reload, and it drops that watch on reset.
 */
package com.salesforce.crm.activities.detail;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.Loader;

import com.salesforce.crm.Actions;
import com.salesforce.crm.datastore.DatabaseManager;
import com.salesforce.crm.datastore.NoSuchRowException;
import com.salesforce.crm.datastore.SCObject;
import com.salesforce.crm.datastore.SObject;
import com.salesforce.crm.datastore.StandardObject;
import com.salesforce.crm.db.CursorHelper;
import com.salesforce.crm.udas.ITransportService;
import com.salesforce.crm.udas.Record;
import com.salesforce.crm.util.AXMLog;
import com.salesforce.crm.util.AsyncLoader;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SObjectLoader extends AsyncLoader<SObjectLoaderResult> {

    private static final Logger logger = AXMLog.getLogger(SObjectLoader.class);
    private final String recordId;
    private final ITransportService transport;
    private final DatabaseManager databases;
    /**
     * Null when reloadOnChange is false; both the registration and onReset check for that.
     */
    private final Loader<SObjectLoaderResult>.ForceLoadContentObserver observer;

    public SObjectLoader(Context ctx, String recordId, ITransportService transport, boolean reloadOnChange) {
        super(ctx);
        this.recordId = recordId;
        this.transport = transport;
        this.databases = transport.getDatabaseManager();
        this.observer = reloadOnChange ? new Loader.ForceLoadContentObserver() : null;
    }

    @Override
    protected void onReset() {
        super.onReset();
        if (observer != null) {
            databases.getContext().getContentResolver().unregisterContentObserver(observer);
        }
    }

    @Override
    public SObjectLoaderResult loadInBackground() {
        try {
            // The object type comes from the id's key prefix; an unknown prefix throws and ends up
            // as an error result.
            SCObject scobject = databases.getSchemaFactory().getSCObjectWithPrefixOrThrow(recordId);
            SObject row;
            try  {
                //Only the first 18 characters of the record id are used for the lookup.
                row =  SObject.makeSObject(databases, recordId.substring(0, 18), scobject);
            } catch (NoSuchRowException ex) {
                //This could be a record from the search results
                row = tryLoadSearchResult(recordId, scobject);
                // When the fallback also fails, the lookup's own exception is rethrown, so the
                // caller sees why the record was missing.
                if (row == null) {
                    throw ex; // bubble up original exception - don't "eat" this error.
                }
            }
            // If the account cannot be loaded, the error is only logged and the contact row is
            // kept.
            if (scobject.isObject(StandardObject.Contact) && row.isPersonContact()) {
                try {
                    SCObject acc = databases.getSchemaFactory().getSCObjectNamedOrThrow("Account");
                    row = SObject.makeSObject(databases, row.getComplimentPersonRecordId(), acc);
                } catch (Exception ex) {
                    DetailFragment.logger.log(Level.INFO, "Unable to swizzle to person-account from person-contact " + recordId, ex);
                }
            }
            // Runs on the final row, which may be the person account.
            row.detailViewWasShown();
            //Let subclasses do additional background work on the row
            row = addtionalBackgroundProcessing(row);

            // Watches only this exact row URI, not its descendants. The URI is built from the row
            // actually returned, so after the person swap it points at the account.
            if (observer != null) {
                Uri rowUri = Uri.withAppendedPath(Actions.BASE_SFDC_URI, row.getSCObject().getPrefix() + "/" + row.getPrimaryId());
                databases.getContext().getContentResolver().registerContentObserver(rowUri, false, observer);
            }
            return new SObjectLoaderResult(row);
        } catch (Exception ex) {
            // Every failure, including a rethrown lookup error or an id too short for the
            // 18-character substring, becomes a result that carries the exception.
            return new SObjectLoaderResult(ex);
        }
    }

    /**
     * Hook for subclasses to do additional processing of the loaded row in the background.
     * @param row the loaded row
     * @return the row to deliver as the result
     */
    protected SObject addtionalBackgroundProcessing(SObject row) {
        return row;
    }

    /**
     * Finds a cached search row by pkId and deserializes its stored Record. It then builds an
     * SObject from it, inserts a copy into the local table as an Add operation and marks it
     * through the transport. Any failure is logged and yields null, and the cursor is closed on
     * every path.
     */
    private SObject tryLoadSearchResult(String searchPkId, SCObject type) {
        CursorHelper c = databases.getDataDb().query("select id,dbrecord from _SearchResults where pkId=?", searchPkId);
        try {
            // No cached search row exists for this id.
            if (!c.moveToFirst()) {
                return null;
            }
            Record r = SerializerUtil.deserializeRecord(c, "dbrecord");
            SObject object = SObject.makeSObject(databases, r.getId(), type, null, r, false);
            Record local = new Record(object.getPrimaryId(), Record.Operation.Add, r.cloneFields());
            transport.getEditFacade().insertLocalRecord(object.getSCObject().getTableName(), local);
            transport.markRecord(object.getPrimaryId(), null);
            return object;
        } catch (IOException ex) {
            logger.log(Level.WARNING, "Unable to de-serialize Record from _SearchResults for pkId:" + searchPkId, ex);
            return null;
        } catch (ClassNotFoundException ex) {
            logger.log(Level.WARNING, "Unable to de-serialize Record from _SearchResults for pkId:" + searchPkId, ex);
            return null;
        } catch (NoSuchRowException e) {
            logger.log(Level.WARNING, "Unable to construct SObject from Record", e);
            return null;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Unable to copy record from _SearchResults to data table for pkId:" + searchPkId, ex);
            return null;
        } finally {
            c.close();
        }
    }
}
