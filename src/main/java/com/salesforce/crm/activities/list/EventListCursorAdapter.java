/*
 * Binds event rows into a date-sectioned list. Each row shows a first column, a second column or
 * the related record's name, and either a start and end time or an all-day label.
 * getDateForCurrentRow gives the date for each row, and bindView receives it as activityDate. The
 * cursors passed in are cast to EasyCursor, so they must be of that type.
 */
package com.salesforce.crm.activities.list;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import com.salesforce.crm.R;
import com.salesforce.crm.datastore.DatabaseManager;
import com.salesforce.crm.datastore.FieldPaths;
import com.salesforce.crm.datastore.NameLoaderCache;
import com.salesforce.crm.datastore.SCField;
import com.salesforce.crm.datastore.SchemaConstants;
import com.salesforce.crm.db.EasyCursor;
import com.salesforce.ui.DateSectionedAdapter;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class EventListCursorAdapter extends DateSectionedAdapter implements SchemaConstants {

	/**
	 * Fields behind the two list column aliases, looked up once so they can be formatted per row.
	 */
	private final SCField col1;
	private final SCField col2;
	private final NameLoaderCache nameLoader;
	private final DateFormat timeFormat;
    /**
     * Event's fallback name, shown when the Subject column has no value.
     */
    private final String defaultSubject;

	public EventListCursorAdapter(DatabaseManager dbManager, Context context, FieldPaths cols, Cursor c, int flags) {
		super(context, c, flags);

		col1 = cols.fieldForAlias(ListViewQueryProvider.LIST_COLUMN_1);
		col2 = cols.fieldForAlias(ListViewQueryProvider.LIST_COLUMN_2);
		nameLoader = new NameLoaderCache(dbManager);
		timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        defaultSubject = dbManager.getSchemaFactory().getSCObjectNamed("Event").getDefaultNameIfNil();
	}

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final View v = super.newView(context, cursor, parent);

        // Smash the background.
        v.findViewById(R.id.four_item_table).setBackgroundResource(0);

        return v;
    }

	@Override
	protected Calendar getDateForCurrentRow(Cursor cursor) {
		EasyCursor c = (EasyCursor) cursor;
		// All-day events use the date-only ActivityDate. Timed events use ActivityDateTime moved
		// to the device's default time zone, so the section date and times are shown in local
		// time. All-day dates keep their own zone so the day does not shift.
		boolean allDay = c.getBoolean("IsAllDayEvent", false);
		Calendar calendar;
		if (allDay) {
			calendar = c.dateValue("ActivityDate");
		} else {
			calendar = c.dateTimeValue("ActivityDateTime");
		}

		if (!allDay) {
			calendar.setTimeZone(TimeZone.getDefault());
		}
		return calendar;
	}

    /**
     * Matches on column name; a null field, such as a missing column, is never the subject.
     */
    private boolean isSubject(SCField f) {
        return f != null && f.getColumnName().equals("Subject");
    }

    private CharSequence defaultForColumn(SCField col) {
         return isSubject(col) ? defaultSubject : null;
    }

    /**
     * If formatting gives null, the Subject column falls back to defaultSubject; any other column
     * stays null.
     */
    private CharSequence getFormattedValue(Cursor c, String columnAlias, SCField field) {
        CharSequence v = SCObjectListCursorAdapter.getFormattedValue(context, c, columnAlias, field, nameLoader, false);
        if (v == null) v = defaultForColumn(field);
        return v;
    }

	@Override
	protected void bindView(View view, ViewHolder vh, Context context, Cursor c, Calendar activityDate, boolean headerShowing) {
		final EasyCursor cursor = (EasyCursor) c;
		CharSequence column1Val = getFormattedValue(c, ListViewQueryProvider.LIST_COLUMN_1, col1);

        CharSequence column2Val;
        // If there is no legit list column 2, use the related to instead or who
        if (c.getColumnIndex(ListViewQueryProvider.LIST_COLUMN_2) < 0) {
            column2Val = nameLoader.getFkName(cursor, "WhatId", null);
            if (column2Val == null) {
                column2Val = nameLoader.getFkName(cursor, "WhoId", null);
            }

        } else {
            column2Val = getFormattedValue(c, ListViewQueryProvider.LIST_COLUMN_2, col2);
        }

		boolean allDay = cursor.getBoolean("IsAllDayEvent", false);
		int duration = cursor.getInt("DurationInMinutes", 0);

		vh.subject.setText(column1Val);
		vh.bottomLeft.setText(column2Val);
		if (allDay) {
			vh.topRight.setText(R.string.event_all_day);
			// Cleared explicitly because recycled row views may still hold an end time from an
			// earlier row.
			vh.bottomRight.setText("");
		} else {
			vh.topRight.setText(timeFormat.format(activityDate.getTime()));
			// The end time is the start plus DurationInMinutes, so a 09:30 start with 45 minutes
			// shows 10:15. A missing duration defaults to 0, so the end equals the start. The
			// start is cloned so activityDate itself is not changed.
			Calendar end = (Calendar) activityDate.clone();
			end.add(Calendar.MINUTE, duration);
			vh.bottomRight.setText(timeFormat.format(end.getTime()));
		}

        // If both bottom items are blank, collapse the second row so that we don't add extra white space between list rows
        int i = (vh.bottomRight.getText().length() == 0 && vh.bottomLeft.getText().length() == 0) ? View.GONE : View.VISIBLE;
        vh.listRow2.setVisibility(i);
	}


}
