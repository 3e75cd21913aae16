/*
 * Shows task rows through the four-field base adapter, with the two list columns on the left and
 * Status over ActivityDate on the right.
 */
package com.salesforce.crm.activities.list;

import android.content.Context;
import android.database.Cursor;

import com.salesforce.crm.datastore.DatabaseManager;
import com.salesforce.crm.datastore.FieldPaths;
import com.salesforce.crm.datastore.SCField;
import com.salesforce.crm.datastore.SCField.FieldType;

public class TaskListCursorAdapter extends TwoPlusTwoCursorAdapter {

    public TaskListCursorAdapter(Context context, DatabaseManager dbm, FieldPaths columns, Cursor cursor) {
        super(context, dbm, columns, cursor, "Status", "ActivityDate");
    }

    @Override
    protected boolean useShortFormatForField(SCField field) {
        // Only Date and Datetime fields use the short format; any other type, Status included, is
        // formatted in full.
        final FieldType fieldType = field.getType();
        return fieldType == FieldType.Date || fieldType == FieldType.Datetime;
    }
}
