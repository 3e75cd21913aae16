/*
 * Multi-select picker. The list runs in multiple-choice mode, a header row offers select all,
 * select none and done, and the checked values are joined with semicolons when done is pressed.
 * onListItemClick is empty, so a row tap only toggles its check. Because list positions include
 * the header rows, they are shifted by the header count to map onto adapter entries.
 */
package com.salesforce.crm.activities.detail;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.google.common.collect.Sets;
import com.salesforce.crm.R;
import com.salesforce.crm.datastore.SCField;
import com.salesforce.crm.datastore.SCForm;
import com.salesforce.crm.datastore.SCPicklistEntry;

import java.util.Set;

public class PicklistMultiselectPickerFragment extends PicklistPickerFragment implements View.OnClickListener {
	@Override
	protected PicklistBuilder makePicklistBuilder(SCField field, String currentValue, Object masterValue,
			boolean required, SCForm form)
	{
		return new MultiselectPicklistBuilder(getActivity(), field, currentValue, masterValue, required, form);
	}

	@Override
	protected PicklistBuilder.PicklistEntryAdapter bindAdapter() {
		// Set up the header view which has controls to control the
		// behavior (select all, none) and to finish the task (done).
		// Note: "done" will take the current set of selected values, even
		// if it's empty
		if (getListView().getHeaderViewsCount() == 0) {
			LayoutInflater infl = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View header = infl.inflate(R.layout.picklist_msp_header, null);
			header.findViewById(R.id.msp_select_all).setOnClickListener(this);
			header.findViewById(R.id.msp_select_none).setOnClickListener(this);
			header.findViewById(R.id.msp_done).setOnClickListener(this);
			getListView().addHeaderView(header);
		}
		return super.bindAdapter();
	}

	@Override
	protected void setInitialCheckedState(PicklistBuilder.PicklistEntryAdapter adapter) {
		ListView lv = getListView();
		String cv = builder.getCurrentValue();
		// The choice mode is set before the null check, so the list is multiple-choice even when
		// there is no current value.
		lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		if (cv == null)
			return;
		Set<String> selected = Sets.newHashSet(TextUtils.split(cv, ";"));
		int numHeaderItems = lv.getHeaderViewsCount();
		// Positions include the header rows, so with one header the first entry sits at position
		// 1.
		int idx = numHeaderItems;
		for (SCPicklistEntry e : adapter.getItems()) {
			if (selected.contains(e.getValue()))
				lv.setItemChecked(idx, true);
			idx += 1;
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.msp_select_all) {
			setAllItemsChecked(true);
		}
		else if (v.getId() == R.id.msp_select_none) {
			setAllItemsChecked(false);
		}
		else if (v.getId() == R.id.msp_done) {
			done();
		}
	}
	
	void setAllItemsChecked(boolean newState) {
		ListView lv = getListView();
		// Starts after the header rows; getCount includes them.
		for (int i = lv.getHeaderViewsCount(); i < lv.getCount(); ++i) {
			lv.setItemChecked(i, newState);
		}
	}
	
	private String getCheckedValues() {
		// Null when the list has no choice mode that tracks positions, which gives an empty
		// string. Unchecked rows can stay in the array with a false value, hence the valueAt test.
		SparseBooleanArray checked = getListView().getCheckedItemPositions();
		if (checked == null)
			return "";
		StringBuilder res = new StringBuilder(64);
		int numHeaderItems = getListView().getHeaderViewsCount();
		PicklistBuilder.PicklistEntryAdapter adapter = (PicklistBuilder.PicklistEntryAdapter) getListAdapter();
		for (int i = 0; i < checked.size(); ++i) {
			if (!checked.valueAt(i))
				continue;
			int key = checked.keyAt(i);
			// For example, with one header, checked positions 2 and 4 map to entries 1 and 3 and
			// yield "v1;v3".
			key -= numHeaderItems;
			SCPicklistEntry e = adapter.getItem(key);
			if (res.length() > 0)
				res.append(";");
			res.append(e.getValue());
		}
		return res.toString();
	}
	
	private void done() {
		setReturnValueAndFinish(getCheckedValues());
	}

	// Override the click-handler so we can noop it.
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
	}

}
