/*
 * Wraps all tables of one message whose names start with "SF" in a single transaction on the data
 * database. The first such table opens the transaction, and postMessage marks it successful and
 * ends it. handleTable returns false for every table and stores nothing itself. reset clears the
 * state at construction, before each message and after each message.
 */
package com.salesforce.crm.datastore;

import com.salesforce.crm.udas.MessageDispatcher;
import com.salesforce.crm.udas.MessageHandler;
import com.salesforce.crm.udas.Table;
import com.salesforce.crm.udas.TableHandler;

import java.io.IOException;

public class TransactionDataMessageHandler implements MessageHandler, TableHandler {

	protected final DatabaseManager mgr;
	protected boolean startedTx;
	protected Database db;

	public TransactionDataMessageHandler(DatabaseManager mgr) {
		super();
		this.mgr = mgr;
		reset();
	}

	@Override
	public void preMessage(MessageDispatcher md) throws Exception {
		reset();
	}

	@Override
	public void postMessage(MessageDispatcher md) throws Exception {
		if(startedTx) {
			db.setTransactionSuccessful();
			db.endTransaction();
		}
		reset();
	}

	protected void reset() {
		startedTx = false;
		db = null;
	}

	protected String getTableNamePrefix() {
		return "SF";
	}

	protected Database getDb() throws IOException {
		return mgr.getDataDb();
	}

	@Override
	public boolean handleTable(MessageDispatcher md, Table t) throws Exception {
		if(!startedTx && t.getName().startsWith(getTableNamePrefix())) {
			db = getDb();
			db.beginTransaction();
			startedTx = true;
		}
		return false;
	}
}
