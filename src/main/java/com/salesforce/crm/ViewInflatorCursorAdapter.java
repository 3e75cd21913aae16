package com.salesforce.crm;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.salesforce.crm.datastore.SchemaConstants;

/**
 * This class manages the details of inflating template views and finding their children. It is intended to be used
 * in place of the stock SimpleCursorAdapter.
 *
 * You just need to inherit this class, pass in the layout ID and when a CursorLoader notifies of new data
 * just implement bindView(view,holder,context,cursor).
 * You should avoid caching fields in the holder that would not remain valid for the life of the cursor. For example,
 * if you had a TEXT field such as country_code that you had created as an index for quick sectionization, it would
 * be invalid when the cursor changed. However building an AlphabetIndexer from the country_code should not be a
 * problem.
 *
 */
abstract class ViewInflatorCursorAdapter extends CursorAdapter implements SchemaConstants {
    private final LayoutInflater inf;
    private final int layoutId;

    public ViewInflatorCursorAdapter(Context context, Cursor c, int flags, int layoutId) {
        super(context, c, flags);
        inf = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layoutId = layoutId;
    }

    // Inflates the view and tags it with the newly created holder
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
      final View v = inf.inflate(this.layoutId, null);
      // Inflate our holder for this view
      v.setTag(newHolder(v));
      return v;
    }

    /**
     * Call back to create a ViewHolder object. It is not required that you create a holder; by
     * default it returns null indicating that no holder is created.
     *
     * @param v The view.
     * @return The holder object, or null if no holder is needed
     */
    protected Object newHolder(View v) { return null; }

    /**
     * We override the framework method and replace with a more specific implementation that takes
     * the holder.
     * @param view The view of the cursor row.
     * @param ctx The context where the view is running
     * @param cursor The data value of the current row
     */
    @Override
    public final void bindView(View view, Context ctx, Cursor cursor) {
        bindView(view, view.getTag(), ctx, cursor);
    }

    /**
     * Bind the view and its children to the specified holder and cursor
     * @param view The view being bound
     * @param viewHolder The holder as returned by newHolder. If no holder was returned by newHolder, this parameter is null.
     * @param context The context, same as in bindView
     * @param cursor The cursor (also provided as parameter in bindView)
     */
    protected abstract void bindView(View view, Object viewHolder, Context context, Cursor cursor);

    /**
     * Default view holder that has room for 4 fields.
     *
     */
    protected static class FourFieldViewHolder {
        final TextView subject;
        final TextView bottomLeft;
        final TextView topRight;
        final TextView bottomRight;
        final View listRow2;

        FourFieldViewHolder(View container) {
            subject = (TextView) container.findViewById(android.R.id.text1);
            bottomLeft = (TextView) container.findViewById(android.R.id.text2);
            topRight = (TextView) container.findViewById(R.id.text1_right);
            bottomRight = (TextView) container.findViewById(R.id.text2_right);
            listRow2 = container.findViewById(R.id.list_row_2);
        }
    }

}
