/*
 * Adapts a cursor of dated rows into a list where a date header appears above a row whose day
 * differs from the row before it. Each row's date comes from the subclass through
 * getDateForCurrentRow and is cached per position in an array sized to the cursor's row count,
 * which swapCursor rebuilds. bindView compares a row's date with the previous row's, fills in the
 * day and date text when a header shows, then hands off to the subclass's six-argument bindView.
 * Headers depend only on neighbouring rows, so rows of one day share a single header only when the
 * cursor keeps them consecutive.
 */
package com.salesforce.ui;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import com.salesforce.crm.R;

import java.util.Calendar;
import java.util.TimeZone;

public abstract class DateSectionedAdapter  extends ViewInflatorCursorAdapter {

    /**
     * Cache indexed by cursor position; a null entry means that row's date has not been read yet.
     */
    private Calendar[] rowDates;

    public DateSectionedAdapter(Context context, Cursor c, int flags) {
        this(context, c, flags, R.layout.scobject_list_event_item);
    }

    public DateSectionedAdapter(Context context, Cursor c, int flags, int layoutId) {
        super(context, c, flags, layoutId);
        // The cursor must be non-null here, since its row count sizes the cache.
        this.rowDates = new Calendar[c.getCount()];
    }

    protected Calendar getDateOfRow(int position, Cursor cursor) {
        Calendar cached = this.rowDates[position];
        if (cached == null) {
            // The cursor is moved temporarily and then restored because bindView is reading the
            // row at its current position; without the restore, the subclass would bind data from
            // the wrong row.
            int oldPos = cursor.getPosition();
            cursor.moveToPosition(position);
            Calendar theDate = getDateForCurrentRow(cursor);
            this.rowDates[position] = theDate;
            cursor.moveToPosition(oldPos);
            cached = theDate;
        }
        return cached;
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        // A null cursor leaves the old cache in place; a new cursor gets an empty cache so dates
        // from the previous data are not reused.
        if (newCursor != null) {
            this.rowDates = new Calendar[newCursor.getCount()];
        }
        return super.swapCursor(newCursor);
    }



    @Override
    protected Object newHolder(View view) {
        return new ViewHolder(view);
    }

    @Override
    public void bindView(View view, Object holder, Context context, Cursor cursor) {
        ViewHolder h = (ViewHolder) holder;
        Calendar date = getDateOfRow(cursor.getPosition(), cursor);
        boolean showHeader = true;
        // The first row always gets a header since there is no previous row to compare.
        if (cursor.getPosition() != 0) {
            Calendar prevDate = getDateOfRow(cursor.getPosition() - 1, cursor);
            if (sameDate(date, prevDate)) {
                showHeader = false;
            }
        }
        h.dateHeader.setVisibility(showHeader ? View.VISIBLE : View.GONE);
        if (showHeader) {
            int dayFlags = DateUtils.FORMAT_SHOW_WEEKDAY;
            int dateFlags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR;
            // Dates held in GMT are formatted as UTC so they do not shift: a midnight GMT value
            // shown in a zone eight hours behind would otherwise display the previous day.
            if (date.getTimeZone().equals(TimeZone.getTimeZone("GMT"))) {
                dayFlags |= DateUtils.FORMAT_UTC;
                dateFlags |= DateUtils.FORMAT_UTC;
            }

            h.date.setText(DateUtils.formatDateTime(context, date.getTimeInMillis(), dateFlags));
            h.day.setText(DateUtils.formatDateTime(context, date.getTimeInMillis(), dayFlags));
        }
        bindView(view, h, context, cursor, date, showHeader);
    }

    protected boolean sameDate(Calendar a, Calendar b) {
        boolean sameDate = true;
        // Only day, month and year are compared, each read in its own calendar's time zone; two
        // times at different hours of one day count as the same date.
        int[] dateFields = { Calendar.DAY_OF_MONTH, Calendar.MONTH, Calendar.YEAR };
        for (int df : dateFields) {
            int af = a.get(df);
            int bf = b.get(df);
            if (af != bf) {
                sameDate = false;
                break;
            }
        }
        return sameDate;
    }

    /**
     * Subclass hook given the row's cached date and whether a header is shown above it.
     */
    protected abstract void bindView(View view, ViewHolder holder, Context context, Cursor cursor, Calendar date, boolean showHeader);


    /**
     * @return the date of the row the cursor is currently positioned on
     */
    protected abstract Calendar getDateForCurrentRow(Cursor cursor);

    /**
     * Adds the date header bar and its day and date text views to the four-field row holder.
     */
    public static class ViewHolder extends FourFieldViewHolder {
        public final TextView day;
        public final TextView date;
        public final View dateHeader;

        protected ViewHolder(View container) {
            super(container);
            this.day = (TextView)container.findViewById(R.id.header_day);
            this.date = (TextView)container.findViewById(R.id.header_date);
            this.dateHeader = container.findViewById(R.id.header_bar);
        }
    }
}
