/*
 * Deletes a lead's recent-item entry when an update record reports the lead as converted, using
 * the recent items store from the DatabaseManager given at construction.
 */
package com.salesforce.crm.datastore;

import com.salesforce.crm.udas.MessageDispatcher;
import com.salesforce.crm.udas.Record;
import com.salesforce.crm.udas.Table;
import com.salesforce.crm.udas.TableNameHandler;

/**
 * After a lead is converted we want to delete any entries 
 * for that lead in the RecentItems Table. 
 */
public class LeadConvertCleanupHandler extends TableNameHandler {

    private final DatabaseManager databases;
    public LeadConvertCleanupHandler(DatabaseManager mgr) {
        super("SFLead");
        this.databases = mgr;
    }

    @Override
    protected boolean processRecord(MessageDispatcher dispatcher, Table table, Record record) throws Exception {
        Record.Operation opp = record.getOperation();

        // Only updates are checked, so a record of any other operation leaves recent items
        // untouched even if IsConverted is set.
        if (opp == Record.Operation.Update) {
            boolean isConv = record.boolValue("IsConverted");

            if (isConv) {
                databases.getRecentItems().deleteRecentItem(record.getId());
            }
        }

        return false;
    }
}
