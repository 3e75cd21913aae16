/*
 * Splits CursorAdapter's view creation into inflating one fixed layout and storing a subclass-made
 * holder as the view's tag, then passes that tag back to the subclass on every bind. Unless
 * newHolder is overridden the holder is null. The three-argument bindView is final, so all binding
 * goes through the holder-aware variant.
 */
package com.salesforce.ui;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.salesforce.crm.datastore.SchemaConstants;

public abstract class ViewInflatorCursorAdapter extends CursorAdapter implements SchemaConstants {
    private final LayoutInflater inf;
    private final int layoutId;
    protected final Context context;

    public ViewInflatorCursorAdapter(Context context, Cursor c, int flags, int layoutId) {
        super(context, c, flags);
        this.inf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layoutId = layoutId;
        this.context = context;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The parent supplies layout parameters, but attachToRoot is false because the list adds
        // the view itself.
        View v = this.inf.inflate(this.layoutId, parent, false);
        Object holder = newHolder(v);
        v.setTag(holder);
        return v;
    }

    /**
     * Override to cache child views; the result is stored as the view's tag and passed to each
     * bindView.
     */
    protected Object newHolder(View view) {
        return null;
    }

    @Override
    public final void bindView(View view, Context context, Cursor cursor) {
        Object holder = view.getTag();
        bindView(view, holder, context, cursor);
    }

    protected abstract void bindView(View view, Object holder, Context context, Cursor cursor);
}
