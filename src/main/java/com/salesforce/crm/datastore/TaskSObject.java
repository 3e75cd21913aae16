package com.salesforce.crm.datastore;

import com.salesforce.crm.PhoneEvent;

import java.util.Calendar;
import java.util.List;

public class TaskSObject extends ActivitySObject {

	public TaskSObject(DatabaseManager mgr, String pkId,
			SCObject type, List<SCField> fields, TypedDataProvider src,
			boolean isNew) throws NoSuchRowException {
		super(mgr, pkId, type, fields, src, isNew);
	}

	@Override
	public void initializeLogACall(SObject parent, PhoneEvent callEvent) {
		super.initializeLogACall(parent, callEvent);
		// Set the default completed date, to the day of the call.
		Calendar dt = Calendar.getInstance();
		if(callEvent != null) {
			dt.setTimeInMillis(callEvent.getStart());
		}
		setValueIfFieldExists("ActivityDate", dt, false);

		// Default the status to completed, if that picklist value exists.
		SCField status = getSCObject().getFields().get("Status");
		if(status != null) {
			SCPicklistEntry comp = status.getPicklist().getItemWithValue("completed");
			if(comp != null) {
				setValue(status, comp.getValue(), false);
			}
		}
	}

}
