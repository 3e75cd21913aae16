/*
 * List row adapter for opportunities that passes Probability and Amount as the two extra columns
 * to TwoPlusTwoCursorAdapter.
 */
package com.salesforce.crm.activities.list;

import android.content.Context;
import android.database.Cursor;

import com.salesforce.crm.datastore.DatabaseManager;
import com.salesforce.crm.datastore.FieldPaths;
import com.salesforce.crm.datastore.SCField;

public class OpportunityListCursorAdapter extends TwoPlusTwoCursorAdapter {

    public OpportunityListCursorAdapter(Context context, DatabaseManager mgr, FieldPaths columns, Cursor c) {
        super(context, mgr, columns, c, "Probability", "Amount");
    }


    /**
     * Turns off short formatting for every field in this adapter.
     */
    @Override
    protected boolean useShortFormatForField(SCField f) {
        return false;
    }
}
