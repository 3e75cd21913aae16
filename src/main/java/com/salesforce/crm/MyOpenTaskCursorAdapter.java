package com.salesforce.crm;

import android.content.Context;
import android.database.Cursor;

import com.salesforce.crm.datastore.SCField;
import com.salesforce.crm.datastore.SCObject;

/**
 * Open-task rows. The field names are passed in main, top-right, bottom-right order.
 */
public class MyOpenTaskCursorAdapter extends FourItemCusrorAdapter {
	public MyOpenTaskCursorAdapter(Context context, SCObject scobject, Cursor c, int flags) {
		super(context, scobject, c, flags,
			  "Status",			// Main
			  "WhatId",			// Top Right
			  "ActivityDate");  // Bottom right
	}

	/**
	 * Compares by reference with the bottom-right field, so only ActivityDate gets the short
	 * format.
	 */
	@Override
	protected boolean useShortFormatForField(SCField f) {
		// Only the bottom-right field (ActivityDate) uses the short format
		return f == bottomRight;
	}
}
