/*
 * Binds event rows from a cursor into list items and puts a date header above row 0 and above any
 * row whose start date differs from the row before it in day, month or year. Each row's start
 * calendar is cached by cursor position in rowDates. bindView fills the slot for the row it binds.
 * getDateOfRow fills a missing earlier slot by moving the shared cursor there and back.
 */
package com.salesforce.crm;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import com.salesforce.crm.datastore.SchemaConstants;
import com.salesforce.crm.db.CursorHelper;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Event list adapter that shows a date header above a row whenever its date
 * differs from the date of the previous row. The date header and all other
 * details are held in ViewHolder.
 */
public class EventListCursorAdapter extends ViewInflatorCursorAdapter
		implements SchemaConstants {

	/**
	 * Finds the header views once per inflated item, next to the four text fields of the base
	 * holder, so binding does not search the view tree each time.
	 */
	protected static class ViewHolder extends FourFieldViewHolder {
		final TextView day;
		final TextView date;
		final View dateHeader;

		ViewHolder(View container) {
			super(container);

			day = (TextView) container.findViewById(R.id.header_day);
			date = (TextView) container.findViewById(R.id.header_date);
			dateHeader = container.findViewById(R.id.header_bar);
		}
	}

	private final DateFormat timeFormat;

	/**
	 * One slot per cursor row, sized from the cursor count at construction; a null slot means that
	 * row's date has not been read yet.
	 */
	private final Calendar[] rowDates;

	public EventListCursorAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags, R.layout.scobject_list_event_item);
		timeFormat = android.text.format.DateFormat.getTimeFormat(context);
		rowDates = new Calendar[c.getCount()];
	}

	@Override
	protected Object newHolder(View v) {
		return new ViewHolder(v);
	}

	/**
	 * On a cache miss this moves the cursor to the wanted row, reads the date and then moves back
	 * to the old position, so bindView keeps reading its own row afterwards.
	 */
	private Calendar getDateOfRow(int position, CursorHelper cursor) {
		Calendar c = rowDates[position];
		if (c == null) {
			int oldPos = cursor.getPosition();
			cursor.moveToPosition(position);
			boolean allDay = cursor.getInt("IsAllDayEvent", 0) > 0;
			if (allDay) {
				c = cursor.dateValue("ActivityDate");
			} else {
				c = cursor.dateTimeValue("ListColumn__2");
			}
			if (!allDay) {
				// Setting the default zone recomputes the calendar fields for the device, so a
				// 23:30 UTC start on a UTC+2 device reads as 01:30 the next day and is grouped
				// under that date.
				c.setTimeZone(TimeZone.getDefault());
			}
			rowDates[position] = c;
			cursor.moveToPosition(oldPos);
		}
		return c;
	}

	@Override
	public void bindView(View view, Object holder, Context context, Cursor cursor) {
		CursorHelper c = (CursorHelper) cursor;

		String subject = c.getString("ListColumn__1");
		String whoId = c.getString("WhoId", null);
		String webId = c.getString("WhatId", null);
		boolean allDay = c.getInt("IsAllDayEvent", 0) > 0;
		int dur = c.getInt("DurationInMinutes", 0);

		Calendar startDate = allDay ? c.dateTimeValue("ActivityDate")
				: c.dateTimeValue("ListColumn__2");
		if (!allDay) {
			startDate.setTimeZone(TimeZone.getDefault());
		}
		// Caching the bound row lets the next row's header check find this date without moving the
		// cursor.
		rowDates[cursor.getPosition()] = startDate;

		ViewHolder vh = (ViewHolder) holder;

		// Row 0 always gets a header; every later row compares its date with the previous row's,
		// which may be read through getDateOfRow.
		boolean showHeader = cursor.getPosition() == 0
				|| !sameDate(subject, startDate,
						getDateOfRow(cursor.getPosition() - 1, c));
		vh.dateHeader.setVisibility(showHeader ? View.VISIBLE : View.GONE);
		if (showHeader) {
			vh.date.setText(DateUtils.formatDateTime(context, startDate.getTimeInMillis(),
					DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
			vh.day.setText(DateUtils.formatDateTime(context, startDate.getTimeInMillis(),
					DateUtils.FORMAT_SHOW_WEEKDAY));
		}

		vh.subject.setText(subject);
		// WhatId is shown when present, otherwise WhoId.
		vh.bottomLeft.setText(webId == null ? whoId : webId);
		if (allDay) {
			vh.topRight.setText(R.string.event_all_day);
			vh.bottomRight.setText("");
		} else {
			vh.topRight.setText(timeFormat.format(startDate.getTime()));
			// The end is a clone of the start, so the calendar cached in rowDates is not changed;
			// a 09:30 start with 90 minutes gives 11:00.
			Calendar endDate = (Calendar) startDate.clone();
			endDate.add(Calendar.MINUTE, dur);
			vh.bottomRight.setText(timeFormat.format(endDate.getTime()));
		}

		// All-day rows set bottomRight to empty, so their second line shows only when bottomLeft
		// has text.
		int v = vh.bottomRight.getText().length() == 0
				&& vh.bottomLeft.getText().length() == 0 ? View.GONE : View.VISIBLE;
		vh.listRow2.setVisibility(v);
	}

	/**
	 * Returns false at the first of day of month, month or year that differs, and true when all
	 * three match.
	 */
	private boolean sameDate(String subject, Calendar a, Calendar b) {
		int[] fields = new int[] { Calendar.DATE, Calendar.MONTH, Calendar.YEAR };
		for (int field : fields) {
			int ai = a.get(field);
			int bi = b.get(field);
			if (ai != bi) {
				return false;
			}
		}
		return true;
	}
}
