package com.salesforce.crm.activities.detail;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.google.common.collect.Lists;
import com.salesforce.crm.datastore.SCField;
import com.salesforce.crm.datastore.SCForm;
import com.salesforce.crm.datastore.SCObject;
import com.salesforce.crm.datastore.SCPicklist;
import com.salesforce.crm.datastore.SCPicklistEntries;
import com.salesforce.crm.datastore.SCPicklistEntry;

import java.util.Collections;
import java.util.List;

/**
 * Builds the adapter for a field's picklist. Entries come from the controller-filtered list or the
 * full list, then the current value is added if it is missing, and finally "None" is put at index
 * 0.
 */
class PicklistBuilder {
	protected final Context context;
	protected final SCField field;
	protected final String currentValue;
	protected final Object masterValue;
	protected final boolean required;
	protected final SCForm form;
	
	PicklistBuilder(Context ctx, 
			SCField field, String currentValue, Object masterValue, boolean required, SCForm form)
	{
		this.context = ctx;
		this.field = field;
		this.currentValue = currentValue;
		this.masterValue = masterValue;
		this.required = required;
		this.form = form;
	}

	SCField getField() {
		return field;
	}
	
	SCObject getObject() {
		return field.getSCObject();
	}
	
	String getCurrentValue() {
		return currentValue;
	}
	
	protected boolean shouldHaveNoneEntry() {
		return !required;
	}
	
	protected boolean shouldAddInactiveValue() {
		return true;
	}
	
	protected int getListLayoutId() {
		return android.R.layout.simple_list_item_single_choice;
	}
	
	public PicklistEntryAdapter build() {
		SCPicklistEntries items;
		// Stays null unless a form-specific list exists.
		SCPicklist all = null;
		
		// At this point, we need to determine the valid items for the pick-list.
		// 1. If the pick-list is dependent, then the appropriate items depend on
		//    the value of the controlling field.  getItemsForControllerValue() returns
		//    the list of valid items given the controlling field's value.
		// 2. Otherwise, if there's a pick-list defined in the form, use that
		//    as the grist for the items.
		// 3. Lastly, if there's neither of those, use the pick-list supplied by
		//    the field.
		SCPicklist pl = form.getPicklist(field.getFieldId());
		if (pl == null) {
			pl = field.getPicklist();
		}
		else {
			// There's a form-specific list, and we also need to get the "all"
			// list in case there's an inactive value in the field
			all = field.getPicklist();
		}
		if (field.hasFlag(SCField.Flag.DependentPicklist)) {
			items = pl.getItemsForControllerValue(field.getControllerField(), masterValue);
			// Substituting an empty list lets the later steps still insert entries.
			if (items == null)
				items = new SCPicklistEntries();
		}
		else {
			// A new list is used, so inserting entries later never touches the list pl returns.
			items = new SCPicklistEntries(Lists.newArrayList(pl.getItems()));
		}
		
		// Takes care of adding a "Current Value" item if that value is no longer
		// in the list of available ones.
		handleInactiveValue(items, all, pl);
		
		// Next, add the "None" item at the top of the list.
		handleNoneValue(items);
		
		return buildAdapter(items);
	}
	
	
	protected void handleInactiveValue(SCPicklistEntries items, 
			SCPicklist all, SCPicklist pl)
	{
		if (!shouldAddInactiveValue() || currentValue == null || currentValue.length() <= 0)
			return;
		addValueIfNeeded(0, items, currentValue, all, pl);
	}
	
	/**
	 * Lookup order is pl, then all, then a synthesized inactive entry. Returns true only when
	 * something was inserted at pos; values already in pl add nothing.
	 */
	protected boolean addValueIfNeeded(int pos, SCPicklistEntries items, String value, 
			SCPicklist all, SCPicklist pl) 
	{
		boolean added;
		SCPicklistEntry entry = pl.getItemWithValue(value);
		if (entry == null) {
			if (all != null) {
				entry = all.getItemWithValue(value);
			}
			if (entry == null) {
				entry = SCPicklistEntry.makeInactiveValue(value);
			}
			items.addItem(pos, entry);
			added = true;
		}
		else {
			added = false;
		}
		return added;
	}
	
	protected void handleNoneValue(SCPicklistEntries items) {
		if (shouldHaveNoneEntry())
			items.addItem(0, SCPicklistEntry.makePicklistEntryNone(context));
	}
	
	protected PicklistEntryAdapter buildAdapter(SCPicklistEntries items) {
		return new PicklistEntryAdapter(context, getListLayoutId(), items);
	}
	
	static class PicklistEntryAdapter extends ArrayAdapter<SCPicklistEntry> {
		private List<SCPicklistEntry> items;
		
		PicklistEntryAdapter(Context ctx, int layoutId, SCPicklistEntries items) {
			super(ctx, layoutId, items.getItems());
			this.items = Collections.unmodifiableList(items.getItems());
		}
		
		List<SCPicklistEntry> getItems() {
			return items;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			// The cast holds because both list layouts used here are single CheckedTextView rows.
			// The tag carries the entry so click handlers can read it from the view.
			CheckedTextView v = (CheckedTextView) super.getView(pos, convertView, parent);
			SCPicklistEntry e = getItem(pos);
			v.setText(e.getLabel());
			v.setTag(e);
			return v;
		}
	}
}
