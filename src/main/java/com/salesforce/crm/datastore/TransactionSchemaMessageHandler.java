/*
 * Applies the same per-message transaction to "SC" tables on the writable schema database. When a
 * table named SCVersion arrives while the transaction is open, startedTx is cleared. postMessage
 * then neither commits nor ends the transaction, so it stays open after the message.
 */
package com.salesforce.crm.datastore;

import com.salesforce.crm.udas.MessageDispatcher;
import com.salesforce.crm.udas.Table;

import java.io.IOException;

/** Transactional message handler for metadata tables */
public class TransactionSchemaMessageHandler extends TransactionDataMessageHandler {

    public TransactionSchemaMessageHandler(DatabaseManager mgr) {
        super(mgr);
    }

    @Override
    protected String getTableNamePrefix() {
        return "SC";
    }

    @Override
    protected Database getDb() throws IOException {
        return mgr.getWritableSchemaDb();
    }

    @Override
    public boolean handleTable(MessageDispatcher md, Table t) throws Exception {
        boolean handled = super.handleTable(md, t);
        if (startedTx && t.getName().equals("SCVersion")) {
            // don't end the transaction in postMessage once SCVersion is seen
            startedTx = false;
        }
        return handled;
    }
}
