/*
 * Shows a lead list in which rows whose IsUnreadByOwner flag is true get bold column text and a
 * visible icon. The formatting hook and bindView both read that same flag for the current row. The
 * custom holder adds the icon view to the base holder, and newHolder supplies it so that bindView
 * can cast the holder back.
 */
package com.salesforce.crm.activities.list;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;

import com.salesforce.crm.R;
import com.salesforce.crm.datastore.DatabaseManager;
import com.salesforce.crm.datastore.FieldPaths;
import com.salesforce.crm.db.EasyCursor;

/**
 * Adapter to display Leads list. Special formatting shows leads that are unread by owner in bold,
 * with an "unread" icon.
 */
public class UnreadLeadsCursorAdapter extends SCObjectListCursorAdapter {

    public UnreadLeadsCursorAdapter(Context context, DatabaseManager dbm, FieldPaths columns, Cursor c) {
        super(context, dbm, columns, c, R.layout.lead_list_item);
    }
    
    @Override
    protected Object newHolder(View view) {
        return new LeadViewHolder(view);
    }

    private boolean isUnread(Cursor c) {
        // Casts to EasyCursor, so the adapter only works with cursors of that type; any other
        // cursor throws ClassCastException. The second argument, false, is the fallback handed to
        // getBoolean.
        return ((EasyCursor) c).getBoolean("IsUnreadByOwner", false);
    }

    @Override
    protected CharSequence getFormattedValue(Cursor cursor, boolean column1) {
        // A null value is passed through unchanged, since there is nothing to style.
        CharSequence val = super.getFormattedValue(cursor, column1);

        // If the record is unread by owner, make it bold.
        if (val != null && isUnread(cursor)) {
            SpannableString s = new SpannableString(val);
            // The span covers the whole text from index 0 to its length; a five-character name is
            // spanned 0 to 5.
            s.setSpan(new StyleSpan(Typeface.BOLD), 0, val.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            return s;
        } else {
            return val;
        }
    }

    @Override
    protected void bindView(View v, Object rawHolder, Context context, Cursor c) {
        super.bindView(v, rawHolder, context, c);
        LeadViewHolder holder = (LeadViewHolder) rawHolder;

        // INVISIBLE rather than GONE keeps the icon's space, so read and unread rows keep the same
        // layout.
        holder.image.setVisibility(isUnread(c) ? View.VISIBLE : View.INVISIBLE);
    }

    protected static class LeadViewHolder extends SCObjectListCursorAdapter.Holder {
        final ImageView image;

        LeadViewHolder(View v) {
            super(v);
            // The lead_list_item layout must contain item_icon, or image is null and bindView
            // fails.
            image = (ImageView) v.findViewById(R.id.item_icon);
        }
    }
}
