/*
 * Binds each cursor row into the mixed_list_item layout, showing the ListColumn__1 text in bold
 * with a visible dot icon when ListColumn__2 is true, and plain text with a hidden icon otherwise.
 * ViewInflatorCursorAdapter inflates each row, attaches the ViewHolder made by newHolder, and
 * hands that holder back to bindView. An AlphabetIndexer over ListColumn__Sort backs the
 * SectionIndexer methods and is rebuilt in the constructor and on every swapCursor, so section
 * lookups follow the cursor now shown.
 */
package com.salesforce.crm;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.AlphabetIndexer;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.salesforce.crm.db.CursorHelper;

/**
 * This CursorAdapter adds support for displaying unread leads in bold.
 *
 */
public class UnreadLeadsCursorAdapter extends ViewInflatorCursorAdapter implements SectionIndexer {
    /**
     * Built over the current cursor's sort column, and replaced rather than updated whenever the
     * cursor is swapped.
     */
    private AlphabetIndexer idx;

    public UnreadLeadsCursorAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags, R.layout.mixed_list_item);
        createIndexer(c);
    }

    @Override
    protected Object newHolder(View v) {
        return new ViewHolder(v);
    }

    @Override
    protected void bindView(View view, Object viewHolder, Context context, Cursor cursor) {
        ViewHolder h = (ViewHolder)viewHolder;
        // The cast requires the adapter to be fed a CursorHelper, which supplies the by-name
        // getString and boolValue used below.
        CursorHelper c = (CursorHelper)cursor;

        // Insert text
        CharSequence txt = c.getString("ListColumn__1");
        boolean isUnread = c.boolValue("ListColumn__2");
        if (isUnread) {
            SpannableString spannable = new SpannableString(txt);
            spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, txt.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            txt = spannable;
        }

        h.text.setText(txt);
        // INVISIBLE rather than GONE keeps the icon's space, so text lines up the same in read and
        // unread rows.
        h.image.setVisibility(isUnread? View.VISIBLE : View.INVISIBLE);
    }

    private void createIndexer(Cursor c) {
        // Column 0 is only used when there is no cursor to look a column up in.
        int sortColumn = 0;
        if (c != null) {
            sortColumn = c.getColumnIndexOrThrow("ListColumn__Sort");
        }
        // The alphabet gives 27 sections: a leading blank one, then A to Z.
        idx = new AlphabetIndexer(c, sortColumn, " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        Cursor old = super.swapCursor(newCursor);
        // The indexer is rebuilt after the swap so it reads the new cursor, not the old one
        // returned to the caller.
        createIndexer(newCursor);
        return old;
    }

    @Override
    public Object[] getSections() {
        return idx.getSections();
    }

    @Override
    public int getPositionForSection(int section) {
        return idx.getPositionForSection(section);
    }

    @Override
    public int getSectionForPosition(int position) {
        return idx.getSectionForPosition(position);
    }

    protected static class ViewHolder {
        final TextView text;
        final ImageView image;

        ViewHolder(View v) {
            text = (TextView) v.findViewById(android.R.id.text1);
            image = (ImageView) v.findViewById(R.id.item_icon);
            // The dot drawable is set once per inflated row; bindView only toggles its visibility.
            image.setImageResource(R.drawable.ic_text_dot);
        }
    }
}
