/*
 * Keeps the layout items of one detail section and gives a list the subset that is visible.
 * allItems holds every added item, and a BitSet marks hidden positions by their index in allItems.
 * size, getItem, getChildView, onChildClick, getItems and iterator all read filtered, which is the
 * same list object as allItems until a show/hide call changes a bit and refilter replaces it.
 * getChildView stores the renderer factory that onChildClick later uses, so a click expects at
 * least one child view to have been built first.
 */
package com.salesforce.crm.activities.detail;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.google.common.collect.Lists;
import com.salesforce.crm.R;
import com.salesforce.crm.datastore.SCField;
import com.salesforce.crm.datastore.SCLayout;
import com.salesforce.crm.datastore.SObject;

import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class LayoutSection extends Section implements Iterable<SCLayout.SCLayoutItem> {
	private List<SCLayout.SCLayoutItem> allItems;
	private List<SCLayout.SCLayoutItem> filtered;
	/**
	 * Bit i refers to position i in allItems, not in filtered.
	 */
	private BitSet hidden;
	private DetailRowRenderers.RendererFactory renderers; // Used when the child-view click handler is invoked
	
	LayoutSection(String label) {
		super(label);
		hidden = new BitSet();
		allItems = Lists.newArrayList();
		// While the two names share one list, added items show up in both without copying.
		filtered = allItems;
	}
	
	@Override
	public String getLabel(Context ctx) {
		String res = super.getLabel(ctx);
		if (res == null || res.length() == 0)
			res = ctx.getString(R.string.record_details_default);
		return res;
	}

	void addItem(SCLayout.SCLayoutItem item) {
		allItems.add(item);
		// Once filtered is a separate list, a new item is appended to it as visible without its
		// hidden bit being checked.
		if (filtered != allItems)
			filtered.add(item);
	}
	
	@Override
	boolean showHideItems(Collection<SCField> toShow, Collection<SCField> toHide) {
		// A one-element array lets both helper calls report whether any bit flipped.
		boolean[] changedState = { false };
		boolean allShownFound = showHideItems(toShow, false, changedState);
		boolean allHiddenFound = showHideItems(toHide, true, changedState);
		// This is true only when every non-null field in both collections was found in this
		// section.
		boolean allFound = allShownFound && allHiddenFound;
		if (changedState[0]) {
			refilter();
		}
		return allFound;
	}
	
	/**
	 * Null or empty input counts as all found. A missing field makes the result false, but the
	 * remaining fields are still applied. Because the hide pass runs second, a field that appears
	 * in both collections ends up hidden.
	 */
	private boolean showHideItems(Collection<SCField> fields, boolean hidden, boolean[] changedState) {
		if (fields == null || fields.size() == 0)
			return true;
		
		boolean allFound = true;
		for (SCField f : fields) {
			int idx = indexOfField(f);
			if (idx < 0) {
				allFound = false;
				continue;
			}
			boolean prevVal = this.hidden.get(idx);
			this.hidden.set(idx, hidden);
			changedState[0] = changedState[0] || (prevVal != hidden);
		}
		return allFound;
	}
	
	/**
	 * For example, items A, B and C with bit 1 set give filtered = [A, C].
	 */
	private void refilter() {
		// Recompute the filter list
		List<SCLayout.SCLayoutItem> filteredItems = Lists.newArrayListWithCapacity(allItems.size());
		int idx = 0;
		for (SCLayout.SCLayoutItem item : allItems) {
			if (!hidden.get(idx))
				filteredItems.add(item);
			idx += 1;
		}
		this.filtered = filteredItems;
	}

	@Override
	int size() {
		return filtered.size();
	}

	@Override
	Object getItem(int idx) {
		return filtered.get(idx);
	}
	
	@Override
	View getChildView(int childPosition, LayoutInflater inf,
			DetailRowRenderers.RendererFactory renderers,
			View convertView, SObject row)
	{
		// Stored for onChildClick, which has no renderer factory parameter of its own.
		this.renderers = renderers;
		
		SCLayout.SCLayoutItem item = filtered.get(childPosition);
		DetailRowRenderers.ItemRenderer render = renderers.getRenderer(item, row);
		int renderViewType = render.getItemViewType();
		if (convertView == null || !(convertView.getTag() instanceof Integer)
				|| ((Integer) convertView.getTag()).intValue() != renderViewType)
		{
			convertView = render.newView(inf);
			// The tag records the view type so that a recycled view can be
			// checked for compatibility (see above)
			convertView.setTag(Integer.valueOf(renderViewType));
		}
		
		render.renderView(convertView, item, row);
		return convertView;
	}

	@Override
	boolean onChildClick(Context ctx, int childPosition, SObject row) {
		SCLayout.SCLayoutItem item = filtered.get(childPosition);
		DetailRowRenderers.ItemRenderer render = renderers.getRenderer(item, row);
		return render.onItemClick(ctx, item, row, getUiServicesProvider());
	}
	
	/**
	 * Removes only from allItems. If filtered is still the same list it shrinks too; otherwise
	 * filtered and the hidden bits are left as they were. Returns true when no items remain.
	 */
	@Override
	boolean removeEmptyItems(SObject row) {
		Iterator<SCLayout.SCLayoutItem> itr = allItems.iterator();
		while (itr.hasNext()) {
			SCLayout.SCLayoutItem item = itr.next();
			if (!item.hasValueInRow(row))
				itr.remove();
		}
		return allItems.isEmpty();
	}
	
	/**
	 * Returns the first matching position in allItems, or -1 for a null or unknown field.
	 */
	private int indexOfField(SCField f) {
		if (f == null)
			return -1;
		int idx = 0;
		for (SCLayout.SCLayoutItem item : allItems) {
			if (f.equals(item.getLayoutField()))
				return idx;
			idx += 1;
		}
		return -1;
	}
	
	@Override
	SCLayout.SCLayoutItem getLayoutItemForField(SCField f) {
		int idx = indexOfField(f);
		return idx < 0 ? null : allItems.get(idx);
	}
	
	/**
	 * A read-only view of the visible items only.
	 */
	public List<SCLayout.SCLayoutItem> getItems() {
		return Collections.unmodifiableList(filtered);
	}

	@Override
	public Iterator<SCLayout.SCLayoutItem> iterator() {
		return filtered.iterator();
	}
}
