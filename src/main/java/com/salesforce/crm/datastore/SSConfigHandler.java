/*
 * Stores synced rows of the SSConfig table in the data database and tells local listeners when the
 * config row changes. Only the record with Id "1" is passed on to the base handler; after it
 * succeeds, a "crm.SSCONFIG_UPDATED" broadcast goes out.
 */
package com.salesforce.crm.datastore;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.common.collect.Lists;
import com.salesforce.crm.udas.MessageDispatcher;
import com.salesforce.crm.udas.Record;
import com.salesforce.crm.udas.Table;

import java.io.IOException;

/**
 * Handles the SSConfig table and broadcasts when its config record (Id "1") was updated.
 */
@SuppressWarnings("boxing")
public class SSConfigHandler extends SchemaHandlerBase
{
    public SSConfigHandler(DatabaseManager databases)
    {
        super(databases, "SSConfig", Lists.newArrayList(
                new PkField(),
                new FieldImpl("mapurl", ColumnType.TEXT),
                new FieldImpl("help", ColumnType.TEXT),
                new FieldImpl("mobileLite", ColumnType.INTEGER),
                new FieldImpl("contentDelivery", ColumnType.TEXT),
                new FieldImpl("contentViewer", ColumnType.TEXT)
        ));
    }

    @Override
    protected Database getDatabase() throws IOException
    {
        Database db = databases.getDataDb();
        // The data database is passed through initializeDatabase before the base handler gets it.
        initializeDatabase(db);
        return db;
    }

    @Override
    protected boolean processRecord(MessageDispatcher md, Table t, Record r) throws Exception
    {
        boolean ok = true;
        // Records with any other id are skipped without being stored, yet still reported as
        // processed, because ok stays true.
        if (r.getId().equals("1"))
        {
            ok = super.processRecord(md, t, r);
            // The broadcast is sent only when the base handler returns true.
            if (ok)
            {
                Context ctx = databases.getContext();
                LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("crm.SSCONFIG_UPDATED"));
            }
        }
        return ok;
    }

}
