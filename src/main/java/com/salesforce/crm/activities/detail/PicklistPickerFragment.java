/*
 * Single-choice picklist picker, also extended by the multi-select and combobox pickers.
 * makeIntent packs the object, field, current value, required flag, form id and controlling value
 * into an intent together with the fragment class. Once the transport service is available,
 * initFromArguments resolves those names through the schema, creates a PicklistBuilder via the
 * overridable makePicklistBuilder, sets the title and binds the adapter. A chosen value reaches
 * the hosting activity through ResultListener.
 */
package com.salesforce.crm.activities.detail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.salesforce.crm.TitleAndListViewFragment;
import com.salesforce.crm.TransportServiceConnector;
import com.salesforce.crm.datastore.InvalidSchemaReferenceException;
import com.salesforce.crm.datastore.SCFactory;
import com.salesforce.crm.datastore.SCField;
import com.salesforce.crm.datastore.SCForm;
import com.salesforce.crm.datastore.SCLayout;
import com.salesforce.crm.datastore.SCObject;
import com.salesforce.crm.datastore.SCPicklistEntries;
import com.salesforce.crm.datastore.SCPicklistEntry;
import com.salesforce.crm.datastore.SObject;
import com.salesforce.crm.udas.ITransportService;
import com.salesforce.ui.UiIntent;

