/*
 * Combobox variant of the picker. It uses ComboPicklistBuilder and, once the base class has bound
 * the adapter, registers itself as that adapter's editor-action listener so that typed text can be
 * returned as the selected value.
 */
package com.salesforce.crm.activities.detail;

import android.view.KeyEvent;
import android.widget.TextView;

import com.salesforce.crm.datastore.SCField;
import com.salesforce.crm.datastore.SCForm;

public class PicklistComboPickerFragment extends PicklistPickerFragment implements TextView.OnEditorActionListener {
	@Override
	protected PicklistBuilder makePicklistBuilder(SCField field, String currentValue, Object masterValue,
			boolean required, SCForm form)
	{
		return new ComboPicklistBuilder(getActivity(), field, currentValue, masterValue, required, form);
	}

	@Override
	protected PicklistBuilder.PicklistEntryAdapter bindAdapter() {
		// The cast relies on the builder from makePicklistBuilder producing a
		// ComboPicklistAdapter.
		ComboPicklistBuilder.ComboPicklistAdapter adapter =
				(ComboPicklistBuilder.ComboPicklistAdapter) super.bindAdapter();
		adapter.setOnEditorActionListener(this);
		return adapter;
	}

	// When the "Done" button is clicked, this will be invoked and give us
	// the text
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Every editor action returns the text, whatever its actionId, and returning true consumes
		// the event.
		setReturnValueAndFinish(v.getText().toString());
		return true;
	}

}
