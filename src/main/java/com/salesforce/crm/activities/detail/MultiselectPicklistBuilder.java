/*
 * Builds the adapter for multi-select picklists. It swaps in the platform multiple-choice row
 * layout, omits the None entry, and treats the current value as a semicolon-separated list of
 * values.
 */
package com.salesforce.crm.activities.detail;

import android.content.Context;
import android.text.TextUtils;

import com.salesforce.crm.datastore.SCField;
import com.salesforce.crm.datastore.SCForm;
import com.salesforce.crm.datastore.SCPicklist;
import com.salesforce.crm.datastore.SCPicklistEntries;

public class MultiselectPicklistBuilder extends PicklistBuilder {
	public MultiselectPicklistBuilder(Context ctx, 
			SCField field, String currentValue, Object masterValue, boolean required, SCForm form)
	{
		super(ctx, field, currentValue, masterValue, required, form);
	}

	@Override
	protected int getListLayoutId() {
		return android.R.layout.simple_list_item_multiple_choice;
	}

	@Override
	protected boolean shouldHaveNoneEntry() {
		// We don't want a 'none' entry for multi-select picklists
		return false;
	}

	@Override
	protected void handleInactiveValue(SCPicklistEntries items,
			SCPicklist all, SCPicklist pl)
	{
		if (!shouldAddInactiveValue())
			return;
		
		String curVal = getCurrentValue();
		if (curVal == null || curVal.length() <= 0)
			return;
		// Each value missing from pl is inserted at the next top position, so inactive values keep
		// their order, and values already in pl do not advance pos. For example, "A;X;Y" with only
		// A in pl puts X at 0 and Y at 1.
		int pos = 0;
		for (String v : TextUtils.split(curVal, ";")) {
			if (addValueIfNeeded(pos, items, v, all, pl))
				pos += 1;
		}
	}
}