public class PicklistPickerFragment extends TitleAndListViewFragment
	implements TransportServiceConnector.Listener
{
	/**
	 * Package-private so that PicklistPickerActivity can read the type and choose the fragment.
	 */
	static final String ARG_PICKLIST_TYPE = "pl_type";

	private static final String ARG_OBJECT_NAME = "object_type";
	private static final String ARG_FIELD_NAME = "field_name";

	private static final String EXTRA_CURRENT_VAL = "current_val";
	private static final String EXTRA_MASTER_VAL_IS_BOOL = "master_val_is_bool";
	private static final String EXTRA_MASTER_BOOL_VAL = "master_val_bool";
	private static final String EXTRA_MASTER_STR_VAL = "master_val_str";
	private static final String EXTRA_REQUIRED_VAL = "required";
	private static final String EXTRA_FORM_ID = "form_id";

	/**
	 * Null until initFromArguments runs; subclasses read the current value from it.
	 */
	protected PicklistBuilder builder;

	/**
	 * Returns null when the field is a dependent picklist whose controlling field has no value in
	 * the row, or whose controlling value allows no entries; callers must handle the null.
	 */
	static UiIntent makeIntent(Context ctx,
			SCLayout.SCLayoutItem item, SObject rowData)
	{
		UiIntent intent = null;
		
		SCField f = item.getLayoutField();
		String currentValue = (String) rowData.valueForField(f);
		Object masterValue = null;
		boolean masterIsCheckbox = false;
		
		// Check to see if this is a dependent picklist, and we can't open the picklist
		// yet.  This can happen when the controlling field doesn't yet have a value.
		if (f.hasFlag(SCField.Flag.DependentPicklist)) {
			SCField controller = f.getControllerField();
			
			// Determine whether the controlling field is a checkbox
			masterIsCheckbox = (controller.getType() == SCField.FieldType.Boolean);
			
			if (!rowData.hasValueForField(controller.getFieldName()))
				return intent;
				
			// It has a value, but does it have any valid values?  If not, the
			// picklist can't be opened either.
			masterValue = rowData.valueForField(controller);
			SCPicklistEntries plItems = f.getPicklist().getItemsForControllerValue(controller, masterValue);
			if (plItems == null || plItems.size() == 0)
				return intent;
		}
		
		intent = makeIntent(ctx, f.getSCObject(), f, item.isRequired(),
				item.getLayout().getForm().getFormId(),
				currentValue, masterIsCheckbox, masterValue);
		return intent;
	}
	
	/**
	 * Object and field are stored by name because initFromArguments looks them up by name. The
	 * fragment class stays null for any type other than the three picklist kinds.
	 */
	static UiIntent makeIntent(Context ctx,
			SCObject o, SCField f, boolean required, int formId,
			String currentValue, boolean masterIsCheckbox, Object masterValue)
	{
		Intent intent = new Intent(ctx, PicklistPickerActivity.class);
		String picklistType = f.getType().toString();
		intent.putExtra(ARG_PICKLIST_TYPE, picklistType);
		intent.putExtra(ARG_OBJECT_NAME, o.getName());
		intent.putExtra(ARG_FIELD_NAME, f.getName());
		intent.putExtra(EXTRA_CURRENT_VAL, currentValue);
		intent.putExtra(EXTRA_REQUIRED_VAL, required);
		intent.putExtra(EXTRA_FORM_ID, formId);
		// masterValue is cast to match the flag, so a checkbox controller must supply a Boolean.
		if (masterIsCheckbox)
			intent.putExtra(EXTRA_MASTER_BOOL_VAL, (Boolean) masterValue);
		else
			intent.putExtra(EXTRA_MASTER_STR_VAL, (String) masterValue);
		intent.putExtra(EXTRA_MASTER_VAL_IS_BOOL, masterIsCheckbox);
		
		Class<? extends Fragment> fragmentClass = null;

		SCField.FieldType fieldType = f.getType();
		if (fieldType == SCField.FieldType.Picklist)
			fragmentClass = PicklistPickerFragment.class;
		else if (fieldType == SCField.FieldType.Multipicklist)
			fragmentClass = PicklistMultiselectPickerFragment.class;
		else if (fieldType == SCField.FieldType.Combobox)
			fragmentClass = PicklistComboPickerFragment.class;

		// The same extras serve as the fragment's arguments, which initFromArguments reads through
		// getArguments.
		return new UiIntent(intent, fragmentClass, intent.getExtras());
	}
	
	private void initFromArguments(Bundle args) {
		String fieldName = args.getString(ARG_FIELD_NAME);
		String objectName = args.getString(ARG_OBJECT_NAME);
		
		// Uses the transport set by the superclass call in onTransportServiceAvailable.
		SCFactory schemaFactory = transport.getDatabaseManager().getSchemaFactory();
		try {
			SCObject object = schemaFactory.getSCObjectNamedOrThrow(objectName);
			SCField field = object.getFields().get(fieldName);
			
			String currentValue = args.getString(EXTRA_CURRENT_VAL);
			boolean masterIsBool = args.getBoolean(EXTRA_MASTER_VAL_IS_BOOL, false);
			// When the flag is false the string extra is read, and it is null for fields that have
			// no controller.
			Object masterValue = masterIsBool
					? Boolean.valueOf(args.getBoolean(EXTRA_MASTER_BOOL_VAL))
					: args.getString(EXTRA_MASTER_STR_VAL);
			boolean required = args.getBoolean(EXTRA_REQUIRED_VAL, false);
			// With no form id the lookup uses 0.
			int formId = args.getInt(EXTRA_FORM_ID, 0);
			SCForm form = schemaFactory.getForm(object, formId);
			this.builder = makePicklistBuilder(
					field, currentValue, masterValue, required, form);
		} catch (InvalidSchemaReferenceException e) {
			// An unknown object name surfaces as an unchecked exception.
			throw new RuntimeException(e);
		}
		
		setTitle();
		bindAdapter();
	}
	
	protected PicklistBuilder makePicklistBuilder(SCField field, String currentValue,
			Object masterValue, boolean required, SCForm form)
	{
		return new PicklistBuilder(getActivity(), 
				field, currentValue, masterValue, required, form);
	}
	
	@Override 
	public void onTransportServiceAvailable(ITransportService ts) {
		// The super call must come first so that the transport is in place before
		// initFromArguments runs.
		super.onTransportServiceAvailable(ts);
		initFromArguments(getArguments());
	}
	
	private void setTitle() {
		setTitle(builder.getField().getLabel(), builder.getObject().getIcon(), 0);
	}

	protected PicklistBuilder.PicklistEntryAdapter bindAdapter() {
		// The adapter is set before the checked state because setItemChecked works on the list's
		// current adapter.
		PicklistBuilder.PicklistEntryAdapter adapter = builder.build();
		setListAdapter(adapter);
		setInitialCheckedState(adapter);
		return adapter;
	}
	
	/**
	 * Only the first entry for which isThisValue matches is checked. Positions start at 0 because
	 * this list has no header.
	 */
	protected void setInitialCheckedState(PicklistBuilder.PicklistEntryAdapter adapter) {
		String cv = builder.getCurrentValue();
		ListView lv = getListView();
		int idx = 0;
		for (SCPicklistEntry e : adapter.getItems()) {
			if (e.isThisValue(cv)) {
				lv.setItemChecked(idx, true);
				break;
			}
			idx += 1;
		}
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The entry comes from the tag that PicklistEntryAdapter.getView puts on each row.
		SCPicklistEntry sel = (SCPicklistEntry) v.getTag();
		setReturnValueAndFinish(sel.getValue());
	}

	public interface ResultListener {
		public void onPicklistPickerResult(Fragment src, String selectedValue);
	};
	
	/**
	 * Does nothing if the activity is not a ResultListener; otherwise the listener decides what
	 * happens next, and PicklistPickerActivity finishes.
	 */
	protected final void setReturnValueAndFinish(String val) {
		if (getActivity() instanceof ResultListener) {
			ResultListener listener = (ResultListener) getActivity();
			listener.onPicklistPickerResult(this, val);
		}
	}
}
