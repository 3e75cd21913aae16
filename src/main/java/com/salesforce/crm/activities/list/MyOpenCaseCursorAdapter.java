/*
 * List row adapter for open cases that passes CaseNumber and ContactId as the two extra columns to
 * TwoPlusTwoCursorAdapter.
 */
package com.salesforce.crm.activities.list;

import android.content.Context;
import android.database.Cursor;

import com.salesforce.crm.datastore.DatabaseManager;
import com.salesforce.crm.datastore.FieldPaths;

public class MyOpenCaseCursorAdapter extends TwoPlusTwoCursorAdapter {

    public MyOpenCaseCursorAdapter(Context context, DatabaseManager mgr, FieldPaths cols, Cursor cursor) {
        super(context, mgr, cols, cursor, "CaseNumber", "ContactId");
    }
}
