package com.salesforce.crm.activities.search;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * Tiny ListAdapter that chains another ListAdapter and appends a footer row.  If the footer
 * is hidden, then it's pass-through.
 */
public class FooterRowAdapter<T extends ListAdapter> extends BaseAdapter implements ListAdapter {

    private final Context context;
    private final T delegate;
    private final int layoutId;
    private View footer;
    private boolean showFooter;

    public FooterRowAdapter(Context ctx, T delegate, int footerLayoutId, boolean showFooter) {
        this.context = ctx;
        this.delegate = delegate;
        this.layoutId = footerLayoutId;
        this.showFooter = showFooter;

        // The delegate might need to notify that its list data has changed.  We're here to say that
        // our composed entity also changed.
        delegate.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                FooterRowAdapter.this.notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                FooterRowAdapter.this.notifyDataSetInvalidated();
            }
        });
    }

    boolean isShowingFooter() {
        return showFooter;
    }

    public void setShowFooter(boolean s) {
        // Observers are notified only when the flag actually changes.
        if (showFooter != s) {
            showFooter = s;
            notifyDataSetChanged();
        }
    }

    T getDelegate() { return delegate; }

    /**
     * Caches and gets the footer view on demand.  Use together with the delegate adapter's view as needed and desired.
     * @return  The cached footer view, or a new one.
     */
    public View getFooterView() {
        if (footer == null) {
            LayoutInflater inf = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With a null parent, the footer is inflated without the list's layout params.
            footer = inf.inflate(layoutId, null);
        }
        return footer;
    }

    @Override
    public int getCount() {
        int count = delegate.getCount();
        return count + (showFooter ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        // Only a position equal to the delegate's count can be the footer. When the footer is
        // hidden, getCount never reaches that position.
        return position != delegate.getCount() ? delegate.getItem(position) : this;  // the footer row returns this adapter as a place-holder
    }

    @Override
    public long getItemId(int position) {
        // -42 is an arbitrary id for the footer row.
        return position == delegate.getCount() ? -42L : delegate.getItemId(position);  // anything is just a placeholder value
    }

    @Override
    public boolean hasStableIds() {
        return delegate.hasStableIds();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return position < delegate.getCount() ? delegate.getView(position, convertView, parent) : getFooterView();
    }

    @Override
    public int getItemViewType(int position) {
        // Delegate view types are shifted up by one so 0 belongs to the footer. For example,
        // delegate types 0 and 1 become 1 and 2, and getViewTypeCount reports 3.
        return position == delegate.getCount() ? 0 : delegate.getItemViewType(position) + 1;  // reserve default zero for the footer
    }

    @Override
    public int getViewTypeCount() {
        return delegate.getViewTypeCount() + 1;
    }

    @Override
    public boolean isEmpty() {
        // Always reports non-empty, even with an empty delegate and a hidden footer.
        return false;
    }

    @Override public boolean areAllItemsEnabled() { return false; }

    @Override
    public boolean isEnabled(int position) {
        // The footer row is never selectable.
        return position == delegate.getCount() ? false : delegate.isEnabled(position);
    }
}
