/*
 * Hosts the picker fragment chosen by the picklist type extra, and finishes with RESULT_OK and the
 * picked value in the "selected_value" extra. The fragment reaches onPicklistPickerResult by
 * calling back into its activity as a ResultListener.
 */
package com.salesforce.crm.activities.detail;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.salesforce.crm.BaseActivity;
import com.salesforce.crm.datastore.SCField;

public class PicklistPickerActivity extends BaseActivity implements PicklistPickerFragment.ResultListener {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Fragment fragment;
		// The type strings match the FieldType names written by PicklistPickerFragment.makeIntent.
		// Any other type, or a missing extra, ends onCreate with an exception.
		String type = getIntent().getStringExtra(PicklistPickerFragment.ARG_PICKLIST_TYPE);
		if (type.equals(SCField.FieldType.Picklist.toString())) {
			fragment = new PicklistPickerFragment();
		}
		else if (type.equals(SCField.FieldType.Multipicklist.toString())) {
			fragment= new PicklistMultiselectPickerFragment();
		}
		else if (type.equals(SCField.FieldType.Combobox.toString())) {
			fragment = new PicklistComboPickerFragment();
		}
		else {
			throw new RuntimeException("Picklist type of " + type + " is not supported");
		}
		setContentViewToFragment(fragment);
	}

	@Override
	public void onPicklistPickerResult(Fragment src, String selectedValue) {
		Intent res = new Intent();
		res.putExtra("selected_value", selectedValue);
		setResult(RESULT_OK, res);
		finish();
	}
}
