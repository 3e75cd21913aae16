/*
 * Wraps a ListAdapter and adds one footer row at position delegate.getCount() when showFooter is
 * set. The footer view is inflated once and reused. Observers, stable ids and enabled state pass
 * through to the delegate, except that the footer row is never enabled. View types shift up by one
 * so that the footer alone has type 0.
 */
package com.salesforce.crm;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * Delegating adapter which displays a footer view at the end.
 */
class FooterRowAdapter<T extends ListAdapter> implements ListAdapter {
	private final Context context;
	private final T delegate;
	private final int layoutId;
	private View footer;
	/**
	 * Only getCount reads this flag; the other methods treat position delegate.getCount() as the
	 * footer either way.
	 */
	private boolean showFooter;

	FooterRowAdapter(Context context, T delegate, int footerLayoutId, boolean showFooter) {
		this.context = context;
		this.delegate = delegate;
		this.layoutId = footerLayoutId;
		this.showFooter = showFooter;
	}

	boolean isShowingFooter() {
		return showFooter;
	}

	void setShowFooter(boolean showFooter) {
		this.showFooter = showFooter;
	}

	T getDelegate() {
		return delegate;
	}

	/**
	 * Inflated lazily with no parent and cached, so the same View instance is returned on every
	 * call.
	 */
	View getFooterView() {
		if (footer == null) {
			LayoutInflater li =
					(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			footer = li.inflate(layoutId, null);
		}
		return footer;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		delegate.registerDataSetObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		delegate.unregisterDataSetObserver(observer);
	}

	@Override
	public int getCount() {
		// With 5 delegate rows and the footer shown the count is 6, and the footer sits at
		// position 5.
		return delegate.getCount() + (showFooter ? 1 : 0);
	}

	@Override
	public Object getItem(int position) {
		return position == delegate.getCount() ? this : delegate.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		// The footer row reports a fixed id, and all other positions use the delegate's ids.
		return position == delegate.getCount() ? -42L : delegate.getItemId(position);
	}

	@Override
	public boolean hasStableIds() {
		return delegate.hasStableIds();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return position < delegate.getCount() ? delegate.getView(position, convertView, parent)
				: getFooterView();
	}

	@Override
	public int getItemViewType(int position) {
		// Delegate types are moved up by one so they never collide with the footer's type 0;
		// delegate type 0 becomes 1, which matches the extra type counted in getViewTypeCount.
		return position == delegate.getCount() ? 0 : delegate.getItemViewType(position) + 1;
	}

	@Override
	public int getViewTypeCount() {
		return delegate.getViewTypeCount() + 1;
	}

	@Override
	public boolean isEmpty() {
		// Always non-empty, since the footer row is present even when the delegate has no rows.
		return false;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// The footer row is never enabled as a list item, which is why areAllItemsEnabled returns
		// false.
		return position == delegate.getCount() ? false : delegate.isEnabled(position);
	}

}
